/*
 * Launches and watches the slaves for a master running under SLURM. spawnSlaves builds one srun
 * command that starts every slave task through sh, poll maps the exit of that srun process to a
 * SlaveStatus, and killSlaves destroys it. The srun path and the slave command line are read from
 * environment variables. Graceful shutdown requests arrive as bytes on the master's stdin.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaForAny;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.monitoring.AppState;
import cn.com.nordeno.yita.msc.spi.CommonConnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SLURM-specific code for the <b>YITA master</b>.
 */
@InterfaceAudience.Private
public final class SlurmMaster extends Master {

    /** Slf4j logger for class */
    private static final Logger log = LoggerFactory.getLogger(SlurmMaster.class);
    
    @Override
    public String getRNKind() {
        return "SLURM";
    }

    /**
     * Set by spawnSlaves. poll requires it, while killSlaves does nothing while it is still null.
     */
    Process slaveProcess = null;

    @Override
    public void connect() { }
    
    @Override
    public void prepareToDisconnect(AppState finalState) { }
    
    @Override
    public void disconnect(String historyUrl) { }

    @Override
    public void register() { }

    /**
     * Makes poll log a nonzero srun exit only once; it is reset before each spawn.
     */
    boolean exitLogged;

    @Override
    public
    void spawnSlaves(Map<String, String> env, CommonConnector masterSlaveConnection)
            throws YitaException {

        	Map<String, String> slurmEnv
        	= new HashMap<String, String>(env);
        // Spawn gives the child only this map, so the SLURM_ variables must be copied in for srun
        // to find the allocation.
        for (Map.Entry<String, String> slurmVar
                : System.getenv().entrySet()) {
            if (slurmVar.getKey().startsWith("SLURM_")) {
                slurmEnv.put(slurmVar.getKey(),
                                       slurmVar.getValue());
            }
        }

        String srunPath
        	= YitaForAny.getenvStr(SlurmClient.SLURM_SRUN_ENV,
                                             log, "YITA master (SLURM)");

        List<String> tmpCmdAndArgs = new ArrayList<String>();

        // The slave command is read as YITA_SLAVE_NUM_CMDS entries (1 if unset), named
        // YITA_SLAVE_CMD_0 onward, followed by the SlurmSlave class name. A count of 3 reads _0,
        // _1 and _2.
        int nCmds
            = YitaForAny.getenvInt("YITA_SLAVE_NUM_CMDS",
                                         1, log, "YITA master (SLURM)");
        for (int i = 0; i < nCmds; ++i) {
            tmpCmdAndArgs.add(YitaForAny.getenvStr("YITA_SLAVE_CMD_" + i,
                                                      log, "YITA master (SLURM)"));
        }
        tmpCmdAndArgs.add(SlurmSlave.class.getName());

        List<String> slurmArgs = new ArrayList<String>();
        slurmArgs.add(srunPath);
        // No task count is passed. --kill-on-bad-exit ends the whole step when any task exits
        // nonzero.
        slurmArgs.add("--job-name=YITA slaves");
        slurmArgs.add("--kill-on-bad-exit");

        String slaveCommandLineMsg =
            "YITA master (SLURM): command line for slaves:";
        // Wrapped with setYitaPid, so each task's sh sets YITA_PID to its own pid and SLAVE_ID to
        // its task rank, and then execs the slave.
        ArrayList<String> cmdAndArgs = Spawn.makeShCommand(null, null,
                                                                 true, tmpCmdAndArgs,
                                                                 log,
                                                                 slaveCommandLineMsg);
        // Index 2 is the sh -c script. The call above added no cd and no variables, so the script
        // becomes SLAVE_ID=$SLURM_PROCID YITA_PID=$$ exec 'cmd' .... $SLURM_PROCID stays unquoted
        // so that each task's shell expands it.
        cmdAndArgs.set(2, "SLAVE_ID=$SLURM_PROCID " + cmdAndArgs.get(2));
        if (log.isDebugEnabled()) {
            log.debug(slaveCommandLineMsg + " wrapped in sh for pid:");
            for (int i = 0; i < cmdAndArgs.size(); ++i) {
                log.debug("[" + i + "]=" + cmdAndArgs.get(i));
            }
        }
        slurmArgs.addAll(cmdAndArgs);

        log.debug("YITA master (SLURM): spawning srun command...");

        exitLogged = false;
        try {
            // No detach and no pid wrapper are requested here, because the sh wrapper is already
            // inside slurmArgs. Output goes to the master's own stdout and stderr.
            slaveProcess
                = Spawn.spawn(null, null, slurmEnv, false, false, slurmArgs,
                                  true, log, "YITA master (SLURM): "
                                  + "srun command line to launch slaves:");
        }
        catch (IOException e) {
            throw new MasterChildIPCException(log,
                                                         "failure spawning srun command",
                                                         e);
        }
    }

    @Override
    public SlaveStatus poll() {
        if (slaveProcess == null) {
            String msg =
                "YITA master (SLURM): "
                + "poll called before startSlaves";
            log.error(msg);
            throw new IllegalStateException(msg);
        }

        int exitValue;
        try {
            exitValue = slaveProcess.exitValue();
        }
        catch (IllegalThreadStateException e) {
            // exitValue throws while srun is still running.
            return SlaveStatus.RUNNING;
        }

        if (exitValue != 0) {
            if (!exitLogged) {
                String msg =
                    "YITA master (SLURM): "
                    + "srun for slaves exited with value " + exitValue;
                log.error(msg);
            }
        }
        exitLogged = true;
        return (exitValue != 0) ? SlaveStatus.FAILED : SlaveStatus.SUCCEEDED;
    }

    @Override
    public boolean gracefulShutdownRequested()
            throws MasterParentIPCException {
        try {
            // Checking available first keeps the call from blocking. Each call consumes one byte,
            // so each byte the client writes counts as one request.
            if (System.in.available() > 0) {
                System.in.read();
                return true;
            }
        }
        catch (IOException e) {
            throw new MasterParentIPCException(log,
                     "failure checking stdin for a graceful shutdown request",
                     e);
        }
        return false;
    }


    @Override
    public void killSlaves() {
        if (slaveProcess != null) {
            slaveProcess.destroy();
        }
    }
}
