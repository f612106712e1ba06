/*
 * Entry point of each slave JVM: main builds a HornSlave and hands the arguments to
 * SlaveProcess.run, and registration does nothing under HORN.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.spi.CommonConnector;

/**
 * Horn slave bootstrapping class.
 */
@InterfaceAudience.Private
public final class HornSlave extends SlaveProcess {
    public static void main(String[] args)
    {
        HornSlave instance = new HornSlave();
        instance.run(args);
    }

    @Override
    public void register(String yitaInstanceID, int slaveID,
            CommonConnector connector)
    {
    }

}
