/*
 * Slave variant driven through a SlaveConnector. Instructions come from the connector. The
 * workflow is read from the XML job file named by YITA_JOB_FILE, polled until it exists, and its
 * partition allocation is then filled from connector data. Each job ends at a termination barrier
 * that also counts the master. Checked exceptions other than YitaException and
 * InterruptedException are wrapped into SlaveParentIPCException or SlaveTmpdirException.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.hrnia.SlaveParentIPCException;
import cn.com.nordeno.yita.hrnia.SlaveTmpdirException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.PollingListener;
import cn.com.nordeno.yita.msc.SlaveInstruction;
import cn.com.nordeno.yita.msc.spi.SlaveConnector;

import com.thoughtworks.xstream.XStream;

import java.io.InputStream;

import org.apache.hadoop.fs.Path;

/**
 * {@link YitaSlave} implementation that talks to the master through a
 * {@link SlaveConnector} (distributed).
 * 
 */
@InterfaceAudience.Private
public class YitaSlaveDistributed extends YitaSlave {
    
    /**
     * Kept with its SlaveConnector type because the base class stores the connector only as a
     * CommonConnector.
     */
    private final SlaveConnector connection;
    
    public YitaSlaveDistributed(YITA yita, int slaveID, SlaveConnector connection) {
        super(yita, slaveID, connection);
        this.connection = connection;
    }
    
    public YitaSlaveDistributed(YITA yita, int slaveID, SlaveConnector connection, String name) {
        super(yita, slaveID, connection, name);
        this.connection = connection;
    }

    /**
     * Blocks in the connector until the master publishes an instruction, with the slave count as
     * the participant count.
     */
    @Override
    protected final SlaveInstruction waitNextInstruction(int jobID) throws YitaException, InterruptedException {
        try {
            //
            // wait until the master indicates something
            //
            return this.connection.getSlaveInstruction(jobID, this.yita.getNumSlaves(), PollingListener.NOOP);
        } catch (RuntimeException | YitaException | InterruptedException re) {
            throw re;
        } catch (Exception e) {
            throw new SlaveParentIPCException(LOG, "failure retrieving master instruction", e);
        }
    }

    /**
     * The job file path is read from the environment on each call, so every job reads the same
     * path. Any failure while polling or deserializing, runtime exceptions included, becomes a
     * SlaveTmpdirException. The allocation then overwrites the workflow's partition allocation
     * with the bytes from the master.
     */
    @Override
    protected final Workflow retrieveWorkflow(int jobID) throws YitaException, InterruptedException {
        String jobFile = this.getJobFile();
        XStream xstream = YITA.getXstreamInstance();
        Path path = new Path(jobFile);
        // parse serialized job graph
        Workflow workflow;
        try (InputStream is = PollOnInputStream.poll(path, this.yita.getTmpDirPollingInterval(), this.yita.getTmpDirPollingTimeout())) {
            workflow = (Workflow)xstream.fromXML(is);
        } catch (Exception e) {
            throw new SlaveTmpdirException(LOG, "failure deserializing workflow from " + jobFile, e);
        }
        LOG.debug("{}: job {}: retrieved workflow: {}", this, jobID, workflow);
        try {
            LOG.debug("{}: job {}: retrieving partition allocation...", this, jobID);
            // retrieve partition allocation from the master
            workflow.getPartitionAllocation().fromByteBuffer(this.connection.getAllocationData(jobID));
        } catch (RuntimeException | YitaException | InterruptedException re) {
            throw re;
        } catch (Exception e) {
            throw new SlaveParentIPCException(LOG, "failure retreiving partition allocation", e);
        }
        return workflow;
    }

    /**
     * The party count is the slave count plus one for the master; with 4 slaves the barrier waits
     * for 5.
     */
    @Override
    protected final void waitCompletion(int jobID) throws YitaException, InterruptedException {
        try {
            // this termination bump includes the master in this barrier
            this.connection.waitCurrentJobTermination(jobID, 1 + this.yita.getNumSlaves(), PollingListener.NOOP);
        } catch (RuntimeException | YitaException | InterruptedException re) {
            throw re;
        } catch (Exception e) {
            throw new SlaveParentIPCException(LOG, "failure waiting for other slaves to finish job " + jobID, e);
        }
    }
    
    /**
     * Throws IllegalStateException when the variable is unset or empty.
     */
    protected String getJobFile() {
        String jobFile = this.getenv("YITA_JOB_FILE");
        if (jobFile == null || jobFile.isEmpty())
            throw new IllegalStateException("unable to determine job file");
        return jobFile;
    }

}
