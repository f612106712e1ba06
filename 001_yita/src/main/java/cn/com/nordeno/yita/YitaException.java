/*
 * Checked exception for YITA failures, whose four constructors pass an optional message and cause
 * straight to Exception.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/** 
 * 
* <p>Description:     异常
 */
@InterfaceAudience.Public
public class YitaException extends Exception
{
	public YitaException()
	{
		super();
		
	}
	
	public YitaException(String message)
	{
		super(message);

	}

	
	/**
	 * Exception takes its message from the cause's toString, or null when the cause is null.
	 */
	public YitaException(Throwable cause)
	{
		super(cause);
	
	}
	

	public YitaException(String message, Throwable cause)
	{
		super(message, cause);

	}
}
