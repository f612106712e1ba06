package cn.com.nordeno.yita.resource.hbase;

import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/**
 * {@link HBaseReaderProvider} or {@link HBaseWriterProvider}의 생성 및 사용 시에 발생하는 예외
 * <p>
 * 
 */
@InterfaceAudience.Public
public class HBaseException extends YitaLoggedException {

	/**
	 * Both constructors hand the logger to the superclass together with the message and,
	 * optionally, the cause.
	 */
	public HBaseException(Logger logger, String message, Throwable cause) {
		super(logger, message, cause);
	}
	
	public HBaseException(Logger logger, String message) {
		super(logger, message);
	}
}
