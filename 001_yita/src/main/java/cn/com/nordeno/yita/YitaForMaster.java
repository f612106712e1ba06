package cn.com.nordeno.yita;

import cn.com.nordeno.yita.runtime.license.License;
import cn.com.nordeno.yita.runtime.license.LicenseException;
import cn.com.nordeno.yita.conf.IllegalConfigurationException;
import cn.com.nordeno.yita.conf.Value;
import cn.com.nordeno.yita.heartbeat.HeartbeatException;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatMasterConnector;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatServicesProvider;
import cn.com.nordeno.yita.hrnia.Master;
import cn.com.nordeno.yita.hrnia.MasterRNException;
import cn.com.nordeno.yita.hrnia.MasterTmpdirException;
import cn.com.nordeno.yita.hrnia.SlurmMaster;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.monitoring.AppState;
import cn.com.nordeno.yita.monitoring.MasterServer;
import cn.com.nordeno.yita.monitoring.MonitoringUtils;
import cn.com.nordeno.yita.monitoring.Stats;
import cn.com.nordeno.yita.msc.Configuration;
import cn.com.nordeno.yita.msc.PollingListener;
import cn.com.nordeno.yita.msc.SlaveInstruction;
import cn.com.nordeno.yita.msc.spi.MasterConnector;
import cn.com.nordeno.yita.msc.spi.MscServicesProvider;
import cn.com.nordeno.yita.spi.YitaServiceLoader;
import cn.com.nordeno.yita.spi.exceptions.ProviderStartupException;
import cn.com.nordeno.yita.spi.exceptions.UnresolvedServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * YITA master instance.
 * <p>
 * To execute a workflow using a YITA master instance, an {@link InstanceConfiguration} object must
 * first be created and populated, and the static initialize() method called to construct a
 * master instance. A workflow can then be passed to {@link #runWorkflow(Workflow)} for execution.
 * After use, the master instance must be cleaned up using {@link #shutdown()}.
 * </p>
 */
@InterfaceAudience.Private
public final class YitaForMaster extends YITA
{
    // ==============================
    // static fields
    // ==============================

    /**
     * Logger for master classes.
     */
    static final Logger LOG = LoggerFactory.getLogger(YitaForMaster.class);

    // ==============================
    // static methods
    // ==============================

    /**
     * Initializes a YITA master instance based on the specified instance configuration.
     * 
     * @param instanceConfiguration configuration of the instance to create
     * @return a YITA instance specially for masters.
     * @throws YitaException
     *             if any error occurs initializing the master instance or the {@code YITA} class
     * @throws InterruptedException
     *             if the calling thread is interrupted
     */
    @InterfaceAudience.Private
    public static YitaForMaster initialize(InstanceConfiguration instanceConfiguration) throws YitaException, InterruptedException
    {
        if ((cachedInstance = INSTANCE) != null) throw new IllegalStateException();
        synchronized (YitaForAny.class)
        {
            if ((cachedInstance = INSTANCE) != null) throw new IllegalStateException();
            LOG.debug("YITA master: initializing...");
            long startTime = System.nanoTime();
            YitaServiceLoader serviceLoader;
            try
            {
                serviceLoader = instanceConfiguration.serviceLoader();
                LOG.debug("Instance configuration:");
                instanceConfiguration.describe(LOG);
            }
            catch (RuntimeException | YitaException | InterruptedException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new ServiceStartupException(LOG, e);
            }

            YitaForMaster instance;
            try
            {
                instance = new YitaForMaster(instanceConfiguration);
                LOG.debug("{}: initialization complete (elapsed: {})", instance.getProcessIdentity(), System.nanoTime() - startTime);
            }
            catch (Throwable e)
            {
                serviceLoader.stopServices();
                throw e;
            }

            try
            {
                HeartbeatServicesProvider heartbeatServicesProvider = serviceLoader.getService(HeartbeatServicesProvider.class);
                heartbeatServicesProvider.initialize(getInstance().getConfig());
                HeartbeatMasterConnector heartbeatMasterConnector = heartbeatServicesProvider.newMasterConnector();
                heartbeatMasterConnector.startMasterConnection();
                heartbeatMasterConnector.waitSlaveConnection();
                YitaForMaster.getInstance().setHeartbeatConnector(heartbeatMasterConnector);
            }
            catch (HeartbeatException | UnresolvedServiceException | ProviderStartupException e)
            {
                // The slaves are killed, as on any other initialization failure.
                instance.slavesDead = true;
                instance.cleanupYitaForMaster();
                throw new ServiceStartupException(LOG, e);
            }

            return instance;
        }
    }

    // ==============================
    // instance fields
    // ==============================

    /**
     * Poll interval for job data files in HDFS.
     */
    private final long pollIntervalMs;

    /**
     * Polling timeout for job data files in HDFS.
     */
    private final long pollTimeoutMs;

    /**
     * Instance configuration.
     */
    private final InstanceConfiguration instanceConfiguration;

    /**
     * Master resource negotiator.
     */
    private final Master master;

    /**
     * Master-slave connector.
     */
    private final MasterConnector masterConnector;

    /**
     * Heart beat master connector
     */
    private HeartbeatMasterConnector heartbeatConnector;

    /**
     * In-process service locator.
     */
    private final YitaServiceLoader serviceLoader;

    /**
     * Lock synchronizing run job methods.
     */
    private final AtomicBoolean jobRunning = new AtomicBoolean(false);

    /**
     * Flags whether the slaves have died. If they have, shutdown kills the remaining slaves instead
     * of requesting termination through the master-slave connection.
     */
    private boolean slavesDead = false;

    /**
     * Paths of the temporary job files.
     */
    private String configFilePath;

    private String serializationRegistryPath;

    private String jobFilePath;

    private String slaveStatePath;

    private String throwableFilePath;

    /**
     * Shutdown hook that kills the slaves when exiting without proper shutdown.
     */
    private Thread shutdownHook;

    /**
     * Instance-local exception thrown by the slaves during the current job, or {@code null} if no
     * exception is thrown.
     */
    private volatile Throwable slaveThrowable = null;

    /**
     * {@code true} if graceful termination of the workflow has been requested.
     */
    private volatile boolean shutdownRequested = false;

    /**
     * YITA cluster environment variables.
     */
    private final Map<String, String> clusterEnv;

    /**
     * ID of the current job, or {@code -1} if no job is being run.
     */
    private volatile int currentJobId = -1;

    /**
     * Thread running the master as a slave for the current job, or {@code null} if there is none.
     */
    private MasterSlaveThread heartbeatThread = null;

    /**
     * Private constructor.
     */
    private YitaForMaster(InstanceConfiguration instanceConfiguration) throws YitaException, InterruptedException
    {
        super(instanceConfiguration.configuration(), instanceConfiguration.serializationRegistry(), instanceConfiguration.instanceID(), instanceConfiguration.instanceName(), "YITA master");
        try
        {
            LOG.debug("total memory of master: {} byte", Runtime.getRuntime().totalMemory());
            this.instanceConfiguration = instanceConfiguration;

            serviceLoader = instanceConfiguration.serviceLoader();
            //Config
            updateServiceProvider(serviceLoader.getConfig());

            // Set up the master-slave connector.
            MscServicesProvider mscServicesProvider = serviceLoader.getService(MscServicesProvider.class);
            mscServicesProvider.initialize(new Configuration());
            masterConnector = mscServicesProvider.newMasterConnector();

            // Initialize temporary directory.
            cn.com.nordeno.yita.conf.Configuration configuration = instanceConfiguration.configuration();
            String sep = System.getProperty("file.separator");
            this.master = instanceConfiguration.master();
            Value cluster_tmpdir = this.getConfig().getValue("cluster.tmpdir");
            if (cluster_tmpdir == null)
            {
                throw new IllegalConfigurationException("cluster.tmpdir not set in YITA configuration");
            }
            Path tmpDirPath = this.getTmpDirPath(cluster_tmpdir.get() + sep + this.getYitaInstanceID());

            FileSystem fileSystem = tmpDirPath.getFileSystem(new HdfsConfiguration());

            String tmpDirUri = tmpDirPath.toUri().toString();
            LOG.debug("Using tmpdir: " + tmpDirPath + " " + tmpDirPath.toUri());
            if (!fileSystem.mkdirs(tmpDirPath) && (!fileSystem.exists(tmpDirPath) || !fileSystem.isDirectory(tmpDirPath)))
            {
                throw new MasterTmpdirException(
                        LOG, "failure creating temporary directory: " + tmpDirPath);
            }
            configFilePath = tmpDirUri + sep + "config.xml";
            serializationRegistryPath = tmpDirUri + sep + "serializationRegistry.xml";
            jobFilePath = tmpDirUri + sep + "job.xml";
            slaveStatePath = tmpDirUri + sep + "slaveState";
            throwableFilePath = tmpDirUri + sep + "throwable.xml";

            // Initialize poll configuration for job files.
            pollIntervalMs = configuration.getLong("cluster.tmpdir.polling.interval.ms", -1);
            pollTimeoutMs = configuration.getLong("cluster.tmpdir.polling.timeout.ms", -1);

            //HttpServer
            this.server = new MasterServer(master);

            Stats stats = Stats.getInstance();
            stats.setJobName(instanceConfiguration.instanceName());
            stats.setJobUid(instanceConfiguration.instanceID());
            stats.setJobStart(new Date());
            stats.setMasterHost(master.getMasterHost());
            stats.setMasterLogUrl(master.getLogUrl());

            // Set up resource negotiator connections; on failure they are removed again below.
            LOG.debug("{}: setting up {} connections...", this, master.getRNKind());
            master.connect();

            try
            {
                // Register as master and initialize the master-slave connector.
                LOG.debug("{}: registering as master...", this);
                master.register();

                masterConnector.initialize();
                masterConnector.setMasterHost(master.getMasterHost());

                LOG.debug("{}: initializing next job ID...", this);
                int nextJobID = masterConnector.getNextJobID();

                // Spawn and wait the slave to connect.
                LOG.debug("YITA master: preparing to spawn slaves...");
                clusterEnv = copyClusterEnvConfig();
                clusterEnv.put("YITA_CONFIG_FILE", configFilePath);
                clusterEnv.put("YITA_SERIALIZATION_REGISTRY_FILE", serializationRegistryPath);
                clusterEnv.put("YITA_JOB_FILE", jobFilePath);
                clusterEnv.put("YITA_RESOURCE_NEGOTIATOR", master.getRNKind().toLowerCase());
                clusterEnv.put("YITA_INSTANCE_ID", getYitaInstanceID());
                clusterEnv.put("YITA_INSTANCE_NAME", getYitaInstanceName());
                clusterEnv.put("YITA_NEXT_JOB_ID", String.valueOf(nextJobID));
                clusterEnv.put("YITA_SLAVE_STATE_FILE_PREFIX", slaveStatePath);
                clusterEnv.put("YITA_SLAVE_THROWABLE_FILE", throwableFilePath);

                if (System.getenv("YITA_SERVICE_PROVIDER_ENV") != null)
                    clusterEnv.put("YITA_SERVICE_PROVIDER_ENV", System.getenv("YITA_SERVICE_PROVIDER_ENV"));

                LOG.debug("{}: adding shutdown hook...", this);
                shutdownHook = new Thread()
                {
                    @Override
                    public void run()
                    {
                        new YitaLoggedException(LOG, "exiting without proper shutdown").userError();
                        try
                        {
                            master.killSlaves();
                        }
                        catch (MasterRNException e)
                        {
                            e.userError();
                        }
                        catch (InterruptedException e)
                        {
                            new YitaLoggedException(LOG, "interrupted while killing slaves when exiting without proper shutdown", e).userError();
                        }
                        catch (RuntimeException | Error e)
                        {
                            e.printStackTrace();
                        }
                        LOG.warn("Calling halt");
                        Runtime.getRuntime().halt(-1);
                    }
                };
                Runtime.getRuntime().addShutdownHook(shutdownHook);

                try
                {
                    LOG.debug("{}: spawning slaves...", this);
                    master.spawnSlaves(clusterEnv, masterConnector);

                    try
                    {
                        LOG.debug("{}: waiting for slave count...", this);
                        slaveCount = masterConnector.getSlaveCount(statusListener);

                        License.logDetails(LOG);

                        switch (License.checkStatus(slaveCount))
                        {
                            case EXPIRED:
                                throw new LicenseException(LOG, "License has expired.");
                            case OK:
                                break;
                            case GRACE_OK:
                                LOG.warn("License has expired; running in grace period.  Please renew immediately!");
                                break;
                            case EXCEEDS_LIMITS:
                                throw new LicenseException(LOG, "Exceeds license limits (numNodes, etc.)");
                            case UNSUPPORTED_VERSION:
                                throw new LicenseException(LOG, "License does not support running version of YITA");
                            default:
                                throw new LicenseException(LOG, "Unexpected licensing return code");
                        }

                        LOG.debug("{}: waiting for slave ready...", this);
                        masterConnector.waitSlavesReady(slaveCount, statusListener);
                        initializeMasterAndSlaveHosts(masterConnector);
                        // srun places the slaves, so under Slurm they are registered once they have named their hosts.
                        if (master instanceof SlurmMaster)
                            for (InetAddress slaveHost : getSlaveHosts())
                                Stats.getInstance().addSlave(slaveHost.getCanonicalHostName(), null);
                    }
                    catch (Throwable e)
                    {
                        LOG.debug("{}: incrementing next job ID on initialization failure...", this);
                        masterConnector.getAndIncrementNextJobID();
                        LOG.debug("{}: killing any remaining slaves...", this);
                        master.killSlaves();
                        throw e;
                    }
                }
                catch (Throwable e)
                {
                    LOG.debug("YITA master: removing shutdown hook...");
                    Runtime.getRuntime().removeShutdownHook(shutdownHook);
                    throw e;
                }

            }
            catch (Throwable e)
            {
                LOG.debug("YITA master: removing " + master.getRNKind() + " connections...");
                master.prepareToDisconnect(AppState.FAILED);
                Stats.getInstance().setJobEnd(new Date());
                String masterHistoryId = MonitoringUtils.registerHistory(this.getConfig(), Stats.getInstance().getAppHistoryStats());
                master.disconnect(masterHistoryId);
                masterConnector.cleanup();
                server.stop();
                throw e;
            }
            // End Hadoop initialization.
        }
        catch (RuntimeException | YitaException | InterruptedException e)
        {
            super.cleanupYITA();
            throw e;
        }
        catch (Throwable e)
        {
            super.cleanupYITA();
            throw new InitializationException(e);
        }
    }

    /**
     * Removes a shared YITA master instance.
     * <p>
     * The shutdown method should be called by all YITA master instances before program exit in order
     * to clean up any remaining resources and close all open network connections. This method must
     * be called if the static initialize() method has been invoked successfully and completed without
     * unhandled exceptions.
     * </p>
     *
     * @throws YitaException
     *             if a YITA or Hadoop error occurs during shutdown
     * @throws InterruptedException
     *             if the calling thread is interrupted during shutdown
     */
    public static void shutdown() throws YitaException, InterruptedException
    {

        synchronized (YitaForAny.class)
        {

            if (INSTANCE == null)
            {
                return;
            }

            LOG.debug("{}: shutting down...", "YITA master");
            getInstance().cleanupYitaForMaster();
            LOG.debug("{}: shutdown complete", "YITA master");
        }
    }

    // ==============================
    // methods
    // ==============================

    /**
     * Returns the cached YITA instance for the master.
     *
     * @return a cached YITA instance for the master.
     */
    public static YitaForMaster getInstance()
    {
        return (YitaForMaster) YITA.getInstance();
    }

    public Master getMaster()
    {
        return master;
    }

    public Path getTmpDirPath(String tmpDirPath) throws IOException, URISyntaxException
    {
        FileSystem fileSystem = null;

        String startupType = this.master.getRNKind().toLowerCase();
        if (!startupType.equals("yarn"))
        {
            if (tmpDirPath.startsWith("hdfs://"))
            {
                fileSystem = FileSystem.get(new YarnConfiguration());
            }
            else
            {
                fileSystem = FileSystem.getLocal(new YarnConfiguration());
            }
            return new Path(tmpDirPath).makeQualified(fileSystem);
        }
        else
        {
            fileSystem = new Path(tmpDirPath).getFileSystem(new HdfsConfiguration());
            return new Path(tmpDirPath).makeQualified(fileSystem);
        }
    }

    /**
     * Cleans up the YITA master instance and shuts down connections.
     */
    protected final void cleanupYitaForMaster() throws YitaException, InterruptedException
    {
        LOG.debug("YITA master: incrementing next job ID on cleanup...");
        int nextJobID;
        try
        {
            nextJobID = masterConnector.getAndIncrementNextJobID();
        }
        catch (RuntimeException | YitaException | InterruptedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ShutdownException(e);
        }

        YitaLoggedException shutdownException = null;
        if (slavesDead)
        {
            LOG.debug("YITA master: killing any remaining slaves...");
            master.killSlaves();
        }
        else
        {
            try
            {
                LOG.debug("YITA master: requesting slave termination...");
                int slaves = getNumSlaves();
                masterConnector.setSlaveInstruction(nextJobID, slaves, SlaveInstruction.TERMINATE, monitorListener);
                masterConnector.waitCurrentJobTermination(nextJobID, slaves + 1, monitorListener);

                LOG.debug("YITA master: waiting slave cleanup...");
                // Poll the resource negotiator until the slaves are no longer running.
                while (master.poll() == Master.SlaveStatus.RUNNING)
                {
                    // Sleep one half of a second between polls
                    Thread.sleep(500);
                }
                if (master.poll() == Master.SlaveStatus.FAILED)
                {
                    throw new SlaveDeathException(LOG);
                }
            }
            catch (SlaveDeathException | MasterRuntimeDeathException e)
            {
                shutdownException = e;
                LOG.debug("YITA master: killing any remaining slaves...");
                master.killSlaves();
            }
            catch (Exception e)
            {
                shutdownException = new ShutdownException(e);
                LOG.debug("YITA master: killing any remaining slaves...");
                master.killSlaves();
            }
        }

        // Clean up Hadoop connections.
        LOG.debug("YITA master: removing shutdown hook...");
        Runtime.getRuntime().removeShutdownHook(shutdownHook);


        LOG.debug("YITA master: removing " + master.getRNKind() + " connections...");
        master.prepareToDisconnect(shutdownRequested ? AppState.KILLED : null);
        Stats.getInstance().setJobEnd(new Date());
        String masterHistoryId = MonitoringUtils.registerHistory(this.getConfig(), Stats.getInstance().getAppHistoryStats());
        master.disconnect(masterHistoryId);
        if (this.heartbeatConnector != null) this.heartbeatConnector.stopMasterConnection();
        server.stop();
        // Stop services registered during initialization.
        serviceLoader.stopServices();
        super.cleanupYITA();
        if (shutdownException != null) throw shutdownException;
    }

    private void setHeartbeatConnector(HeartbeatMasterConnector connector)
    {
        this.heartbeatConnector = connector;
    }

    /**
     * Returns the instance configuration used to initialize this master instance.
     *
     * @return the instance configuration used to initialize this master instance.
     */
    public final InstanceConfiguration getInstanceConfiguration()
    {
        return instanceConfiguration;
    }

    /**
     * Returns the service locator for the master process.
     *
     * @return the service locator for the master process.
     */
    @Override
    public final YitaServiceLoader getServiceLoader()
    {
        if (this != cachedInstance || serviceLoader == null)
        {
            throw new IllegalStateException();
        }
        return serviceLoader;
    }

    @Override
    protected final MasterConnector getMasterSlaveConnection()
    {
        if (this != cachedInstance || masterConnector == null)
        {
            throw new IllegalStateException();
        }
        return masterConnector;
    }

    /**
     * Returns the YITA cluster environment variables.
     *
     * @return the YITA cluster environment variables.
     */
    final Map<String, String> getClusterEnv()
    {
        return clusterEnv;
    }

    /**
     * Executes a workflow as a cluster job or a series of jobs.
     * <p>
     * Note that no concurrency is supported. If a workflow is already running on this instance,
     * an {@link IllegalStateException} is thrown.
     * </p>
     *
     * @param workflow   to run
     * @throws YitaException        if an error occurs running the workflow
     * @throws InterruptedException
     */
    final void runWorkflow(Workflow workflow) throws YitaException, InterruptedException
    {
        if (this != cachedInstance) throw new IllegalStateException();

        try
        {
            runExclusive(workflow, null);
        }
        finally
        {
            currentJobId = -1;
            jobRunning.set(false);
        }
    }

    /**
     * Executes a workflow as a cluster job or a series of jobs and returns the final slave states.
     * <p>
     * Note that no concurrency is supported here or in {@link #runWorkflow(Workflow)}. If a workflow
     * is already running on this instance, an {@link IllegalStateException} is thrown.
     * </p>
     *
     * @param workflow     to run
     * @param initialState initial slave state object that is passed to all tasks, cannot be null
     * @param <T>          Type of the slave state object.
     * @return an array of final slave state objects, one per slave.
     */
    final <T> T[] runJobWithState(Workflow workflow, T initialState) throws YitaException, InterruptedException
    {
        if (initialState == null)
        {
            String message = "YITA master: runJob received null for initial slave state";
            YitaForMaster.LOG.error(message);
            throw new IllegalArgumentException(message);
        }

        int jobId;
        Class<?> stateType = initialState.getClass();

        // Check that the class of the initial state is accessible from the slave state field.
        String errMsg = "YITA master: runJob received an invalid slave state class";
        Field slaveStateField;
        try
        {
            slaveStateField = stateType.getField("slaveState");
        }
        catch (NoSuchFieldException | SecurityException e)
        {
            errMsg = errMsg + ": could not find an accessible slaveState field";
            LOG.error(errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        if (!(slaveStateField.getType().isAssignableFrom(stateType)))
        {
            errMsg = errMsg + ": slaveState field must be assignable from instances of the slave state class";
            LOG.error(errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        // Ensure that the slave state object is public, static, and mutable.
        int slaveStateModifiers = slaveStateField.getModifiers();
        if (!(Modifier.isPublic(slaveStateModifiers) && Modifier.isStatic(slaveStateModifiers) && !Modifier.isFinal(slaveStateModifiers)))
        {
            errMsg += ": slaveState field must be public, static, and non-final";
            LOG.error(errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        // Run the job.
        try
        {
            jobId = runExclusive(workflow, initialState);
        }
        catch (RuntimeException | YitaException | InterruptedException e)
        {
            throw e;
        }
        finally
        {
            currentJobId = -1;
            jobRunning.set(false);
        }

        // Read the slave state objects from temporary files and return as an array.

        int numSlaves = workflow.getAllocatedHostCount();
        @SuppressWarnings("unchecked")
        T[] slaveStateArray = (T[]) Array.newInstance(stateType, numSlaves);
        try
        {
            for (int rank = 0; rank < numSlaves; rank++)
            {
                LOG.debug("YITA master: deserializing final slave {} state object for job {}...", rank, jobId);
                InputStream inputStream = PollOnInputStream.poll(new Path(slaveStatePath + "-slave-" + rank + ".xml"), pollIntervalMs, pollTimeoutMs);
                T slaveState = (T) xstream.fromXML(inputStream);
                inputStream.close();
                slaveStateArray[rank] = slaveState;
            }
        }
        catch (IOException e)
        {
            throw new MasterTmpdirException(LOG, "failure reading slave state files from temporary directory", e);
        }

        return slaveStateArray;
    }

    /**
     * Locks the job run lock and checks to avoid running another workflow and/or when the
     * slaves have already been killed. Performs all common initialization for running a job. Then, does
     * the actual work through a call to {@link #executeJob(Workflow, Object)}.
     *
     * @param workflow
     * @param initialState
     * @return ID of the job that was run
     * @throws YitaException
     * @throws InterruptedException
     */
    private int runExclusive(Workflow workflow, Object initialState) throws YitaException, InterruptedException
    {
        if (!jobRunning.compareAndSet(false, true))
        {
            throw new IllegalStateException();
        }
        if (slavesDead)
        {
            throw new SlaveDeathException(LOG);
        }

        int jobId;
        try
        {
            workflow.initializeAll();
            jobId = executeJob(workflow, initialState);
        }
        finally
        {
            workflow.deinitializeAll();
        }
        return jobId;
    }

    /**
     * Executes a workflow as a cluster job.
     * <p>
     * Initializes a new job ID, publishes the partition allocation, writes the job files to the
     * temporary directory, instructs the slaves to execute the job and waits for its termination.
     * Exceptions thrown by the slaves during the job are rethrown here.
     * </p>
     *
     * @param workflow
     * @return ID of the job that was run
     * @throws YitaException
     * @throws InterruptedException
     */
    private int executeJob(Workflow workflow, Object initialState) throws YitaException, InterruptedException
    {
        // Initialize job ID and check partition allocation.

        int jobID;
        try
        {
            LOG.debug("{}: incrementing next job ID...", this);
            jobID = currentJobId = masterConnector.getAndIncrementNextJobID();
        }
        catch (RuntimeException | YitaException | InterruptedException e)
        {
            LOG.warn("{}: failure retrieving and/or incrementing job ID", getProcessIdentity(), e);
            throw e;
        }
        catch (Exception e)
        {
            throw new MasterThrownException(LOG, e);
        }

        try
        {
            LOG.debug("{}: allocating partitions for job {}...", this, jobID);
            masterConnector.setAllocationData(jobID, workflow.getPartitionAllocation().toByteBuffer());
        }
        catch (RuntimeException | YitaException | InterruptedException e)
        {
            LOG.warn("{}: failure publishing partition allocation", this, e);
            throw e;
        }
        catch (Exception e)
        {
            LOG.warn("{}: failure publishing partition allocation", this, e);
            throw new MasterThrownException(LOG, e);
        }

        // Serialize job objects to HDFS.
        try
        {
            writeJobFiles(initialState, workflow, jobID);
        }
        catch (IOException e)
        {
            throw new MasterTmpdirException(LOG, "failure writing master job files " + e);
        }

        // Delete any existing slave exceptions
        LOG.debug("{}: removing any existing slave exception file before job {}...", this, jobID);
        slaveThrowable = null;
        try
        {
            Path throwablePath = new Path(throwableFilePath);
            throwablePath.getFileSystem(new YarnConfiguration()).delete(throwablePath, false);
        }
        catch (IOException e)
        {
            throw new MasterTmpdirException(LOG, "failure removing existing slave exception files " + e);
        }

        // Starting heart beat reporting & monitoring
        this.startHeartbeat(jobID, workflow.isMasterAllocated());

        // Execute the job.
        SlaveInstruction instr;
        try
        {
            // Send job execution instruction, possibly with an initial slave state.
            instr = (initialState == null) ? SlaveInstruction.EXECUTE : SlaveInstruction.EXECUTE_WITH_STATE;
            masterConnector.setSlaveInstruction(jobID, getNumSlaves(), instr, monitorListener);
            this.forwardSlaveInstruction(instr, workflow);


            // Wait for job termination, checking the slaves and graceful shutdown requests on each poll.
            masterConnector.waitCurrentJobTermination(jobID, getNumSlaves() + 1, new PollingListener()
            {
                @Override
                public void onPoll() throws YitaException, InterruptedException
                {
                    checkMasterStatus();

                    checkSlaveReachability();

                    if (!shutdownRequested && (master.gracefulShutdownRequested() || server.shouldShutdown()))
                    {
                        LOG.debug("YITA master: received graceful shutdown request from client for job {}...", jobID);
                        LOG.debug("YITA master: writing graceful shutdown request to slaves for job {}...", jobID);
                        try
                        {
                            masterConnector.notifyGracefulShutdownRequested(jobID);
                        }
                        catch (RuntimeException | YitaException | InterruptedException e)
                        {
                            throw e;
                        }
                        catch (Exception e)
                        {
                            throw new SlavePollingException(e);
                        }
                        shutdownRequested = true;
                        LOG.debug("YITA master: waiting for job {} to complete...", jobID);
                    }
                }
            });

            this.stopHeartbeat();

            // If graceful shutdown has been requested, stop before we start to do additional work.
            if (shutdownRequested)
            {
                LOG.info("{}: shutting down after graceful shutdown request from client for job {}...", this, jobID);
                // the slaves have left their loop after the job (YitaSlave.run): none waits for TERMINATE
                slavesDead = true;
                cleanupYitaForMaster();
                System.exit(0);
            }

            // Check for slave exceptions. The locally caught throwable is checked before the
            // remote one.
            LOG.debug("{}: checking for throw from slave during job {}...", this, jobID);
            Throwable throwable = slaveThrowable;
            if (throwable != null)
            {
                LOG.debug("{}: throwing locally caught slave exception for job {}...", this, jobID);
                if (throwable instanceof SlaveThrownException)
                    throw (SlaveThrownException) throwable;
                else
                    throw new SlaveThrownException(LOG, getLocalHost().getCanonicalHostName(), throwable);
            }

            if (masterConnector.isSlaveExceptionThrown(jobID))
            {
                LOG.debug("{}: deserializing object thrown by slave for job {}...", this, jobID);
                Path slaveThrowablePath = new Path(throwableFilePath);
                try (InputStream slaveThrowableStream = PollOnInputStream.poll(slaveThrowablePath, pollIntervalMs, pollTimeoutMs))
                {
                    throw (SlaveThrownException) xstream.fromXML(slaveThrowableStream);
                }
                catch (IOException e)
                {
                    throw new MasterTmpdirException(LOG, "failure reading slave exception file from temporary directory", e);
                }
            }
            LOG.debug("{}: job {} complete.", this, jobID);
        }
        catch (RuntimeException | YitaException | InterruptedException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            throw new MasterThrownException(LOG, e);
        }
        finally
        {
            try
            {
                // A failed job still stops the heartbeat report and the master slave thread.
                if (this.heartbeatThread != null) this.stopHeartbeat();
                masterConnector.cleanup(jobID);
            }
            catch (RuntimeException | YitaException | InterruptedException e)
            {
                throw e;
            }
            catch (Throwable e)
            {
                throw new MasterThrownException(LOG, e);
            }
        }
        return jobID;
    }

    /**
     * Serializes YITA objects to temporary files in HDFS.
     * <p>
     * This method writes the configuration, the serialization registry, the workflow and, if given,
     * the initial slave state to temporary files using XStream.
     * </p>
     *
     * @param initialState initial slave state object, can be {@code null}
     * @param jobID        current job ID, used in log messages.
     * @throws IOException if an unrecoverable I/O error occurs during serialization.
     */
    private void writeJobFiles(Object initialState, Workflow workflow, int jobID) throws MasterTmpdirException, IOException
    {
        Path confPath = new Path(configFilePath);
        Path serializationRegistryPath = new Path(YitaForMaster.this.serializationRegistryPath);
        Path initialStatePath = new Path(slaveStatePath + "-init.xml");
        Path slaveFlowGraphPath = new Path(jobFilePath);

        FileSystem fileSystem = confPath.getFileSystem(new HdfsConfiguration());

        // Configuration
        try (OutputStream outputStream = fileSystem.create(confPath);)
        {
            LOG.debug("YITA master: serializing config for job {}...", jobID);
            xstream.toXML(getConfig(), outputStream);
        }
        catch (IOException e)
        {
            throw new MasterTmpdirException(LOG, "failure writing " + confPath, e);
        }

        // SerializationRegistry
        try (OutputStream outputStream = fileSystem.create(serializationRegistryPath);)
        {
            LOG.debug("YITA master: serializing SerializationRegistry for job {}...", jobID);
            xstream.toXML(getSerializationRegistry(), outputStream);
        }
        catch (IOException e)
        {
            // Both the stream creation and the writing may throw exceptions that are wrapped here.
            throw new MasterTmpdirException(LOG, "failure writing " + serializationRegistryPath, e);
        }

        // The actual job
        try (OutputStream outputStream = fileSystem.create(slaveFlowGraphPath);)
        {
            LOG.debug("YITA master: serializing flow graph for job {}...", jobID);
            xstream.toXML(workflow, outputStream);
        }
        catch (IOException e)
        {
            // Both the stream creation and the writing may throw exceptions that are wrapped here.
            throw new MasterTmpdirException(LOG, "failure writing " + slaveFlowGraphPath, e);
        }

        // Initial slave state
        if (initialState != null)
        {
            try (OutputStream outputStream = fileSystem.create(initialStatePath);)
            {
                LOG.debug("YITA master: serializing initial slave state object for job {}...", jobID);
                xstream.toXML(initialState, outputStream);
            }
            catch (Exception e)
            {
                // Both the stream creation and the writing may throw exceptions that are wrapped here.
                throw new MasterTmpdirException(LOG, "failure writing " + initialStatePath, e);
            }
        }
    }

    /**
     * Listener that checks the master status and the reachability of the slaves on each poll.
     */
    private final PollingListener monitorListener = new PollingListener()
    {
        @Override
        public void onPoll() throws MasterThrownException
        {
            checkMasterStatus();
            checkSlaveReachability();
        }
    };

    /**
     * Listener that checks the master status on each poll.
     */
    private final PollingListener statusListener = new PollingListener()
    {
        @Override
        public void onPoll() throws MasterThrownException
        {
            checkMasterStatus();
        }
    };

    /**
     * HTTP server used by the master instance.
     */
    private MasterServer server;

    public MasterServer getServer()
    {
        return this.server;
    }

    /**
     * Checks the slave status reported by the master resource negotiator. If the slaves have
     * exited, cleans up and exits the process.
     *
     * @throws MasterThrownException if the status cannot be polled
     */
    private void checkMasterStatus() throws MasterThrownException
    {
        Master.SlaveStatus status;
        try
        {
            status = master.poll();
        }
        catch (MasterRNException e)
        {
            throw new MasterThrownException(LOG, e);
        }
        if (status == Master.SlaveStatus.SUCCEEDED)
        {
            LOG.warn("all slaves exit successfully without termination instrument");
        }
        if (status == Master.SlaveStatus.SUCCEEDED || status == Master.SlaveStatus.FAILED)
        {
            slavesDead = true;
            try
            {
                cleanupYitaForMaster();
            }
            catch (YitaException | InterruptedException e)
            {
                LOG.warn("fail to cleanup YitaForMaster, exception information: {}", e);
            }
            finally
            {
                LOG.warn("some slave exit without termination instrument");
                System.exit(-200);
            }
        }
    }

    /**
     * Checks that all slave hosts are reachable. If any slave host is not reachable, cleans up and
     * exits the process. Note: InetAddress.isReachable will only do a true ping for root users.
     */
    private void checkSlaveReachability()
    {
        for (InetAddress slaveHost : YITA.getInstance().getSlaveHosts())
        {
            try
            {
                if (!slaveHost.isReachable(YITA.getInstance().getConfig().getInt("cluster.reachable-check.timeout.ms")))
                {
                    LOG.error("slave address {} is not reachable", slaveHost);
                    slavesDead = true;
                    try
                    {
                        cleanupYitaForMaster();
                    }
                    catch (YitaException | InterruptedException e)
                    {
                        LOG.warn("fail to cleanup YitaForMaster, exception information: {}", e);
                    }
                    finally
                    {
                        LOG.warn("some slave exit without termination instrument");
                        System.exit(-200);
                    }
                }
            }
            catch (IOException e)
            {
                LOG.error("a network error occurs while checking slave death, exception information: {}", e);
            }
        }
    }

    /**
     * Updates the instance-local exception thrown by slaves, which will be thrown in the master thread.
     *
     * @param throwable to add
     */
    @Override
    public void throwToMasterMainThread(Throwable throwable)
    {
        if (slaveThrowable == null)
        {
            synchronized (this)
            {
                if (slaveThrowable == null)
                {
                    int jobID = currentJobId;
                    if (jobID < 0) throw new IllegalStateException();
                    slaveThrowable = throwable;
                    try
                    {
                        masterConnector.notifySlaveExceptionThrown(jobID);
                    }
                    catch (Throwable e)
                    {
                        LOG.warn("{}: failed to update slave thrown status for job {}", new Object[]{this, jobID, e});
                    }
                }
            }
        }
    }

    /**
     * Start the Slave thread for the heart beat reporting for job with specified id
     *
     * @param jobID        the ID of the started job
     * @param needMonitor  whether the master is allocated to run as a slave for the job.
     * @throws YitaException if the slave cannot be started
     */
    private void startHeartbeat(int jobID, boolean needMonitor) throws YitaException
    {
        if (!needMonitor)
        {
            this.heartbeatThread = null;
            return;
        }
        YitaMasterSlave reporter = new YitaMasterSlave(this, jobID);
        this.heartbeatThread = new MasterSlaveThread(reporter);
        this.heartbeatThread.start();

        LOG.debug("{}: starting heartbeat report...", this.getProcessIdentity());
        this.heartbeatConnector.startReportHeartbeat(reporter);
    }

    /**
     * Deliver the signal message to the reporter thread, so the heartbeat thread can act like a
     * regular slave.
     *
     * @param instruction to deliver to the listening slave
     * @param workflow to run
     * @throws YitaException
     */
    private void forwardSlaveInstruction(SlaveInstruction instruction, Workflow workflow) throws YitaException
    {
        if (this.heartbeatThread != null)
            this.heartbeatThread.getReporter().deliverSignal(instruction, workflow);
    }

    /**
     * Stop slave for heart beat report. And also stop the monitoring if it is running.
     *
     * @throws YitaException if the slave cannot be stopped
     */
    private void stopHeartbeat() throws YitaException
    {
        LOG.debug("{}: stopping heartbeat report...", this.getProcessIdentity());
        this.heartbeatConnector.stopReportHeartbeat();

        if (this.heartbeatThread == null) return;

        if (!shutdownRequested) this.heartbeatThread.requestShutdown();

        try
        {
            this.heartbeatThread.awaitTermination();
        }
        finally
        {
            this.heartbeatThread = null;
        }
    }


    /**
     * Thrown for failures during initialization that are not already YITA exceptions.
     */
    public static class InitializationException extends YitaLoggedException
    {
        /**
         * Constructs a new {@code InitializationException} from a wrapped cause.
         */
        InitializationException(Throwable cause)
        {
            super(LOG, cause);
        }
    }

    /**
     * Wrapper for exceptions that occur while executing a job.
     */
    public static class JobExecutionException extends YitaLoggedException
    {
        /**
         * Constructs a new {@code JobExecutionException} from a wrapped cause.
         */
        JobExecutionException(Throwable cause)
        {
            super(LOG, cause);
        }
    }

    /**
     * Thrown to indicate failure to notify the slaves of a graceful shutdown request while polling.
     *
     * @see JobExecutionException
     */
    public static final class SlavePollingException extends JobExecutionException
    {
        /**
         * Constructs a new {@code SlavePollingException} from a wrapped cause.
         */
        SlavePollingException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Thread that runs the master as a YITA slave for monitoring purposes.
     */
    private final class MasterSlaveThread extends Thread implements YitaSlave.Delegate
    {
        /**
         * Flag indicating that this slave should shut down.
         */
        private final AtomicBoolean shutdownFlag = new AtomicBoolean(false);

        /**
         * Reporter this thread embeds.
         */
        private final YitaMasterSlave reporter;

        /**
         * Constructs a new thread using the specified parameters
         *
         * @param reporter the slave object
         */
        private MasterSlaveThread(YitaMasterSlave reporter)
        {
            super(reporter, "master");
            this.reporter = reporter;
            reporter.setDelegate(this);
            setUncaughtExceptionHandler(new UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread thread, Throwable t)
                {
                    throwToMasterMainThread(t);
                    shutdownFlag.set(true);
                }
            });
        }

        /**
         * Returns the contained slave object.
         *
         * @return the contained slave object.
         */
        private final YitaMasterSlave getReporter()
        {
            return reporter;
        }

        @Override
        public void updateSharedConfiguration(int jobID)
        {
            // don't update the shared configuration here
        }

        @Override
        public boolean isShutdownRequested(int jobID)
        {
            return shutdownFlag.get();
        }

        /**
         * Requests that this slave shut down.
         */
        private final void requestShutdown()
        {
            if (shutdownFlag.compareAndSet(false, true))
            {
                LOG.debug("Master slave received shutdown requested.");
            }
        }

        /**
         * Awaits termination of this slave thread.
         *
         * @see Thread#join()
         */
        private final void awaitTermination()
        {
            try
            {
                join();
            }
            catch (InterruptedException e)
            {
                if (shutdownFlag.get()) return;
                else LOG.debug("Master slave caught interrupt", e);
            }
        }
    }
}
