/*
 * Exception for messaging failures whose three constructors pass a logger and a message, a cause,
 * or both to YitaLoggedException.
 */
package cn.com.nordeno.yita.bin;

import cn.com.nordeno.yita.YitaLoggedException;

import org.slf4j.Logger;

public class MessagingException extends YitaLoggedException {

	public MessagingException(Logger log, String message) {
		super(log, message);
	}

	public MessagingException(Logger log, Throwable throwable) {
		super(log, throwable);
	}

	public MessagingException(Logger log, String message, Throwable throwable) {
		super(log, message, throwable);
	}

}
