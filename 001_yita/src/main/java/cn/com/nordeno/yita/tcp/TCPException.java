/*
 * Checked exception for TCP setup failures; the constructor passes a logger and a cause straight
 * to the YitaLoggedException base.
 */
package cn.com.nordeno.yita.tcp;

import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/**
 * Yita socket related exception
 *
 */
@InterfaceAudience.Private
public class TCPException extends YitaLoggedException {
    TCPException(final Logger logger, final Throwable cause) {
        super(logger, cause);
    }
}
