/*
 * Base for a worker that runs a numbered sequence of workflow jobs. run loops through
 * waitNextInstruction, processInstruction and waitCompletion, raising the job ID each time, until
 * a TERMINATE instruction, a delegate shutdown or a graceful shutdown stops it. An execute
 * instruction claims the job ID, builds a JobRuntime from the workflow's flowlets and local
 * partitions, and meets the peers at a barrier. It then starts the runtime and polls under a
 * monitor until the completion listener, a peer exception or a shutdown ends it. The stateful
 * variant also loads a static slave state from XML before the job and writes it back afterwards.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.runtime.JobRuntime;
import cn.com.nordeno.yita.runtime.sync.SyncPhase;
import cn.com.nordeno.yita.runtime.FlowletRuntime;
import cn.com.nordeno.yita.hrnia.SlaveParentIPCException;
import cn.com.nordeno.yita.hrnia.SlaveTmpdirException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.SlaveInstruction;
import cn.com.nordeno.yita.msc.spi.CommonConnector;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public abstract class YitaSlave {

    @InterfaceAudience.Private
    public static final String NAME = "YITA slave";

    /**
     * Configuration key for the monitor poll interval. The value is passed to Object.wait, so it
     * is in milliseconds.
     */
    @InterfaceAudience.Private
    public static final String EXECUTION_POLLING_IVAL_CFG = YitaSlave.class.getName() + ".pollingInterval";

    @InterfaceAudience.Private
    public static final long DEFAULT_EXECUTION_POLLING_IVAL = 1000L;

    protected static final Logger LOG = LoggerFactory.getLogger(YitaSlave.class);
    
    public static final class ExecutionException extends YitaLoggedException {
        ExecutionException(Logger log, Throwable cause) {
            super(log, cause);
        }
    }

    protected final int slaveID;

    protected final YITA yita;
    
    /**
     * Holds -1 while idle. beginJob and endJob switch it with compare-and-set, so only one job
     * runs at a time.
     */
    private final AtomicInteger currentJobID;
    
    /**
     * Set by the runtime's completion listener while it holds the monitor, and reset at the start
     * of each execution.
     */
    private final AtomicBoolean completionReceived;
    
    /**
     * Guards run against concurrent or reentrant entry.
     */
    private final AtomicBoolean running;
    
    /**
     * Shared lock for the wait/notify hand-off between runWorkflowExecution and the completion
     * listener.
     */
    private final Object monitor;

    private final CommonConnector connection;
    
    private final String name;

    private final String identifier;
    
    private volatile Workflow currentWorkflow;
    
    private volatile JobRuntime currentWorkflowRuntime;
    
    /**
     * Set once, when the connector first reports a graceful shutdown. Nothing in this class clears
     * it again, so run also leaves its loop after the current job.
     */
    private volatile boolean gracefulShutdownRequested;
    
    @InterfaceAudience.Private
    protected YitaSlave(YITA yita, int slaveID, CommonConnector connection) {
        this(yita, slaveID, connection, YitaSlave.NAME + ' ' + slaveID);
    }
    
    /**
     * The identifier is the name, a colon and the canonical host name, for example "YITA slave 3:"
     * followed by the host. A null name fails in the StringBuilder constructor with
     * NullPointerException.
     */
    @InterfaceAudience.Private
    protected YitaSlave(YITA yita, int slaveID, CommonConnector connection, String name) {
        this.currentJobID = new AtomicInteger(-1);
        this.completionReceived = new AtomicBoolean(false);
        this.running = new AtomicBoolean(false);
        this.monitor = new Object();
        this.currentWorkflow = null;
        this.currentWorkflowRuntime = null;
        this.gracefulShutdownRequested = false;
        if (yita == null || connection == null)
            throw new NullPointerException();
        if (slaveID < 0)
            throw new IllegalArgumentException();
        this.slaveID = slaveID;
        this.yita = yita;
        this.connection = connection;
        this.name = name;
        StringBuilder sb = new StringBuilder(name);
        sb.append(':').append(yita.localHost.getCanonicalHostName());
        this.identifier = sb.toString();
    }
    
    public final int getSlaveCount() {
        return this.yita.getNumSlaves();
    }

    public final int getID() {
        return this.slaveID;
    }
    
    public final String getIdentifier() {
        return this.identifier;
    }

    public final YITA getYITA() {
        return this.yita;
    }
    
    public final String getName() {
        return this.name;
    }
    
    @InterfaceAudience.Private
    public final CommonConnector getConnection() {
        return this.connection;
    }

    @InterfaceAudience.Private
    public final boolean isRunning() {
        return this.running.get();
    }
    
    @InterfaceAudience.Private
    public final boolean isGracefulShutdownRequested() {
        return this.gracefulShutdownRequested;
    }
    
    /**
     * Throws IllegalStateException when no job is running, because endJob resets the ID to -1.
     */
    public final int getCurrentJobID() {
        int id = this.currentJobID.get();
        if (id < 0)
            throw new IllegalStateException();
        return id;
    }

    public final Workflow getCurrentWorkflow() {
        Workflow w = this.currentWorkflow;
        if (w == null)
            throw new IllegalStateException();
        return w;
    }

    @InterfaceAudience.Private
    public final JobRuntime getCurrentWorkflowRuntime() {
        JobRuntime r = this.currentWorkflowRuntime;
        if (r == null)
            throw new IllegalStateException();
        return r;
    }

    /**
     * Returns the first unused job ID. For example, starting at 5 with EXECUTE, EXECUTE,
     * TERMINATE, jobs 5 and 6 run, 7 terminates, and 8 is returned, because waitCompletion and the
     * increment also happen after TERMINATE.
     */
    @InterfaceAudience.Private
    public final int run(Delegate delegate, int nextJobID) throws YitaException, InterruptedException {
        if (delegate == null || nextJobID < 0)
            throw new IllegalArgumentException();
        // Only one thread may be inside the loop; the finally block re-arms the flag even when a
        // job throws.
        if (!this.running.compareAndSet(false, true))
            throw new IllegalStateException();
        try {
            int jobId = nextJobID;
            boolean shouldContinue = true;
            while (shouldContinue && !delegate.isShutdownRequested(jobId) && !isGracefulShutdownRequested()) {
                
                LOG.debug("{}: job {}: awaiting slave instruction...", this, jobId);
                SlaveInstruction instruction = this.waitNextInstruction(jobId);
                
                LOG.debug("{}: job {}: processing {}...", this, jobId, instruction);
                shouldContinue = this.processInstruction(instruction, delegate, jobId);
                
                LOG.debug("{}: job {}: awaiting peer completion...", this, jobId);
                this.waitCompletion(jobId);
                jobId += 1;
            }
            LOG.debug("{}: exited main loop.", this);
            return jobId;
        } finally {
            this.running.set(false);
        }
    }
    
    /**
     * beginJob failing means another job ID is still held. endJob in the finally block releases
     * the ID even on failure.
     */
    private final void executeJob(Delegate delegate, Workflow workflow, int jobID) throws YitaException, InterruptedException {
        if (delegate == null)
            throw new IllegalArgumentException("delegate == null");
        if (workflow == null)
            throw new IllegalArgumentException("workflow == null");
        if (jobID < 0)
            throw new IllegalArgumentException("job ID == " + jobID);
        if (!this.beginJob(jobID)) {
            throw new IllegalStateException(this + " already executing");
        }
        try {
            this.runWorkflow(workflow, delegate);
        } finally {
            this.endJob();
        }
    }

    /**
     * Returns false only for TERMINATE. For both execute forms the shared configuration is updated
     * before the workflow is retrieved.
     */
    private final boolean processInstruction(SlaveInstruction instruction, Delegate delegate, int jobID) throws YitaException, InterruptedException {
        if (instruction == null || delegate == null)
            throw new NullPointerException();
        if (jobID < 0)
            throw new IllegalArgumentException();
        switch (instruction) {
        case EXECUTE:
            LOG.debug("{}: job {}: updating local configuration...", this, jobID);
            delegate.updateSharedConfiguration(jobID);
            LOG.debug("{}: job {}: retrieving current workflow...", this, jobID);
            Workflow workflow = this.retrieveWorkflow(jobID);
            LOG.debug("{}: job {}: beginning workflow execution...", this, jobID);
            this.executeJob(delegate, workflow, jobID);
            return true;
        case EXECUTE_WITH_STATE:
            LOG.debug("{}: job {}: updating local configuration...", this, jobID);
            delegate.updateSharedConfiguration(jobID);
            LOG.debug("{}: job {}: retrieving current workflow...", this, jobID);
            workflow = this.retrieveWorkflow(jobID);
            LOG.debug("{}: job {}: beginning workflow execution...", this, jobID);
            this.executeJobWithState(delegate, workflow, jobID);
            return true;
        case TERMINATE:
            LOG.debug("{}: termination requested...", this);
            return false;
        default:
            throw new IllegalStateException("unhandled instruction " + instruction);
        }
    }

    /**
     * The state is loaded before the workflow runs. saveTerminalState is skipped when runWorkflow
     * throws, because it sits after runWorkflow in the try block.
     */
    private final void executeJobWithState(Delegate delegate, Workflow workflow, int jobID) throws YitaException, InterruptedException {
        if (delegate == null)
            throw new IllegalArgumentException("delegate == null");
        if (workflow == null)
            throw new IllegalArgumentException("workflow == null");
        if (jobID < 0)
            throw new IllegalArgumentException("job ID == " + jobID);
        if (!this.beginJob(jobID)) {
            throw new IllegalStateException(this + " already executing");
        }
        try {
            Field slaveStateField = this.loadInitialState();
            this.runWorkflow(workflow, delegate);
            this.saveTerminalState(slaveStateField);
        } finally {
            this.endJob();
        }
    }
    
    /**
     * Called once per loop iteration and must block until the next instruction for jobID is known.
     */
    @InterfaceAudience.Private
    protected abstract SlaveInstruction waitNextInstruction(int jobID) throws YitaException, InterruptedException;
    
    /**
     * Called only for the execute instructions, after the delegate has updated the shared
     * configuration.
     */
    @InterfaceAudience.Private
    protected abstract Workflow retrieveWorkflow(int jobID) throws YitaException, InterruptedException;
    
    /**
     * Called after every instruction, including TERMINATE, before the job ID is raised.
     */
    @InterfaceAudience.Private
    protected abstract void waitCompletion(int jobID) throws YitaException, InterruptedException;
    
    /**
     * The finally block detaches every flowlet and clears both current fields, so the getters
     * throw again after each job.
     */
    private final void runWorkflow(Workflow workflow, Delegate delegate) throws YitaException, InterruptedException {
        try {
            this.currentWorkflow = workflow;
            this.runWorkflowExecution(delegate);
        } finally {
            this.detachFlowlets(workflow);
            this.currentWorkflow = null;
            this.currentWorkflowRuntime = null;
        }
    }

    /**
     * Phases: build the runtime, synchronize with the peers, start the runtime, monitor it, then
     * interrupt and stop it. A throw during building or synchronizing skips the later phases,
     * because it leaves the method before runtime.start.
     */
    private final void runWorkflowExecution(Delegate delegate) throws YitaException, InterruptedException {
        assert this.currentJobID.get() >= 0;
        assert this.currentWorkflow != null;
        assert delegate != null;
        
        int jobID = this.currentJobID.get();
        Workflow workflow = this.currentWorkflow;

        JobRuntime runtime;
        boolean unclean = false;
        boolean shutdownRequested = false;
        Exception ex = null;
        // The monitor is held through all phases so the completion listener cannot notify before
        // this thread waits. monitor.wait releases it, and the flag is checked before every wait,
        // so an early completion is not lost.
        synchronized (monitor) {
            
            // Reset per job, so a completion from the previous job does not end this one.
            this.completionReceived.set(false);
            
            try {
                LOG.debug("{}: initializing runtime components...", this);
                //
                // initialize the workflow runtime
                //
                runtime = this.currentWorkflowRuntime = this.prepareRuntime(workflow);
            } catch (RuntimeException | YitaException | InterruptedException re) {
                // These exception types pass through unchanged; any other checked exception
                // becomes an ExecutionException.
                throw re;
            } catch (Exception e) {
                throw new ExecutionException(LOG, e);
            }
            
            //
            // synchronize on all other slaves
            //
            String phase = SyncPhase.WORKFLOW_PREPARE.getBarrierName();
            try {
                // Barrier for the prepare phase, with the workflow's allocated host count as the
                // number of parties.
                this.connection.synchronize(jobID, workflow.getAllocatedHostCount(), phase);
                if (this.connection.isSlaveExceptionThrown(jobID)) {
                    LOG.debug("{}: aborting execution due to peer initialization failure.", this);
                    // A peer failed while preparing. This returns without starting, interrupting
                    // or stopping the runtime; runWorkflow still detaches the flowlets.
                    return;
                }
            } catch (RuntimeException | YitaException | InterruptedException re) {
                throw re;
            } catch (Exception e) {
                throw new SlaveParentIPCException(LOG, "failure synchronizing on " + phase, e);
            }
            
            //
            // start the workflow execution threads
            //
            LOG.debug("{}: starting workflow execution...", this);
            runtime.start();
                
            try {
                //
                // monitor the runtime
                //
                long poll = this.yita.getConfig().getLong(EXECUTION_POLLING_IVAL_CFG, DEFAULT_EXECUTION_POLLING_IVAL);
                // Short-circuit order means unclean and shutdownRequested are only assigned when
                // the earlier checks are false, so the flags record which condition ended the
                // loop.
                boolean exit = this.completionReceived.get() || (unclean = this.connection.isSlaveExceptionThrown(jobID))
                        || (shutdownRequested = delegate.isShutdownRequested(jobID));
                while (!exit) {
                    // send a one-time acknowledgement that we will be terminating gracefully
                    if (!this.gracefulShutdownRequested && this.connection.isGracefulShutdownRequested(jobID)) {
                        runtime.getScheduler().abort();
                        this.gracefulShutdownRequested = true;
                    }
                    
                    // The timed wait makes peer exceptions and shutdown get polled even without a
                    // notify. A configured interval of 0 would wait until notified.
                    this.monitor.wait(poll);
                    runtime.checkAcks();
                    exit = this.completionReceived.get() || (unclean = this.connection.isSlaveExceptionThrown(jobID))
                            || (shutdownRequested = delegate.isShutdownRequested(jobID));
                }
                LOG.debug("{}: workflow execution complete.", this);
            } catch (Exception e) {
                // execution will be aborted
                LOG.error("{}: exception during workflow execution", this, e);
                // Kept, then rethrown after the monitor is released and the runtime has been
                // interrupted and stopped.
                ex = e;
            }
        }
        
        // Any abnormal end interrupts the runtime threads before stop, so stop does not wait on
        // work that will not finish.
        if (unclean || shutdownRequested || ex != null) {
            LOG.debug("{}: interrupting remaining runtime threads...", this);
            // cancel remaining runtime threads
            runtime.interruptAll();
        }
        
        // The stop flag follows the shutdown request. Listener cleanup happens only on this path.
        if (ex == null) {
            // normal execution completion
            runtime.stop(shutdownRequested);
            
            workflow.cleanupListeners();

        } else {
            
            // The stored exception is rethrown by its type after the stop; other checked types are
            // wrapped in ExecutionException.
            runtime.stop(true);
            
            if (ex instanceof RuntimeException) {
                throw (RuntimeException)ex;
            } else if (ex instanceof YitaException) {
                throw (YitaException)ex;
            } else if (ex instanceof InterruptedException) {
                throw (InterruptedException)ex;
            } else {
                throw new ExecutionException(LOG, ex);
            }
        }
    }
    
    /**
     * Clears each flowlet's slave reference set in prepareRuntime.
     */
    private final void detachFlowlets(Workflow workflow) {
        assert workflow != null;
        
        for (Flowlet v : workflow) {
            v.attachSlave(null);
        }
    }
    
    /**
     * Order matters: the pre-flow listeners run first. Then, for each flowlet, a runner is
     * created, a partition is built and bridged for each local partition ID, the slave is
     * attached, the flowlet is prepared, and last its partitions are prepared. With local IDs [2,
     * 5], partitions[0] is partition 2 and partitions[1] is partition 5.
     */
    private final JobRuntime prepareRuntime(Workflow workflow) throws Exception {
        assert workflow != null;
        
        JobRuntime runtime = new JobRuntime(YitaSlave.this, new JobRuntime.CompletionListener() {
            @Override
            public void onComplete() {
                // Notifies under the monitor to wake runWorkflowExecution. A duplicate completion
                // is only logged and still notifies.
                synchronized (monitor) {
                    if (!completionReceived.compareAndSet(false, true)) {
                        LOG.warn("{}: duplicate completion notificaiton received.", YitaSlave.this);
                    }
                    monitor.notify();
                }
            }
        });
        
        //
        // call pre-flow processing on the workflow
        //
        workflow.prepareListeners();
        
        //
        // initialize the partitions (runnable interaction contexts)
        //
        for (Flowlet flowlet : workflow) {
            
            //
            // create a runner for the partitions hosted on the current slave
            //
            FlowletRuntime flowletRuntime = flowlet.createRunner(runtime);
            int[] localPartitionIds = flowletRuntime.getPartitionIds();
            final Partition[] partitions = new Partition[localPartitionIds.length];
            
            LOG.debug("{}: preparing flowlet: {} partitions: {}", this, flowlet, Arrays.toString(localPartitionIds));
            
            for (int i = 0; i < localPartitionIds.length; i += 1) {
                // create partition context
                int pid = localPartitionIds[i];
                Partition partition = flowlet.newPartition(pid);
                // provide access to its associated flowlet runtime instance
                partition.setBridge(partition.createRuntime(flowletRuntime).createBridge());
                // collect it for the flowlet
                partitions[i] = partition;
            }
            
            // register the current slave with the flowlet
            flowlet.attachSlave(this);
            
            // prepare the flowlet, providing access to the partitions
            flowlet.prepare(new AbstractList<Partition>() {
                @Override
                public Partition get(int idx) {
                    return partitions[idx];
                }
                
                @Override
                public int size() {
                    return partitions.length;
                }
            });
            
            // instruct each of the pending partitions to prepare
            for (Partition partition : partitions) {
                partition.prepare();
            }
        }
        
        // return the initialized runtime implementation
        return runtime;
    }
    
    /**
     * Polls the file until it appears or the timeout ends, then deserializes it. The result is
     * stored into the public field slaveState of its own class. Because set is called with a null
     * target, that field must be static. The field is returned so saveTerminalState can read the
     * value later.
     */
    private final Field loadInitialState() throws YitaException {
        LOG.debug("{}: deserializing initial slave state...", this);
        // retrieve state source filename
        String stateFile = this.getPublishedStateSourceFile();
        XStream xstream = YITA.getXstreamInstance();
        Path path = new Path(stateFile);
        // retrieve serialized initial state
        Object state;
        try (InputStream is = PollOnInputStream.poll(path, this.yita.getTmpDirPollingInterval(), this.yita.getTmpDirPollingTimeout())) {
            state = xstream.fromXML(is);
        } catch (IOException ioe) {
            throw new SlaveTmpdirException(LOG, "failure reading initial slave state file from temporary directory", ioe);
        }
        // locate slave state field
        Class<?> stateClass = state.getClass();
        Field field = null;
        try {
            field = stateClass.getField("slaveState");
            field.set(null, state);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return field;
    }
    
    /**
     * Writes the field's current value, after the job has changed it, through the Hadoop file
     * system resolved for the path. FileSystem.create(Path) overwrites an existing file.
     */
    private final void saveTerminalState(Field slaveStateField) throws YitaException {
        LOG.debug("{}: serializing terminal slave state...", this);
        String stateFile = this.getPublishedStateOutputFile();
        XStream xstream = YITA.getXstreamInstance();
        Path path = new Path(stateFile);
        // fetch a handle to the temporary directory
        FileSystem fs;
        try {
            fs = path.getFileSystem(new HdfsConfiguration());
        } catch (IOException ioe) {
            throw new SlaveTmpdirException(LOG, "failure writing final slave state file to temporary directory", ioe);
        }
        // retrieve and serialize the terminal state object
        try (OutputStream os = fs.create(path)) {
            xstream.toXML(slaveStateField.get(null), os);
        } catch (IllegalAccessException iae) {
            LOG.error("{}: unable to access slave state", this, iae);
            throw new IllegalArgumentException(iae);
        } catch (IOException ioe) {
            throw new SlaveTmpdirException(LOG, "failure writing final slave state file to temporary directory", ioe);
        }
    }
    
    /**
     * For example, the prefix "/tmp/s" gives "/tmp/s-init.xml", which is shared by all slaves.
     */
    @InterfaceAudience.Private
    protected String getPublishedStateSourceFile() {
        String prefix = this.getenv("YITA_SLAVE_STATE_FILE_PREFIX");
        if (prefix == null || prefix.isEmpty())
            throw new IllegalStateException("unable to determine state file prefix");
        StringBuilder filename = new StringBuilder();
        filename.append(prefix);
        filename.append('-').append("init").append('.').append("xml");
        return filename.toString();
    }
    
    /**
     * For example, the prefix "/tmp/s" with slave ID 3 gives "/tmp/s-slave-3.xml", so each slave
     * writes its own file.
     */
    @InterfaceAudience.Private
    protected String getPublishedStateOutputFile() {
        String prefix = this.getenv("YITA_SLAVE_STATE_FILE_PREFIX");
        if (prefix == null || prefix.isEmpty())
            throw new IllegalStateException("unable to determine state file prefix");
        StringBuilder filename = new StringBuilder();
        filename.append(prefix);
        filename.append('-').append("slave").append('-').append(this.slaveID).append('.').append("xml");
        return filename.toString();
    }
    
    /**
     * Overridable lookup; the in-process master slave consults the cluster environment first.
     */
    @InterfaceAudience.Private
    protected String getenv(String name) {
        return System.getenv(name);
    }

    /**
     * Returns false, rather than throwing, when another job ID is already held.
     */
    private boolean beginJob(int jobID) {
        if (jobID < 0)
            throw new IllegalStateException("illegal job ID: " + jobID);
        if (this.currentJobID.compareAndSet(-1, jobID))
            return true;
        else
            return false;
    }
    
    private void endJob() {
        this.currentJobID.set(-1);
    }
    
    /**
     * Supplies the per-job configuration refresh and the shutdown check that the loop and the
     * monitor phase poll.
     */
    @InterfaceAudience.Private
    public static interface Delegate {
        void updateSharedConfiguration(int jobID) throws YitaException, InterruptedException;
        boolean isShutdownRequested(int jobID) throws YitaException, InterruptedException;
    }

    @Override
    public String toString() {
        return this.identifier;
    }

}
