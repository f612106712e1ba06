/*
 * Launches and watches the master under SLURM. connect builds a job key from SLURM_ environment
 * variables, startMaster starts the master as one srun task, and poll and requestGracefulShutdown
 * then watch and signal that srun process. connect must precede startMaster, and startMaster must
 * precede poll. The master's whole environment is built here, since Spawn gives a local child only
 * the map it is passed.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.conf.IllegalConfigurationException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SLURM-specific code for the <b>YITA client</b>.
 */
@InterfaceAudience.Private
public final class SlurmClient extends ClientCallingJava {

    /**
     * Environment key that carries the chosen srun path to the master. SlurmMaster reads it back
     * so that it launches the slaves with the same srun.
     */
    public static final String SLURM_SRUN_ENV = "YITA_RN_SLURM_SRUN";

    /** Slf4j logger for class */
    static final Logger LOG = LoggerFactory.getLogger(SlurmClient.class);


    /**
     * When this is left null, startMaster searches PATH for an executable srun and stores the
     * result here.
     */
    @Option(name="-srun",metaVar="srunCmd",usage="use srunCmd as the srun command for master and slaves")
    String srunPath = null;

    public SlurmClient() {
        super("salloc", null);
    }

    @Override
    public String getRNKind() {
        return "SLURM";
    }

    private String jobId;

    /**
     * Volatile because requestGracefulShutdown polls it in a loop, possibly from a thread other
     * than the one running startMaster.
     */
    private volatile Process masterProcess;

    /**
     * Set when spawning the master throws, so that requestGracefulShutdown stops waiting for a
     * process that will never exist.
     */
    private volatile boolean spawnFailed = false;

    @Override
    public void connect() {
        // The key is the job ID, with the step ID and task rank appended when they are set. For
        // example, SLURM_JOB_ID=1234, SLURM_STEPID=0 and SLURM_PROCID=2 give 1234.0.2; with only
        // the job ID set, the key stays 1234.
        jobId = System.getenv("SLURM_JOB_ID");
        if (jobId == null) {
            String msg =
                "YITA client (SLURM): SLURM_JOB_ID not set in environment";
            LOG.error(msg);
            throw new IllegalConfigurationException(msg);
        }
        String stepId = System.getenv("SLURM_STEPID");
        if (stepId != null) {
            jobId += "." + stepId;
        }
        String procId = System.getenv("SLURM_PROCID");
        if (procId != null) {
            jobId += "." + procId;
        }
    }

    @Override
    public void disconnect() { }

    @Override
    public void startMaster(Map<String, String> env, String yitaInstanceIDPrefix, String[] args)
            throws ClientChildIPCException {

        if (jobId == null) {
            String msg =
                "YITA client (SLURM): "
                + "startMaster called before connect";
            LOG.error(msg);
            throw new IllegalStateException(msg);
        }

        // With a prefix of pre. and a jobId of 1234.0.2, the ID is pre.slurm.1234.0.2.
        String yitaInstanceID = yitaInstanceIDPrefix
            + "SLURM".toLowerCase() + "." + jobId;

        System.out.println("YITA Instance ID: " + yitaInstanceID);
        System.out.println();

        Map<String, String> searchEnv
            = new HashMap<String, String>(env);

        // args must hold at least one element. The instance name set next is the text after the
        // last dot of args[0], so com.example.Main gives Main, and a name without a dot is used
        // whole.
        searchEnv.put("YITA_INSTANCE_ID",
                                    yitaInstanceID);
        // The simple name of the main class, as the horn client names the instance.
        searchEnv.put("YITA_INSTANCE_NAME", args[0].substring(args[0].lastIndexOf('.') + 1));
        searchEnv.put("YITA_RESOURCE_NEGOTIATOR",
                                    "SLURM".toLowerCase());

        exportSlaveCommands(searchEnv, null);

        // Spawn clears the child's environment and installs only this map, so the client's own
        // SLURM_ variables must be copied in for srun and the master to see the allocation.
        for (Map.Entry<String, String> slurmVar
                : System.getenv().entrySet()) {
            if (slurmVar.getKey().startsWith("SLURM_")) {
                searchEnv.put(slurmVar.getKey(),
                        slurmVar.getValue());
            }
        }

        if (srunPath == null) {
            LOG.debug("YITA client (SLURM): "
                    +"searching client PATH for srun to call on cluster...");
            String searchPath = System.getenv("PATH");
            if (searchPath == null) {
                searchPath = "/bin" + System.getProperty("path.separator")
                                    + "/usr/bin";
            }
            // The \Q and \E markers make split treat the separator literally. The first directory
            // holding an executable srun wins: PATH /opt/slurm/bin:/usr/bin tries
            // /opt/slurm/bin/srun first.
            for (String directory : searchPath.split("\\Q"
                    + System.getProperty("path.separator") + "\\E")) {
                String trySrunPath = directory
                + System.getProperty("file.separator") + "srun";
                if (new File(trySrunPath).canExecute()) {
                    srunPath = trySrunPath;
                    break;
                }
            }
        }
        else {
            LOG.debug("YITA client (SLURM): "
                    + "srun to call on cluster specified by -srun");
        }
        if (srunPath != null) {
            LOG.debug("YITA client (SLURM): "
                    + "srun to call on cluster: {}", srunPath);
        }
        else {
            String msg =
                "YITA client (SLURM): could not find srun "
                + "to call on cluster";
            LOG.error(msg);
            throw new IllegalConfigurationException(msg);
        }

        searchEnv.put(SLURM_SRUN_ENV, srunPath);

        // One task on one node runs the Java command line for the master, with the caller's
        // arguments last.
        List<String> slurmArgs = new ArrayList<String>();
        slurmArgs.add(srunPath);
        slurmArgs.add("-n1");
        slurmArgs.add("-N1");
        slurmArgs.add("--mem-per-cpu=0");
        slurmArgs.add("--preserve-env");
        slurmArgs.add("--mpi=none");
        slurmArgs.add("--job-name=YITA master");
        slurmArgs.add(javaCmd);
        slurmArgs.addAll(javaArgs);
        slurmArgs.addAll(Arrays.asList(args));

        String command =
            "YITA client (SLURM): master command line:";
        try {
            // The process is detached into its own process group and shares stdout and stderr with
            // the client. Its stdin stays a pipe, which requestGracefulShutdown writes to.
            masterProcess
                = Spawn.spawn(null, null, searchEnv,
                                  true, false, slurmArgs,
                                  true, LOG,
                                  command);
        }
        catch (IOException e) {
            spawnFailed = true;
            throw new ClientChildIPCException(LOG,
                                                         "failure spawning master",
                                                         e);
        }
        catch (Throwable t) {
            // Any other failure also marks the spawn as failed, then propagates unchanged.
            spawnFailed = true;
            throw t;
        }
    }

    @Override
    public Client.MasterStatus poll() {
        if (masterProcess == null) {
            String msg =
                "YITA client (SLURM): "
                + "poll called before startMaster";
            LOG.error(msg);
            throw new IllegalStateException(msg);
        }

        int exitValue;
        try {
            // exitValue throws IllegalThreadStateException while srun is still running. That case
            // is reported as a status built without an exit value.
            exitValue = masterProcess.exitValue();
        }
        catch (IllegalThreadStateException e) {
            return new Client.MasterStatus();
        }

        // A nonzero exit is logged on every poll that observes it.
        if (exitValue != 0) {
            String msg =
                "YITA client (SLURM): "
                + "master exited with value " + exitValue;
            LOG.error(msg);
        }
        return new Client.MasterStatus(exitValue);
    }

    @Override
    public void requestGracefulShutdown()
            throws ClientChildIPCException, InterruptedException {

        // Waits in 100 ms steps until startMaster sets the process. If the spawn failed, there is
        // no master to ask, so the request is dropped.
        while (masterProcess == null) {
            if (spawnFailed) {
                return;
            }
            Thread.sleep(100);
        }

        OutputStream masterOut
            = masterProcess.getOutputStream();
        try {
            // A single zero byte is the entire request. SlurmMaster.gracefulShutdownRequested
            // treats any available byte on its stdin as a shutdown request, and flush sends the
            // byte at once.
            masterOut.write((byte) 0);
            masterOut.flush();
        }
        catch (IOException e) {
            throw new ClientChildIPCException(LOG,
                     "failure writing graceful shutdown request to "
                         + "master's stdin ", e);
        }
    }

    @Override
    public void onForcefulShutdown() { }
}
