/*
 * Launches and supervises the HORN master process from the client side. Command-line options, then
 * configuration properties, decide between local mode (master plus N slaves on this host) and
 * remote mode (a master host plus a list of slave hosts), and processYitaConfig rejects mixed or
 * incomplete settings. startMaster turns those settings into environment variables, spawns the
 * master's Java command line and pumps its stdout and stderr into this process. poll reports the
 * master's exit value. requestGracefulShutdown may run before the spawn completes, so it waits on
 * the shared volatile process and spawnFailed fields and then writes a byte to the master's stdin.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaForClient;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.conf.Value;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public final class HornClient extends ClientCallingJava {

    /**
     * Environment variable names set by startMaster and read back by HornMaster.spawnSlaves; the
     * slave host prefix is suffixed with a zero-based index.
     */
    public final static String HORN_MODE_ENV = "YITA_RN_HORN_MODE";
    public final static String HORN_NUM_SLAVES_ENV = "YITA_RN_HORN_NUM_SLAVES";
    public final static String HORN_SLAVE_HOST_ENV_PREFIX = "YITA_RN_HORN_SLAVE_HOST_";
    /**
     * Configuration property names consulted by processYitaConfig only when the matching
     * command-line option was not given.
     */
    public final static String HORN_MASTER_HOST_CFG = "rn.horn.master.host";
    public final static String HORN_SLAVE_HOST_CFG = "rn.horn.slave.host";
    public final static String HORN_CLUSTER_CHDIR_CFG = "rn.horn.cluster.chdir";
    public final static String HORN_CLUSTER_CHDIR_ENV = "YITA_RN_HORN_CLUSTER_CHDIR";
    public final static String HORN_MASTER_HOST = "HORN_RN_MASTER_HOST";

    private final static Logger LOG = LoggerFactory
            .getLogger(HornClient.class);

    /**
     * Assigned by startMaster and read by poll and requestGracefulShutdown; volatile so that a
     * thread waiting in requestGracefulShutdown sees the assignment.
     */
    private volatile Process process = null;

    /**
     * Set to true if the master process does not spawn correctly, so that
     * requestGracefulShutdown does not wait forever for a master process that
     * will never exist.
     */
    private volatile boolean spawnFailed = false;

    @Option(name = "-local", usage = "whether use local mode or not (incompatible with \"-m\" and \"-s\")")
    private boolean localMode = false;

    /**
     * Starts from the configuration property with negative values clamped to zero (for example -3
     * becomes 0), and is overwritten by -l.
     */
    private int localSlaveCount = nonNegative(YitaForClient.getInstance()
            .getConfig().getInt("rn.horn.local.slave.count", 0));

    private static int nonNegative(int n)
    {
        return n >= 0 ? n : 0;
    }

    private String masterHost = null;

    /**
     * Called by the option parser for each -m; a second occurrence records a startup error and
     * keeps the first host.
     */
    @Option(name = "-m", metaVar = "HOST", usage = "run master on host HOST (incompatible with -l)")
    private void setMasterHost(String host)
    {
        if ( this.masterHost != null ) {
            recordStartupError("\"-m\" cannot be specified multiple times");
        } else {
            this.masterHost = host;
        }
    }

    int getLocalSlaveCount()
    {
        return localSlaveCount;
    }

    /**
     * A value of 0 or less records an error and leaves local mode unchanged; otherwise -l both
     * enables local mode and sets the slave count.
     */
    @Option(name = "-l", metaVar = "N", usage = "spawn master and N slaves on the local host (incompatible with \"-m\" and \"-s\")")
    private void setNumLocalSlaves(int numSlaves)
    {
        if ( numSlaves <= 0 ) {
            recordStartupError("\"-l\" must specify a value greater than 0");
        } else {
            localMode = true;
            localSlaveCount = numSlaves;
        }
    }

    /**
     * Each -s appends a host, so one host may appear several times, and HornMaster then counts one
     * slave per occurrence.
     */
    @Option(name = "-s", metaVar = "HOST", usage = "add a slave process to host HOST (incompatible with -l)")
    private ArrayList<String> remoteSlaveHosts = new ArrayList<String>();

    @Option(name = "-chdir", metaVar = "DIR", usage = "cd to DIR before starting master or slave")
    private String chdir = null;

    public HornClient()
    {
        super(null, "-l 2");
    }

    @Override
    public String getRNKind()
    {
        return "HORN";
    }

    /**
     * Runs after options are parsed. Local mode forbids -m and -s, while remote mode fills a
     * missing master host and slave list from configuration and fails if either is still absent.
     * The working directory falls back to the property and then to the canonical current
     * directory.
     */
    @Override
    protected void processYitaConfig() throws Client.YitaCmdLineException
    {
        super.processYitaConfig();
        Configuration config = YitaForClient.getInstance().getConfig();
        if ( localMode ) {
            if ( masterHost != null || remoteSlaveHosts.size() > 0 ) {
                throw new Client.YitaCmdLineException(
                        "\"-l\" cannot be combined with \"-m\" or \"-s\"");
            }
        } else {
            if ( masterHost == null ) {
                masterHost = config.getString(HORN_MASTER_HOST_CFG);
                if ( masterHost == null ) {
                    throw new Client.YitaCmdLineException(
                            "the master host must be specified via -l, -m, "
                                    + "or property " + HORN_MASTER_HOST_CFG);
                }
            }
            // Configured slave hosts are used only when no -s was given, so -s replaces them
            // rather than adding to them.
            if ( remoteSlaveHosts.size() == 0 ) {
                for (Value value : config.getValues(HORN_SLAVE_HOST_CFG)) {
                    remoteSlaveHosts.add(value.get());
                }
                if ( remoteSlaveHosts.size() == 0 ) {
                    throw new Client.YitaCmdLineException(
                            "at least one slave host must be specified via -l, -s, "
                                    + "or property " + HORN_SLAVE_HOST_CFG);
                }
            }
        }
        if ( chdir == null ) {
            chdir = config.getString(HORN_CLUSTER_CHDIR_CFG);
            if ( chdir == null ) {
                try {
                    chdir = new File(".").getCanonicalPath();
                } catch (IOException ioe) {
                    throw new Client.YitaCmdLineException(
                            "cluster working directory was not specified by -chdir "
                                    + "or property " + HORN_CLUSTER_CHDIR_CFG
                                    + ", and the current working directory could not be "
                                    + "determined: " + ioe.getMessage());
                }
            }
        }
    }

    @Override
    public void connect()
    {
        // do nothing
    }

    @Override
    public void disconnect()
    {
        // do nothing
    }

    @Override
    public void startMaster(Map<String, String> env,
            String yitaInstanceIdPrefix, String[] mainAndArgs)
            throws ClientChildIPCException
    {
        if ( LOG.isDebugEnabled() ) {
            LOG.debug("rn.horn.local.slave.count: {}, actual value: {}",
                    YitaForClient
                            .getInstance()
                            .getConfig()
                            .getInt("rn.horn.local.slave.count"),
                    getLocalSlaveCount());
        }

        // Built from the prefix, the lowercased kind and a random UUID; for example, prefix "job-"
        // gives "job-horn." followed by the UUID.
        String yitaInstanceID = yitaInstanceIdPrefix
                + getRNKind().toLowerCase() + "."
                + UUID.randomUUID().toString();
        System.out.println("YITA Instance ID: " + yitaInstanceID);
        System.out.println();

        String clusterHome = getClusterHome();

        // Determine the instance name: the simple name of the first command
        // line argument (the master program class), or "YITA" if there is none.
        String yitaInstanceName = null;
        // For "org.example.Main" the index of the last dot yields "Main"; an empty array, a null
        // first argument or an argument without a dot yields "YITA".
        int index = -1;
        if ( mainAndArgs.length >= 1 && mainAndArgs[0] != null
                && (index = mainAndArgs[0].lastIndexOf('.')) != -1 ) {
            yitaInstanceName = mainAndArgs[0].substring(index + 1);
        } else {
            yitaInstanceName = "YITA";
        }

        // Copied so that the entries added below do not change the caller's map.
        HashMap<String, String> masterEnv = new HashMap<String, String>(env);
        masterEnv.put("YITA_INSTANCE_ID", yitaInstanceID);
        masterEnv.put("YITA_INSTANCE_NAME", yitaInstanceName);
        masterEnv.put("YITA_RESOURCE_NEGOTIATOR", getRNKind().toLowerCase());
        masterEnv.put("YITA_CLUSTER_HOME", clusterHome);
        masterEnv.put(HORN_CLUSTER_CHDIR_ENV, chdir);
        // In local mode processYitaConfig rejects -m, so masterHost is null there and this
        // variable is only set in remote mode.
        if ( masterHost != null ) {
            masterEnv.put(HORN_MASTER_HOST, masterHost);
        }
        if ( localMode ) {
            masterEnv.put(HORN_MODE_ENV, "local");
            masterEnv.put(HORN_NUM_SLAVES_ENV, localSlaveCount + "");
            if ( System.getenv("LANG") != null ) {
                // Pass LANG on explicitly so that the master and slave JVMs,
                // even when running locally, get the same LANG.
                masterEnv.put("LANG", System.getenv("LANG"));
            }
        } else {
            // Hosts are exported by index; for example, -s a -s b gives NUM_SLAVES 2, SLAVE_HOST_0
            // a and SLAVE_HOST_1 b, which HornMaster reads back in the same order.
            masterEnv.put(HORN_MODE_ENV, "remote");
            masterEnv.put(HORN_NUM_SLAVES_ENV, remoteSlaveHosts.size() + "");
            for (int i = 0; i < remoteSlaveHosts.size(); ++i) {
                masterEnv.put(HORN_SLAVE_HOST_ENV_PREFIX + i, remoteSlaveHosts
                        .get(i) + "");
            }
        }
        exportSlaveCommands(masterEnv, null);

        // The master runs under the cluster's watchstdin program, followed by the Java command,
        // its arguments, then the main class and its arguments.
        ArrayList<String> commandLine = new ArrayList<String>();
        commandLine.add(clusterHome + "/bin/watchstdin");
        commandLine.add(javaCmd);
        commandLine.addAll(javaArgs);
        commandLine.addAll(Arrays.asList(mainAndArgs));

        try {
            process = Spawn.spawn(masterHost, chdir, masterEnv, true, false,
                    commandLine, false, LOG, "YITA client (HORN): "
                            + "master command line:");
        } catch (IOException e) {
            // Setting the flag before rethrowing lets requestGracefulShutdown return instead of
            // waiting for a process that will never be assigned.
            spawnFailed = true;
            throw new ClientChildIPCException(LOG, "failure spawning master", e);
        } catch (Throwable t) {
            spawnFailed = true;
            throw t;
        }

        // Copy the master's stdout and stderr to this process's own.
        StreamPump pumpStdout = new StreamPump("stdout", process
                .getInputStream(), System.out);
        StreamPump pumpStderr = new StreamPump("stderr", process
                .getErrorStream(), System.err);
        // Each pump runs on its own thread, so startMaster returns while the master's output keeps
        // flowing.
        pumpStdout.start();
        pumpStderr.start();
    }

    @Override
    public Client.MasterStatus poll()
    {
        // Calling poll before startMaster has assigned the process is a usage error.
        if ( process == null ) {
            String msg = "YITA client (HORN): "
                    + "poll called before startMaster";
            LOG.error(msg);
            throw new IllegalStateException(msg);
        }
        int status;
        try {
            // exitValue throws IllegalThreadStateException while the master is alive, which maps
            // to the no-argument status.
            status = process.exitValue();
        } catch (IllegalThreadStateException e) {
            // don't have exit status yet...
            return new Client.MasterStatus();
        }
        // Any non-zero exit, such as 1 or 137, is logged and reported as MASTER_FAILED_EXIT_CODE
        // rather than as the raw value.
        if ( status != 0 ) {
            LOG.error("YITA client (HORN): "
                    + "master exited with value " + status);
            return new Client.MasterStatus(MASTER_FAILED_EXIT_CODE);
        } else {
            return new Client.MasterStatus(0);
        }
    }

    @Override
    public void requestGracefulShutdown() throws ClientChildIPCException,
            InterruptedException
    {
        /*
         * requestGracefulShutdown may be called before process is set; wait
         * for the master process unless spawning it failed.
         */
        while ( process == null ) {
            // Checks every 100 ms; returns quietly if the spawn failed, and otherwise keeps
            // waiting with no time limit.
            if ( spawnFailed ) {
                return; // cannot actually shutdown gracefully
            } else {
                Thread.sleep(100);
            }
        }
        OutputStream os = process.getOutputStream();
        try {
            // The byte's value does not matter, because HornMaster treats any readable byte on its
            // stdin as the request; the flush pushes it out immediately.
            os.write(0);
            os.flush();
        } catch (IOException e) {
            throw new ClientChildIPCException(LOG, "failure writing "
                    + "graceful shutdown request to master's stdin ", e);
        }
    }

    @Override
    public void onForcefulShutdown()
    {
        // do nothing
    }

    /**
     * Copies a child stream to a local stream one byte at a time until end of stream. An
     * IOException is logged and printed, which ends the thread without closing either stream.
     */
    private static class StreamPump extends Thread {
        final String label;

        private InputStream source;

        private OutputStream sink;

        public StreamPump(String label, InputStream source, OutputStream sink)
        {
            this.label = label;
            this.source = source;
            this.sink = sink;
        }

        public void run()
        {
            try {
                int streamChar;
                while (-1 != (streamChar = source.read())) {
                    sink.write(streamChar);
                }
            } catch (IOException e) {
                LOG.error("YITA client (HORN): " + "failure copying " + label
                        + " from master:", e);
                e.printStackTrace(System.err);
            }
        }
    }

}
