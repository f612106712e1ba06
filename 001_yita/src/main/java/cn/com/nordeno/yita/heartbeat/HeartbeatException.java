package cn.com.nordeno.yita.heartbeat;

import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Thrown when a heartbeat connection cannot be started, kept or stopped.
 */
@InterfaceAudience.Private
public class HeartbeatException extends YitaException
{
	public HeartbeatException(String message)
	{
		super(message);
	}

	public HeartbeatException(Throwable cause)
	{
		super(cause);
	}

	public HeartbeatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
