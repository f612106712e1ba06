/*
 * Entry point that calls the run method it gets from SlaveProcess with the command-line arguments.
 * The call is wrapped in a PrivilegedExceptionAction and executed through doAs on the object
 * returned by YarnClientUtil.childUgiFromLoginName.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.spi.CommonConnector;

import java.security.PrivilegedExceptionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public final 
class YarnSlave 
extends SlaveProcess{ 
	/**
	 * 日志记录
	 */
	private static final Logger 
	log = 
			LoggerFactory.getLogger(YarnSlave.class);

	public static void main(final String[] args) throws Throwable{ 
		final YarnSlave 
		ys = 
				new YarnSlave();
		YarnClientUtil.childUgiFromLoginName().doAs(
				new PrivilegedExceptionAction<Object>() {
					@Override 
					public Object run(){ 
						ys.run(args);
						return null;
			}
		});
	}

	/**
	 * Registration with the master connection does nothing in this subclass.
	 */
	@Override
	public void register(String yitaInstanceID, 
			int slaveID, 
			CommonConnector masterSlaveConnection){
	}

}
