/*
 * Reads records from a data source and pushes them into a flow, splitting the source into
 * fragments that are queued on partitions and consumed by producer tasks. Construction checks that
 * the provider, record reader and optional framer accept each other, and adds a push port and a
 * pull slot. initialize collects fragments through the framer and lets the provider map them to
 * partition ids. prepare then fills each local partition's fragment queue and the idle-partition
 * queue, and sets the concurrency limit. Each partition's lifecycle state starts producer tasks
 * through a shared atomic counter, so no more than concurrentTaskLimit fragments are read at once,
 * while the pull slot answers key lookups with retry loops.
 */
package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.KeyValueProducer;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.PartitionState;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.PullSlot;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.UpstreamProcessing;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.hdfs.HdfsReaderProvider;
import cn.com.nordeno.yita.resource.hdfs.HdfsResourceReader;
import cn.com.nordeno.yita.resource.hdfs.SequenceFileReaderProvider;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 该节点是所有数据资源读取的基类。由ReaderProvider提供数据源,RecordReader解析出一条或多条记录,
 * 可选的Framer将数据源切割成数据片。
 * ResourceReader的各个参数通过构造函数来注入,构造时会进行兼容性检查。
 * 构造时会添加输出端口 OutputPort 和读出端口 RetrievalSlot
 */
@InterfaceAudience.Public
public class ResourceReader<K,V> extends Flowlet {
  
  private static final Logger logger = LoggerFactory.getLogger(ResourceReader.class);
  /**
   * Marker for a fragment slot that carries no data. prepare puts it in place of null list entries
   * and uses it as the single placeholder when nothing was fragmented. The producer compares by
   * identity and passes null to the readers instead of it.
   */
  private static final FragmentInfo emptyFragment = new FragmentInfo() { };
  //空闲的partition队列
  protected final ConcurrentLinkedQueue<ResourceReaderPartition> idlePartitions =
      new ConcurrentLinkedQueue<ResourceReaderPartition>(); 
  //存储数据片的map
  protected final ConcurrentHashMap<Integer,List<? extends FragmentInfo>> fragments =
      new ConcurrentHashMap<Integer,List<? extends FragmentInfo>>();
  /**
   * Number of producer tasks currently started. Each scheduling method increments first and
   * decrements again if it does not start a task, so the value can briefly exceed the limit, but a
   * task starts only when the value before the increment was below concurrentTaskLimit.
   */
  protected final AtomicInteger concurrentTaskCount = new AtomicInteger(0);
  private final ReaderProvider<?,K,V> provider;
  private final RecordReader<?,K,V> recordReader;
  private final Framer<?> framer;
  private final OutputPort outPort;
  private final RetrievalSlot pullPort;
  /**
   * Limit read by the scheduling methods. While it is -1 no task is ever started, because no count
   * of 0 or more is below it; prepare replaces it only when this slave has fragments or uses the
   * placeholder.
   */
  protected int concurrentTaskLimit = -1;
  /**
   * User override of the limit; 0 or less means no override.
   */
  private int taskLimitOverride = -1;
  

  protected<T> ResourceReader(String title,
      ReaderProvider<T,K,V> provider,
      RecordReader<T,K,V> recordReader,
      Framer<ReaderProvider<T,?,?>> framer) {
    //Flowlet的title名称初始化
    super(title);
    // The framer may be null, but provider and record reader are required; without a framer
    // collectFragments yields an empty list.
    if (null == provider || null == recordReader) {
      throw new IllegalArgumentException("A ReaderProvider and RecordReader must be specified");
    }
    //进行兼容性检查
    if (!provider.isCompatibleRecordReader(recordReader)) {
      throw new IllegalArgumentException(provider+" incompatible with "+recordReader);
    }
    // Called even when framer is null, so the provider decides whether reading without a framer is
    // allowed.
    if (!provider.isCompatibleFramer(framer)) {
      throw new IllegalArgumentException(provider+" incompatible with "+framer);
    }
    if (!recordReader.isCompatibleReaderProvider(provider)) {
      throw new IllegalArgumentException(recordReader+" incompatible with "+provider);
    }
    // The framer's own check runs only when a framer is given.
    if (null != framer && !framer.isCompatibleProvider(provider)) {
      throw new IllegalArgumentException(framer+" incompatible with "+provider);
    }
    
    this.provider = provider;
    this.recordReader = recordReader;
    this.framer = framer;
    
    //添加输出端口
    this.outPort = this.add(new OutputPort("out"));
    //添加读出端口
    this.pullPort = this.add(new RetrievalSlot("get"));
  
  }
  
  /**
   * After the shared checks, HDFS providers and sequence file providers with a remote file are
   * refused, since such sources must go through HdfsResourceReader.
   */
  public<T> ResourceReader(ReaderProvider<T,K,V> provider, RecordReader<T,K,V> recordReader) {
    this("ResourceReader",provider,recordReader,null);
    //如果是hdfs或者是远程sequencefile的情况,只能使用HdfsResourceReader
    if(provider instanceof HdfsReaderProvider){
    	throw new IllegalArgumentException(provider+" incompatible with "+this+" please use with "+HdfsResourceReader.class);
    }
    // A sequence file provider is accepted only while hasRemoteFile reports false.
    if(provider instanceof SequenceFileReaderProvider){
    	SequenceFileReaderProvider<K,V> sfp = (SequenceFileReaderProvider<K, V>) provider;
    	if(sfp.hasRemoteFile()){
    		throw new IllegalArgumentException(provider+" incompatible with "+this+" please use with "+HdfsResourceReader.class);
    	}
    }
  }
  
  /**
   * Same rules as the two-argument constructor, with an explicit framer passed to the shared
   * checks.
   */
  public<T> ResourceReader(ReaderProvider<T,K,V> provider, RecordReader<T,K,V> recordReader,
      Framer<ReaderProvider<T,?,?>> framer) {
    this("ResourceReader",provider,recordReader,framer);
    //如果是hdfs或者是远程sequencefile的情况,只能使用HdfsResourceReader
    if(provider instanceof HdfsReaderProvider){
    	throw new IllegalArgumentException(provider+" incompatible with "+this+" please use with "+HdfsResourceReader.class);
    }
    if(provider instanceof SequenceFileReaderProvider){
    	SequenceFileReaderProvider<K,V> sfp = (SequenceFileReaderProvider<K, V>) provider;
    	if(sfp.hasRemoteFile()){
    		throw new IllegalArgumentException(provider+" incompatible with "+this+" please use with "+HdfsResourceReader.class);
    	}
    }
  }
  
  public ReaderProvider<?,K,V> getProvider() {
    return provider;
  }
  
  protected RecordReader<?,K,V> getRecordReader() {
    return recordReader;
  }
  
  protected Framer<?> getFramer() {
    return framer;
  }
  
  public PushPort<K,V> out() {
    return outPort;
  }
  
  public PullSlot<K,V> get() {
    return pullPort;
  }
  
  //重置任务数量限制
  public void resetConcurrentTaskLimit() {
    taskLimitOverride = -1;
  }
  //获得任务数量限制
  public int getConcurrentTaskLimit() {
    // Example with 8 partitions: override -1 gives 8, override 3 gives 3, override 20 gives 8, so
    // the result never exceeds the partition count.
    return taskLimitOverride <= 0 ? getPartitionCount() : Math.min(taskLimitOverride,getPartitionCount());
  }
  /**
   * Takes effect only at a later prepare that finds local fragments, because prepare copies
   * getConcurrentTaskLimit into concurrentTaskLimit.
   */
  public void setConcurrentTaskLimit(int concurrentTaskLimit) {
    this.taskLimitOverride = concurrentTaskLimit;
  }
  
  @Override
  protected ResourceReaderPartition newPartition(int ordinal) {
    return new ResourceReaderPartition(ordinal);
  }
  
  /**
   * The provider is initialized before fragments are collected, so the framer sees an initialized
   * provider. The old allocation is cleared and replaced by the provider's map from partition id
   * to fragment list.
   */
  @Override
  protected void initialize() {
    super.initialize();
    //对provider进行初始化设置
    provider.initialize(this);
    //收集数据片,由Framer将数据源切割成多个数据片
    Collection<? extends FragmentInfo> fragments = collectFragments(provider,recordReader);
    logger.debug("{}: total fragments: {}",this,fragments.size());
    this.fragments.clear();
    //由provider将数据片分配给各个partition
    Map<Integer,? extends List<? extends FragmentInfo>> fragmentAllocation = provider.allocateFragments(fragments, this);
    // A null allocation leaves fragments empty, which prepare treats as the unfragmented case.
    if (null != fragmentAllocation) {
      this.fragments.putAll(fragmentAllocation);
      logger.debug("{}: fragment assignment: {}",this,this.fragments);
    }
  }
  
  //收集数据片
  @InterfaceAudience.Private
  public Collection<? extends FragmentInfo> getFragments() {
    // Computes the fragments again on every call rather than returning the stored allocation.
    return collectFragments(provider,recordReader);
  }
  
  private final <T> Collection<? extends FragmentInfo> collectFragments(
      ReaderProvider<T,?,?> provider, RecordReader<?,K,V> recordReader) {
    // The unchecked cast recovers the provider's type parameter T so the framer can be called with
    // it; the constructor's compatibility checks are what tie framer and provider together.
    @SuppressWarnings({"unchecked"}) Framer<ReaderProvider<T,?,?>> framer =
      (Framer<ReaderProvider<T,?,?>>)this.framer;
    Collection<? extends FragmentInfo> fragments =
      null != framer ? framer.getFragments(provider,(RecordReader) recordReader) : null;
    if (null == fragments) {
      //如果没有分割器或没有返回数据片,使用空列表
      fragments = Collections.emptyList();
    }
    return fragments;
  }
  
  //准备Partition
  @Override
  protected void prepare(List<Partition> partitions) {
    // Relies on initialize having run, and calls provider.prepare before any partition receives
    // fragments.
    assert null != fragments;
    super.prepare(partitions);
    //准备好provider
    provider.prepare(this, partitions);
    YitaSlave s = getCurrentSlave();
    //如果从来没有过分割块并且当前slave的ID(序号)是0
    if (fragments.isEmpty() && 0 == s.getID()) {
      //取得partitions中的第一个partition
      Partition p = partitions.isEmpty() ? null : partitions.get(0);
      // With no allocation at all, only the slave with id 0 reads: its first partition gets one
      // placeholder and the limit becomes 1, so a single task runs with a null fragment. Other
      // slaves queue nothing.
      if (p instanceof ResourceReader.ResourceReaderPartition) {
        ResourceReaderPartition rp = (ResourceReaderPartition)p;
        //添加一个空的数据片充当占位符号
        rp.addPlaceholder();
        idlePartitions.add(rp);
        //并发的数量限制为1只有一个
        concurrentTaskLimit = 1;
        logger.debug("{}: {}: no fragmentation provided, concurrent task limit: {}",
            s,rp,concurrentTaskLimit);
      }
    } else {
       // Counts fragments given to this slave's partitions; a partition with a missing or empty
       // list is not queued as idle and so never gets a task.
       int localFragments = 0;
       for (Partition partition : partitions) {
         if (!(partition instanceof ResourceReader.ResourceReaderPartition)) {
           logger.debug("{}: {}: unexpected partition {}: skipping.",s,partition,partition.getClass());
           continue;
         }
         ResourceReaderPartition rpart = (ResourceReaderPartition)partition;
         //根据partition的id获得相应的数据片列表
         List<? extends FragmentInfo> partFragments = fragments.get(partition.getId());
         if (null == partFragments || partFragments.isEmpty()) {
           continue;
         }
         //将数据片的列表进行替换成标准的列表,即null替换为emptyFragment
         List<FragmentInfo> fr = new ArrayList<FragmentInfo>(partFragments);
         ListIterator<FragmentInfo> li = fr.listIterator();
         while (li.hasNext()) {
           FragmentInfo f = li.next();
           if (null == f) {
             li.set(emptyFragment);
           }
         }
         assert !fr.isEmpty();
         localFragments += fr.size();
         //将片段加到partion的队列中
         rpart.addFragments(fr);
         idlePartitions.add(rpart);
         logger.debug("{}: {}: assigned fragments ({}): {}",s,rpart,fr.size(),fr);
       }
       //设置并发任务数量限制
       if (localFragments > 0) {
         concurrentTaskLimit = getConcurrentTaskLimit();
         logger.debug("{}: {}: local fragments: {} concurrent task limit: {}",
             s,this,localFragments,concurrentTaskLimit);
       }
    }
  }
  
  //清理相关设施
  @Override
  protected void cleanup(List<Partition> partitions) {
    // Resets shared queues and the task counter so a later initialize and prepare start fresh;
    // concurrentTaskLimit is left as it is.
    provider.cleanup();
    idlePartitions.clear();
    concurrentTaskCount.set(0);
    fragments.clear();
  }
  
  //计划遍历任务
  protected void schedulePartition(ResourceReaderPartition partition) {
    // Reserves a slot before checking the limit. Example: limit 2 with 2 tasks running,
    // getAndIncrement returns 2, 2 < 2 fails and the counter drops back to 2.
    final int taskCount = concurrentTaskCount.getAndIncrement();
    //如果并发数量比限制数量还小,就可以继续计划
    if (taskCount < concurrentTaskLimit) {
      logger.trace("Scheduling: {} (tasks: {} limit: {})",partition,taskCount+1,concurrentTaskLimit);
      //如果该partition仍在空闲队列中,就启动任务
      if (idlePartitions.remove(partition)) {
        partition.scheduleFragment();
      } else {
        //否则没有启动,并发数量减一
        concurrentTaskCount.decrementAndGet();
      }
    } else {
      concurrentTaskCount.decrementAndGet();
    }
  }
  
  //计划一个空闲的遍历任务
  protected void scheduleIdlePartition() {
    // Used when a partition has no fragments left, to give the freed slot to whichever partition
    // waits longest in the idle queue.
    final int taskCount = concurrentTaskCount.getAndIncrement();
    if (taskCount < concurrentTaskLimit) {
      ResourceReaderPartition idle = idlePartitions.poll();
      if (null != idle) {
        logger.trace("Scheduling: {} (tasks: {} limit: {})",idle,taskCount+1,concurrentTaskLimit);
        idle.scheduleFragment();
      } else {
        concurrentTaskCount.decrementAndGet();
      }
    } else {
      concurrentTaskCount.decrementAndGet();
    }
  }
  
  //重新计划这个遍历任务
  protected void reschedulePartition(ResourceReaderPartition partition) {
    // Used after a task finishes on a partition that still has fragments. Polling an idle
    // partition first lets waiting partitions run before this one reads again, with this one moved
    // to the back of the queue.
    final int taskCount = concurrentTaskCount.getAndIncrement();
    if (taskCount < concurrentTaskLimit) {
      logger.trace("Rescheduling: {} (tasks: {} limit: {})",partition,taskCount+1,concurrentTaskLimit);
      //如果有空闲的partition,则把当前partition放回idle队列并启动空闲的partition
      ResourceReaderPartition idle = idlePartitions.poll();
      if (null != idle) {
        idlePartitions.offer(partition);
        idle.scheduleFragment();
      } else {
        partition.scheduleFragment();
      }
    } else {
      // Over the limit the slot is released and the partition parked, so a later finishing task
      // can start it through scheduleIdlePartition or reschedulePartition.
      logger.trace("Idling: {} (tasks: {} limit: {})",partition,taskCount+1,concurrentTaskLimit);
      concurrentTaskCount.decrementAndGet();
      idlePartitions.offer(partition);
    }
  }
  
  //当前分片完成
  protected final void fragmentComplete() {
    // Balances the increment made by the scheduling call that started the task; taskComplete calls
    // it before rescheduling so the next scheduling call sees the freed slot.
    concurrentTaskCount.decrementAndGet();
  }
  
  //是否不具备可用性(没有已绑定的输出端口)
  protected final boolean isInoperative() {
    // Only bound ports of this class count; with none bound the lifecycle moves on without
    // starting any task.
    for (ProducerPushPort<?,?> port : producers()) {
      if (port instanceof ResourceReader.OutputPort) {
        if (port.isBound()) {
          return false;
        }
      }
    }
    return true;
  }
  
  // 从段中取得数据的端口实现
  private final class RetrievalSlot extends PullSlot<K,V> {
   
    /**
     * Sequence number passed with each lookup as id_Num; shared by all partitions using this slot.
     */
    private AtomicInteger readCounter=new AtomicInteger(0);
    private RetrievalSlot(String name) {
      super(name);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public V retrieve(K id, Flow context) throws IOException {
      assert context.getPartition() instanceof ResourceReader.ResourceReaderPartition;
      ResourceReaderPartition partition=(ResourceReaderPartition)context.getPartition();
      // getValue results: positive means a value can be retrieved, zero means wait 100 ms and ask
      // again, negative means no value. After 100 zero results the lookup returns null, after
      // about 10 seconds of waiting.
      int maxRetries = 100;
      V ret = null;
      int id_Num=readCounter.getAndIncrement();
      int underflowTries = 0;
      while (true) {
        int result = 0;
        int numReadTries = 0;
        //传进去一个key得到相应的value,如果返回0,则会再次进行取值
        while (0 == result && numReadTries < maxRetries) {
          result = fetchValue(partition.getPartitionRecordReader(),partition.getReader(),id,id_Num);
          if (0 == result) {
            LOG.trace("Id={}: key={} getValue zero result, Re-calling getValue",id,id_Num);
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              // The interrupt flag is restored before the interruption is reported as an
              // IOException subtype.
              Thread.currentThread().interrupt();
              throw new InterruptedIOException("Interrupted while retrieving key " + id);
            }
            if (++numReadTries == maxRetries) {
              LOG.trace("Id={}: key={} getValue maximum retry {} reached, giving up",
                  id,id_Num,maxRetries);
            }
          }
        }
        // Covers both a negative result and a zero result after the retries ran out; ret is still
        // null on this path.
        if (result <= 0) {
          return ret;
        }
        try {
          ret = (V)partition.getPartitionRecordReader().retrieve(id, id_Num);
        } catch (BufferUnderflowException bfe) {
          LOG.trace("Id={}: key={} BufferUnderflowException, Re-reading buffer",id_Num,id);
          if (++underflowTries >= maxRetries) {
            throw new IOException("Id=" + id_Num + ": key=" + id + " buffer underflow", bfe);
          }
          // A buffer underflow restarts the outer loop, up to maxRetries times, and the retry
          // count starts again at zero.
          continue;
        }
        return ret;
      }
    }
    
    @SuppressWarnings("unchecked")
    private final <T> int fetchValue(PartitionRecordReader<T,K, V> recReader,
        PartitionReader<?,K,V> partReader, K id, int id_Num) throws IOException {
      // The cast lets the wildcard-typed partition reader be passed to a record reader typed by T.
      return recReader.getValue((PartitionReader<T,K,V>)partReader,id, id_Num);
    }
    
  }
  
  /**
   * 输出端口实现
   * 通过解析器(如recordReader接口实现、partitionReader接口实现)使数据源流入到有向无环图中去
   */
  private final class OutputPort extends ProducerPushPort<K,V> {
    
    OutputPort(String name) {
      super(name);
    }
    
    /**
     * Each producer handles one fragment taken from the partition queue in prepare, while the
     * partition reader and record reader are shared by all tasks of the partition.
     */
    @Override
    public KeyValueProducer<K,V> newProducer(Partition partition) {
      assert partition instanceof ResourceReader.ResourceReaderPartition;
      //取得当前资源的partion
      final ResourceReaderPartition readerPartition = (ResourceReaderPartition)partition;

      return new KeyValueProducer<K,V>() {
        private final PartitionReader<?,K,V> partitionReader = readerPartition.getReader();
        private final PartitionRecordReader<?,K,V> partitionRecordReader =
          readerPartition.getPartitionRecordReader();

        private FragmentInfo currentFragment;


        //在数据遍历之前将分片以及相关资源信息注入其中
        @Override
        public boolean prepare(ITask context) {
          // The queue can be empty here, for example when the partition has no fragments left;
          // returning false then skips production.
          this.currentFragment = readerPartition.pollFragment();
          if (null == this.currentFragment) {
            OutputPort.LOG.trace("{}: no fragments available.",context);
            return false;
          }
          try {
            // The partition reader begins first, then the record reader, whose answer decides
            // whether production goes ahead; an IOException is logged and also yields false.
            partitionReader.begin(this.currentFragment == emptyFragment
                ? null : this.currentFragment);
            return partitionRecordReader.begin(this.currentFragment == emptyFragment
                ? null : this.currentFragment);
          } catch (IOException e) {
            OutputPort.LOG.error(readerPartition.toString(),e);
            return false;
          }
        }

        @Override
        @SuppressWarnings("unchecked")
        public State produce(DedicatedFlow<K, V> output) throws IOException {
          try {
            // Without a fragment from prepare there is nothing to read.
            if (null == this.currentFragment) {
              return State.DONE;
            }
            //读取一批数据
            int readBatch = readBatch((PartitionRecordReader<?,K,V>)partitionRecordReader,partitionReader);
            if (readBatch > 0) {
              partitionRecordReader.produce(output);
              return State.CONTINUE;
            } else if (readBatch < 0) {
              //负数代表着之前的数据已经处理完毕,同时现在的输入数据已经被解析完毕
              partitionRecordReader.flush(output);
              return State.DONE;
            }
          } catch (IOException e) {
            // A read failure is logged and propagated to the caller.
            OutputPort.LOG.error(readerPartition.toString(),e);
            throw e;
          }
          return State.RESCHEDULE;
        }
        @SuppressWarnings("unchecked")
        private final <T> int readBatch(PartitionRecordReader<T,K, V> recReader, PartitionReader<?,K,V> partReader)
            throws IOException {
          return recReader.read((PartitionReader<T,K,V>)partReader);
        }
        @Override
        public void cleanup() {
          // end is called only when prepare obtained a fragment; its failure is logged, so cleanup
          // itself never throws.
          if (null != currentFragment) {
            try {
              partitionReader.end();
            } catch (IOException e) {
              OutputPort.LOG.warn("{}: error during cleanup: {}",readerPartition,e.getMessage());
            }
          }
        }
      };
    }
  }
  
  @InterfaceAudience.Private
  public class ResourceReaderPartition extends Partition {
    
    /**
     * Per-partition fragment queue, filled in prepare and drained by producer prepare; its
     * emptiness decides the lifecycle's transitions.
     */
    protected final ConcurrentLinkedQueue<FragmentInfo> fragments =
      new ConcurrentLinkedQueue<FragmentInfo>();
    private final PartitionReader<?,K,V> partitionReader;
    private final PartitionRecordReader<?,K,V> recordReader;

    /**
     * Builds this partition's reader and record reader, then replaces the lifecycle state with
     * PartitionLifecycle wrapped in UpstreamProcessing.
     */
    protected ResourceReaderPartition(int ordinal) {
      super(ResourceReader.this,ordinal);
      this.partitionReader = getProvider().newPartitionReader(this);
      this.recordReader = getRecordReader().newPartitionRecordReader();
      // replace lifecycle with custom impl.
      getState().nextState(new UpstreamProcessing(new PartitionLifecycle(this)));
    }
    
    /**
     * Used with another flowlet; readers still come from this reader's provider and record reader,
     * and the default lifecycle is kept.
     */
    protected ResourceReaderPartition(Flowlet f, int ordinal) {
      super(f,ordinal);
      this.partitionReader = getProvider().newPartitionReader(this);
      this.recordReader = getRecordReader().newPartitionRecordReader();
    }
    
    @Override
    public void start() {
      super.start();
    }
    
    final FragmentInfo pollFragment() {
      return fragments.poll();
    }
    
    final void addFragments(List<FragmentInfo> fragments) {
      this.fragments.addAll(fragments);
    }
    
    final void addPlaceholder() {
      fragments.add(emptyFragment);
    }
    
    /**
     * Callers must already hold a slot in concurrentTaskCount, since the producer's completion
     * releases one.
     */
    public final void scheduleFragment() {
      schedule(outPort);
    }
    
    public final PartitionReader<?,K,V> getReader() {
      return partitionReader;
    }
    
    final PartitionRecordReader<?,K,V> getPartitionRecordReader() {
      return recordReader;
    }
    
    @InterfaceAudience.Private
    private final class PartitionLifecycle extends PartitionState {
      
      private final ResourceReaderPartition partition;
      
      private PartitionLifecycle(ResourceReaderPartition partition) {
        super(null);
        assert null != partition;
        this.partition = partition;
      }
      
      @Override
      public Transition execute(PartitionState.Context context) {
        // Moves on when no output port is bound or the queue is empty; otherwise requests a task
        // and stays in this state until tasks complete.
        assert context.getFlowlet() instanceof ResourceReader;
        if (((ResourceReader<?,?>)context.getFlowlet()).isInoperative()
            || fragments.isEmpty()) {
          return Transition.NEXT;
        }
        schedulePartition(ResourceReaderPartition.this);
        return Transition.NONE;
      }
      
      @Override
      public Transition taskComplete(PartitionState.Context context, ITask task) {
        LOG.trace("{}: task completed: {}",partition,task);
        // Only producer tasks hold a slot, so other task types leave the counter untouched.
        if (task.getType() != ITask.Type.PRODUCER) {
          //若不是生产类型的则直接退出
          return Transition.NONE;
        }
        fragmentComplete();
        // A drained partition hands its slot to an idle partition and moves to the next state;
        // otherwise it competes again through reschedulePartition.
        if (fragments.isEmpty()) {
          //如果片段为空的话,则就继续开始加载空闲的片
          scheduleIdlePartition();
          return Transition.NEXT;
        }
        reschedulePartition(ResourceReaderPartition.this);
        return Transition.NONE;
      }
      
      @Override
      public void complete(PartitionState.Context context) {
        LOG.trace("{}: all fragments processed.",partition);
        try {
          // Closes the partition reader once after all fragments; a failure is only logged so
          // completion still proceeds.
          partitionReader.close();
        } catch (IOException e) {
          if (LOG.isWarnEnabled()) {
            LOG.warn(partition+": error during cleanup",e);
          }
        }
      }
    }
  }

}
