package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.DependencyType;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.runtime.messaging.TrafficCounter;
import cn.com.nordeno.yita.tracking.FlowletController;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A schedulable task to execute against a partition.
 */
@InterfaceAudience.Private
public abstract class FlowletTask extends ITask {
	
	static final Logger logger = LoggerFactory.getLogger(FlowletTask.class);
	
	/**
	 * Dependency type and ID.
	 */
	@InterfaceAudience.Private
	public static final class Dependency {
	    private final int id;
		private DependencyType type;

		public Dependency(final int id, final DependencyType type) {
	        this.id = id;
	        this.type = type;
	    }
		
	    /**
	     * @return the id of the object this dependency represents
	     */
	    public final int getId() {
	        return id;
	    }

	    /**
	     * @return the dependency type
	     */
	    public final DependencyType getType() {
	        return type;
	    }

	    @Override
	    public String toString() {
	        return "dep:" + id + ':' + type;
	    }
	}
    
	/**
	 * Pending work and flush time collected while a task is executing.
	 */
	@InterfaceAudience.Private
	public final class CommitBatch {
		
		private final ArrayList<Runnable> pending = new ArrayList<Runnable>();
		private FlowletController tracker;
		private long flushTime = 0;
		
		/**
		 * Only partitioned tasks get a tracker, and this reads the outer partition field. Both
		 * constructors must therefore assign partition before creating the batch.
		 */
		CommitBatch() {
			if (partition != null) {
				tracker = partition.getJobRuntime().getCompletionTracker();
			}
		}
		
		/**
		 * Sets the flush time reported to the completion tracker when the
		 * batch is committed.
		 */
		public final void setFlushTime(long time) {
			// Zero is allowed and means no flush time is reported.
			if (time < 0) 
				throw new IllegalArgumentException();
			flushTime = time;
		}
		
		private final void reset() {
			pending.clear();
			flushTime = 0;
		}
		
		private final void commit() throws YitaException, InterruptedException {
			// commit all pending channel buffers
			for (Runnable run : pending) {
				run.run();
			}
			
			// Reported only for positive times on partitioned tasks.
			if (flushTime > 0 && tracker != null) {
				assert partition != null;
				tracker.onKeysReceived(partition.getFlowletId(), partition.getPartitionId(), flushTime);
			}

			pending.clear();
			flushTime = 0;
		}
	}
	
    protected final PartitionRuntime partition;
	final ArrayList<FlowImpl> flows =  new ArrayList<FlowImpl>();
	/**
	 * Indexed by flowlet id, so ids of 1024 or more throw. markVisited only ever sets entries.
	 */
	final byte[] visited = new byte[1024];
	private final CommitBatch commitBatch;
	protected volatile boolean started = false;
	protected volatile boolean ended = false;
	FlowThread runner = null;
	long timestamp;
	int priority;
	private TaskQueue queue = null;
	
    /**
     * Create a new task with the given type and tag but do not
     * attach it to a partition.
     * 
     * @param type to assign to task
     * @param tag to assign to task
     */
    protected FlowletTask(Type type, Object tag) {
        super(type, tag);
        this.partition = null;
        this.commitBatch = new CommitBatch();
    }

    /**
     * Create a new task with the given type and tag and attach
     * it to the given partition.
     * 
     * @param type to assign to task
     * @param tag to assign to task
     * @param partition to attach (this cannot be null!)
     */
    protected FlowletTask(Type type, Object tag, PartitionRuntime partition, int priority) {
        super(type, tag);
        if (partition == null) throw new NullPointerException();
        this.partition = partition;
        this.priority = priority;
        // Must follow the partition assignment, since CommitBatch reads partition when it is
        // built.
        this.commitBatch = new CommitBatch();
    }
	
	/**
	 * Returns true only on the first visit to a flowlet, and that visit records the flow for
	 * finishSynchronous.
	 */
	protected final boolean markVisited(FlowImpl flow) {
		// have we already hit this flowlet, don't bother
		if (visited[flow.getFlowletId()] != 0) 
			return false;
		// otherwise, mark this flow as visited and return true
		visited[flow.getFlowletId()] = 1;
		// remember flows visited so far
		flows.add(flow);
		return true;
	}
	
	protected final ArrayList<FlowImpl> getFlows() {
		return flows;
	}
	
	/**
	 * @see cn.com.nordeno.yita.ITask#isPartitioned()
	 */
	@Override
	public final boolean isPartitioned() {
		return this.partition != null;
	}

	/**
	 * @see ITask#getPartition()
	 */
	@Override
	public final Partition getPartition() {
		return partition != null ? this.partition.getPartition() : null;
	}
	
	/**
	 * Returns the partition holder.
	 * 
	 * @return  holder for partition
	 */
	public final PartitionRuntime getPartitionHolder() {
		return partition;
	}
	
	public final int getPartitionId() {
		return partition != null ? partition.getPartitionId() : -1;
	}

	public final int getFlowletId() {
		return partition != null ? partition.getFlowletId() : -1;
	}
	
	public final FlowThread getRunner() {
		return runner;
	}
	
	final TrafficCounter getPartitionScope() {
		if (partition == null) throw new AssertionError(this + " not partitioned");
		if (runner == null) throw new IllegalStateException(this + " not currently being run by any thread");
		return runner.getConnector(partition);
	}
	
	final Scheduler getExecutor() {
		if (runner == null) throw new IllegalStateException(this + " not currently being run by any thread");
		return runner.getContext();
	}
	
	/**
	 * Returns the queue currently holding this task.
	 * 
	 * @return  queue
	 */
	TaskQueue getQueue() {
		return queue;
	}
	
	/**
	 * Updates the queue currently holding this task.
	 * 
	 * @param queue that currently holds this task
	 */
	void  setQueue(TaskQueue queue) {
		this.queue = queue;
	}
	
	@InterfaceAudience.Private
	protected Dependency getDependency() {
		return null;
	}
	
	protected final CommitBatch getCommitBatch() {
		return commitBatch;
	}
	
	int getPriority() {
		return priority;
	}
	
	void markStart() {
		timestamp = System.currentTimeMillis();
	}
	
	long getStartTime() {
		return timestamp;
	}
	
	
	/**
	 * Runs this task, directly when unpartitioned or through its partition
	 * otherwise, then commits the batch and hands the task back to the
	 * executor.
	 * 
	 * @throws YitaException if running or committing the task fails
	 * @throws InterruptedException if the running thread is interrupted
	 */
	public final void execute() throws YitaException, InterruptedException {
		// Clears anything left from an earlier run of this task.
		commitBatch.reset();
		if (partition == null) {
			/* (1) single */
			this.runTask(commitBatch);
		} else {
			/* (1) partitioned */
			partition.runTask(this);
		}
		// Commit and redispatch happen only if the run returned normally. An exception skips both.
		commitBatch.commit();
		
		getExecutor().redispatchPartitioned(this);
	}
	
	protected abstract int runTask(CommitBatch commit) throws YitaException, InterruptedException;

	/**
	 * Called when logic is about to run.
	 * 
	 * @return true if already started, false otherwise
	 */
	final boolean tryStart() {
		// Returns false only on the first call, which also records the start time and schedules
		// the task on its partition.
		if (!this.started) {
			markStart();
			if (partition != null) {
				partition.scheduleTask(this);
			}
			this.started = true;
			return false;
		}
		return true;
	}
	
	final boolean tryFinish() {
		// Returns false only on the first call.
		if (!this.ended) {
			this.ended = true;
			return false;
		}
		return true;
	}
	


    @Override
    public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		if (isPartitioned()) {
			sb.append(':');
			sb.append(getFlowletId());
			sb.append(':');
			sb.append(getPartitionId());
		}
		sb.append(":pri:");
		sb.append(priority);
		return sb.toString();
	}
}
