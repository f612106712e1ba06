/*
 * Base class for providers: every loader-level and per-slave start, stop and abort hook does
 * nothing by default, so subclasses override only what they need.
 */
package cn.com.nordeno.yita.spi;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public abstract class YitaServiceProvider {

	protected void startProvider(YitaServiceLoader loader)
	throws Exception { }

	protected void start(YitaSlave slave)
	throws Exception { }

	protected void stop(YitaSlave slave)
	throws Exception { }
	
	protected void stopProvider() throws InterruptedException { }
	
	protected void abortProvider() throws InterruptedException { }
}
