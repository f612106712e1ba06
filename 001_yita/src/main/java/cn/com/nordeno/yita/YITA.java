package cn.com.nordeno.yita;

import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.conf.Property;
import cn.com.nordeno.yita.io.SerializationRegistry;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.spi.CommonConnector;
import cn.com.nordeno.yita.spi.YitaServiceLoader;

import com.thoughtworks.xstream.XStream;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 
* <p>Description:     master端的入口
 */
@InterfaceAudience.Public
public abstract class YITA extends YitaForAny
{
    /**
     * Each limit is a power of two whose exponent is the matching *_BITS constant (64 = 1 << 6,
     * 65536 = 1 << 16, 1024 = 1 << 10). The masks are limit - 1, e.g. 63 = 0x3F, so a limit, its
     * bits and its mask must change together.
     */
    public static final int MAX_BINDABLES_PER_FLOWLET = 64;
    public static final int MAX_PARTITIONS_PER_FLOWLET = 64;
    public static final int MAX_PARTITIONS = 65536;
    public static final int MAX_FLOWLETS = 1024;
    public static final int MAX_BINDABLE_PER_FLOWLET_BITS = 6;
    public static final int MAX_PARTITION_PER_FLOWLET_BITS = 6;
    public static final int MAX_PARTITION_BITS = 16;
    public static final int MAX_FLOWLET_BITS = 10;
    public static final int MAX_BINDABLE_PER_FLOWLET_MASK = MAX_BINDABLES_PER_FLOWLET - 1;
    public static final int MAX_PARTITION_PER_FLOWLET_MASK = MAX_PARTITIONS_PER_FLOWLET - 1;
    public static final int MAX_PARTITION_MASK = MAX_PARTITIONS - 1;
    public static final int MAX_FLOWLET_MASK = MAX_FLOWLETS - 1;
    
    /////////////////////////////////////////////////////////////////////////////
    // Environment variables:
    //
    // The ID provided to us by the cluster:
    @InterfaceAudience.Private
    public static final String YITA_INSTANCE_ID_ENV = "YITA_INSTANCE_ID";
    // The name of our instance:
    public static final String YITA_INSTANCE_NAME_ENV = "YITA_INSTANCE_NAME";
    //选择服务提供者
    public static final String YITA_SERVICE_PROVIDER_ENV = "YITA_SERVICE_PROVIDER_ENV";

    @InterfaceAudience.Private
    public static final String YITA_RN_ENV = "YITA_RESOURCE_NEGOTIATOR";
    //启动配置文件的路径环境变量
    @InterfaceAudience.Private
    public static final String YITA_CONFIG_FILE_ENV = "YITA_CONFIG_FILE";

    /*
     *序列化注册
     *IO
     * */
    // The pathname of the serialization registry file:
    @InterfaceAudience.Private
    public static final String YITA_SERIALIZATION_REGISTRY_FILE_ENV =
            "YITA_SERIALIZATION_REGISTRY_FILE";
    // The pathname of the job file:
    @InterfaceAudience.Private
    public static final String YITA_JOB_FILE_ENV = "YITA_JOB_FILE";
    // The next job ID:
    @InterfaceAudience.Private
    public static final String YITA_NEXT_JOB_ID_ENV = "YITA_NEXT_JOB_ID";
    // File path prefix for slave-state files:
    @InterfaceAudience.Private
    public static final String YITA_SLAVE_STATE_FILE_PREFIX_ENV =
            "YITA_SLAVE_STATE_FILE_PREFIX";
    // Path to the throwable file:
    @InterfaceAudience.Private
    public static final String YITA_SLAVE_THROWABLE_FILE_ENV =
            "YITA_SLAVE_THROWABLE_FILE";
    @InterfaceAudience.Private
    public static final String YITA_SLAVE_ID_ENV = "SLAVE_ID";

    /////////////////////////////////////////////////////////////////////////////
    // Other constants:
    @InterfaceAudience.Private
    public static final String TMP_FILE_POLLING_IVAL_CFG =
            "cluster.tmpdir.polling.interval.ms";
    @InterfaceAudience.Private
    public static final String TMP_FILE_POLLING_TIMEOUT_CFG =
            "cluster.tmpdir.polling.timeout.ms";

    protected static final Logger LOG = LoggerFactory.getLogger(YITA.class);

    // XStream object for reading and writing XML files:
    @InterfaceAudience.Private
    protected static final XStream xstream = new XStream();

    private final String instanceId, instanceName;
    private final long tmpDirPollingInterval;
    private final long tmpDirPollingTimeout;
    protected int slaveCount = -1;
    private InetAddress[] slaveHosts;
    private InetAddress masterHost;
    private SerializationRegistry serializationRegistry;

    /////////////////////////////////////////////////////////////////////////////
    // Constructor:
    @InterfaceAudience.Private
    protected YITA(Configuration config,
                   SerializationRegistry serializationRegistry,
                   String yitaInstanceID,
                   String yitaInstanceName,
                   String processIdentity)
            throws YitaException
    {
        // The superclass constructor registers this object as the global instance before the
        // fields below are assigned. Code that reads the instance during construction sees null
        // names and zero polling values.
        super(config, processIdentity, true);

        this.instanceId = yitaInstanceID;
        this.instanceName = yitaInstanceName;
        this.serializationRegistry = serializationRegistry;
        // A missing key yields -1, which the polling getters return unchanged to mean "not
        // defined".
        this.tmpDirPollingInterval = config.getLong(TMP_FILE_POLLING_IVAL_CFG, -1L);
        this.tmpDirPollingTimeout = config.getLong(TMP_FILE_POLLING_TIMEOUT_CFG, -1L);
    }

    /**
     * Every call returns a new, independent configuration object.
     */
    @InterfaceAudience.Private
    public static InstanceConfiguration builder()
    {
        return new InstanceConfiguration();
    }

    /**
     * (INTERNAL) Initialize YITA. This is called by the entry point that runs on the master.
     *
     * @param builder an InstanceBuilder to use to complete the initialization
     */
    @InterfaceAudience.Private
    public static YITA initialize(InstanceConfiguration builder)
            throws YitaException, InterruptedException
    {
        return YitaForMaster.initialize(builder);
    }

    /**
     * These overloads each build a fresh InstanceConfiguration, apply at most one setting, and
     * delegate to the master initializer.
     */
    @InterfaceAudience.Private
    public static YITA initialize(String yitaInstanceName)
            throws YitaException, InterruptedException
    {
        return YitaForMaster.initialize(new InstanceConfiguration().instanceName(yitaInstanceName));
    }

    public static YITA initialize()
            throws YitaException, InterruptedException
    {
        return YitaForMaster.initialize(new InstanceConfiguration());
    }

    @InterfaceAudience.Private
    public static YITA initialize(Configuration config)
            throws YitaException, InterruptedException
    {
        return YitaForMaster.initialize(new InstanceConfiguration().configuration(config));
    }

    /**
     * Get the (cached) instance of YITA.
     *
     * @throws IllegalStateException if there is no initialized instance of YITA
     */
    public static YITA getInstance()
    {
        // The cast fails with ClassCastException if the registered instance is a client rather
        // than a master.
        return (YITA) YitaForAny.getInstance();
    }

    /**
     * (INTERNAL) Shut down YITA. This is called by the entry point that runs on the master.
     */
    public static void shutdown()
            throws YitaException, InterruptedException
    {
        YitaForMaster.shutdown();
    }


    // Returns a copy of all of the variables in this process's configuration
    // whose keys begin with "cluster.env." Each returned key will have the
    // prefix "cluster.env." removed, and the values will be converted to
    // Strings:
    @InterfaceAudience.Private
    public static Map<String, String> copyClusterEnvConfig()
    {
        Map<String, String> map = new Hashtable<String, String>();

        // Only the last value of each property is kept:
        for (Property property : YitaForAny.getInstance().getConfig().getMatchingRegex("^cluster\\.env\\."))
        {
            map.put(property.getName().replaceFirst("^cluster\\.env\\.", ""),
                    property.get(property.count() - 1).toString());
        }

        return map;
    }

    protected static void updateServiceProvider(Configuration configuration)
    {
        // The match is case-sensitive, so "RabbitMQ" takes the error branch. A missing or unknown
        // value leaves the configuration as it was.
        String env = System.getenv(YITA_SERVICE_PROVIDER_ENV);
        if (env == null)
        {
            LOG.info("use default service provider, configured in configuration file");
        }
        else if (env.equals("rabbitmq"))
        {
            // The bin and completion providers are always switched as a pair so both use the same
            // transport.
            configuration.set("cn.com.nordeno.yita.bin.spi.BinServicesProvider.impl", "cn.com.nordeno.yita.rabbitmq.bin.RabbitMQConnectorProvider");
            configuration.set("cn.com.nordeno.yita.completion.spi.CompletionServicesProvider.impl", "cn.com.nordeno.yita.rabbitmq.completion.RabbitMQCompletionProvider");
            LOG.info("use rabbitmq as service provider");
        }
        else if (env.equals("tcp"))
        {
            configuration.set("cn.com.nordeno.yita.bin.spi.BinServicesProvider.impl", "cn.com.nordeno.yita.tcp.bin.TCPConnectorProvider");
            configuration.set("cn.com.nordeno.yita.completion.spi.CompletionServicesProvider.impl", "cn.com.nordeno.yita.tcp.completion.TCPCompletionTrackerProvider");
            LOG.info("use tcp as service provider");
        }
        else
        {
            LOG.error("wrong configuration for service provider");
        }

    }

    public static class ShutdownException extends YitaLoggedException
    {
        /**
         * This one always logs through this class's LOG, while HostListInitializationException
         * logs to the caller's logger.
         */
        ShutdownException(Throwable e)
        {
            super(LOG, e);
        }
    }

    public static final class HostListInitializationException
            extends YitaLoggedException
    {
        HostListInitializationException(Logger logger, Throwable cause)
        {
            super(logger, cause);
        }
    }

    /**
     * (INTERNAL) Return the global XStream instance used by YITA.
     */
    @InterfaceAudience.Private
    public static final XStream getXstreamInstance()
    {
        // One XStream instance is shared by the whole process.
        return xstream;
    }

    /**
     * (INTERNAL) Abort: exit unconditionally.
     *
     * @param reason a string describing the reason
     */
    @InterfaceAudience.Private
    @Deprecated
    public static void abort(String reason)
    {
        String host;
        try
        {
            // A failed host lookup only drops the host from the message. It never prevents the
            // exit.
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            host = null;
        }
        // reportFailure logs and exits itself. The two branches below handle an abort before
        // initialization or after shutdown, when no instance is registered.
        if (cachedInstance != null)
        {
            ((YITA) cachedInstance).reportFailure(host, new Exception(reason));
        }
        else if (host == null)
        {
            LOG.error("Aborted: {}", reason);
            System.exit(-1);
        }
        else
        {
            LOG.error("Host: {}. Aborted: {}", host, reason);
            System.exit(-1);
        }
    }

    /**
     * (INTERNAL) Abort: exit unconditionally.
     *
     * @param reason a throwable describing the reason
     */
    @InterfaceAudience.Private
    @Deprecated
    public static void abort(Throwable reason)
    {
        String host;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            host = null;
        }
        if (cachedInstance != null)
        {
            ((YITA) cachedInstance).reportFailure(host, reason);
        }
        else if (host == null)
        {
            LOG.error("Fatal exception:", reason);
            System.exit(-1);
        }
        else
        {
            // SLF4J treats a trailing Throwable argument as the exception, so its stack trace is
            // logged after the host is filled in.
            LOG.error("Host: {}. Fatal exception:", host, reason);
            System.exit(-1);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Public API:

    // Returns the service loader of this instance:
    @InterfaceAudience.Private
    public abstract YitaServiceLoader getServiceLoader();

    // Returns the connection between master and slaves:
    @InterfaceAudience.Private
    protected abstract CommonConnector getMasterSlaveConnection();

    /**
     * (INTERNAL) Initialize this (master) YITA instance's host lists.
     */
    @InterfaceAudience.Private
    protected final void initializeMasterAndSlaveHosts(CommonConnector masterSlaveConnection)
            throws YitaException, InterruptedException
    {
        try
        {
            LOG.debug("Reading slave host and pid list...");
            // The master host is resolved first. If a slave name then fails, masterHost stays set
            // and slaveHosts keeps a partly filled array with null entries.
            this.masterHost = InetAddress.getByName(masterSlaveConnection.getMasterHost());
            String[] hostNames = masterSlaveConnection.getSlaveHosts();
            slaveHosts = new InetAddress[hostNames.length];
            for (int i = 0; i < hostNames.length; ++i)
            {
                try
                {
                    // The slave ID is the array index, so the order of getSlaveHosts() defines the
                    // IDs.
                    slaveHosts[i] = InetAddress.getByName(hostNames[i]);
                }
                catch (UnknownHostException e)
                {
                    // IllegalStateException is a RuntimeException, so the first catch below
                    // rethrows it as is rather than wrapping it.
                    throw new IllegalStateException(processIdentity + ": unknown host name registered for slave " + i, e);
                }
            }
            if (LOG.isDebugEnabled())
                for (int i = 0; i < slaveHosts.length; ++i)
                    LOG.debug("Found slave {} host: {}", i, slaveHosts[i]);
        }
        catch (RuntimeException e)
        {
            // Runtime, YITA and interrupt exceptions pass through unchanged. Only other checked
            // exceptions are wrapped in HostListInitializationException.
            throw e;
        }
        catch (YitaException e)
        {
            throw e;
        }
        catch (InterruptedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new HostListInitializationException(LOG, e);
        }
    }

    /**
     * (INTERNAL) This is called (by an implementation) to call the superclass
     * implementation of this method.
     */
    @InterfaceAudience.Private
    protected final void cleanupYITA()
    {
        super.cleanupYitaForAny();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Public API:

    /**
     * Return the serialization registry for Yita object I/O.
     *
     * @return the context's serialization registry
     * @throws IllegalStateException if this method is not called using the cached instance
     */
    public SerializationRegistry getSerializationRegistry()
    {
        // Like every accessor below, this only works on the currently registered instance. After
        // cleanup, or on a superseded object, it throws.
        if (this != cachedInstance)
            throw new IllegalStateException();
        return serializationRegistry;
    }

    /**
     * Set the serialization registry for Yita object I/O.
     *
     * @param registry the registry to use
     * @throws IllegalStateException    if this method is not called using the cached instance
     * @throws NullPointerException     if the parameter is <code>null</code>
     */
    void setSerializationRegistry(SerializationRegistry registry)
    {
        if (this != cachedInstance)
            throw new IllegalStateException();
        if (registry == null)
            throw new NullPointerException();
        serializationRegistry = registry;
    }

    /**
     * Returns the number of slaves available in this execution context.
     *
     * @return the number of available slaves
     * @throws IllegalStateException if this method is not called using the cached instance
     */
    public int getNumSlaves()
    {
        // slaveCount starts at -1 and is never set in this class. Zero is also treated as "not yet
        // available".
        if (this != cachedInstance)
            throw new IllegalStateException();
        if (slaveCount > 0)
            return slaveCount;
        else
            throw new IllegalStateException("slave count not yet available");
    }

    /**
     * Returns the name of the rack associated with the slave host on which the instance
     * running with the given slave ID is executing.
     *
     * @param slaveID an slave ID
     * @return the rack for the slave host
     * @throws IllegalStateException if this method is not called using the cached instance
     */
    public String getSlaveRack(int slaveID)
    {
        if (this != cachedInstance)
            throw new IllegalStateException();
        if (slaveHosts != null && slaveHosts.length > 0)
            return "default-rack"; // TODO: get rack info
        else
            throw new IllegalStateException();
    }

    /**
     * Returns the current slave ID(s) associated with a given host, specified by host name.
     *
     * @param hostname the host name of interest
     * @return the current slave ID(s)
     * @throws IllegalStateException if this method is not called using the cached instance
     * @throws NullPointerException  if the parameter is <code>null</code>
     */
    public final List<Integer> getSlaveIDs(String hostname)
    {
        if (this != cachedInstance)
            throw new IllegalStateException();
        if (hostname == null)
            throw new NullPointerException();
        if (slaveHosts != null && slaveHosts.length > 0)
        {
            List<Integer> result = new ArrayList<Integer>();
            try
            {
                // A name may resolve to several addresses. InetAddress.equals compares only the
                // raw address, so a slave matches if any of them equals its resolved address, and
                // one host running several slaves yields several IDs.
                for (InetAddress address : InetAddress.getAllByName(hostname))
                    for (int i = 0, limiti = slaveHosts.length; i < limiti; ++i)
                        if (address.equals(slaveHosts[i]))
                            result.add(i);
            }
            catch (UnknownHostException | SecurityException e)
            {
                // A failed lookup returns an empty list instead of throwing.
                LOG.debug("{}: unable to determine host IDs for {}: {}", this, hostname, e.getMessage());
            }
            return result;
        }
        else
            throw new IllegalStateException();
    }

    /**
     * Returns the current slave ID(s) associated with a given host, specified by address.
     *
     * @param address the address of interest
     * @return the current slave ID(s)
     * @throws IllegalStateException if this method is not called using the cached instance
     * @throws NullPointerException  if the parameter is <code>null</code>
     */
    public final List<Integer> getSlaveIDs(InetAddress address)
    {
        if (this != cachedInstance)
            throw new IllegalStateException();
        if (address == null)
            throw new NullPointerException();
        if (slaveHosts != null && slaveHosts.length > 0)
        {
            List<Integer> result = new ArrayList<Integer>();
            for (int i = 0, limiti = slaveHosts.length; i < limiti; ++i)
                if (address.equals(slaveHosts[i]))
                    result.add(i);
            return result;
        }
        else
            throw new IllegalStateException();
    }

    /**
     * Returns a list of InetAddresses corresponding to the slave hosts, ordered by slave ID.
     *
     * @return the hosts corresponding to the slave IDs
     * @throws IllegalStateException if this method is not called using the cached instance
     */
    public final List<InetAddress> getSlaveHosts()
    {
        if (this != cachedInstance)
            throw new IllegalStateException();
        if (slaveHosts != null && slaveHosts.length > 0)
        {
            // The list is a read-only view over the array captured here. add and set throw
            // UnsupportedOperationException, and a later reassignment of slaveHosts is not seen.
            final InetAddress[] hosts = slaveHosts;
            return new AbstractList<InetAddress>()
            {
                public InetAddress hostAt(int index)
                {
                    return hosts[index];
                }

                public int size()
                {
                    return hosts.length;
                }

                public InetAddress get(int index)
                {
                    return hostAt(index);
                }
            };
        }
        else
            throw new IllegalStateException();
    }

    /**
     * Returns the current host for an slave ID.
     *
     * @param slaveID the slave ID of interest
     * @return the current host
     * @throws IllegalStateException if this method is not called using the cached instance
     */
    public InetAddress getSlaveHost(int slaveID)
    {
        if (this != cachedInstance)
            throw new IllegalStateException();
        // slaveID is used directly as an array index, so a value outside 0..n-1 throws
        // ArrayIndexOutOfBoundsException.
        if (slaveHosts != null && slaveHosts.length > 0)
            return slaveHosts[slaveID];
        else
            throw new IllegalStateException();
    }

    /**
     * Return the host of the master.
     *
     * @return the master's host
     * @throws IllegalStateException if this method is not called using the cached instance
     */
    public InetAddress getMasterHost()
    {
        if (this != cachedInstance)
            throw new IllegalStateException();
        if (masterHost != null)
            return masterHost;
        else
            throw new IllegalStateException();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Implementation of temporary-file API:

    // Returns the value of the "cluster.tmpdir.polling.interval.ms" config
    // parameter, or -1 if not defined:
    @InterfaceAudience.Private
    public final long getTmpDirPollingInterval()
    {
        return tmpDirPollingInterval;
    }

    // Returns the value of the "cluster.tmpdir.polling.timeout.ms" config
    // parameter, or -1 if not defined:
    @InterfaceAudience.Private
    public final long getTmpDirPollingTimeout()
    {
        return tmpDirPollingTimeout;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Instance ID and name:

    public String getYitaInstanceID()
    {
        return instanceId;
    }

    public String getYitaInstanceName()
    {
        return instanceName;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Implementation of Throwable-related methods:

    /**
     * (INTERNAL) Log a failure and exit the process.
     */
    @InterfaceAudience.Private
    @Deprecated
    final void reportFailure(String host, Throwable cause)
    {
        // Always ends the process with status -1 and never returns to the caller.
        if (host == null)
            LOG.error("YITA master: failure:", cause);
        else
            LOG.error("YITA master: failure on {}:", host, cause);
        System.exit(-1);
    }

    /**
     * (INTERNAL) Pass a throwable to the master's main thread.
     */
    @InterfaceAudience.Private
    public abstract void throwToMasterMainThread(Throwable t);
}
