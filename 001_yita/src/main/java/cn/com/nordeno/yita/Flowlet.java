/*
 * A flowlet is one node of a workflow graph. It owns four kind-specific lists of bindables (push
 * ports, push slots, pull ports, pull slots), a flat index of every bindable, and a list of
 * producer push ports; add() files each new bindable into them and gives it an id from one shared
 * counter. The bindPush and bindPull methods join this flowlet's default port to another flowlet's
 * default slot, creating the port on demand. Partition count, partitioner, aggregator and flow
 * type fall back to workflow or enum defaults until prepare() stores them, and setters refuse
 * changes while the owning workflow is executing.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.runtime.FlowletRuntime;
import cn.com.nordeno.yita.runtime.JobRuntime;
import cn.com.nordeno.yita.bin.Aggregator;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.partitioner.Partitioner;

import java.util.AbstractList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public class Flowlet
{
  /**
   * Per-flowlet cap: add rejects an id of 255 or more, so at most 255 bindables, numbered 0 to
   * 254, can be added.
   */
  public static final int BINDABLE_MAXIMUM = 0xff;

  public static final String DEFAULT_NAME = "Flowlet";

  protected static final Logger LOG = LoggerFactory.getLogger(Flowlet.class);

  /**
   * bindablesFor picks among these four lists by instanceof in the order push port, pull port,
   * push slot, pull slot.
   */
  final Bindables<PushPort<?,?>> pushPortList = new Bindables<>(PushPort.class);

  final Bindables<PushSlot<?, ?>> pushSlotList = new Bindables<>(PushSlot.class);

  final Bindables<PullPort<?, ?>> pullPortList = new Bindables<>(PullPort.class);

  final Bindables<PullSlot<?, ?>> pullSlotList = new Bindables<>(PullSlot.class);

  /**
   * Producer push ports are listed here and also in whichever kind list bindablesFor picks for
   * them.
   */
  final Producers producerList = new Producers();

  /**
   * Every added bindable in add order, across all four kinds.
   */
  final BindablesIndex bindableIndex = new BindablesIndex();

  /**
   * Shared by all kinds, so ids are unique within the flowlet rather than within each list; a
   * rejected add that gets past the kind check still consumes an id.
   */
  private final AtomicInteger bindableCounter = new AtomicInteger(0);

  protected Workflow workflow = null;

  /**
   * -1 means unset; getPartitionCount treats any value of zero or below as unset.
   */
  protected int partitionCount = -1;

  protected AllocationType allocationType = AllocationType.getDefault();

  /**
   * Stays -1 until attach assigns an id; toString prints it as "None".
   */
  protected int id = -1;

  private FlowType flowType = null;

  private String name;

  private Partitioner partitioner = null;

  private Aggregator aggregator = null;

  private boolean inputKeySortingEnabled = false;

  private YitaSlave slave = null;

  public Flowlet()
  {
    this.name = getDefaultName();
  }

  public Flowlet(String name)
  {
    this.name = name;
  }

  protected Flowlet(AllocationType allocType)
  {
    this.name = getDefaultName();
    this.allocationType = allocType;
  }

  protected Flowlet(AllocationType allocType, String name)
  {
    this.name = name;
    this.allocationType = allocType;
  }

  /**
   * One-shot: an existing id or workflow makes any second call throw.
   */
  void attach(Workflow w, int flowletId)
  {
    if(id > -1 || workflow != null) {
      throw new IllegalStateException("Flowlet already configured for a workflow");
    }
    id = flowletId;
    workflow = w;
  }

  /**
   * True when no push slot is bound, including when the flowlet has no push slots at all.
   */
  public boolean isInitial()
  {
    for(PushSlot<?, ?> s : pushSlotList) {
      if(s.isBound()) return false;
    }
    return true;
  }

  /**
   * True when no push port is bound, including when there are none.
   */
  public boolean isTerminal()
  {
    for(PushPort<?, ?> p : pushPortList) {
      if(p.isBound()) return false;
    }
    return true;
  }

  public final Workflow getWorkflow()
  {
    return workflow;
  }

  public final String getName()
  {
    return name;
  }

  /**
   * A null or empty name reverts to getDefaultName rather than being stored.
   */
  public Flowlet setName(String s)
  {
    if(s == null || s.isEmpty()) {
      name = getDefaultName();
    } else {
      name = s;
    }
    return this;
  }

  public final int getId()
  {
    return id;
  }

  public final YitaSlave getCurrentSlave()
  {
    // Read once into a local so the null check and the return see the same value even if
    // attachSlave changes the field in between.
    YitaSlave s = slave;
    if(s == null) throw new IllegalStateException();
    return s;
  }

  /**
   * A non-null slave is accepted only when none is attached; null always clears, so replacing a
   * slave needs a null call first.
   */
  final void attachSlave(YitaSlave s)
  {
    synchronized (this) {
      if(s == null || slave == null) {
        slave = s;
      } else {
        throw new IllegalStateException();
      }
    }
  }

  public Bindable.BindableList<PushPort<?, ?>> pushPorts()
  {
    return pushPortList;
  }

  public Bindable.BindableList<PullPort<?, ?>> pullPorts()
  {
    return pullPortList;
  }

  public Bindable.BindableList<PushSlot<?, ?>> pushSlots()
  {
    return pushSlotList;
  }

  public Bindable.BindableList<PullSlot<?, ?>> pullSlots()
  {
    return pullSlotList;
  }

  public List<ProducerPushPort<?, ?>> producers()
  {
    return producerList;
  }

  public List<Bindable<?, ?>> bindables()
  {
    return bindableIndex;
  }

  /**
   * Steps: reject null, pick the kind list (an unknown kind throws before an id is taken), take
   * the next id and enforce the cap, check that this flowlet is an instance of the bindable's
   * ownable class, attach the bindable, then record it in the index, the producer list if it is a
   * producer, and the kind list, whose first element becomes its default.
   */
  public <K, V, T extends Bindable<K, V>> T add(T b)
  {
    if(b == null) throw new NullPointerException();
    Bindables<?> list = bindablesFor(b);
    final int elementId = bindableCounter.getAndIncrement();
    if(elementId >= BINDABLE_MAXIMUM) {
      throw new TooManyBindablesException();
    }
    final Class<?> ownableType = b.getOwnableClass();
    assert ownableType != null;
    if(!ownableType.isInstance(this)) {
      throw new IllegalFlowletException(this + " does not extend " + ownableType.getName());
    }
    b.attach(this, list, elementId);
    bindableIndex.underlyingList.add(b);
    if(b instanceof ProducerPushPort) {
      producerList.underlyingList.add((ProducerPushPort<?, ?>) b);
    }
    list.addElement(b);
    return b;
  }

  private final Bindables<?> bindablesFor(Bindable<?, ?> b)
  {
    assert b != null;
    if(b instanceof PushPort) {
      return pushPortList;
    } else if(b instanceof PullPort) {
      return pullPortList;
    } else if(b instanceof PushSlot) {
      return pushSlotList;
    } else if(b instanceof PullSlot) {
      return pullSlotList;
    } else {
      throw new UnsupportedOperationException("unrecognized bindable type " + b.getClass().getName());
    }
  }

  /**
   * Needs dst to have a default push slot. When this flowlet has no push port yet, a new one is
   * added and made the default before binding.
   */
  public <K, V> PushEdge<K, V> bindPush(Flowlet dst)
  {
    PushSlot<K, V> slot = (PushSlot<K, V>) dst.pushSlots().getDefault();
    if(slot == null) {
      throw new IllegalBindingException(dst + ": default slot undefined");
    }
    PushPort<K, V> port = (PushPort<K, V>) pushPortList.getDefault();
    if(port == null) {
      port = add(new PushPort<K, V>());
      pushPortList.setDefault(port);
    }
    return port.bind(slot);
  }

  public <K, V> PushEdge<K, V> bindPush(PushSlot<K, V> slot)
  {
    PushPort<K, V> port = (PushPort<K, V>) pushPortList.getDefault();
    if(port == null) {
      port = add(new PushPort<K, V>());
      pushPortList.setDefault(port);
    }
    return port.bind(slot);
  }

  /**
   * A port created here is the pull list's first element, so addElement already makes it the
   * default.
   */
  public <K, V> PullEdge<K, V> bindPull(Flowlet dst)
  {
    PullSlot<K, V> slot = (PullSlot<K, V>) dst.pullSlots().getDefault();
    if(slot == null) {
      throw new IllegalBindingException(dst + ": default slot undefined");
    }
    PullPort<K, V> port = (PullPort<K, V>) pullPortList.getDefault();
    if(port == null) {
      port = add(new PullPort<K, V>());
    }
    return port.bind(slot);
  }

  /**
   * The default is null only while the list is empty, since addElement sets it on the first add
   * and setDefault cannot set null; a new port is therefore created only for an empty list.
   */
  public <K, V> PullEdge<K, V> bindPull(PullSlot<K, V> slot)
  {
    PullPort<K, V> port = (PullPort<K, V>)pullPortList.getDefault();
    if(port == null) {
      if(!pullPortList.isEmpty()) {
        throw new IllegalBindingException(this + ": default port undefined");
      }
      port = add(new PullPort<K, V>());
    }
    return port.bind(slot);
  }

  /**
   * -1 when the flowlet is not attached to a workflow.
   */
  public int getDefaultPartitionCount()
  {
    return workflow != null ? workflow.getDefaultPartitionCount() : -1;
  }

  public Partitioner getDefaultPartitioner()
  {
    return workflow != null ? workflow.getDefaultPartitioner() : null;
  }

  public Aggregator getDefaultAggregator()
  {
    return workflow != null ? workflow.getDefaultAggregator() : null;
  }

  public FlowType getDefaultFlowType()
  {
    return FlowType.getDefault();
  }

  public String getDefaultName()
  {
    return DEFAULT_NAME;
  }

  /**
   * E.g. an unset count of -1 with a workflow default of 8 gives 8; detached and unset gives -1.
   */
  public int getPartitionCount()
  {
    return partitionCount > 0 ? partitionCount : getDefaultPartitionCount();
  }

  /**
   * Only the upper bound 65536 is checked; zero or negative counts are stored and read back as
   * unset. The workflow is told to update its partitions before the new count is stored.
   */
  public Flowlet setPartitionCount(int count)
  {
    if(count > 65536) {
      throw new IllegalArgumentException("invalid partition count: " + count);
    }
    ensureModifiable();
    if(workflow != null) {
      workflow.updatePartitions();
    }
    partitionCount = count;
    return this;
  }

  public Partitioner getPartitioner()
  {
    return partitioner != null ? partitioner : getDefaultPartitioner();
  }

  public Flowlet setPartitioner(Partitioner p)
  {
    ensureModifiable();
    partitioner = p;
    return this;
  }

  public Aggregator getAggregator()
  {
    return aggregator != null ? aggregator : getDefaultAggregator();
  }

  public Flowlet setAggregator(Aggregator a)
  {
    ensureModifiable();
    aggregator = a;
    return this;
  }

  public FlowType getFlowType()
  {
    return flowType != null ? flowType : getDefaultFlowType();
  }

  public Flowlet setFlowType(FlowType type)
  {
    ensureModifiable();
    flowType = type;
    return this;
  }

  @InterfaceAudience.Private
  public boolean isInputKeySortingEnabled()
  {
    return inputKeySortingEnabled;
  }

  @InterfaceAudience.Private
  public Flowlet setInputKeySortingEnabled(boolean enable)
  {
    ensureModifiable();
    inputKeySortingEnabled = enable;
    return this;
  }

  @InterfaceAudience.Private
  protected AllocationType getAllocationType()
  {
    return allocationType != null ? allocationType : AllocationType.getDefault();
  }

  @InterfaceAudience.Private
  protected Flowlet setAllocationType(AllocationType t)
  {
    ensureModifiable();
    allocationType = t;
    return this;
  }

  /**
   * Guards every setter; a flowlet with no workflow is always modifiable.
   */
  protected final void ensureModifiable()
  {
    if(workflow != null && workflow.isExecuting()) {
      throw new IllegalStateException(this + " not currently configurable");
    }
  }

  /**
   * Only bound push ports get the streaming policy; unbound ports keep theirs.
   */
  protected void setStreamingHead(long minLife, long maxLife)
  {
    for(PushPort<?, ?> pp : pushPortList) {
      if(pp.isBound()) {
        pp.setPolicy(new PushPolicy.RealTimeStreamingPolicy(minLife, maxLife));
      }
    }
  }

  protected void setStreamingFollower()
  {
    for(PushPort<?, ?> pp : pushPortList) {
      if(pp.isBound()) {
        pp.setPolicy(new PushPolicy.PassThrough());
      }
    }
  }

  protected void validate()
    throws ValidationException
  {
  }

  protected void initialize()
  {
  }

  /**
   * Stores the effective settings in the fields so later getters stop consulting workflow
   * defaults; e.g. partitionCount -1 with a workflow default of 8 is stored as 8.
   */
  protected void prepare(List<Partition> planList)
  {
    partitionCount = getPartitionCount();
    partitioner = getPartitioner();
    aggregator = getAggregator();
  }

  protected void dependentsComplete(List<Partition> planList)
  {
  }

  protected void cleanup(List<Partition> planList)
  {
  }

  protected void deinitialize()
  {
  }

  protected Partition newPartition(int id)
  {
    return new Partition(this, id);
  }

  @InterfaceAudience.Private
  FlowletRuntime createRunner(JobRuntime ctx)
      throws YitaException, InterruptedException
  {
    // Hooks the runtime's partition callbacks to this flowlet: onReady calls dependentsComplete
    // and onComplete calls cleanup, each with the partition list.
    return new FlowletRuntime(ctx, this, new FlowletRuntime.PartitionListener() {
      @Override
      public void onReady(List<Partition> list)
      {
        Flowlet.this.dependentsComplete(list);
      }

      @Override
      public void onComplete(List<Partition> list)
      {
        Flowlet.this.cleanup(list);
      }
    });
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    // Falls back to Object's identity string when the name is null or empty.
    buf.append(name == null || name.isEmpty() ? super.toString() : name);
    buf.append(" id:");
    buf.append(id == -1 ? "None" : id);
    return buf.toString();
  }

  /**
   * Backed by a CopyOnWriteArrayList, so iterators see a snapshot and do not throw
   * ConcurrentModificationException while bindables are added.
   */
  @InterfaceAudience.Private
  protected final class Bindables<T extends Bindable<?, ?>>
    extends AbstractList<T>
    implements Bindable.BindableList<T>
  {
    protected final CopyOnWriteArrayList<T> underlyingList = new CopyOnWriteArrayList<T>();

    private final Class<? extends Bindable> elementClass;

    /**
     * Set by addElement to the first element; setDefault can replace it but never clear it.
     */
    private T defaultElement = null;

    protected Bindables(Class<? extends Bindable> cls)
    {
      assert cls != null;
      elementClass = cls;
    }

    @Override
    public Flowlet getOwner()
    {
      return Flowlet.this;
    }

    @Override
    public boolean hasDefault()
    {
      return defaultElement != null;
    }

    @Override
    public T getDefault()
    {
      return defaultElement;
    }

    /**
     * Accepts an element instance as-is, a Number looked up by bindable id (not list index), or a
     * String looked up by tag; a missing id or tag throws NoSuchElementException.
     */
    @Override
    public void setDefault(final Object key)
    {
      if(elementClass.isInstance(key)) {
        defaultElement = (T) key;
      } else if(key instanceof Number) {
        T e = getByID(((Number) key).intValue());
        if(e != null) {
          defaultElement = e;
        } else {
          throw new NoSuchElementException("no element for ID " + key);
        }
      } else if(key instanceof String) {
        T e = get((String) key);
        if(e != null) {
          defaultElement = e;
        } else {
          throw new NoSuchElementException("no element for tag " + key);
        }
      } else {
        throw new IllegalArgumentException("unknown element/key " + key);
      }
    }

    /**
     * Returns the first element whose tag equals the argument; a null tag matches an element whose
     * tag is null.
     */
    @Override
    public T get(String tag)
    {
      for(T item : underlyingList) {
        String itemTag = item.getTag();
        if(itemTag == null ? tag == null : itemTag.equals(tag)) {
          return item;
        }
      }
      return null;
    }

    @Override
    public T get(int index)
    {
      return underlyingList.get(index);
    }

    @Override
    public T getByID(int id)
    {
      for(T item : underlyingList) {
        if(item.getId() == id) {
          return item;
        }
      }
      return null;
    }

    @Override
    public int size()
    {
      return underlyingList.size();
    }

    @Override
    public boolean isEmpty()
    {
      return underlyingList.isEmpty();
    }

    /**
     * Rejects objects of the wrong kind; the first element accepted becomes the default.
     */
    protected final void addElement(Object b)
    {
      if(!elementClass.isInstance(b)) {
        throw new IllegalArgumentException(b + " is not instance of " + elementClass.getName());
      }
      T element = (T) b;
      underlyingList.add(element);
      if(defaultElement == null) {
        defaultElement = element;
      }
    }
  }

  /**
   * Read-only view: AbstractList's add throws, so entries arrive only through Flowlet.add writing
   * to underlyingList.
   */
  @InterfaceAudience.Private
  protected final class Producers
    extends AbstractList<ProducerPushPort<?, ?>>
  {
    protected final CopyOnWriteArrayList<ProducerPushPort<?, ?>> underlyingList = new CopyOnWriteArrayList<>();

    @Override
    public ProducerPushPort<?, ?> get(int index)
    {
      return underlyingList.get(index);
    }

    @Override
    public int size()
    {
      return underlyingList.size();
    }

    @Override
    public boolean isEmpty()
    {
      return underlyingList.isEmpty();
    }
  }

  /**
   * Read-only view over every bindable; filled only by Flowlet.add.
   */
  @InterfaceAudience.Private
  protected final class BindablesIndex
    extends AbstractList<Bindable<?, ?>>
  {
    protected final CopyOnWriteArrayList<Bindable<?, ?>> underlyingList = new CopyOnWriteArrayList<>();

    @Override
    public Bindable<?, ?> get(int index)
    {
      return underlyingList.get(index);
    }

    @Override
    public int size()
    {
      return underlyingList.size();
    }

    @Override
    public boolean isEmpty()
    {
      return underlyingList.isEmpty();
    }
  }
}
