/*
 * Collects the parts of a YITA instance: configuration, service loader, serialization registry,
 * master, instance ID and name. Public setters reject null (and empty strings for the ID and name)
 * and return this for chaining. Protected getters build a default on first use from a fresh
 * Configuration, an environment variable or other getters, then cache it in the field. The service
 * loader is built from configuration() and instanceID(), so both should be set before it is first
 * requested. verify() requires the master and instance ID to be both custom or both default.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.hrnia.HornMaster;
import cn.com.nordeno.yita.hrnia.Master;
import cn.com.nordeno.yita.hrnia.SlurmMaster;
import cn.com.nordeno.yita.hrnia.YarnMaster;
import cn.com.nordeno.yita.io.SerializationRegistry;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.spi.YitaServiceLoader;
import cn.com.nordeno.yita.spi.exceptions.ProviderRegistrationException;
import cn.com.nordeno.yita.spi.exceptions.UnresolvedServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public class InstanceConfiguration
{
  protected static final Logger LOG = LoggerFactory.getLogger(InstanceConfiguration.class);

  protected Configuration configuration;

  protected YitaServiceLoader serviceLoader;

  protected SerializationRegistry serializationRegistry;

  protected Master master;

  protected String instanceID;

  protected String instanceName;

  /**
   * Sets configuration for Configured components
   */
  public InstanceConfiguration configuration(Configuration config)
  {
    if(config == null) {
      throw new IllegalArgumentException();
    }
    configuration = config;
    return this;
  }

  /**
   * Once created, the same Configuration is returned until the setter replaces it.
   */
  protected Configuration configuration()
  {
    if(configuration == null) {
      configuration = new Configuration();
    }
    return configuration;
  }

  /**
   * Built on first call from the current configuration and instance ID; changing either later does
   * not rebuild it.
   */
  protected YitaServiceLoader serviceLoader()
    throws ProviderRegistrationException, UnresolvedServiceException
  {
    if(serviceLoader == null) {
      serviceLoader = new YitaServiceLoader(configuration(), instanceID());
    }
    return serviceLoader;
  }

  /**
   * Sets custom service loader
   */
  @InterfaceAudience.Private
  public InstanceConfiguration serviceLoader(YitaServiceLoader loader)
  {
    if(loader == null) {
      throw new IllegalArgumentException();
    }
    serviceLoader = loader;
    return this;
  }

  protected SerializationRegistry serializationRegistry()
  {
    if(serializationRegistry == null) {
      // Built from configuration(), so it uses the default Configuration if none was set first.
      serializationRegistry = new SerializationRegistry(configuration());
    }
    return serializationRegistry;
  }

  /**
   * Sets custom serialization support
   */
  @InterfaceAudience.Private
  public InstanceConfiguration serializationRegistry(SerializationRegistry ser)
  {
    if(ser == null) {
      throw new IllegalArgumentException();
    }
    serializationRegistry = ser;
    return this;
  }

  /**
   * Sets runtime master
   */
  @InterfaceAudience.Private
  public InstanceConfiguration master(Master m)
  {
    if(m == null) {
      throw new IllegalArgumentException();
    }
    master = m;
    return this;
  }

  /**
   * Chosen from YITA_RESOURCE_NEGOTIATOR: exactly "horn", "yarn" or "slurm" (case-sensitive) pick
   * a master, and any other value throws IllegalStateException.
   */
  protected Master master()
  {
    if(master == null) {
      // $YITA_RESOURCE_NEGOTIATOR selects between default Master implementations
      final String errorFmt = "YITA master: started with invalid environment: ";
      final String resNegotiator = YitaForAny.getenvStr("YITA_RESOURCE_NEGOTIATOR", LOG, "YITA master");
      switch(resNegotiator) {
        case "horn":
          master = new HornMaster();
          break;

        case "yarn":
          master = new YarnMaster();
          break;

        case "slurm":
          master = new SlurmMaster();
          break;

        default:
          throw new IllegalStateException(errorFmt + "YITA_RESOURCE_NEGOTIATOR=" + resNegotiator);
      }
    }
    return master;
  }

  /**
   * Sets the instance ID
   */
  @InterfaceAudience.Private
  public InstanceConfiguration instanceID(String id)
  {
    if(id == null || id.isEmpty()) {
      throw new IllegalArgumentException();
    }
    instanceID = id;
    return this;
  }

  /**
   * Read from YITA_INSTANCE_ID once and cached, so later environment changes are ignored.
   */
  protected String instanceID()
  {
    if(instanceID == null) {
      instanceID = YitaForAny.getenvStr("YITA_INSTANCE_ID", LOG, "YITA");
    }
    return instanceID;
  }

  @InterfaceAudience.Private
  public InstanceConfiguration instanceName(String name)
  {
    if(name == null || name.isEmpty()) {
      throw new IllegalArgumentException();
    }
    instanceName = name;
    return this;
  }

  /**
   * Read from YITA_INSTANCE_NAME once and cached.
   */
  protected String instanceName()
  {
    if(instanceName == null) {
      instanceName = YitaForAny.getenvStr("YITA_INSTANCE_NAME", LOG, "YITA");
    }
    return instanceName;
  }

  /**
   * With debug off nothing is created. With debug on, every lazy getter runs, so defaults get
   * built and stored, and master() can throw for a bad negotiator value.
   */
  public void describe(Logger log)
    throws Exception
  {
    if(log.isDebugEnabled()) {
      log.debug("YITA instance ID = {}", instanceID());
      log.debug("YITA instance name = {}", instanceName());
      log.debug("Master implementation = {}", master().getClass().getName());
      log.debug("Service loader = {}", serviceLoader());
      log.debug("Configuration = {}", configuration());
      log.debug("Serialization registry = {}", serializationRegistry());
    }
  }

  /**
   * Checks the fields, not the getters. Lazy getters also fill these fields, so after describe
   * runs with debug on both are set and both checks pass.
   */
  protected void verify()
    throws YitaException, InterruptedException
  {
    if(master != null && instanceID == null) {
      throw new ConfigurationException(LOG, "cannot use default instance ID with custom master");
    }
    if(instanceID != null && master == null) {
      throw new ConfigurationException(LOG, "cannot use custom instance ID with default master");
    }
  }

  /**
   * Its constructor is package-private, so only code in this package can create it.
   */
  public static final class ConfigurationException
    extends YitaLoggedException
  {
    ConfigurationException(Logger log, String fmt)
    {
      super(log, fmt);
    }
  }

  public static final class ComponentInstantiationException
    extends YitaLoggedException
  {
    public ComponentInstantiationException(Logger log, Throwable cause)
    {
      super(log, cause);
    }
  }
}
