package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public final class YarnMainWrapper
{
    private static final Logger LOG=
    LoggerFactory.getLogger(YarnMainWrapper.class);

    /** Stores any exception which was thrown from the master's main() */
    public static volatile Throwable masterException = null;

    /**
     * Get the value of the volatile 'masterException' field.
     *
     * @return Exception thrown by the master, or null if no exception thrown
     */
    public static Throwable getMasterException()
    {
        return masterException;
    }

    /**
     * Set the value of the volatile 'masterException' field.
     *
     * @param reason Exception thrown by the master
     */
    public static void setMasterException(Throwable reason)
    {
        masterException = reason;
    }

    /**
     * Wrapper main method that calls a specified main method with the specified
     * arguments within a doAs() call of a child user context.  This method
     * accepts a list of arguments of the form "main args ...", where "main" is
     * the fully qualified class name of the class whose main method should be
     * called, and "args ..." is the arguments passed to that main method.  If
     * an exception occurs during the call to the main method of the
     * given class, then the masterException field will be set and can be
     * examined/reported by the caller.
     *
     * @param args Arguments as described above.
     * @throws Exception if the main class or its main method cannot be found or loaded
     */
    public static void main(final String[] args) throws Exception
    {
        // Clear any exceptions which may have been set by previous calls
        setMasterException(null);

        // Launch the given arguments in a child user context
        YarnClientUtil.childUgiFromLoginName().doAs(new PrivilegedExceptionAction<Object>()
            {
                @Override
                public Object run() throws Exception
                {
                    // This loader has no URLs of its own, so every class is resolved through its
                    // parent loader.
                    URLClassLoader classloader = new URLClassLoader(new URL[0]);

                    // The context loader stays set on this thread after run returns.
                    Thread.currentThread().setContextClassLoader(classloader);
                    // Passing true runs the class's static initializers inside the doAs context. A
                    // missing args[0], or a lookup failure here or below, propagates out of main
                    // and is not recorded in masterException.
                    Class<?> mainClass = Class.forName(args[0], true, classloader);

                    LOG.debug("Found main class: " + mainClass.getCanonicalName());

                    // Look up the main(String[]) method of the given class
                    Method method =
                        mainClass.getMethod("main", Array.newInstance(String.class, 0).getClass());
                    // With only a class name given, mainArgs is empty.
                    final String[] mainArgs = Arrays.copyOfRange(args, 1, args.length);

                    LOG.debug("Invoking main: " + method.getName() + " " + Arrays.toString(mainArgs));

                    try
                    {
                        // Wrapping mainArgs in an Object[] passes the String[] as the one argument
                        // instead of spreading it as varargs. An exception from main arrives
                        // wrapped in InvocationTargetException, and that wrapper is what gets
                        // stored.
                        method.invoke(null, new Object[] {mainArgs});
                    }
                    catch (Throwable ex)
                    {
                        LOG.error("Exception from " + method.getName().toString() + ":" + ex);

                        setMasterException(ex);

                        StringWriter writer = new StringWriter();

                        ex.printStackTrace(new PrintWriter(writer));
                        LOG.error(writer.toString());
                    }

                    // This returns normally even when the master failed, so callers must check
                    // getMasterException().
                    return null;
                }
            });
    }
}
