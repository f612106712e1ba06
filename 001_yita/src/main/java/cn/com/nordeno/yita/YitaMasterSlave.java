/*
 * Runs a slave inside the master's own process, fed by direct hand-off instead of a remote
 * connector. The master calls deliverSignal to store an instruction and a workflow under a lock
 * and wake the waiting thread. The slave thread, started through run after setDelegate, drives the
 * inherited job loop: waitNextInstruction blocks on that condition, checking for shutdown every
 * 500 ms, and retrieveWorkflow takes the stored workflow. The completion wait does nothing, and
 * environment lookups try the master's cluster environment before the process environment.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.SlaveInstruction;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@link YitaSlave} implementation for local master slave execution. 
 * 
 */
@InterfaceAudience.Private
final class YitaMasterSlave extends YitaSlave implements Runnable {
    
    /**
     * Unit for the 500 timeout in waitNextInstruction, so the slave thread rechecks shutdown about
     * every half second.
     */
    private static final TimeUnit pollUnit = TimeUnit.MILLISECONDS;
    
    private final YitaForMaster master;
    
    private final int slaveIndex;
    
    private final Lock lock;
    
    private final Condition instructionReady;
    
    /**
     * Must be set through setDelegate before run; run throws IllegalStateException when it is
     * still null.
     */
    private volatile Delegate delegate;
    
    /**
     * Written by deliverSignal and consumed (reset to null) by waitNextInstruction; null means no
     * signal is pending.
     */
    private volatile SlaveInstruction pendingInstruction;
    
    /**
     * Set together with the instruction and cleared by retrieveWorkflow, so each delivered
     * workflow is handed out only once.
     */
    private volatile Workflow pendingWorkflow;
    
    YitaMasterSlave(YitaForMaster master, int index) {
        // Passes the master's slave count as this slave's ID to the base class.
        super(master, master.getNumSlaves(), master.getMasterSlaveConnection(), "YITA slave (master)");
        this.lock = new ReentrantLock();
        this.instructionReady = this.lock.newCondition();
        this.pendingInstruction = null;
        this.pendingWorkflow = null;
        if (index < 0)
            throw new IllegalArgumentException();
        this.master = master;
        this.slaveIndex = index;
    }
    
    final void setDelegate(Delegate delegate) {
        if (delegate == null)
            throw new NullPointerException();
        this.delegate = delegate;
    }
    
    /**
     * The slave index is also the first job ID given to the inherited loop. Any exception is
     * wrapped with the local canonical host name and handed to the master main thread, so run
     * itself returns normally.
     */
    @Override
    public void run() {
        try {
            Delegate delegate = this.delegate;
            if (delegate == null)
                throw new IllegalStateException("delegate missing");
            if (!delegate.isShutdownRequested(slaveIndex))
                this.run(delegate, this.slaveIndex);
        } catch (Exception e) {
            this.master.throwToMasterMainThread(new SlaveThrownException(LOG, this.slaveIndex, this.master.getLocalHost().getCanonicalHostName(), e));
        }
    }
    
    /**
     * Overwrites any instruction not yet consumed. signalAll only wakes the waiter, which then
     * reads the field again inside its loop.
     */
    public void deliverSignal(SlaveInstruction instruction, Workflow workflow) {
        if (instruction == null || workflow == null)
            throw new NullPointerException();
        LOG.debug("{}: job {}: host signalling: {} workflow: {}", this, this.slaveIndex, instruction, workflow);
        this.lock.lock();
        try {
            this.pendingInstruction = instruction;
            this.pendingWorkflow = workflow;
            this.instructionReady.signalAll();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * The timed await lets a shutdown be noticed even when no signal arrives, and the loop also
     * absorbs spurious wakeups.
     */
    @Override
    protected SlaveInstruction waitNextInstruction(int jobID) throws YitaException, InterruptedException {
        Delegate delegate = this.delegate;
        if (delegate == null)
            throw new IllegalStateException();
        SlaveInstruction instruction;
        this.lock.lock(); 
        try {
            LOG.debug("{}: job {}: waiting for signal from host...", this, jobID);
            boolean shutdownRequested = delegate.isShutdownRequested(jobID);
            while ((instruction = this.pendingInstruction) == null && !shutdownRequested) {
                this.instructionReady.await(500, pollUnit);
                // recheck shutdown
                shutdownRequested = delegate.isShutdownRequested(jobID);
            }
            // Shutdown wins over a pending instruction. The field cleared below then discards that
            // instruction.
            if (shutdownRequested)
                instruction = SlaveInstruction.TERMINATE;
            LOG.debug("{}: job {}: signal received from host: {}", this, jobID, instruction);
            // Consumed, so the next call waits for a new signal. Cleared under the lock, so a
            // signal delivered after this call is kept.
            this.pendingInstruction = null;
        } finally {
            this.lock.unlock();
        }
        return instruction;
    }

    /**
     * Reads without the lock. This works because deliverSignal writes both fields under the lock
     * that waitNextInstruction takes before the workflow is asked for. A second call for the same
     * delivery throws IllegalStateException.
     */
    @Override
    protected Workflow retrieveWorkflow(int jobID) throws YitaException, InterruptedException {
        Workflow workflow = this.pendingWorkflow;
        if (workflow == null)
            throw new IllegalStateException();
        LOG.debug("{}: job {}: workflow received from host: {}", this, jobID, workflow);
        this.pendingWorkflow = null;
        return workflow;
    }

    /**
     * No barrier is needed here, so the loop goes straight to the next job ID.
     */
    @Override
    protected void waitCompletion(int jobID) throws YitaException, InterruptedException {
        LOG.debug("{}: skipping completion wait for master.", this);
    }
    
    /**
     * A value in the cluster environment wins over the process environment. The value is cast to
     * String, so a non-String entry throws ClassCastException.
     */
    @Override
    protected String getenv(String name) {
        String m;
        if ((m = (String) this.master.getClusterEnv().get(name)) != null)
            return m;
        else
            return super.getenv(name);
    }

}
