/*
 * Logged exception with a fixed message for an unexpected slave termination; only code in this
 * package can construct it.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;

/**
 * Thrown when a slave terminates unexpectedly.
 */
@InterfaceAudience.Public
public class SlaveDeathException extends YitaLoggedException {
    SlaveDeathException(Logger log) {
        super(log, "unexpected slave termination");
    }
}
