package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/** A {@code YitaException} that is already logged when the exception instance
 * is created.
 * 
 */
@InterfaceAudience.Public
public class YitaLoggedException extends YitaException {

    private String processIdentity = null;
    private boolean includeMessage = false;

    public YitaLoggedException(Logger log) {
        super();

        includeMessage = false;
        logOnCreate(log);
    }

    public YitaLoggedException(Logger log, Throwable cause) {
        super(cause);

        includeMessage = false;
        logOnCreate(log);
    }

    public YitaLoggedException(Logger log, String message) {
        super(message);

        includeMessage = true;
        logOnCreate(log);
    }

    public YitaLoggedException(Logger log, String message, Throwable cause) {
        super(message, cause);

        includeMessage = true;
        logOnCreate(log);
    }

    /**
     * Logging happens at construction, so no throw site needs to log again. Without a YITA
     * instance, processIdentity stays null and printReport falls back to a default.
     */
    private void logOnCreate(Logger log) {
        try {
            processIdentity = YitaForAny.getInstance().getProcessIdentity();
        } catch (IllegalStateException ex) {
            processIdentity = null;
            log.error("", this);
            return;
        }
        log.error("{}:", processIdentity, this);
    }

    /** Prints a message to stderr indicating that a user error occurred.
     * @see #userWarning(java.lang.String)
     */
    @InterfaceAudience.Private
    public void userError() {
        printReport(null /*default id*/, false /*warning*/);
    }

    /** Prints a message to stderr indicating that a user error occurred.
     * @param defaultProcessIdentity a default process identity in case
     *      {@code YITA} has not been initialized yet
     * @see #userWarning(java.lang.String)
     */
    @InterfaceAudience.Private
    public void userError(String defaultProcessIdentity) {
        printReport(defaultProcessIdentity /*default id*/, false /*warning*/);
    }

    /** Prints a message to stderr indicating that a user warning occurred.
     * @see #userError(java.lang.String)
     */
    @InterfaceAudience.Private
    public void userWarning() {
        printReport(null /*default id*/, true /*warning*/);
    }

    /** Prints a message to stderr indicating that a user warning occurred.
     * @param defaultProcessIdentity a default process identity in case
     *      {@code YITA} has not been initialized yet
     * @see #userError(java.lang.String)
     */
    @InterfaceAudience.Private
    public void userWarning(String defaultProcessIdentity) {
        printReport(defaultProcessIdentity /*default id*/, true /*warning*/);
    }

    private void printReport(String defaultProcessIdentity, boolean warning) {
        final StringBuilder message = new StringBuilder();
        // The prefix is, in order of preference, the cached identity, then the argument, then
        // "yita". For example, with no instance and no argument, a warning with message "x" and
        // cause message "y" prints "yita: warn: x: y".
        message.append(processIdentity != null ? processIdentity
                : (defaultProcessIdentity != null ? defaultProcessIdentity
                        : "yita"));
        message.append(warning ? ": warn" : ": error");

        // This is true only for constructors given a message. With a cause alone, getMessage would
        // return cause.toString() and repeat the cause text appended below.
        if (includeMessage) {
            message.append(": ");
            message.append(getMessage());
        }

        final Throwable cause = getCause();
        if ((cause != null) && (cause.getMessage() != null)) {
            message.append(": ");
            message.append(cause.getMessage());
        }
        System.err.println(message);
    }
}
