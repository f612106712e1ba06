package cn.com.nordeno.yita.rabbitmq;

import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.TopologyRecoveryException;
import com.rabbitmq.client.impl.DefaultExceptionHandler;

import java.io.IOException;
import java.net.ConnectException;

import org.slf4j.Logger;

/**
 * YITA Exception Handler For the RabbitMQ client library.
 */
@InterfaceAudience.Private
class RabbitMQExceptionHandler extends DefaultExceptionHandler
{
    Logger log;

    public RabbitMQExceptionHandler(Logger log) {
        this.log = log;
    }

    @Override
    public void handleConnectionRecoveryException(Connection conn, Throwable exception) {
        // Connection failures during recovery attempts are ignored.
        if (exception instanceof ConnectException) {
            return;
        }
        YITA yita = YITA.getInstance();
        yita.throwToMasterMainThread(
                new YitaLoggedException(log, "failure while recovering RabbitMQ connection " + conn, exception));
    }

    @Override
    public void handleChannelRecoveryException(Channel ch, Throwable exception) {
        // Every channel recovery failure is reported, with no filtering.
        YITA yita = YITA.getInstance();
        yita.throwToMasterMainThread(
                new YitaLoggedException(log, "failure while recovering RabbitMQ channel " + ch, exception));
    }

    @Override
    public void handleTopologyRecoveryException(Connection conn, Channel ch, TopologyRecoveryException exception) {
        YITA yita = YITA.getInstance();
        yita.throwToMasterMainThread(
                new YitaLoggedException(log, "failure while recovering RabbitMQ topology", exception));
    }

    @Override
    protected void handleChannelKiller(Channel channel, Throwable exception, String what) {
        // Reports first, then closes the channel. If that close throws IOException, the whole
        // connection is aborted, which also ends every other channel on it.
        YITA yita = YITA.getInstance();
        yita.throwToMasterMainThread(
                new YitaLoggedException(log, what + " threw an exception for RabbitMQ channel " + channel, exception));
        try {
            channel.close(AMQP.REPLY_SUCCESS, "Closed due to exception from " + what);
        }
        // The channel may have been already closed, so we can safely devour this exception.
        catch (AlreadyClosedException e) {
        }
        // Report the failure to close and abort the connection.
        catch (IOException e) {
            YITA.getInstance().throwToMasterMainThread(
                    new YitaLoggedException(log, "failure during close of RabbitMQ channel " + channel + " after exception", e));
            channel.getConnection().abort(AMQP.INTERNAL_ERROR, "Internal error closing channel for " + what);
        }
    }

    /**
     * Reports an exception thrown for the connection to the master's main thread
     * and closes the connection, aborting it if closing fails.
     *
     * @param connection         the connection with the exception
     * @param exception          the current exception thrown
     * @param what               a description of exactly which task threw the exception
     */
    @Override
    protected void handleConnectionKiller(Connection connection, Throwable exception, String what)
    {
        YITA yita = YITA.getInstance();
        yita.throwToMasterMainThread(
                new YitaLoggedException(log, what + " threw an exception for RabbitMQ connection " + connection, exception));
        try {
            connection.close(AMQP.REPLY_SUCCESS, "Closed due to exception from " + what);
        }
        // The connection may have been already closed, so we can safely devour this exception.
        catch (AlreadyClosedException e) {
        }
        // Report the failure to close and abort the connection.
        catch (IOException e) {
            YITA.getInstance().throwToMasterMainThread(
                    new YitaLoggedException(log, "failure during close of RabbitMQ connection " + connection + " after exception", e));
            connection.abort(AMQP.INTERNAL_ERROR, "Internal error closing connection for " + what);
        }
    }
}
