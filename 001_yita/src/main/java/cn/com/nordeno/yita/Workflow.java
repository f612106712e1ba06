/*
 * Holds a workflow's regular flowlets, component flowlets and listeners, along with the defaults
 * for partitioner, aggregator, partition count and thread count that its flowlets start from.
 * Regular and component flowlets get ids from two separate counters. Each flowlet added also
 * refreshes the partition allocation. To execute, the workflow claims an atomic flag and validates
 * itself: it must not be empty, must have no cycles, and every listener and flowlet must pass both
 * its static checks and its own checks. It then hands itself to the master. initializeAll runs the
 * constructor's preparation, then static and instance initialization of listeners before flowlets,
 * and opens Stats; deinitializeAll runs flowlets before listeners and closes Stats.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.annotations.WorkflowCallbacks;
import cn.com.nordeno.yita.bin.Aggregator;
import cn.com.nordeno.yita.bin.BufferedAggregator;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.monitoring.Stats;
import cn.com.nordeno.yita.partitioner.Partitioner;
import cn.com.nordeno.yita.util.Tarjan;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public final class Workflow implements Iterable<Flowlet> {

	public static final Partitioner DEFAULT_PARTITIONER = Partitioner.KEYHASH;

	public static final Aggregator DEFAULT_AGGREGATOR = new BufferedAggregator();

	static final Logger logger = LoggerFactory.getLogger(Workflow.class);

	/**
	 * Shared by every Workflow instance, so the first workflow created gets id 0 and each later
	 * one gets the next integer.
	 */
	private final static AtomicInteger nextId = new AtomicInteger(0);

	private final CopyOnWriteArrayList<Flowlet> flowlets =
			new CopyOnWriteArrayList<Flowlet>();
	
	private final CopyOnWriteArrayList<ComponentFlowlet> componentFlowlets = 
			new CopyOnWriteArrayList<ComponentFlowlet>();
	
	private final CopyOnWriteArrayList<Workflow.Listener> listeners =
			new CopyOnWriteArrayList<Workflow.Listener>();

	private final AtomicInteger flowletSequence = new AtomicInteger(0);

	/**
	 * Component ids start at 10000, above the ids that the 1024-flowlet cap leaves to regular
	 * flowlets, so the two ranges stay apart.
	 */
	private final AtomicInteger componentSequence = new AtomicInteger(10000);
	
	/**
	 * Set for the length of an execute call, so a second concurrent or reentrant execute fails
	 * instead of running twice.
	 */
	private final AtomicBoolean executing = new AtomicBoolean(false);

	private final PartitionAllocation partitionAllocation;

	private final int id;

	private Partitioner defaultPartitioner = DEFAULT_PARTITIONER;

	private Aggregator defaultAggregator = DEFAULT_AGGREGATOR;

	private int defaultPartitionCount;
	
	private int threadCount;
	
	private String name;
	
	//streaming
	private boolean ackEnabled = false;
	
    private WorkflowConstructor constructor;
    
    private AckConfig AckConfig = new AckConfig();

	public Workflow(String name) {
		// Computed before partitionAllocation is built, so the allocation sees a workflow whose
		// default count is already set.
		this.defaultPartitionCount = computePartitionCount();
		this.partitionAllocation = new PartitionAllocation(this);
		this.threadCount = YitaForMaster.getInstance().getMaster().getSlaveVcores();
		this.id = nextId.getAndIncrement();
		// A null name falls back to "Workflow" for id 0 and "Workflow3" for id 3.
		this.name = name==null ? (id>0? "Workflow"+id : "Workflow") : name;
		this.constructor = new WorkflowConstructor(this);
	}

	public Workflow() {
		this(null);
	}
	
	private static int computePartitionCount() {
		// Slaves times vcores per slave, capped at 65536; for example 4 slaves with 16 vcores give
		// 64, and 8192 slaves with 16 vcores give 131072, which is cut to 65536.
		return Math.min(YITA.getInstance().getNumSlaves() * YitaForMaster.getInstance().getMaster().getSlaveVcores(), 65536);
	}
	
	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name = name;
	}

	public final int getId() {
		return id;
	}

	public int getFlowletCount() {
		return flowlets.size();
	}
	/**
	 * flowletId is a list index; with single-threaded adds it matches the id passed to attach,
	 * since both advance together from 0.
	 */
	public Flowlet getFlowlet(int flowletId) {
		return flowlets.get(flowletId);
	}
	
	public List<Flowlet> getFlowlets() {
		return Collections.unmodifiableList(flowlets);
	}

	public void enableAck(long ackConstraintTime, long streamingFlushTime) {
		this.ackEnabled = true;
		AckConfig.setConfig(ackConstraintTime, streamingFlushTime);
	}
	
	public void enableAck(long ackConstraintTime) {
		enableAck(ackConstraintTime, 100L);
	}
	
	public void enableAck() {
		// Uses 30000 as the ack constraint time and 100 as the streaming flush time, the same
		// flush value the one-argument form supplies.
		enableAck(30000L, 100L);
	}
	
	public boolean isEnableAck() {
		return ackEnabled;
	}
	
	@InterfaceAudience.Private
    public AckConfig getAckConfig() {
    	return AckConfig;
    }
	
	@Override
	public Iterator<Flowlet> iterator() {
		return flowlets.iterator();
	}
	
	public List<ComponentFlowlet> getComponentFlowlets(){
		return Collections.unmodifiableList(this.componentFlowlets);
	}
	
	/**
	 * Component flowlets go only into componentFlowlets and skip both the size cap and the
	 * partition update; every other flowlet goes into flowlets.
	 */
	public final <T extends Flowlet> T add(T flowlet) {
		if (flowlet == null)
			throw new NullPointerException();
		
		if (flowlet instanceof ComponentFlowlet) {
			ComponentFlowlet component = (ComponentFlowlet) flowlet;
			componentFlowlets.add( component );
			component.attach(this, componentSequence.getAndIncrement());
			
		} else {
			// The cap counts only regular flowlets, so the 1025th regular add throws while the
			// list keeps its 1024 entries.
			if (flowlets.size() >= 1024)
				throw new TooManyFlowletsException();
	
			// Refreshed before the flowlet is appended, so the update runs against the list as it
			// stood before this add.
			updatePartitions();
			flowlets.add(flowlet);
			flowlet.attach(this, flowletSequence.getAndIncrement());
		}
		
		return flowlet;
	}

	public final List<Flowlet> add(
			Flowlet flowlet1, 
			Flowlet flowlet2,
			Flowlet... flowletN ) 
	{
		// Results come back in argument order; if one add throws, the flowlets added before it
		// stay in the workflow.
		ArrayList<Flowlet> result = new ArrayList<Flowlet>();
		result.add(add(flowlet1));
		result.add(add(flowlet2));
		for (Flowlet flowlet:flowletN) { result.add(add(flowlet)); }
		
		return result;
	}
	
	@InterfaceAudience.Private
	public boolean isMasterAllocated() {
		// Only regular flowlets are scanned; component flowlets never make this true.
		for (Flowlet flowlet:flowlets) {
			 if (AllocationType.MASTER.equals(flowlet.getAllocationType())) {
				 return true;
			 }
		}
		return false;
	}
	public final int getThreadCount() {
		return threadCount;
	}
	public final void setThreadCount(int count) {
		// Zero or a negative count resets to the master's vcores per slave rather than being
		// stored.
		this.threadCount = count>0? count : getDefaultThreadCount();
	}
	
	public final int getDefaultThreadCount() {
		return YitaForMaster.getInstance().getMaster().getSlaveVcores();
	}

	public final Partitioner getDefaultPartitioner() {
		return defaultPartitioner;
	}
	public final void setDefaultPartitioner(Partitioner partitioner) {
		this.defaultPartitioner = partitioner!=null? partitioner : DEFAULT_PARTITIONER;
	}

	public final int getDefaultPartitionCount() {
		return defaultPartitionCount;
	}
	public final void setDefaultPartitionCount(int count) {
		// Runs before the count is checked, so the allocation is refreshed even when the call then
		// throws.
		updatePartitions();
		int effective = count>0? count : computePartitionCount();
		// A positive count above 65536, such as 70000, is rejected; zero or less is replaced by
		// the computed default and then passes.
		if (0<=effective && effective<=65536)
			defaultPartitionCount = effective;
		else
			throw new IllegalArgumentException("invalid partition count: "+count);
	}
	
	public final Aggregator getDefaultAggregator() {
		return defaultAggregator;
	}
	public final void setDefaultAggregator(Aggregator aggregator) {
		this.defaultAggregator = aggregator!=null? aggregator : DEFAULT_AGGREGATOR;
	}

	@InterfaceAudience.Public
	public final PartitionAllocation getPartitionAllocation() {
		return partitionAllocation;
	}

	@InterfaceAudience.Public
	public final int getAllocatedHostCount() {
		return this.getPartitionAllocation().getAllocatedHostCount();
	}

	@InterfaceAudience.Private
	final void updatePartitions() {
		partitionAllocation.update();
	}

	@InterfaceAudience.Private
	final void addListener(Listener listener) {
		if (listener == null)
			throw new NullPointerException();

		listeners.add(listener);
	}

	@InterfaceAudience.Private
	final void removeListener(Listener listener) {
		if (listener == null)
			throw new NullPointerException();

		listeners.remove(listener);
	}

	/**
	 * <b>This method should be used with caution as it is not thread-safe.</b>
	 */
	@InterfaceAudience.Private
	final <T extends Listener> Iterator<T> listenerIterator(final Class<T> type) {
		// Filtering iterator that yields only listeners of the given type, keeping one matching
		// element in pending so hasNext needs no lookahead of its own.
		return new Iterator<T>() {
			// CopyOnWriteArrayList iterators walk a snapshot, so listeners added or removed after
			// this point are not seen.
			private final Iterator<Listener> source = listeners.iterator();
			private Listener pending = null;

			{ // attempt to fulfill next() from the start of the stream
				while (source.hasNext() && pending==null) {
					pending = source.next();
					if (! type.isInstance(pending))
						pending = null; // incorrect type; try again
				}
			}

			@Override
			public boolean hasNext() {
				return pending != null;
			}

			@Override
			public T next() {
				if (pending == null)
					throw new NoSuchElementException();

				Listener result = pending;
				pending = null;

				while (source.hasNext() && pending==null) {
					pending = source.next();
					if (! type.isInstance(pending))
						pending = null; // incorrect type; try again
				}

				// The cast holds because an entry only becomes pending after type.isInstance
				// accepts it.
				return (T) result;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public final void execute() throws YitaException, InterruptedException {
		// The flag is cleared in finally, so a failed validation or run still leaves the workflow
		// executable again.
		if (! executing.compareAndSet(false, true))
			throw new IllegalStateException();

		try {
			validateForExecution();
			YitaForMaster.getInstance().runWorkflow(this);
		} finally {
			executing.set(false);
		}
	}
	
	@InterfaceAudience.Private
	public final <T> T[] execute(T slaveState) throws YitaException, InterruptedException {
		// Emptiness is checked before the flag is claimed, so an empty workflow fails without
		// touching executing.
		if (flowlets.isEmpty())
			throw new EmptyWorkflowException();

		if (! executing.compareAndSet(false, true))
			throw new IllegalStateException();

		try {
			validateForExecution();
			return YitaForMaster.getInstance().runJobWithState(this, slaveState);
		} finally {
			executing.set(false);
		}
	}

	@InterfaceAudience.Private
	public final boolean isExecuting() {
		return executing.get();
	}

	@InterfaceAudience.Private
	final void validateForExecution() throws ValidationException {
		if (flowlets.isEmpty())
			throw new EmptyWorkflowException();

		// Every cycle is logged before the single exception is thrown, so the log names all of
		// them while the exception carries none.
		Tarjan cycleChecker = new Tarjan(this);
		if (logger.isErrorEnabled()) {
			for (List<?> cycle:cycleChecker.getCycles()) {
				logger.error("{}: detected cycle: {}", this, cycle);
			}
		}
		if (cycleChecker.cycleCount() > 0)
			throw new WorkflowCycleException();

		WorkflowCallbacks.StaticValidation.Executor staticValidator = new WorkflowCallbacks.StaticValidation.Executor(this);
		// Listeners are validated before flowlets, and the first ValidationException stops the
		// remaining checks.
		for (Workflow.Listener listener:listeners) {
			staticValidator.validate(listener.getClass());
			listener.validate(this);
		}
		for (Flowlet flowlet:flowlets) {
			staticValidator.validate(flowlet.getClass());
			flowlet.validate();
		}
	}
	
	@InterfaceAudience.Private
	final void initializeAll() {
		// Preparation can append block-allocator flowlets, and the flowlet loop below starts
		// afterwards, so those allocators are initialized too.
		constructor.prepareWorkflow();
		
		WorkflowCallbacks.StaticInitialization.Executor staticInitializer = new WorkflowCallbacks.StaticInitialization.Executor(this);
		for (Workflow.Listener listener : listeners) {
			try {
				staticInitializer.initialize(listener.getClass());
			} catch (InvocationTargetException ex) {
				// The exception thrown by the static callback is rethrown unchanged when it is a
				// RuntimeException; checked ones are wrapped in YitaRuntimeException.
				Throwable cause = ex.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				throw new YitaRuntimeException(cause);
			} catch (IllegalAccessException ex) {
				throw new YitaRuntimeException(ex);
			}

			// Static initialization for a listener's class runs before that listener's own
			// initialize, one listener at a time.
			listener.initialize(this);
		}
		for (Flowlet flowlet : flowlets) {

			try {
				staticInitializer.initialize(flowlet.getClass());
			} catch (InvocationTargetException ex) {
				Throwable cause = ex.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				throw new YitaRuntimeException(cause);
			} catch (IllegalAccessException ex) {
				throw new YitaRuntimeException(ex);
			}

			flowlet.initialize();
		}
		
		// Stats start only after every listener and flowlet has initialized; an exception earlier
		// leaves Stats unstarted.
		Stats.getInstance().startWorkflow(this);
	}

	@InterfaceAudience.Private
	final void prepareListeners() {
		for (Workflow.Listener listener:listeners) { listener.prepare(this); }
	}

	@InterfaceAudience.Private
	final void cleanupListeners() {
		for (Workflow.Listener listener:listeners) { listener.cleanup(this); }
	}

	@InterfaceAudience.Private
	final void deinitializeAll() {
		// The reverse of initializeAll's grouping, flowlets first and then listeners, with the
		// same exception unwrapping.
		WorkflowCallbacks.StaticDeinitialization.Executor staticDeinitializer = new WorkflowCallbacks.StaticDeinitialization.Executor(this);
		for (Flowlet flowlet : flowlets) {
			try {
				staticDeinitializer.deinitialize(flowlet.getClass());
			} catch (InvocationTargetException ex) {
				Throwable cause = ex.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				throw new YitaRuntimeException(cause);
			} catch (IllegalAccessException ex) {
				throw new YitaRuntimeException(ex);
			}

			flowlet.deinitialize();
		}

		for (Workflow.Listener listener : listeners) {
			try {
				staticDeinitializer.deinitialize(listener.getClass());
			} catch (InvocationTargetException ex) {
				Throwable cause = ex.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				throw new YitaRuntimeException(cause);
			} catch (IllegalAccessException ex) {
				throw new YitaRuntimeException(ex);
			}

			listener.deinitialize(this);
		}
		
		// Not reached if any deinitialization throws.
		Stats.getInstance().endWorkflow();
	}
	
	@Override
	public String toString() {
		// Gives "Workflow:Workflow3:3" for a default-named third workflow, or "Workflow:3" when
		// the name is null or empty.
		StringBuilder sb = new StringBuilder().append("Workflow:");
		if (name!=null&&!name.isEmpty()) {
			sb.append(name).append(":");
		}
		sb.append(id);
		return sb.toString();
	}

	@InterfaceAudience.Private
	public static abstract class Listener {

		/**
		 * Lets subclasses walk the workflow's listeners of one type, such as all instances of
		 * their own class.
		 */
		protected static final <T extends Listener> Iterator<T>
		iterator(Class<T> constituentClass, Workflow workflow) {
			return workflow.listenerIterator(constituentClass);
		}
		/**
		 * Perform static validation checks.
		 * @throws ValidationException if issues are encountered
		 */
		protected void validate(Workflow workflow) throws ValidationException {}

		/**
		 * Perform initialization of the {@link Workflow}.
		 */
		protected void initialize(Workflow workflow) {}

		/**
		 * Called when the {@link Workflow} is prepared.
		 */
		protected void prepare(Workflow workflow) {}

		/**
		 * Called when the {@link Workflow} is cleaned up.
		 */
		protected void cleanup(Workflow workflow) {}

		/**
		 * Perform de-initialization of the {@link Workflow}.
		 */
		protected void deinitialize(Workflow workflow) {}

		/**
		 * Utility method for self-add.
		 */
		protected void addToWorkflow(Workflow workflow) {
			// Goes through addListener, so a null listener throws NullPointerException.
			workflow.addListener(this);
		}

		/**
		 * Utility method for self-remove.
		 */
		protected void removeFromWorkflow(Workflow workflow) {
			workflow.removeListener(this);
		}
	}
}
