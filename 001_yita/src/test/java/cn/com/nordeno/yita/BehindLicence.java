package cn.com.nordeno.yita;

import cn.com.nordeno.yita.heartbeat.spi.HeartbeatMasterConnector;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatServicesProvider;
import cn.com.nordeno.yita.hrnia.Master;
import cn.com.nordeno.yita.hrnia.SlurmMaster;
import cn.com.nordeno.yita.monitoring.MasterServer;
import cn.com.nordeno.yita.monitoring.Stats;
import cn.com.nordeno.yita.msc.PollingListener;
import cn.com.nordeno.yita.msc.spi.MasterConnector;
import cn.com.nordeno.yita.msc.spi.MscServicesProvider;
import cn.com.nordeno.yita.spi.YitaServiceLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;

/**
 * Test harness: brings a master up in the state it has just after the licence check.
 * <p>
 * It creates the YitaForMaster without running its constructor, then does the constructor's and
 * initialize()'s other steps, in their order, with the project's own classes. It never calls
 * License. Afterwards a workflow runs and YITA.shutdown() ends the instance as in a user program.
 */
public final class BehindLicence {

    private BehindLicence() {}

    /** Starts a master for the given instance configuration, as YITA.initialize would after the check. */
    public static YitaForMaster initialize(InstanceConfiguration ic) throws Exception {
        synchronized (YitaForAny.class) {
            if (YitaForAny.INSTANCE != null) throw new IllegalStateException();
            used.clear();
            // initialize(): the service loader first
            YitaServiceLoader serviceLoader = ic.serviceLoader();

            Constructor<?> raw = sun.reflect.ReflectionFactory.getReflectionFactory()
                    .newConstructorForSerialization(YitaForMaster.class, Object.class.getDeclaredConstructor());
            YitaForMaster m = (YitaForMaster) raw.newInstance();

            // YitaForAny(config, processIdentity, true)
            InetAddress localHost = InetAddress.getLocalHost();
            set(m, YitaForAny.class, "config", new cn.com.nordeno.yita.conf.Configuration(ic.configuration()));
            set(m, YitaForAny.class, "processIdentity", "YITA master");
            set(m, YitaForAny.class, "localHost", localHost);
            set(m, YitaForAny.class, "stringRepresentation", "YITA master:" + localHost);
            YitaForAny.INSTANCE = m;
            YitaForAny.cachedInstance = m;
            // YITA(...)
            set(m, YITA.class, "instanceId", ic.instanceID());
            set(m, YITA.class, "instanceName", ic.instanceName());
            set(m, YITA.class, "serializationRegistry", ic.serializationRegistry());
            set(m, YITA.class, "tmpDirPollingInterval", ic.configuration().getLong(YITA.TMP_FILE_POLLING_IVAL_CFG, -1L));
            set(m, YITA.class, "tmpDirPollingTimeout", ic.configuration().getLong(YITA.TMP_FILE_POLLING_TIMEOUT_CFG, -1L));
            m.slaveCount = -1;
            // YitaForMaster's field initializers
            set(m, "jobRunning", new AtomicBoolean(false));
            set(m, "currentJobId", -1);
            // monitorListener comes first in the source, statusListener second
            set(m, "monitorListener", anonymous(m, PollingListener.class, false).newInstance(m));
            set(m, "statusListener", anonymous(m, PollingListener.class, false).newInstance(m));

            // YitaForMaster(ic)
            set(m, "instanceConfiguration", ic);
            set(m, "serviceLoader", serviceLoader);
            YITA.updateServiceProvider(serviceLoader.getConfig());
            MscServicesProvider msc = serviceLoader.getService(MscServicesProvider.class);
            msc.initialize(new cn.com.nordeno.yita.msc.Configuration());
            MasterConnector masterConnector = msc.newMasterConnector();
            set(m, "masterConnector", masterConnector);
            String sep = System.getProperty("file.separator");
            Master master = ic.master();
            set(m, "master", master);
            Path tmpDirPath = m.getTmpDirPath(m.getConfig().getValue("cluster.tmpdir").get() + sep + m.getYitaInstanceID());
            FileSystem fileSystem = tmpDirPath.getFileSystem(new HdfsConfiguration());
            fileSystem.mkdirs(tmpDirPath);
            String tmpDirUri = tmpDirPath.toUri().toString();
            set(m, "configFilePath", tmpDirUri + sep + "config.xml");
            set(m, "serializationRegistryPath", tmpDirUri + sep + "serializationRegistry.xml");
            set(m, "jobFilePath", tmpDirUri + sep + "job.xml");
            set(m, "slaveStatePath", tmpDirUri + sep + "slaveState");
            set(m, "throwableFilePath", tmpDirUri + sep + "throwable.xml");
            set(m, "pollIntervalMs", ic.configuration().getLong("cluster.tmpdir.polling.interval.ms", -1));
            set(m, "pollTimeoutMs", ic.configuration().getLong("cluster.tmpdir.polling.timeout.ms", -1));
            set(m, "server", new MasterServer(master));
            Stats stats = Stats.getInstance();
            stats.setJobName(ic.instanceName());
            stats.setJobUid(ic.instanceID());
            stats.setJobStart(new Date());
            stats.setMasterHost(master.getMasterHost());
            stats.setMasterLogUrl(master.getLogUrl());
            master.connect();
            master.register();
            masterConnector.initialize();
            masterConnector.setMasterHost(master.getMasterHost());
            int nextJobID = masterConnector.getNextJobID();
            Map<String, String> clusterEnv = YITA.copyClusterEnvConfig();
            clusterEnv.put("YITA_CONFIG_FILE", (String) get(m, "configFilePath"));
            clusterEnv.put("YITA_SERIALIZATION_REGISTRY_FILE", (String) get(m, "serializationRegistryPath"));
            clusterEnv.put("YITA_JOB_FILE", (String) get(m, "jobFilePath"));
            clusterEnv.put("YITA_RESOURCE_NEGOTIATOR", master.getRNKind().toLowerCase());
            clusterEnv.put("YITA_INSTANCE_ID", m.getYitaInstanceID());
            clusterEnv.put("YITA_INSTANCE_NAME", m.getYitaInstanceName());
            clusterEnv.put("YITA_NEXT_JOB_ID", String.valueOf(nextJobID));
            clusterEnv.put("YITA_SLAVE_STATE_FILE_PREFIX", (String) get(m, "slaveStatePath"));
            clusterEnv.put("YITA_SLAVE_THROWABLE_FILE", (String) get(m, "throwableFilePath"));
            if (System.getenv("YITA_SERVICE_PROVIDER_ENV") != null)
                clusterEnv.put("YITA_SERVICE_PROVIDER_ENV", System.getenv("YITA_SERVICE_PROVIDER_ENV"));
            set(m, "clusterEnv", clusterEnv);
            Thread shutdownHook = (Thread) anonymous(m, Thread.class, true).newInstance(m);
            set(m, "shutdownHook", shutdownHook);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            master.spawnSlaves(clusterEnv, masterConnector);
            PollingListener statusListener = (PollingListener) get(m, "statusListener");
            m.slaveCount = masterConnector.getSlaveCount(statusListener);
            // (the licence check stands here in the constructor)
            masterConnector.waitSlavesReady(m.slaveCount, statusListener);
            m.initializeMasterAndSlaveHosts(masterConnector);
            if (master instanceof SlurmMaster)
                for (InetAddress slaveHost : m.getSlaveHosts())
                    stats.addSlave(slaveHost.getCanonicalHostName(), null);

            // initialize(): the heartbeat
            HeartbeatServicesProvider heartbeat = serviceLoader.getService(HeartbeatServicesProvider.class);
            heartbeat.initialize(m.getConfig());
            HeartbeatMasterConnector connector = heartbeat.newMasterConnector();
            connector.startMasterConnection();
            connector.waitSlaveConnection();
            set(m, "heartbeatConnector", connector);
            return m;
        }
    }

    /** The next anonymous class of YitaForMaster of the given type, in field or constructor scope. */
    private static Constructor<?> anonymous(YitaForMaster m, Class<?> type, boolean inConstructor) throws Exception {
        for (int i = 1; ; i++) {
            Class<?> c = Class.forName(YitaForMaster.class.getName() + "$" + i);
            if (type.isAssignableFrom(c) && (c.getEnclosingConstructor() != null) == inConstructor
                    && c.getEnclosingMethod() == null && !used.contains(c)) {
                used.add(c);
                Constructor<?> ctor = c.getDeclaredConstructor(YitaForMaster.class);
                ctor.setAccessible(true);
                return ctor;
            }
        }
    }

    private static final java.util.Set<Class<?>> used = new java.util.HashSet<>();

    private static void set(Object o, String name, Object value) throws Exception {
        set(o, o.getClass(), name, value);
    }

    private static void set(Object o, Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
