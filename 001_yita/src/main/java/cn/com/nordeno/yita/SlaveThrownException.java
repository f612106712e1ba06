/*
 * Logged exception whose message names the slave and, when known, its host: slave 3 on host h1
 * gives "slave 3 on host h1 threw during job", while a null host drops the host part.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/**
 * A logged Yita exception reporting that a slave threw during a job.
 */
@InterfaceAudience.Public
public class SlaveThrownException extends YitaLoggedException {

    SlaveThrownException(Logger log, int slaveID, String host, Throwable cause) {
        super(log,
                "slave " + slaveID + (host == null ? "" : " on host " + host) + " threw during job"
                , cause);
    }

    /**
     * Without an ID the message reads "slave threw during job" or "slave on host h1 threw during
     * job".
     */
    SlaveThrownException(Logger log, String host, Throwable cause) {
        super(log,
                "slave" + (host == null ? "" : " on host " + host) + " threw during job"
                , cause);
    }
}
