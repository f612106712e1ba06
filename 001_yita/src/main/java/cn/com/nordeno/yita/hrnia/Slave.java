package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.spi.CommonConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An <b>YITA slave</b> process takes commands and resources to
 * publish/subscribe data from the master.
 */
@InterfaceAudience.Private
public abstract class Slave {

    /** Logger for class */
    static final Logger log = LoggerFactory.getLogger(Slave.class);

    /** Registers this slave with the master, which may include
     * setting the slave count.
     * @param yitaInstanceID ID of the YITA instance
     * @param slaveID ID of this slave
     * @param masterSlaveConnection MasterSlaveConnector instance for communicating with master
     * @throws cn.com.nordeno.yita.YitaException if communication with the master fails
     * @throws InterruptedException if an interrupt happens during communication with the master
     */
    public abstract void register(String yitaInstanceID,
            int slaveID, CommonConnector masterSlaveConnection)
            throws YitaException, InterruptedException;

}
