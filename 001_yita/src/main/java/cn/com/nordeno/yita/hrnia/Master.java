package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.monitoring.AppState;
import cn.com.nordeno.yita.msc.spi.CommonConnector;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The resource negotiator independent master.
 */
@InterfaceAudience.Private
public abstract class Master {

    private static final Logger LOG = LoggerFactory
            .getLogger(Master.class);

    /**
     * HornMaster reports FAILED whenever any slave exited non-zero, even while others still run.
     */
    public static enum SlaveStatus {
        RUNNING, SUCCEEDED, FAILED
    };

    /**
     * Returns a string describing the resource negotiator this master speaks.
     * 
     */
    public abstract String getRNKind();

    /**
     * Connect to the resource negotiator and do whatever has to be done to set
     * up communication.
     */
    public abstract void connect() throws MasterRNException;

    /**
     * Prepares to disconnect from the resource negotiator, recording the final
     * state of the application.
     * 
     */
    public abstract void prepareToDisconnect(AppState finalState);

    /**
     * Do whatever needs to be done to disconnect from the resource negotiator,
     * even if it's just closing file handles.
     * 
     */
    public abstract void disconnect(String historyUrl);

    /**
     * Sends a register signal to the resource negotiator.
     * 
     * @throws MasterRNException
     */
    public abstract void register() throws MasterRNException;

    /**
     * Causes this master to spawn slaves according to the environment provided
     * and connect to the slaves using the provided connector.
     * 
     * @param menv
     *            The environment to use to start slaves with.
     * @param connector
     *            The master slave connecter to use.
     * 
     * @throws YitaException
     * @throws InterruptedException
     */
    public abstract void spawnSlaves(Map<String, String> menv,
            CommonConnector connector) throws YitaException, InterruptedException;

    /**
     * Stops the slaves.
     * 
     * @throws MasterRNException
     * @throws InterruptedException
     */
    public abstract void killSlaves() throws MasterRNException, InterruptedException;

    /**
     * Returns the status of the slaves. It's up to the implementor of this
     * class to keep track of the status of the slaves and determine whether
     * they are still running, have finished successfully, or have failed.
     * 
     * @return One of RUNNING, SUCCEEDED, or FAILED, representing the current
     *         status of the slaves.
     * 
     * @throws MasterRNException
     */
    public abstract SlaveStatus poll() throws MasterRNException;

    /**
     * Returns whether or not the parent client has requested a graceful
     * shutdown.
     */
    public abstract boolean gracefulShutdownRequested()
            throws MasterRNException, MasterParentIPCException;

    /**
     * Returns the number of virtual cores a slave is allocated. By default,
     * this is the number of processors available to the JVM.
     * 
     */
    public int getSlaveVcores()
    {
        // Subclasses may override this to report an allocated core count instead.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Forces the master to shut down by calling System.exit(1) from a new
     * thread after a short delay.
     * 
     * @return always true
     */
    public boolean forceShutdown()
    {
        // The exit runs 100 ms later on a separate thread, so this method returns before the JVM
        // stops. An interrupt only shortens the wait; the exit still happens.
        Runnable r = new Runnable() {
            public void run()
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
                LOG.info("calling System.exit");
                System.exit(1);
            }
        };
        Thread t = new Thread(r);
        t.start();
        return true;
    }

    /**
     * Returns the name of the local host, or the loopback address if the
     * local host name cannot be determined.
     * 
     * @return the master host
     */
    public String getMasterHost()
    {
        String currentHost;
        try {
            currentHost = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Use the bare loopback address, not the "name/address" form of toString.
            currentHost = InetAddress.getLoopbackAddress().getHostAddress();
        }
        return currentHost;
    }

    /**
     * Return a URL from which can be accessed logs about the YITA instance, or
     * null if such a URL does not exist.
     * 
     * @return a URL from which can be accessed logs about the YITA instance, or
     *         null if such a URL does not exist
     */
    public String getLogUrl()
    {
        // By default no log URL exists.
        return null;
    }
}
