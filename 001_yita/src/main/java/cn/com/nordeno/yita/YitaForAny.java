package cn.com.nordeno.yita;

import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.conf.Property;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 
* <p>Description:    所有角色的入口
*  包含了公共的配置和重要的数据
 */
@InterfaceAudience.Public
public abstract class YitaForAny
{
    
	 static final Logger logger = LoggerFactory.getLogger(YitaForAny.class);
	
	// Used by concrete implementations of YITA to store the one instance:
	protected volatile static YitaForAny INSTANCE = null;
	// ... and cache that instance in a static field:
	protected static YitaForAny cachedInstance = null;
	
	
	/////////////////////////////////////////////////////////////////////////////
	// The identity of this process, used in messages:
	protected final String processIdentity;
	protected final String stringRepresentation;
	
	
	/////////////////////////////////////////////////////////////////////////////
	// The local host address:
	protected final InetAddress localHost;
	
	
	/////////////////////////////////////////////////////////////////////////////
	// The configuration used by this YitaForAny instance.
	private Configuration config;

    /////////////////////////////////////////////////////////////////////////////
	// Constructor:
	YitaForAny(Configuration config, String processIdentity, boolean requireLocalHost)
			throws YitaException
	{
		//检查非法参数
		if (config == null || processIdentity == null)
			throw new NullPointerException();
		// An empty identity is rejected because it prefixes every message and toString().
		if (processIdentity.isEmpty()){
			throw new IllegalArgumentException();
		}
			
		/*
		 *拷贝是为了不改变原来的对象
		 * */
		this.config = new Configuration(config);
		this.processIdentity = processIdentity;
		
		InetAddress addr = null;
		try
		{
			// A master passes requireLocalHost = true and fails here. A client only logs, leaving
			// localHost null.
			addr = InetAddress.getLocalHost();
		}
		catch (UnknownHostException e)
		{
			//如果无法获取YITA的本地主机
			if (requireLocalHost)
				throw new YitaLoggedException(logger, "unable to determine local host address");
			else
				logger.warn("{}: unable to determine local host address", processIdentity);
			
		}
		localHost = addr;
		
		if (localHost != null)
			stringRepresentation = processIdentity + ':' + localHost;
		else
			stringRepresentation = processIdentity;
		
		// Registration is the last step here but still runs before any subclass constructor body,
		// so a later failure there leaves this object registered.
		INSTANCE = this;
		cachedInstance = this;
		
		// Write out our configuration parameters if logging at DEBUG level:
		if (logger.isDebugEnabled())
		{
			logger.debug("Initial configuration:");
			for (Property p : config)
				logger.debug("{} = {}", p.getName(), p.getAll());
		}
	}
	
	/**
     * Determine whether YITA has been initialized.
     *
     * @return whether YITA is initialized
     */
    public static boolean isInitialized()
    {
        return cachedInstance != null;
    }

    /**
     * Get the (cached) instance of YITA.
     *
     * @return the instance of YITA
     * @throws IllegalStateException if there is no initialized instance of YITA
     */
    public static YitaForAny getInstance()
    {
        // The field is read once into a local so the null check and the return see the same value.
        final YitaForAny i = cachedInstance;
        if (i == null)
            throw new IllegalStateException("YITA not yet initialized");
        return i;
    }
    
    @InterfaceAudience.Private
    public static String getenvStr(String var, Logger log, String errPrefix)
    {
        String value = System.getenv(var);
        if (value == null)
        {
            String msg = errPrefix + ": " + var + " not defined in environment";
            log.error(msg);
            throw new IllegalStateException(msg);
        }
        else
            return value;
    }

    @InterfaceAudience.Private
    public static int getenvInt(String var, int minValue, Logger log, String errPrefix)
    {
        // Example: "abc" fails as not an integer, and "3" with minValue 5 fails as too small. Each
        // failure is logged and then thrown as IllegalStateException.
        String svalue = getenvStr(var, log, errPrefix);
        int ivalue;
        try
        {
            ivalue = Integer.parseInt(svalue);
        }
        catch (NumberFormatException e)
        {
            String msg = errPrefix + ": " + var + " is not an integer: " + svalue;
            log.error(msg);
            throw new IllegalStateException(msg);
        }
        if (ivalue < minValue)
        {
            String msg = errPrefix + ": " + var + " is less than " + minValue + ": " + ivalue;
            log.error(msg);
            throw new IllegalStateException(msg);
        }
        return ivalue;
    }

	/////////////////////////////////////////////////////////////////////////////
	// Public accessor methods:

	// This method returns the process identity (with the local host, if known)
	// used in messages:
	public final String getProcessIdentity()
	{
		return stringRepresentation;
	}

	// This method returns the local InetAddress (or null) of this YitaForAny
	// instance:
	public final InetAddress getLocalHost()
	{
		return localHost;
	}
	
	@InterfaceAudience.Private
    protected final void cleanupYitaForAny()
    {
		// Clears both fields, so isInitialized() becomes false and getInstance() throws until a
		// new instance is constructed.
		INSTANCE = cachedInstance = null;
    }
	
	 /**
     * Get the configuration of this instance.
     *
     * @return the configuration
     */
    @InterfaceAudience.Private
    public  Configuration getConfig()
    {
        return config;
    }

	/**
     * (INTERNAL) Sets the current configuration.
     *
     * @param newConfig the new configuration
     * @throws NullPointerException if <code>newConfig</code> is <code>null</code>
     */
    void setConfig(Configuration newConfig)
    {
        if (newConfig == null)
            throw new NullPointerException();
        config = newConfig;
    }
    
    @Override
    public String toString()
    {
        return stringRepresentation;
    }
	
}
