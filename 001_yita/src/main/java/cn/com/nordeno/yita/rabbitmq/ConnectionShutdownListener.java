/*
 * Reacts to the shutdown of a RabbitMQ connection or channel. Shutdowns started by the application
 * itself are ignored. A hard (connection-level) error sets the shared flag and reports the failure
 * to the master's main thread. Any other shutdown, such as a channel closing, is only logged at
 * debug level.
 */
package cn.com.nordeno.yita.rabbitmq;

import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

@InterfaceAudience.Private
class ConnectionShutdownListener implements ShutdownListener {
    private final Logger log;
    private final AtomicBoolean connectionClosed;
    private final YitaSlave slave;

    public ConnectionShutdownListener(AtomicBoolean connectionClosed, YitaSlave slave, Logger log) {
        assert connectionClosed != null;
        assert slave != null;
        assert log != null;

        this.connectionClosed = connectionClosed;
        this.slave = slave;
        this.log = log;
    }

    @Override
    public void shutdownCompleted(ShutdownSignalException cause) {
        if (cause.isInitiatedByApplication()) {
            return;
        }

        if (cause.isHardError()) {
            // The flag is shared with the code that registered this listener, so a close path
            // racing with this error can see that it happened.
            connectionClosed.set(true);

            // Report the hard error to the master's main thread.
            slave.getYITA().throwToMasterMainThread(new YitaLoggedException(log, "RabbitMQ connection closed: " + cause.getMessage()));
        } else {
            log.debug("{}: RabbitMQ channel closed", slave, cause);
        }
    }
}
