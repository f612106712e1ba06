package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/**
 * Thrown when a service does not start properly.
 */
@InterfaceAudience.Public
public class ServiceStartupException extends YitaLoggedException {
    /**
     * Passes the logger and cause to YitaLoggedException. Audience is private to the framework.
     */
    @InterfaceAudience.Private
    public ServiceStartupException(Logger log, Throwable cause) {
        super(log, cause);
    }
}
