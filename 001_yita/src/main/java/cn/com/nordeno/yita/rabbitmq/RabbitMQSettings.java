package cn.com.nordeno.yita.rabbitmq;

import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
final class RabbitMQSettings {
    private final Configuration configuration;

    RabbitMQSettings(Configuration configuration) {
        if (configuration == null)
            throw new NullPointerException();
        this.configuration = configuration;
    }

    /**
     * Gets the address list of the RabbitMQ server (<em>rabbitmq.connection.server</em>).
     */
    public String getServer() {
        // Comma-separated host[:port] list, parsed by Address.parseAddresses. The default is a
        // single local broker.
        return configuration.getString("rabbitmq.connection.server", "localhost");
    }

    /**
     * Gets the name of the exchange to which YITA will connect (<em>rabbitmq.channel.exchange</em>).
     */
    public String getExchange() {
        return configuration.getString("rabbitmq.channel.exchange", "yita");
    }

    /**
     * Gets the timeout for connections to the RabbitMQ
     * server (<em>rabbitmq.connection.timeout</em>), or -1 if the default
     * connection timeout should be used.
     */
    public int getConnectionTimeout() {
        return configuration.getInt("rabbitmq.connection.timeout", -1);
    }

    /**
     * Gets the requested heartbeat for connections to the RabbitMQ
     * server (<em>rabbitmq.connection.heartbeat</em>), or -1 if the default
     * heartbeat should be used.
     */
    public int getHeartbeat() {
        return configuration.getInt("rabbitmq.connection.heartbeat", -1);
    }

    /**
     * Gets the prefetch count applied to each channel (<em>rabbitmq.prefetch.count</em>).
     */
    public int getPrefetchCount() {
        // Default 9999 unacknowledged messages per channel, applied through basicQos.
        return configuration.getInt("rabbitmq.prefetch.count", 9999);
    }

    /**
     * Gets the value, in milliseconds, to use for the <em>x-expires</em>
     * queue argument (<em>rabbitmq.queue.x-expires</em>).
     */
    public int getXExpires() {
        // Default 300000 ms, which is 5 minutes.
        return configuration.getInt("rabbitmq.queue.x-expires", 300000);
    }
}
