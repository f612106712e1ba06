/*
 * Entry point of each slave task started by the master's srun. main hands control to
 * SlaveProcess.run, and register reports to the master through the connector it is given.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaForAny;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.spi.CommonConnector;

import java.net.InetAddress;

/**
 * SLURM-specific code for the <b>YITA slave</b>.
 */
@InterfaceAudience.Private
public final class SlurmSlave extends SlaveProcess {

    public static void main(String[] args) {
        new SlurmSlave().run(args);
    }

    @Override
	public void register(String yitaInstanceID,
                               int slaveID,
                               CommonConnector masterSlaveConnection)
        throws YitaException, InterruptedException {

        // Only rank 0 writes the slave count, taken from SLURM_STEP_NUM_TASKS (1 if unset), so the
        // count is set once rather than by every task.
        if (slaveID == 0) {
            try {
                masterSlaveConnection.setSlaveCount
                    (YitaForAny.getenvInt("SLURM_STEP_NUM_TASKS",
                                                1, processLog,
                                                "YITA slave (SLURM)"));
            }
            catch (RuntimeException | YitaException | InterruptedException e) {
                // Exceptions already of the declared kinds pass through unchanged. Any other
                // checked exception is wrapped as a SlaveParentIPCException.
                throw e;
            }
            catch (Exception e) {
                throw new SlaveParentIPCException(processLog,
                                                  "failure updating slave count",
                                                  e);
            }         
        }
        // srun chose the node, so each slave names its own host.
        try {
            masterSlaveConnection.setSlaveHost(slaveID, InetAddress.getLocalHost().getCanonicalHostName());
        }
        catch (RuntimeException | InterruptedException e) {
            // getLocalHost can throw UnknownHostException, which reaches the wrapping handler
            // below.
            throw e;
        }
        catch (Exception e) {
            throw new SlaveParentIPCException(processLog, "failure updating slave host", e);
        }
    }
}
