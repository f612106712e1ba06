/*
 * Brings up and runs the slave side of a YITA instance. initialize reads settings from environment
 * variables, loads services, obtains an MSC slave connector, registers with the master through the
 * Slave proxy and waits until slaves are ready. It then builds the singleton and starts heartbeat
 * reporting. While jobs run, updateSharedConfiguration reloads the serialization registry and
 * configuration from polled files, and throwToMasterMainThread writes an exception as XML to a
 * file for the master to rebuild. shutdown, which locks the same YitaForAny class monitor as
 * initialize, removes the halting hook, stops heartbeat and services, and cleans up.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.heartbeat.HeartbeatException;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatServicesProvider;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatSlaveConnector;
import cn.com.nordeno.yita.hrnia.Slave;
import cn.com.nordeno.yita.hrnia.SlaveParentIPCException;
import cn.com.nordeno.yita.hrnia.SlaveTmpdirException;
import cn.com.nordeno.yita.io.SerializationRegistry;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.PollingListener;
import cn.com.nordeno.yita.msc.spi.MscServicesProvider;
import cn.com.nordeno.yita.msc.spi.SlaveConnector;
import cn.com.nordeno.yita.spi.YitaServiceLoader;
import cn.com.nordeno.yita.spi.exceptions.ProviderStartupException;
import cn.com.nordeno.yita.spi.exceptions.UnresolvedServiceException;

import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Interface between the YITA client and YITA on the slave.
 * 
 */
@InterfaceAudience.Private
public final class YitaForSlave extends YITA implements YitaSlave.Delegate {

    private static final Logger log = LoggerFactory.getLogger(YitaForSlave.class);

    private final YitaSlave yitaSlave;
    private final SlaveConnector masterSlaveConnection;
    private final YitaServiceLoader serviceLoader;

    /**
     * Accepted only when 0 <= slaveID < slaveCount; the constructor rejects anything else.
     */
    private final int slaveID;
    /**
     * Halts the JVM with status -1 instead of running a normal shutdown. It is registered during
     * construction and removed either when construction fails or in stopSlave.
     */
    private final Thread shutdownHook;
    /**
     * Read from "cluster.tmpdir.polling.interval.ms", with -1 when that key is absent or config is
     * null. This value and pollingTimeoutMs are passed to PollOnInputStream.poll.
     */
    private final long pollingIntervalMs;
    private final long pollingTimeoutMs;
    /**
     * Field initializers run right after the super constructor returns, so this reads
     * YITA_NEXT_JOB_ID (0 if unset) before the constructor body. throwToMasterMainThread relies on
     * it until initialized is true.
     */
    private final int initialJobID = getInitialPublishedJobID();
    /**
     * Assigned by initialize after construction, once heartbeat reporting has started; stopSlave
     * stops it.
     */
    private HeartbeatSlaveConnector heartbeatConnector;
    /**
     * Set true only after the whole constructor succeeds. It is volatile so
     * throwToMasterMainThread, possibly on another thread, sees the change.
     */
    private volatile boolean initialized = false;

    private YitaForSlave(final Configuration config, final String yitaInstanceID,
            final String yitaInstanceName, final int slaveID,
            final YitaServiceLoader serviceLoader,
            SlaveConnector slaveConnection)
            throws YitaException, InterruptedException {
        super(config, null, yitaInstanceID, yitaInstanceName, "YITA slave " + slaveID);

        this.masterSlaveConnection = slaveConnection;
        this.serviceLoader = serviceLoader;

        //hook that halts the JVM immediately
        try {
            shutdownHook = new Thread() {
                @Override
                public void run() {
                    Runtime.getRuntime().halt(-1);
                }
            };
            try {
                // The hook is added before host setup, so any failure from here on reaches the
                // inner catch, which removes it again.
                Runtime.getRuntime().addShutdownHook(shutdownHook);
                initializeMasterAndSlaveHosts(slaveConnection);
                slaveCount = getSlaveHosts().size();

                // With 4 configured slave hosts, IDs 0 to 3 pass, while 4 or -1 throw
                // IllegalStateException.
                if ((0 > slaveID) || (slaveCount <= slaveID))
                    throw new IllegalStateException("illegal slave ID: " + slaveID
                            + " configured slave count: " + slaveCount);

                this.slaveID = slaveID;
                if (config == null) {
                    // -1 marks the polling interval and timeout as unset when no configuration is
                    // given.
                    pollingIntervalMs = pollingTimeoutMs = -1L;
                } else {
                    pollingIntervalMs = config.getLong(
                            "cluster.tmpdir.polling.interval.ms", -1L);
                    pollingTimeoutMs = config.getLong(
                            "cluster.tmpdir.polling.timeout.ms", -1L);
                }

                // Passes this as the YitaSlave.Delegate, so the slave calls back into
                // updateSharedConfiguration, throwToMasterMainThread and isShutdownRequested.
                this.yitaSlave = new YitaSlaveDistributed(this, slaveID, slaveConnection);

                log.debug("{}: host: {} instance: {}",
                        getProcessIdentity(), localHost, yitaInstanceID);
            } catch (Throwable ex) {
                // Removing the hook before rethrowing means a failed construction leaves no
                // halt-on-exit hook behind.
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                throw ex;
            }
            initialized = true;
        } catch (Throwable ex) {
            // The outer catch also covers failures after the hook was removed, so cleanupYITA runs
            // for every failed construction.
            super.cleanupYITA();
            throw ex;
        }
    }

    /** Initializes the YITA slave and registers on the YITA master.
     * 
     * @param slaveRNProxy interface to the YITA master
     * @throws ServiceStartupException if could not start basic services
     * @throws YitaException for errors on YITA initialization
     * @throws InterruptedException if a slave was interrupted while waiting for
     *      other slaves to register
     */
    @InterfaceAudience.Private
    public static YitaForSlave initialize(Slave slaveRNProxy)
            throws YitaException, InterruptedException {

        // Double-checked: a quick unlocked read of INSTANCE, then a second check under the
        // YitaForAny.class lock. If either check finds an instance, a second initialize throws
        // IllegalStateException.
        cachedInstance = INSTANCE;
        if (cachedInstance == null) {
            YitaForSlave result;
            synchronized (YitaForAny.class) {
                cachedInstance = INSTANCE;
                if (cachedInstance != null) {
                    throw new IllegalStateException();
                }

                //make sure that localHost is available
                InetAddress localHost;
                try {
                    // The local host is resolved up front; a lookup failure becomes a
                    // HostLookupException before any service is loaded.
                    localHost = InetAddress.getLocalHost();
                } catch (UnknownHostException ex) {
                    throw new HostLookupException(log,
                            "failure determining slave host",
                            ex);
                }

                log.debug("YITA slave:{}: initializing new instance...", localHost);
                // Nanosecond start time; the elapsed value logged after construction is in
                // nanoseconds.
                final long initBegin = System.nanoTime();
                //get configuration
                final Configuration config = new Configuration();
                final String yitaInstanceID = YitaForAny.getenvStr(
                        "YITA_INSTANCE_ID", log, "YITA slave");
                final String yitaInstanceName = YitaForAny.getenvStr(
                        "YITA_INSTANCE_NAME", log, "YITA slave");

                //initialize services
                final YitaServiceLoader serviceLoader;
                final SlaveConnector mscSlaveConnection;

                try {
                    log.trace("YITA slave:{}: loading required services...", localHost);
                    // updateServiceProvider runs before YitaServiceLoader is created, so the
                    // loader sees the updated config.
                    updateServiceProvider(config);
                    serviceLoader = new YitaServiceLoader(config, yitaInstanceID);

                    final MscServicesProvider mscServicesProvider
                            = serviceLoader.getService(MscServicesProvider.class);
                    // The MSC provider gets a fresh msc Configuration and must be initialized
                    // before newSlaveConnector is called.
                    mscServicesProvider.initialize(
                            new cn.com.nordeno.yita.msc.Configuration());
                    mscSlaveConnection = mscServicesProvider.newSlaveConnector();
                } catch (RuntimeException | YitaException | InterruptedException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new ServiceStartupException(log, ex);
                }

                //register on master
                final int slaveID = Integer.parseInt(YitaForAny.getenvStr(
                        "SLAVE_ID", log, "YITA slave"));
                try {
                    log.debug("YITA slave {}:{}: registering (canonical host: {})...",
                            slaveID, localHost, localHost.getCanonicalHostName());
                    // Registration comes first. notifyMasterAndWaitSlavesReady then blocks, using
                    // the slave count fetched from the same connector.
                    slaveRNProxy.register(yitaInstanceID, slaveID, mscSlaveConnection);

                    mscSlaveConnection.notifyMasterAndWaitSlavesReady(
                            mscSlaveConnection.getSlaveCount(PollingListener.NOOP),
                            PollingListener.NOOP);
                } catch (RuntimeException | YitaException | InterruptedException ex) {
                    // Services started by the loader are stopped before the failure propagates.
                    // Checked exceptions other than YitaException and InterruptedException become
                    // SlaveParentIPCException.
                    serviceLoader.stopServices();
                    throw ex;
                } catch (Exception ex) {
                    serviceLoader.stopServices();
                    throw new SlaveParentIPCException(log,
                            "failure during slave registration",
                            ex);
                }

                //initialize
                try {
                    result = new YitaForSlave(config,
                            yitaInstanceID, yitaInstanceName, slaveID,
                            serviceLoader, mscSlaveConnection);

                    log.debug("{}: initialization complete (elapsed: {})",
                            result.getProcessIdentity(),
                            System.nanoTime() - initBegin);
                } catch (Throwable ex) {
                    // If construction fails, the loaded services are stopped; the constructor
                    // itself has already run cleanupYITA.
                    serviceLoader.stopServices();
                    throw ex;
                }

                //立即启动心跳连接
                try {
                    // Heartbeat starts only after construction and goes through getInstance() for
                    // the config and slave. Provider, resolution and heartbeat failures are
                    // wrapped in ServiceStartupException.
                    HeartbeatServicesProvider heartbeatProvider = serviceLoader.getService(HeartbeatServicesProvider.class);
                    heartbeatProvider.initialize(getInstance().getConfig());
                    HeartbeatSlaveConnector heartbeatSlaveConnector = heartbeatProvider.newSlaveConnector();
                    // The slave connection must be started before heartbeat reporting, which is
                    // given the YitaSlave built in the constructor.
                    heartbeatSlaveConnector.startSlaveConnection();
                    log.debug("{}: starting heartbeat report...", getInstance().getProcessIdentity());
                    heartbeatSlaveConnector.startReportHeartbeat(getInstance().getSlave());
                    getInstance().setHeartbeatConnector(heartbeatSlaveConnector);
                } catch (ProviderStartupException | UnresolvedServiceException | HeartbeatException ex) {
                    throw new ServiceStartupException(log, ex);
                }
            }
            return result;
        } else {
            // Reached when the unlocked read already finds an instance.
            throw new IllegalStateException();
        }
    }

    public static YitaForSlave getInstance() {
        return (YitaForSlave) YITA.getInstance();
    }

    /** Initiates a shutdown of YITA services and then waits for the YITA
     * instance to completely shut down.
     * 
     * @throws ShutdownException for any services that weren't shutdown
     */
    public static void shutdown() throws ShutdownException {
        // Holds the same lock as initialize, so shutdown cannot interleave with initialization. It
        // returns without action when INSTANCE is null.
        synchronized (YitaForAny.class) {
            final YITA instance = (YITA) INSTANCE;
            if (instance == null) {
                return;
            }

            final String processIdentity
                    = getInstance().getProcessIdentity();

            log.debug("{}: shutting down...",
                    processIdentity);

            getInstance().stopSlave();

            log.debug("{}: shutdown complete.",
                    processIdentity);
            return;
        }
    }

    private void setHeartbeatConnector(HeartbeatSlaveConnector heartbeatConnector) {
        this.heartbeatConnector = heartbeatConnector;
    }

    /**
     * Order matters. The halt hook is removed first, so a JVM exit after shutdown is not forced to
     * halt. Heartbeat stops before services, and a HeartbeatException ends shutdown as a
     * ShutdownException before services are stopped or cleanupYITA runs.
     */
    private final void stopSlave() throws ShutdownException {
        log.debug("{}: removing shutdown hook...",
                getProcessIdentity());
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
        
        log.debug("{}: stopping heartbeat report...", getProcessIdentity());
        try {
            heartbeatConnector.stopReportHeartbeat();
            heartbeatConnector.stopSlaveConnection();
        } catch (HeartbeatException ex) {
            throw new ShutdownException(ex);
        }

        log.debug("{}: stopping YITA services...",
                getProcessIdentity());
        try {
            // An interrupt while stopping services is only logged, so cleanupYITA still runs.
            serviceLoader.stopServices();
        } catch (InterruptedException ex) {
            log.debug("{}: exception during service shutdown",
                    getProcessIdentity(), ex);
        }
        super.cleanupYITA();
    }

    @Override
    public YitaServiceLoader getServiceLoader() {
        return serviceLoader;
    }

    public final YitaSlave getSlave() {
        return yitaSlave;
    }

    public final int getSlaveID() {
        // Only the cached singleton may report its ID; any other instance throws
        // IllegalStateException.
        if (this != cachedInstance) {
            throw new IllegalStateException();
        }
        return slaveID;
    }

    @Override
    protected final SlaveConnector getMasterSlaveConnection() {
        return masterSlaveConnection;
    }

    /** Reads the initial next job ID from {@code YITA_NEXT_JOB_ID}
     * (0 if not set).
     * 
     * @return the initial next job ID
     */
    public final int getInitialPublishedJobID() {
        // Called from a field initializer during construction, so toString here runs on a partly
        // built object.
        log.debug("{}: retrieving initial next job ID...", this);
        return YitaForAny.getenvInt("YITA_NEXT_JOB_ID", 0, log, toString());
    }

    /**
     * Allows the serialization of a throwable on the slave just before it
     * terminates so that it can be reconstructed on the master.
     *
     * @param cause the exception to be serialized
     */
    @Override
    public void throwToMasterMainThread(final Throwable cause) {
        // Before construction finishes, the job ID comes from YITA_NEXT_JOB_ID; after that, it is
        // the slave's current job. A negative ID throws IllegalStateException.
        final int jobID = initialized ? yitaSlave.getCurrentJobID()
                : initialJobID;
        if (jobID < 0) {
            throw new IllegalStateException("no current job");
        }

        // Wraps the cause with this slave's ID and local host name so the master can rebuild it.
        final SlaveThrownException result = new SlaveThrownException(log, slaveID,
                String.valueOf(getLocalHost()), cause);

        try {
            // If the connector returns false, nothing is written. Interrupts and any other failure
            // also end the method quietly, the latter with an error log.
            if (!masterSlaveConnection.notifySlaveExceptionThrown(jobID)) {
                return;
            }
        } catch (InterruptedException ex) {
            //interrupted: give up silently
            return;
        } catch (Throwable ex) {
            log.error("{}: failed to determine whether slaves have previously"
                    + " thrown from job {}:",
                    this, jobID, ex);
            return;
        }

        log.debug("{}: serializing object thrown from job {}...",
                this, jobID);
        try {
            // The target path comes from YITA_SLAVE_THROWABLE_FILE, and its file system is
            // resolved through a new HdfsConfiguration.
            final String slaveThrowableFile
                    = getenvStr("YITA_SLAVE_THROWABLE_FILE", log, getProcessIdentity());
            final Path slaveThrowableFilePath = new Path(slaveThrowableFile);
            final FileSystem fs = slaveThrowableFilePath.getFileSystem(
                    new HdfsConfiguration());
            OutputStream fsout = fs.create(slaveThrowableFilePath);

            try {
            try {
                // On an XStreamException the stream is closed and the file recreated, since
                // FileSystem.create overwrites by default, and serialization is retried once. A
                // second failure goes to the handlers below.
                xstream.toXML(result, fsout);
            } catch (XStreamException ex) {
                //retry once with a fresh file
                log.debug("{}: XStream threw while trying to serialize"
                        + " first object thrown from job {}:",
                        this, jobID, ex);
                log.debug("{}: trying to serialize object thrown from job {}"
                        + " one more time...",
                        this, jobID);
                fsout.close();
                fsout = fs.create(slaveThrowableFilePath);
                xstream.toXML(result, fsout);
            }
            } catch (Throwable t) {
                // Any failure closes the stream, attaches a close failure as suppressed, and
                // rethrows to the outer catch, which only logs it.
                try {
                    fsout.close();
                } catch (IOException closeEx) {
                    t.addSuppressed(closeEx);
                }
                throw t;
            }
            // Closing on success is what finishes writing the file on the file system.
            fsout.close();
            log.debug("{}: successfully serialized object thrown from job {}",
                    this, jobID);
        } catch (Throwable ex) {
            log.error("{}: failed to serialize object thrown from job {}:",
                    this, jobID, ex);
        }
    }

    /** Updates the serialization registry and the YITA configuration.
     * 
     * @param jobID the job for which the configuration is being updated
     * @throws YitaException if unable to update the configuration
     */
    @Override
    public void updateSharedConfiguration(int jobID) throws YitaException {
        // Allowed only on the cached singleton and for non-negative job IDs.
        if ((this != cachedInstance) || (0 > jobID)) {
            throw new IllegalStateException();
        }

        try {
            log.debug("{}: updating configuration for job {}...",
                    this, jobID);

            // Both files are read before either is committed. If reading the configuration fails,
            // the current registry and configuration stay untouched.
            final SerializationRegistry newReg = readSerializationRegistry();
            final Configuration newConf = readConfiguration();

            //commit
            setSerializationRegistry(newReg);
            setConfig(newConf);
        } catch (Throwable ex) {
            throw ex;
        }
    }

    private SerializationRegistry readSerializationRegistry()
            throws YitaException {
        log.debug("{}: deserializing serialization registry...", this);
        final String serializationFile = getenvStr(
                "YITA_SERIALIZATION_REGISTRY_FILE", log, getProcessIdentity());
        final Path serializationFilePath = new Path(serializationFile);

        // poll waits for the file using the configured interval and timeout. An IOException
        // becomes a SlaveTmpdirException, and XML that is not a SerializationRegistry fails the
        // cast.
        try (InputStream fsin = PollOnInputStream.poll(serializationFilePath,
                pollingIntervalMs, pollingTimeoutMs)) {
            return (SerializationRegistry) xstream.fromXML(fsin);
        } catch (IOException ex) {
            throw new SlaveTmpdirException(log,
                    "failure reading file from temporary directory", ex);
        }
    }

    private Configuration readConfiguration() throws YitaException {

        final Configuration result;
        log.debug("{}: deserializing configuration...", this);
        final String configurationFile = getenvStr(
                "YITA_CONFIG_FILE", log, getProcessIdentity());
        final Path configurationFilePath = new Path(configurationFile);

        // Same polling and error mapping as readSerializationRegistry, applied to the file named
        // by YITA_CONFIG_FILE.
        try (InputStream fsin = PollOnInputStream.poll(configurationFilePath,
                pollingIntervalMs, pollingTimeoutMs)) {
            result = (Configuration) xstream.fromXML(fsin);
        } catch (IOException ex) {
            throw new SlaveTmpdirException(log,
                    "failure reading file from temporary directory", ex);
        }
        return result;
    }

    @Override
    public boolean isShutdownRequested(int jobID)
            throws YitaException, InterruptedException {
        // The slave side always answers false, whatever the job ID.
        return false;
    }
}
