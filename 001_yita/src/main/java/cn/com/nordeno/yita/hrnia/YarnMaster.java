/*
 * Acts as the YARN application master: it reads the slave count and container size from its
 * environment, connects node-manager and resource-manager clients, registers, and asks for one
 * container per slave. Each heartbeat to the resource manager counts finished containers and hands
 * each newly allocated container to its own launcher thread, which starts the slave command on
 * that node. The atomic completed and failed counters drive both poll() and the final status.
 * Static fields are shared with a JVM shutdown hook that unregisters the master. The expected call
 * order is connect, register, spawnSlaves, then repeated poll or killSlaves, then
 * prepareToDisconnect and disconnect.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaForAny;
import cn.com.nordeno.yita.YitaForMaster;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.monitoring.AppState;
import cn.com.nordeno.yita.monitoring.MonitoringUtils;
import cn.com.nordeno.yita.monitoring.Stats;
import cn.com.nordeno.yita.msc.spi.CommonConnector;
import cn.com.nordeno.yita.util.NetworkTools;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.mapreduce.v2.util.MRWebAppUtil;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.yarn.api.ApplicationConstants.Environment;
import org.apache.hadoop.yarn.api.protocolrecords.AllocateResponse;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.Container;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.ContainerStatus;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.client.api.AMRMClient;
import org.apache.hadoop.yarn.client.api.AMRMClient.ContainerRequest;
import org.apache.hadoop.yarn.client.api.NMClient;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.hadoop.yarn.util.Records;
import org.apache.hadoop.yarn.webapp.util.WebAppUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds one run's slave bookkeeping, while the resource-manager client and
 * registration flags are static so they outlive the instance and remain visible to the shutdown
 * hook.
 */
@InterfaceAudience.Private
public final class YarnMaster extends Master
{

    private final static Logger logger = LoggerFactory.getLogger(YarnMaster.class);
    /**
     * Created on the first connect and reused on later ones; the shutdown hook unregisters through
     * it and then stops it.
     */
    private static AMRMClient<ContainerRequest> amClient =  null;
    /**
     * Set by register() and read by the shutdown hook, which unregisters only an application
     * master that actually registered.
     */
    private static boolean registered = false;
    /**
     * Computed in prepareToDisconnect, possibly downgraded by markMasterFailed, and sent to the
     * resource manager when the hook unregisters.
     */
    private static FinalApplicationStatus finalStatus = FinalApplicationStatus.UNDEFINED;
    /**
     * Stays null until prepareToDisconnect builds it; a second call appends "; " before the new
     * outcome rather than starting over.
     */
    private static StringBuilder finalMessage = null;
    /**
     * True from connect until disconnect; while it is true the shutdown hook treats the exit as
     * improper and skips unregistering.
     */
    private static boolean masterRunning = false;

    private NMClient nmClient;
    /**
     * Outstanding container requests: heartbeat removes the oldest one per allocated container,
     * and prepareToDisconnect withdraws whatever remains.
     */
    private List<ContainerRequest> containerRequests;
    private Path gracefulShutdownFile;
    private Path tmpDir;
    private int numSlaves;
    private int slaveMemory;
    private int slaveVcores;
    private int slavePriority;
    /**
     * Failures are counted in both counters, so numCompletedSlaves can still reach numSlaves when
     * slaves fail; atomics are used because launcher threads increment them too.
     */
    private AtomicInteger numFailedSlaves = new AtomicInteger();
    private AtomicInteger numCompletedSlaves = new AtomicInteger();
    /**
     * A launcher's index in this list is also its slave ID.
     */
    private List<ContainerLauncher> launchers;
    /**
     * IDs of surplus containers handed back by heartbeat, kept so that their completion reports
     * are skipped instead of being counted as slaves.
     */
    private List<ContainerId> releasedContainers = new ArrayList<ContainerId>();
    private FileSystem fileSystem;
    private CommonConnector slaveConnector;
    /**
     * Set by killSlaves so that allocations arriving afterwards are released rather than launched.
     */
    private boolean killingSlaves = false;

    private ApplicationId appId = null;
    private String historyUrl = null;
    private Configuration config = null;

    public YarnMaster()
    {
        super();
        containerRequests = new ArrayList<ContainerRequest>();
        launchers = new ArrayList<ContainerLauncher>();
    }

    @Override
    public String getRNKind()
    {
        return "YARN";
    }

    @Override
    public int getSlaveVcores()
    {
        return slaveVcores;
    }

    private String getEnvString(String key)
    {
        return YitaForAny.getenvStr(key, logger, "YITA master (YARN");
    }

    /**
     * The minimum is passed through to YitaForAny.getenvInt along with the logger and message
     * prefix.
     */
    private int getEnvInt(String key, int minValue)
    {
        return YitaForAny.getenvInt(key, minValue, logger, "YITA master (YARN");
    }

    /**
     * Reads the run parameters from the environment, opens the file system for the temporary
     * directory, rebuilds the application ID, and starts a node-manager client on every call; the
     * resource-manager client and its shutdown hook are set up only once per JVM.
     */
    @Override
    public void connect() throws MasterRNException
    {
        masterRunning = true;

        logger.debug("YITA master (YARN): reading environment...");
        // The container ID assigned by YARN carries the application attempt, which is read here
        // only for logging.
        final ContainerId cId = ConverterUtils.toContainerId(getEnvString(Environment.CONTAINER_ID.name()));
        final ApplicationAttemptId applicationAttemptId = cId.getApplicationAttemptId();
        logger.debug("YITA master (YARN): application ID = {}, attempt ID = {}, cluster timestamp = {}",
            applicationAttemptId.getApplicationId().getId(), applicationAttemptId.getAttemptId(), applicationAttemptId.getApplicationId().getClusterTimestamp());
        // Each slave gets one container, so numSlaves also sets how many container requests
        // spawnSlaves makes and the count that poll waits for.
        numSlaves = getEnvInt("YITA_RN_YARN_NUM_SLAVES", 1);
        slaveMemory = getEnvInt("YITA_RN_YARN_SLAVE_MEM", 1);
        slaveVcores = getEnvInt("YITA_RN_YARN_SLAVE_VCORES", 1);
        slavePriority = getEnvInt("YITA_RN_YARN_SLAVE_PRIORITY", 0);
        gracefulShutdownFile = new Path(getEnvString("YITA_RN_YARN_GRACEFUL_SHUTDOWN_HDFS_FILE"));
        tmpDir = new Path(getEnvString("YITA_RN_YARN_TMPDIR"));
        try {
            // This file system is used later to set up each slave's local resources; if the lookup
            // throws, it stays null.
            fileSystem = tmpDir.getFileSystem(new HdfsConfiguration());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The application ID is rebuilt from the timestamp and sequence number passed in the
        // environment; job-history URLs and forceShutdown's kill request depend on it.
        appId = ApplicationId.newInstance(Long.parseLong(getEnvString("YITA_RN_YARN_CLUSTER_TIMESTAMP")),
                Integer.parseInt(getEnvString("YITA_RN_YARN_ID")));
        Stats.getInstance().setJobid(appId.toString());

        logger.debug("YITA master (YARN): connecting to temporary directory for client-master communications...");

        final org.apache.hadoop.conf.Configuration conf = new YarnConfiguration();

        logger.debug("YITA master (YARN): connecting to node manager...");
        nmClient = NMClient.createNMClient();
        nmClient.init(conf);
        nmClient.start();

        // Because amClient is static, a repeated connect in the same JVM skips the hook and the
        // client setup.
        if (amClient != null) {
            logger.debug("YITA master (YARN): resource manager previously connected");
        } else {
            config = YitaForMaster.getInstance().getConfig();

            logger.debug("YITA master (YARN): adding shutdown hook for disconnecting...");
            // The hook unregisters only when register() succeeded and disconnect() has cleared
            // masterRunning; in every branch it then stops the resource-manager client.
            Runtime.getRuntime().addShutdownHook(new Thread()
            {
                @Override
                public void run()
                {
                    logger.debug("YITA master (YARN): application master is terminating...");
                    if (!registered) {
                        logger.debug("YITA master (YARN): application master was not yet registered");
                    } else {
                        if (masterRunning) {
                        logger.info("YITA master (YARN): skipping unregistering application master because of improper shutdown...");
                        } else {
                            logger.debug("YITA master (YARN): unregistering application master...");
                            try {
                                // A master exception found at exit downgrades the recorded outcome
                                // before it is reported to YARN.
                                if (YarnMainWrapper.getMasterException() != null) {
                                    markMasterFailed();
                                    logger.info("Unregistering, appStatus: " + finalStatus
                                            + " Message: " + finalMessage.toString());
                                }
                                amClient.unregisterApplicationMaster(finalStatus, finalMessage.toString(), historyUrl);
                            } catch (YarnException | IOException e) {
                                logger.error("YITA master (YARN): failed to unregister application master:", e);
                            }
                        }
                    }
                    logger.debug("YITA master (YARN): disconnecting from resource manager...");
                    amClient.stop();
                }
            });

            logger.debug("YITA master (YARN): connecting to resource manager...");
            amClient = AMRMClient.createAMRMClient();
            amClient.init(conf);
            amClient.start();
        }
    }

    /**
     * Gives each launcher up to one second to finish and records its slave's history log URL,
     * withdraws unfilled requests, decides the final status and state, and stores them in Stats
     * together with the master's history log URL.
     */
    @Override
    public void prepareToDisconnect(AppState finalState)
    {
        logger.debug("YITA master (YARN): joining launch threads...");
        for (ContainerLauncher launcher : launchers) {
            try {
                launcher.join(1000);
            } catch (InterruptedException e) {
                logger.error("YITA master (YARN): exception thrown in thread join:", e);
            }
           launcher.updateSlaveLogUrl();
        }

        for (ContainerRequest rsrcRequest : containerRequests) {
            amClient.removeContainerRequest(rsrcRequest);
        }

        if (finalMessage == null) {
            finalMessage = new StringBuilder();
        } else {
            finalMessage.append("; ");
        }

        // Success requires every slave to have completed with none failed; for example, with
        // numSlaves=3, completed=3 and failed=1 the message becomes "(FAILED: numSlaves=3,
        // numCompletedSlaves=3, numFailedSlaves=1)".
        if (numCompletedSlaves.get() == numSlaves && numFailedSlaves.get() == 0) {
            logger.debug("YITA master (YARN): recording success...");
            finalStatus = FinalApplicationStatus.SUCCEEDED;
            finalMessage.append("SUCCEEDED");
        } else {
            logger.debug("YITA master (YARN): recording failure...");
            finalStatus = FinalApplicationStatus.FAILED;
            finalMessage.append("(FAILED: numSlaves=").append(numSlaves).append(", numCompletedSlaves=").append(numCompletedSlaves.get())
                .append(", numFailedSlaves=").append(numFailedSlaves.get()).append(")");
        }

        // A caller-supplied FAILED or KILLED state overrides the counter-based status and replaces
        // the message; any other supplied state is changed only to FINISHED, and only when the
        // counters showed success.
        if (finalState != null) {
            if (finalState == AppState.FAILED) {
                finalStatus = FinalApplicationStatus.FAILED;
                finalMessage = new StringBuilder();
                finalMessage.append("Failed");
            } else if (finalState == AppState.KILLED) {
                finalStatus = FinalApplicationStatus.KILLED;
                finalMessage = new StringBuilder();
                finalMessage.append("Killed");
            } else {
                if (finalStatus == FinalApplicationStatus.SUCCEEDED) {
                    finalState = AppState.FINISHED;
                }
            }
        } else {
            // Without a supplied state, the application state is derived from the YARN status set
            // above.
            if (finalStatus == FinalApplicationStatus.FAILED) {
                finalState = AppState.FAILED;
            } else if (finalStatus == FinalApplicationStatus.KILLED) {
                finalState = AppState.KILLED;
            } else if (finalStatus == FinalApplicationStatus.SUCCEEDED) {
                finalState = AppState.FINISHED;
            } else { // something is wrong
                finalState = AppState.UNDEFINED;
            }
        }

        Stats.getInstance().setFinalState(finalState);
        Stats.getInstance().setFinalMessage(finalMessage.toString());

        // This local shadows the historyUrl field; it serves as the fallback base if the
        // application's history URL cannot be built.
        String historyUrl = MRWebAppUtil.getJHSWebappURLWithScheme(new org.apache.hadoop.conf.Configuration());
        // Builds the relative path /jobhistory/logs/<nmHost>:<nmPort>/<containerId>/master/<user>.
        StringBuilder masterLogUrl = new StringBuilder();
        masterLogUrl.append("/jobhistory/logs/");
        masterLogUrl.append(System.getenv(Environment.NM_HOST.name()));
        masterLogUrl.append(":");
        masterLogUrl.append(System.getenv(Environment.NM_PORT.name()));
        masterLogUrl.append("/");
        masterLogUrl.append(System.getenv(Environment.CONTAINER_ID.name()));
        masterLogUrl.append("/master/");
        masterLogUrl.append(System.getenv(Environment.USER.name()));
        String masterLogUrlStr;
        try {
            String webAppUrlStr = MRWebAppUtil.getApplicationWebURLOnJHSWithScheme(new org.apache.hadoop.conf.Configuration(), appId);
            URL webAppUrl = new URL(webAppUrlStr);
            historyUrl = webAppUrl.getProtocol() + "://" + webAppUrl.getHost() + ":" + webAppUrl.getPort();
            masterLogUrlStr = new URL(webAppUrl, masterLogUrl.toString()).toString();
        } catch (UnknownHostException e) {
            logger.warn("Error generating history URL, using fallback.", e);
            masterLogUrlStr = historyUrl + masterLogUrl;
        } catch (MalformedURLException e) {
            logger.warn("Error generating history URL, using fallback.", e);
            masterLogUrlStr = historyUrl + masterLogUrl;
        }
        Stats.getInstance().setMasterLogUrl(masterLogUrlStr);
    }

    /**
     * Called from the shutdown hook when a master exception exists: a recorded success is
     * rewritten as FAILED and the history entry is registered again with the new state; any other
     * outcome only gets a flag appended.
     */
    private void markMasterFailed()
    {
        if (finalStatus == FinalApplicationStatus.SUCCEEDED) {
            // The master itself failed, so overwrite the recorded success
            finalStatus = FinalApplicationStatus.FAILED;
            finalMessage.setLength(0);
            finalMessage.append("FAILED (master failed)");
            Stats.getInstance().setFinalState(AppState.FAILED);
            Stats.getInstance().setFinalMessage(finalMessage.toString());
            String hisUrl = MonitoringUtils.registerHistory(config, Stats.getInstance().getAppHistoryStats());
            logger.debug("Re-registered to history: " + hisUrl + " "
                + Stats.getInstance().getJobStats().getApp().getStatus());
        } else {
            finalMessage.append(", masterFailed=TRUE ");
        }
    }

    /**
     * Stores the history URL that the shutdown hook passes to YARN, and clearing masterRunning is
     * what lets the hook unregister.
     */
    @Override
    public void disconnect(String histUrl)
    {
        this.historyUrl = histUrl;

        logger.debug("YITA master (YARN): disconnecting from node manager...");
        nmClient.stop();
        masterRunning = false;
    }

    @Override
    public void register() throws MasterRNException
    {
        // This initialization must come before the job-history URL lookups made in
        // prepareToDisconnect and updateSlaveLogUrl.
        MRWebAppUtil.initialize(new org.apache.hadoop.conf.Configuration());

        if (registered) {
            logger.debug("YITA master (YARN): application master previously registered");
        } else {
            // Register self with ResourceManager.
            logger.debug("YITA master (YARN): registering application master...");
            try {
                String trackingMasterUr = YitaForMaster.getInstance().getServer().getTrackingUrl();
                // Registers with this host's name, port 0 and the server's tracking URL; because
                // registered is static, a JVM registers at most once.
                amClient.registerApplicationMaster(NetUtils.getHostname(), 0, trackingMasterUr);
            } catch (YarnException | IOException e) {
                throw new MasterRNException(logger, "failure registering master with YARN Resource Manager", e);
            }
            registered = true;
        }
    }

    private Map<String, String> slaveEnv;

    /**
     * Tells the connector how many slaves to expect, then queues one identical container request
     * per slave; containers are actually received and launched later, inside heartbeat.
     */
    @Override
    public void spawnSlaves(Map<String, String> envIn, CommonConnector s2mConnectorIn) throws YitaException, InterruptedException
    {
        try {
            slaveConnector = s2mConnectorIn;
            slaveConnector.setSlaveCount(numSlaves);
        } catch (RuntimeException | YitaException | InterruptedException e) {
            throw e;
        } catch (Exception eE) {
            throw new MasterChildIPCException(logger, "failure updating slave count", eE);
        }
        // Kept so that each launcher can copy it and add its own SLAVE_ID.
        slaveEnv = envIn;
        for (int i = 0; i < numSlaves; ++i) {
            Priority priority = Records.newRecord(Priority.class);
            priority.setPriority(slavePriority);

            Resource capability = Records.newRecord(Resource.class);
            capability.setMemory(slaveMemory);
            capability.setVirtualCores(slaveVcores);

            logger.info("YITA master (YARN): requesting slave container {}...", i);
            logger.info("YITA master (YARN): slave container: memory: {}, vcores: {}", slaveMemory, slaveVcores);
            // The null node and rack lists place no locality constraint on the request.
            ContainerRequest containerRequest = new ContainerRequest(capability, null, null, priority);
            containerRequests.add(containerRequest);
            amClient.addContainerRequest(containerRequest);
        }
    }

    /**
     * A false heartbeat, meaning the resource manager sent a command, reports FAILED; otherwise
     * any single failure reports FAILED at once without waiting for the rest (e.g. 4 slaves, 2
     * completed, 1 failed → FAILED), and SUCCEEDED needs all slaves completed with none failed.
     */
    @Override
    public SlaveStatus poll() throws MasterRNException
    {
        try {
            if (!heartbeat()) {
                return SlaveStatus.FAILED;
            }
        } catch (YarnException | IOException e) {
            throw new MasterRNException(logger, "failure polling YARN Resource Manager for slave status", e);
        }

        if (numCompletedSlaves.get() == numSlaves) {
            if (numFailedSlaves.get() > 0) {
                return SlaveStatus.FAILED;
            } else {
                return SlaveStatus.SUCCEEDED;
            }
        } else if (numFailedSlaves.get() > 0) {
            return SlaveStatus.FAILED;
        } else {
            return SlaveStatus.RUNNING;
        }
    }

    /**
     * A graceful shutdown is requested by creating the agreed HDFS file; if checking for it throws
     * IOException, the answer is no.
     */
    @Override
    public boolean gracefulShutdownRequested() throws MasterRNException
    {
        try {
            return gracefulShutdownFile.getFileSystem(new YarnConfiguration()).exists(gracefulShutdownFile);
        } catch (IOException eE) {
            return false;
        }
    }

    /**
     * Stops and releases every launched container, then heartbeats every 100 ms until the
     * completion count reaches numSlaves or the resource manager sends a command; an exception
     * from stopSlave ends the call before any waiting.
     */
    @Override
    public void killSlaves() throws MasterRNException, InterruptedException
    {
        killingSlaves = true;
        for (ContainerLauncher launcher : launchers) {
            launcher.stopSlave();
        }
        // Wait for all slave containers to finish
        int waitCnt = 0;
        try {
            while (numCompletedSlaves.get() != numSlaves) {
                Thread.sleep(100);
                if (!heartbeat()) {
                    break;
                }
                ++waitCnt;
                // At 100 ms per pass, the warning appears about every two seconds.
                if (waitCnt % 20 == 0) {
                    logger.warn("Waiting for slaves to complete, {}/{}", numCompletedSlaves.get(), numSlaves);
                }
            }
        } catch (YarnException | IOException e) {
            throw new MasterRNException(logger, "failure polling YARN Resource Manager after killing slaves", e);
        }
    }

    /**
     * One allocate round trip: it counts completed slave containers, launches or hands back newly
     * allocated ones, and returns false when the resource manager sends any command.
     */
    private boolean heartbeat() throws YarnException, IOException
    {
        // The float cast keeps the progress fraction from being truncated by integer division; for
        // example, 1 of 4 completed reports 0.25 rather than 0.
        AllocateResponse allocResponse = amClient.allocate((float) numCompletedSlaves.get() / numSlaves);

        for (ContainerStatus status : allocResponse.getCompletedContainersStatuses()) {
            ContainerId cId = status.getContainerId();
            // a container handed back as beyond those requested was never a slave
            if (releasedContainers.remove(cId)) {
                continue;
            }
            String diagnostics = status.getDiagnostics();
            int exitStatus = status.getExitStatus();
            // Exit status 0 counts as success; any other status counts as both failed and
            // completed.
            if (0 == exitStatus) {
                logger.info("YITA master (YARN): slave container {} completed successfully: diagnostics={}", cId, diagnostics);
                numCompletedSlaves.incrementAndGet();
            } else {
                logger.warn("YITA master (YARN): slave container {} completed unsuccessfully: exit status={}, diagnostics={}", cId, exitStatus, diagnostics);
                numFailedSlaves.incrementAndGet();
                numCompletedSlaves.incrementAndGet();
            }
        }

        for (Container container : allocResponse.getAllocatedContainers()) {
            logger.info("YITA master (YARN): new slave container allocated: container ID={}, host={}:{}, uri={}, mem={}, vcores={}",
                container.getId(),
                container.getNodeId().getHost(),
                container.getNodeId().getPort(),
                container.getNodeHttpAddress(),
                container.getResource().getMemory(),
                container.getResource().getVirtualCores());
            // a container beyond those requested is handed back unlaunched and never counts as a slave
            if (containerRequests.isEmpty()) {
                // The ID is remembered so that the completion report for this container is skipped
                // in a later heartbeat.
                releasedContainers.add(container.getId());
                amClient.releaseAssignedContainer(container.getId());
                continue;
            }
            // The request is withdrawn from the client as well as the list, so the resource
            // manager does not allocate again for it.
            amClient.removeContainerRequest(containerRequests.remove(0));
            // a container allocated while the slaves are being killed is handed back unlaunched
            if (killingSlaves) {
                // Unlike the surplus case above, this ID is not added to releasedContainers.
                amClient.releaseAssignedContainer(container.getId());
                continue;
            }
            // slaveId is the launcher count before adding, so slaves are numbered 0, 1, 2... in
            // allocation order.
            ContainerLauncher launcher = new ContainerLauncher(container, launchers.size());
            launchers.add(launcher);
            launcher.start();
        }

        // Resync, shutdown and any other command all produce false, so poll reports FAILED and
        // killSlaves stops waiting.
        if (allocResponse.getAMCommand() != null) {
            switch (allocResponse.getAMCommand()) {
            case AM_RESYNC:
                logger.debug("YITA master (YARN): received resync request from resource manager");
                return false;
            case AM_SHUTDOWN:
                logger.debug("YITA master (YARN): received shutdown request from resource manager");
                return false;
            default:
                logger.debug("YITA master (YARN): received unknown request from resource manager");
                return false;
            }
        }

        return true;
    }

    /**
     * Asks YARN to kill the whole application through a separate client that is stopped in every
     * case; if the kill request fails, it returns false without calling the parent's shutdown.
     */
    @Override
    public boolean forceShutdown()
    {
        YarnClient client = YarnClient.createYarnClient();
        client.init(new YarnConfiguration());
        client.start();
        // Kill the application
        try {
            client.killApplication(appId);
        } catch (YarnException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            client.stop();
        }
        return super.forceShutdown();
    }

    @Override
    public String getMasterHost()
    {
        String host = super.getMasterHost();
        String containerHost = System.getenv(Environment.NM_HOST.name());
        // Use the node manager host if it is this machine
        if (NetworkTools.isLocalMachine(containerHost)) {
            host = containerHost;
        }
        return host;
    }

    /**
     * Builds the node manager's live log page for this container: scheme, NM_HOST:NM_HTTP_PORT,
     * then /node/containerlogs/<containerId>.
     */
    @Override
    public String getLogUrl()
    {
        StringBuilder logUrl = new StringBuilder();
        logUrl.append(WebAppUtils.getHttpSchemePrefix(new org.apache.hadoop.conf.Configuration()));
        logUrl.append(System.getenv(Environment.NM_HOST.name()));
        logUrl.append(":");
        logUrl.append(System.getenv(Environment.NM_HTTP_PORT.name()));
        logUrl.append("/node/containerlogs/");
        logUrl.append(System.getenv(Environment.CONTAINER_ID.name()));
        return logUrl.toString();
    }

    /**
     * Each allocated container gets one thread, which starts the slave and, if that fails, counts
     * it as failed and completed so that poll sees the failure and the completion count can still
     * reach numSlaves.
     */
    private class ContainerLauncher extends Thread
    {
        private Container container;
        private int slaveId;

        public ContainerLauncher(Container container, int slaveId)
        {
            this.container = container;
            this.slaveId = slaveId;
        }

        @Override
        public void run()
        {
            try {
                launchSlave();
            } catch (MasterRNException eMRE) {
                eMRE.userError();
                numFailedSlaves.incrementAndGet();
                numCompletedSlaves.incrementAndGet();
            } catch (RuntimeException|Error eEe) {
                eEe.printStackTrace();
                numFailedSlaves.incrementAndGet();
                numCompletedSlaves.incrementAndGet();
            }
        }

        /**
         * The slave command is made from YITA_SLAVE_CMD_0 through YITA_SLAVE_CMD_<n-1> (n from
         * YITA_SLAVE_NUM_CMDS, at least 1) followed by the YarnSlave class name, then wrapped by
         * Spawn.makeShCommand.
         */
        private void launchSlave() throws MasterRNException
        {
            logger.debug("YITA master (YARN): setting up launch for slave container {}...", container.getId());

            List<String> slaveCmdLine = new ArrayList<String>();

            int numSlaveCmds = YitaForAny.getenvInt("YITA_SLAVE_NUM_CMDS", 1, logger, "YITA master (YARN)");
            for (int s = 0; s < numSlaveCmds; ++s) {
                String key = "YITA_SLAVE_CMD_" + s;
                String slaveCmd = YitaForAny.getenvStr(key, logger, "YITA master (YARN)");
                slaveCmdLine.add(slaveCmd);
            }

            String slaveClass = YarnSlave.class.getName();
            slaveCmdLine.add(slaveClass);

            slaveCmdLine = Spawn.makeShCommand(null, null, true, slaveCmdLine, logger, "YITA master (YARN): command line for slave:");
            slaveCmdLine.add(0, "exec"); // exec so the command replaces the shell
            // dump the whole command line
            if (logger.isDebugEnabled()) {
                logger.debug("YITA master (YARN): command line for slave: wrapped in sh for pid:");
                for (int q = 0; q < slaveCmdLine.size(); ++q) {
                    logger.debug("[" + q + "]=" + slaveCmdLine.get(q));
                }
            }

            // redirect output
            final String logdir = "<LOG_DIR>/stdout";
            final String logerr = "<LOG_DIR>/stderr";
            List<String> commands = new ArrayList<String>();
            // Each argument is shell-quoted so that spaces stay inside one word; the redirect
            // tokens added next are left unquoted so the container's launch shell treats them as
            // redirections.
            for (String chunk : slaveCmdLine) {
                commands.add(Spawn.shQuote(chunk));
            }
            commands.add("1>");
            // YARN's node manager replaces <LOG_DIR> with the container's log directory, which
            // sends the slave's stdout and stderr to its container logs.
            commands.add("<LOG_DIR>/stdout");
            commands.add("2>");
            commands.add("<LOG_DIR>/stderr");
            if (logger.isDebugEnabled()) {
                logger.debug("YITA master (YARN): command line for slave: wrapped in logging commands:");
                for (int q = 0; q < commands.size(); ++q) {
                    logger.debug("[" + q + "]=" + commands.get(q));
                }
            }

            String cachedFileStrs = getEnvString("YITA_RN_YARN_CACHE_FILE_LIST");
            Map<String, LocalResource> localResources = null;
            // An empty list leaves localResources null, so the container is started without any
            // localized files.
            if (!cachedFileStrs.isEmpty()) {
                logger.info("Adding resources: " + cachedFileStrs);
                try {
                    localResources = YarnLocalResourceUtil.setupMasterLocalResources(cachedFileStrs, fileSystem);
                } catch (IOException e) {
                    throw new MasterRNException(logger,
                            "Failure adding local resources for container " + container.getId(), e);
                }
            }

            // Each slave gets a copy of the shared environment so that adding SLAVE_ID does not
            // change it for other launchers.
            Map<String, String> slaveKeyedEnv = new HashMap<String, String>(slaveEnv);
            // Add the slave ID to the environment.
            slaveKeyedEnv.put("SLAVE_ID", String.valueOf(slaveId));

            // The service data, tokens and ACLs arguments are left null.
            ContainerLaunchContext ctx = ContainerLaunchContext.newInstance(localResources, slaveKeyedEnv,
                    commands, null, null, null);

            logger.debug("YITA master (YARN): starting slave container {}...", container.getId());
            try {
                // Only after the container starts are its node-manager log URL recorded in Stats
                // and its host reported to the connector under this slave ID.
                nmClient.startContainer(container, ctx);
                StringBuilder containerLogUrl = new StringBuilder();
                containerLogUrl.append(WebAppUtils.getHttpSchemePrefix(new org.apache.hadoop.conf.Configuration()));
                containerLogUrl.append(container.getNodeHttpAddress());
                containerLogUrl.append("/node/containerlogs/");
                containerLogUrl.append(container.getId().toString());
                Stats.getInstance().addSlave(container.getNodeId().getHost(), containerLogUrl.toString());
                slaveConnector.setSlaveHost(slaveId, container.getNodeId().getHost());
                logger.debug("yarn master start slave:{} on host:{}", slaveId, container.getNodeId().getHost());
            } catch (YarnException | IOException e) {
                throw new MasterRNException(logger, "failure starting slave container " + container.getId(), e);
            } catch (Exception eE) {
                throw new MasterRNException(logger, "failure updating slave host", eE);
            }
        }

        /**
         * Stops the container through its node manager and then releases it to the resource
         * manager; if stopping throws, the release is skipped.
         */
        public void stopSlave() throws MasterRNException
        {
            logger.debug("YITA master (YARN): stopping slave container {}", container.getId());
            try {
                nmClient.stopContainer(container.getId(), container.getNodeId());
            } catch (YarnException | IOException eE) {
                throw new MasterRNException(logger, "failure stopping slave container " + container.getId(), eE);
            }

            logger.debug("YITA master (YARN): releasing slave container {}", container.getId());
            amClient.releaseAssignedContainer(container.getId());
        }

        /**
         * Same pattern as the master's log URL in prepareToDisconnect, using the path
         * /jobhistory/logs/<nodeId>/<containerId>/slave_<slaveId>/<user> and the same fallback to
         * the job-history base URL.
         */
        public void updateSlaveLogUrl()
        {
            String historyUrl = MRWebAppUtil.getJHSWebappURLWithScheme(new org.apache.hadoop.conf.Configuration());
            StringBuilder slaveLogUrl = new StringBuilder();
            slaveLogUrl.append("/jobhistory/logs/");
            slaveLogUrl.append(container.getNodeId().toString());
            slaveLogUrl.append("/");
            slaveLogUrl.append(container.getId().toString());
            slaveLogUrl.append("/slave_");
            slaveLogUrl.append(slaveId);
            slaveLogUrl.append("/");
            slaveLogUrl.append(System.getenv(Environment.USER.name()));
            String slaveLogUrlStr;
            try {
                String webAppUrlStr = MRWebAppUtil.getApplicationWebURLOnJHSWithScheme(new org.apache.hadoop.conf.Configuration(), appId);
                URL webAppUrl = new URL(webAppUrlStr);
                historyUrl = webAppUrl.getProtocol() + "://" + webAppUrl.getHost() + ":" + webAppUrl.getPort();
                slaveLogUrlStr = new URL(webAppUrl, slaveLogUrl.toString()).toString();
            } catch (UnknownHostException ie) {
                logger.warn("Error generating history URL, using fallback.", ie);
                slaveLogUrlStr = historyUrl + slaveLogUrl;
            } catch (MalformedURLException ie) {
                logger.warn("Error generating history URL, using fallback.", ie);
                slaveLogUrlStr = historyUrl + slaveLogUrl;
            }
            Stats.getInstance().setSlaveLogUrl(slaveId, slaveLogUrlStr);
        }
    }

}
