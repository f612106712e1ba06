/*
 * Gives slave processes a shared main routine. run delegates to runYitaSlave, which does four
 * things: it initializes YitaForSlave with this object, takes the slave and the process identity
 * from it, runs the slave on the initial published job ID, and calls YitaForSlave.shutdown in a
 * finally block. Each failure that reaches run is reported according to its kind, and the JVM then
 * ends with exit status -1.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaForSlave;
import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.YitaSlave;

import com.thoughtworks.xstream.converters.ConversionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base for {@link Slave} implementations that are also
 * processes, providing their main method.
 */
public abstract class SlaveProcess extends Slave {

    /** Logger for class */
    static final Logger processLog = LoggerFactory.getLogger(Slave.class);

    /**
     * This is the default label for error reports. It is replaced by the process identity once
     * YitaForSlave.initialize succeeds, so failures before that point carry this text.
     */
    private String processName = "YITA slave";

    /**
     * Main method of an <b>YITA slave</b> process.
     * @param args ignored
     */
    public final void run(String[] args) {
        try {
            runYitaSlave();
        }
        catch (InterruptedException e) {
            new YitaLoggedException(processLog,
                                               "slave main thread was interrupted",
                                               e)
                .userError(processName);
            System.exit(-1);
        }
        catch (YitaLoggedException e) {
            e.userError(processName);
            System.exit(-1);
        }
        catch (YitaException e) {
            System.err.println(processName + ": " + e.getMessage());
            e.printStackTrace();
            System.exit(-1);
        }
        catch (ConversionException e) {
            // ConversionException is an unchecked XStream exception, so it has to be caught here,
            // ahead of the RuntimeException handler below, to print this message instead of a bare
            // stack trace.
            System.err.println(processName
                               + " Error : "
                               + "XStream ConversionException Caused by "
                               + "XML Serialization on Unsupported Objects in User Code.");
            System.exit(-1);
        }
        catch (RuntimeException|Error e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    private void runYitaSlave() throws YitaException, InterruptedException {
        try {
            YitaForSlave yitaSlave
                = YitaForSlave.initialize(this);
            YitaSlave slave
                = yitaSlave.getSlave();
            processName = yitaSlave.getProcessIdentity();
            slave.run(yitaSlave,
                          yitaSlave.getInitialPublishedJobID());
        }
        finally {
        	// This runs in finally, so shutdown happens before run's handler reports the failure
        	// and calls System.exit.
        	YitaForSlave.shutdown();
        }
    }

}
