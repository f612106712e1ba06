/*
 * Abstract service provider for the coordination layer: initialize takes a Configuration, and two
 * factory methods create a MasterConnector or a SlaveConnector.
 */
package cn.com.nordeno.yita.msc.spi;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.Configuration;
import cn.com.nordeno.yita.spi.YitaServiceProvider;

@InterfaceAudience.Private
public abstract class MscServicesProvider extends YitaServiceProvider {

	public abstract void initialize(Configuration configuration) throws Exception;

	public abstract MasterConnector newMasterConnector() throws Exception;

	public abstract SlaveConnector newSlaveConnector() throws Exception;

}
