package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaForAny;
import cn.com.nordeno.yita.YitaForMaster;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.monitoring.AppState;
import cn.com.nordeno.yita.monitoring.HornRegistrationResponse;
import cn.com.nordeno.yita.monitoring.MasterServer;
import cn.com.nordeno.yita.monitoring.ResourceMonitorClient;
import cn.com.nordeno.yita.monitoring.Stats;
import cn.com.nordeno.yita.msc.spi.CommonConnector;
import cn.com.nordeno.yita.util.NetworkTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs inside the master process spawned by HornClient. It takes its mode, hosts and slave
 * commands from the environment variables set there.
 */
@InterfaceAudience.Private
public final class HornMaster extends Master {

    private final static Logger LOG = LoggerFactory
            .getLogger(HornMaster.class);

    Process[] slaveProcesses = null;

    /**
     * Whether the exit of slave i has already been observed, so that a
     * non-zero exit value is logged only once.
     */
    boolean[] slaveExited = null;

    /**
     * True if running in local mode.
     */
    boolean localMode = false;

    ResourceMonitorClient monitorClient;
    MasterServer server;
    String finalMessage;
    AppState finalState;

    private YitaForMaster yitaMaster;

    /**
     * Truncates, then raises the result to at least 2. Example: 8000 MB * 0.7 = 5600, 2 * 0.7 =
     * 1.4 gives 2, and -1 * 0.7 also gives 2.
     */
    private static int scaleHeapSize(int totalMb, float fraction) {
        int heapMb = (int) (totalMb * fraction);
        return heapMb < 2 ? 2 : heapMb;
    }

    public String getRNKind()
    {
        return "HORN";
    }

    private String getEnvString(String name)
    {
        return YitaForAny.getenvStr(name, LOG, "YITA master (HORN)");
    }

    private int getEnvInt(String name, int minValue)
    {
        return YitaForAny.getenvInt(name, minValue,
                LOG, "YITA master (HORN)");
    }

    public void connect()
    {
        yitaMaster = YitaForMaster.getInstance();
        monitorClient = new ResourceMonitorClient(yitaMaster.getConfig(),
                yitaMaster.getYitaInstanceID(), yitaMaster.getYitaInstanceName());
    }

    public void prepareToDisconnect(AppState finalState)
    {
        // A null state means FINISHED with message "SUCCEEDED". Any other state uses its own name
        // as the message.
        finalMessage = "SUCCEEDED";
        this.finalState = AppState.FINISHED;
        if ( finalState != null ) {
            this.finalState = finalState;
        }
        if ( this.finalState != AppState.FINISHED ) {
            // AppState.FINISHED should ensure the SUCCEEDED final status in horn
            finalMessage = this.finalState.toString();
        }

        Stats.getInstance().setFinalMessage(finalMessage);
        Stats.getInstance().setFinalState(this.finalState);
    }

    public void disconnect(String trackingUrl)
    {
        try {
            // An unregister failure is only logged, so disconnect never propagates YitaException.
            monitorClient.unregister(finalState, finalMessage, trackingUrl);
        } catch (YitaException e) {
            LOG.error("Could not unregister cleanly", e);
        }
    }

    public void register() throws MasterRNException
    {
        server = yitaMaster.getServer();
        String host = server.getHost();
        int port = server.getPort();
        String url = server.getTrackingUrl();
        HornRegistrationResponse response = null;
        try {
            response = monitorClient.register(host, port, url);
        } catch (YitaException e) {
            throw new MasterRNException(LOG, e);
        }
        // The appId is recorded even when registration reports failure.
        Stats.getInstance().setJobid(response.appId);
        if ( !response.success ) {
            throw new MasterRNException(LOG,
                    "Could not register with job tracker", null);
        }
    }

    public void spawnSlaves(Map<String, String> env, CommonConnector connector)
            throws YitaException, InterruptedException
    {
        // Read the cluster home and the working directory for the slaves from
        // the environment.
        String clusterHome = getEnvString("YITA_CLUSTER_HOME");
        String chdir = getEnvString(HornClient.HORN_CLUSTER_CHDIR_ENV);

        // Read the slave command line from the environment
        ArrayList<String> cmds = new ArrayList<String>();
        // When YITA_SLAVE_NUM_CMDS is absent, exactly one command variable is read.
        int numCmds = getEnvInt("YITA_SLAVE_NUM_CMDS", 1);
        for (int i = 0; i < numCmds; ++i) {
            cmds.add(getEnvString("YITA_SLAVE_CMD_" + i));
        }

        String[] slaveHosts = null;

        // mapping from slave host to number of slaves on that host
        Map<String, Integer> slaveCounts = new HashMap<String, Integer>();

        String mode = getEnvString(HornClient.HORN_MODE_ENV);
        int numSlaves;

        if ( mode.equals("local") ) {
            localMode = true;
            numSlaves = getEnvInt(HornClient.HORN_NUM_SLAVES_ENV, 1);
            // In local mode, all slaves are counted under the null key, which also means "this
            // host" to Spawn.
            slaveCounts.put(null, numSlaves);
            slaveProcesses = new Process[numSlaves];
        } else if ( mode.equals("remote") ) {
            localMode = false;
            numSlaves = getEnvInt(HornClient.HORN_NUM_SLAVES_ENV, 1);
            slaveHosts = new String[numSlaves];

            // Load variables and add slave counts to slaveCounts map
            for (int i = 0; i < numSlaves; ++i) {
                String host = getEnvString(HornClient.HORN_SLAVE_HOST_ENV_PREFIX
                        + i);
                slaveHosts[i] = host;

                Integer count = slaveCounts.get(host);
                // Repeated hosts are counted so that host memory can be divided per slave.
                // Example: hosts a, b, a give a=2, b=1.
                slaveCounts.put(host, count == null ? 1 : count + 1);
            }
            slaveProcesses = new Process[slaveHosts.length];
        } else {
            throw new IllegalStateException("YITA master (HORN): mode is neither "
                    + "local or remote: " + mode);
        }

        int minTotalMem = -1;
        Map<String, Process> totalmemChildren = new HashMap<String, Process>();
        ArrayList<String> totalmemCL = new ArrayList<String>();
        totalmemCL.add(clusterHome + "/bin/totalmem");
        // All totalmem processes are started before any is waited on, so the hosts are measured
        // concurrently.
        for (Map.Entry<String, Integer> entry : slaveCounts.entrySet()) {
            String host = entry.getKey();

            // use "localhost" as host name in log messages. this is safe
            // because the spawn itself uses the map key, which is null in
            // local mode
            if ( host == null ) {
                host = "localhost";
            }

            // Spawn a totalmem process on each host and put the Process
            // objects in a map.
            String totalmemCLStr = "YITA master (HORN): command line for estimating total "
                    + "memory of slave host " + host + ":";
            try {
                // The null key, not the "localhost" label, selects where totalmem runs.
                Process totalmemChild = Spawn.spawn(entry.getKey(), null,
                        null, false, false, totalmemCL, false, LOG,
                        totalmemCLStr);
                totalmemChildren.put(entry.getKey(), totalmemChild);
            } catch (IOException ioe) {
                throw new MasterChildIPCException(LOG, "failure spawning totalmem "
                        + "on host " + host, ioe);
            }
        }

        // for each of the hosts of the slaves
        for (Map.Entry<String, Integer> entry : slaveCounts.entrySet()) {
            String host = entry.getKey();

            // use "localhost" as host name in log messages
            if ( host == null ) {
                host = "localhost";
            }

            int slaveCount = entry.getValue();

            // retrieve the totalmem Process from the Map, write errors to stderr
            // and parse output if totalmem exited without error.
            Process totalmemProcess = totalmemChildren.get(entry.getKey());
            String tmErrStr = "could not compute total memory for host "
                    + host + ":";
            // Waits for exit before copying totalmem's stderr to this process's stderr.
            int exitval = totalmemProcess.waitFor();
            InputStream tmErr = totalmemProcess.getErrorStream();
            try {
                int tmErrChar;
                while (-1 != (tmErrChar = tmErr.read())) {
                    System.err.write(tmErrChar);
                }
            } catch (IOException ioe) {
                throw new MasterChildIPCException(LOG, tmErrStr + " failure reading stderr "
                        + "of totalmem", ioe);
            }
            System.err.flush();
            if ( exitval != 0 ) {
                throw new MasterChildIPCException(LOG, tmErrStr + " exit value="
                        + exitval);
            }
            InputStream tmOut = totalmemProcess.getInputStream();
            StringBuilder tmOutSB = new StringBuilder();
            try {
                int tmOutChar;
                while (-1 != (tmOutChar = tmOut.read())) {
                    tmOutSB.append((char) tmOutChar);
                }
            } catch (IOException ioe) {
                throw new MasterChildIPCException(LOG, tmErrStr + " failure reading stdout "
                        + "of totalmem", ioe);
            }
            String tmOutStr = tmOutSB.toString();
            // Only the text before the first line separator is parsed, as whole MB.
            int nlInd = tmOutStr.indexOf(System.getProperty("line.separator"));
            int totalMem = 0;
            try {
                totalMem = Integer.parseInt(tmOutStr.substring(0, nlInd));
            } catch (NumberFormatException nfe) {
                throw new MasterChildIPCException(LOG, tmErrStr
                        + " invalid output from totalmem: \"" + tmOutStr
                        + "\"");
            }
            // Example: "16000" on a host with 2 slaves gives 8000 MB per slave.
            int memSlave = totalMem / slaveCount;
            LOG.debug("YITA master (HORN): total memory on slave "
                    + "host {} is {} MB / {} local slaves = {} MB per slave", host,
                    totalMem, slaveCount, memSlave);
            // -1 means no host has been measured yet. The smallest per-slave share over all hosts
            // wins.
            if ( (memSlave < minTotalMem) || (minTotalMem < 0) ) {
                minTotalMem = memSlave;
            }
        }

        // At this point, we know the minimum total memory amount among all the
        // slave nodes, so we compute the slave heap size. The heap size ends
        // up in the variable slaveJVMmb in MB integer units.
        LOG.debug("YITA master (HORN): mininmum total memory across slave hosts "
                + "is {} MB per slave", minTotalMem);
        int slaveJVMmb = scaleHeapSize(minTotalMem, 0.7f);
        LOG.debug("YITA master (HORN): slave JVM heap size is {} MB", slaveJVMmb);

        // The heap flags must go in at indexes 1 and 2 before watchstdin is prepended at 0, so
        // they land right after the first command. This requires cmds to hold at least one entry.
        cmds.add(1, "-Xms" + slaveJVMmb + "m");
        cmds.add(2, "-Xmx" + slaveJVMmb + "m");

        // At this point, we know what slaves should be spawned and where. We
        // also know the command to use, so loop over the slaves and spawn
        // them sequentially.
        cmds.add(0, clusterHome + "/bin/watchstdin");
        // The slave main class always comes last, after all shared arguments.
        cmds.add(HornSlave.class.getName());
        try {
            connector.setSlaveCount(slaveProcesses.length);
        } catch (RuntimeException | YitaException | InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new MasterChildIPCException(LOG, "failure updating slave count",
                    e);
        }

        // Allocated before spawning so that poll sees arrays of equal length.
        slaveExited = new boolean[slaveProcesses.length];
        for (int i = 0; i < slaveProcesses.length; ++i) {
            String host;
            LOG.debug("YITA master (HORN): spawning slave " + i);
            if ( mode.equals("local") ) {
                host = null; // use null here since we are running locally
            } else {
                host = slaveHosts[i];
            }

            // "localhost" by convention is used in log messages instead of
            // null. Local variable hostLog is used for log messages indicating
            // which host the slave is spawned on.
            String hostLog = host == null ? "localhost" : host;
            String slaveClStr = "YITA master (HORN): "
                    + "slave " + i + " command line:";
            HashMap<String, String> menv = new HashMap<String, String>(env);
            // Each slave gets its own copy of the environment, differing only in SLAVE_ID.
            menv.put("SLAVE_ID", String.valueOf(i));
            try {
                slaveProcesses[i] = Spawn.spawn(host, chdir, menv, false, true,
                        cmds, true, LOG, slaveClStr);
                Stats.getInstance().addSlave(hostLog, null);
                LOG.debug("spawslaves:id,{},host,{}", i, host);
                connector.setSlaveHost(i, host);
            } catch (IOException ioe) {
                MasterChildIPCException e = new MasterChildIPCException(LOG,
                        "failure spawning slave on host " + hostLog,
                        ioe);
                // Destroys the slaves already started. killSlaves stops at this failed index
                // because its entry is still null.
                killSlaves();
                throw e;
            } catch (Exception e) {
                killSlaves();
                throw new MasterChildIPCException(LOG, "failure updating slave host", e);
            }
            slaveExited[i] = false;
        }
    }

    public Master.SlaveStatus poll()
    {
        // Both arrays are set only by spawnSlaves.
        if ( slaveProcesses == null || slaveExited == null ) {
            String msg = "YITA master (HORN): poll called before startSlaves";
            LOG.error(msg);
            throw new IllegalStateException(msg);
        }
        boolean running = false;
        boolean failed = false;
        int status;
        // Any failure wins over running slaves. SUCCEEDED requires every slave to have exited with
        // 0.
        for (int i = 0; i < slaveProcesses.length; ++i) {
            try {
                status = slaveProcesses[i].exitValue();
            } catch (IllegalThreadStateException e) {
                running = true;
                continue;
            }
            if ( status != 0 ) {
                failed = true;
                if ( !slaveExited[i] ) {
                    // only log if this is the first time the exit status has
                    // been observed
                    LOG.error("YITA master (HORN): slave process " + i
                            + " exited with value " + status);
                }
            }
            slaveExited[i] = true;
        }

        Master.SlaveStatus ss;
        if ( failed ) {
            ss = Master.SlaveStatus.FAILED;
        } else if ( running ) {
            ss = Master.SlaveStatus.RUNNING;
        } else {
            ss = Master.SlaveStatus.SUCCEEDED;
        }
        return ss;
    }

    public boolean gracefulShutdownRequested() throws MasterParentIPCException
    {
        try {
            // available() does not block. Exactly one byte is consumed for each request.
            if ( System.in.available() > 0 ) {
                // The data written from the client to the master is not
                // important, the very possibility that data has been written is
                // the shutdown request.
                System.in.read();
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            throw new MasterParentIPCException(LOG, "failure checking stdin for "
                    + "a graceful shutdown request", e);
        }
    }

    public void killSlaves()
    {
        if ( slaveProcesses == null ) {
            return;
        }
        for (int i = 0; i < slaveProcesses.length; i++) {
            // Slaves are spawned in index order, so the first null entry ends the started range.
            if ( slaveProcesses[i] == null ) {
                // assume that at this point, all previous processes have
                // already been started, and can just return
                return;
            }
            LOG.debug("YITA master (HORN): killing slave process " + i + "...");
            slaveProcesses[i].destroy();
        }
    }

    public String getMasterHost()
    {
        String defaultHost = super.getMasterHost();
        String specHost = System.getenv(HornClient.HORN_MASTER_HOST);

        // HORN_MASTER_HOST is used only when it names this machine; otherwise the local host name
        // is returned.
        if ( NetworkTools.isLocalMachine(specHost) ) {
            return specHost;
        } else {
            return defaultHost;
        }

    }
}
