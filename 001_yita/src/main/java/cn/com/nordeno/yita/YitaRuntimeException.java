package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/** Public exceptions which are thrown in API that should not have
 * checked exception may be subclasses from this class.
 * 
 */
@InterfaceAudience.Public
public class YitaRuntimeException extends RuntimeException {

    /**
     * Constructors only forward to RuntimeException. Unlike YitaLoggedException, nothing is logged
     * when an instance is created.
     */
    public YitaRuntimeException() {
        super();
    }

    public YitaRuntimeException(Throwable cause) {
        super(cause);
    }

    public YitaRuntimeException(String message) {
        super(message);
    }

    public YitaRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
