package cn.com.nordeno.yita.bin.spi;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.spi.YitaServiceProvider;

/**
 * BinServicesProvider is responsible for the creation of
 * connectors for data flows in a workflow execution.
 */
@InterfaceAudience.Private
public abstract class BinServicesProvider extends YitaServiceProvider
{
    /**
     * Creates a new input connector.
     *
     * @param slave The YitaSlave hosting the provider.
     * @return A new input connector for use with the specified slave.
     */
    public abstract InputConnector newInputConnector(YitaSlave slave) throws Exception;
    /**
     * Creates a new output connector.
     *
     * @param slave The YitaSlave hosting the provider.
     * @return A new output connector for use with the specified slave.
     */
    public abstract OutputConnector newOutputConnector(YitaSlave slave) throws Exception;
}
