package cn.com.nordeno.yita;

import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/** 
 * 
* <p>Description:     这是起码客户端对外面提供的接口
 */
@InterfaceAudience.Private
public final class YitaForClient extends YitaForAny{
	
	private YitaForClient(Configuration config)
			throws YitaException
	{
		// Passing false lets a client start without a resolvable local host; only a warning is
		// logged.
		super(config, "YITA client", false);
		
	}

	
	/////////////////////////////////////////////////////////////////////////////
    // client 初始化

    /**
     * Initialize YITA on the client.
     * 初始化YITA并且返回YITA实例
     *
     * @return the initialized instance
     * @throws IllegalStateException if YITA is already initialized
     */
    public static YitaForClient initialize()
            throws YitaException
    {
    	//检测YitaForAny是否初始化过了
    	cachedInstance = INSTANCE;
        // INSTANCE is shared by all roles, so this also fails if a master is already initialized.
        // This is a quick check without the lock.
        if (cachedInstance != null)
            throw new IllegalStateException();
        
        synchronized(YitaForAny.class){
        	//双检
            cachedInstance = INSTANCE;
            // Checked again under the lock, because another thread may have finished initializing
            // between the first check and entering the lock.
            if (cachedInstance != null)
                throw new IllegalStateException();
            logger.debug("YITA client: initializing...");
            YitaForClient instance = new YitaForClient(new Configuration());
            
            logger.debug("YITA client: initialization complete");
            return instance;
        }
      
    }
    
    /**
     * Get the (cached) instance of YITA.
     * 
     * @throws IllegalStateException
     *             if there is no initialized instance of YITA
     * 
     */
    public static YitaForClient getInstance()
    {
        return (YitaForClient)YitaForAny.getInstance();
    }

    //client退出
    /**
     * (INTERNAL) Shut down YITA. This is called by the entry point that runs
     * on the client.
     */
    public static void shutdown()
    {
        synchronized(YitaForAny.class)
        {
            // Returns quietly when nothing is initialized, so calling shutdown twice does nothing
            // the second time.
            if (INSTANCE == null)
                return;
            logger.debug("{}: shutting down...", "YITA client");
            // getInstance() casts to YitaForClient and throws ClassCastException if the registered
            // instance is a master.
            YitaForClient.getInstance().cleanupYitaForClient();
            logger.debug("{}: shutdown complete", "YITA client");
        }
    }
    
    /**
     * (INTERNAL) This is called (by an implementation) to call the superclass
     * implementation of this method.
     */
    protected void cleanupYitaForClient()
    {
        super.cleanupYitaForAny();
    }
	
}
