/*
 * Manages one slave's RabbitMQ connection for the current workflow. startProvider reads the
 * settings and configures the factory. start opens the connection and declares a topic exchange, a
 * queue for each flowlet with partitions on this slave, and a broadcast queue. It also sizes the
 * per-thread channel array that send fills lazily. Consumers are registered, cancelled and removed
 * through the set/cancel/remove pairs, with tags tracked in consumerTags. closeAll cancels
 * consumers, waits for every tag to be removed, then deletes the queues and closes the channel and
 * connection. Shared mutable state is guarded by this object's monitor.
 */
package cn.com.nordeno.yita.rabbitmq;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.PartitionAllocation;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.spi.YitaServiceLoader;
import cn.com.nordeno.yita.spi.YitaServiceProvider;
import cn.com.nordeno.yita.util.NetworkTools;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class RabbitMQConnection extends YitaServiceProvider {
    protected static final Logger LOG = LoggerFactory.getLogger(RabbitMQConnection.class);

    /* Shared connection resources */
    private final AtomicBoolean hardErrorOccurred = new AtomicBoolean(false);
    /**
     * A single counter used by every thread and channel, so each message published through this
     * object gets a distinct ID, counting from 0.
     */
    private final AtomicLong messageIdSequence = new AtomicLong(0L);
    /**
     * Broadcast consumers are keyed by broadcast queue name, and key-value consumers by the
     * decimal flowlet ID. closeAll blocks until this map is empty.
     */
    private final Map<String, String> consumerTags = new HashMap<>();
    /**
     * Queues declared by openConnection; closeAll deletes them and clears the list.
     */
    private final Collection<String> queueNames = new ArrayList<>();

    private final ConnectionFactory connectionFactory = new ConnectionFactory();
    /**
     * Volatile so the unsynchronized first check in start sees a completed open.
     */
    private volatile boolean connected = false;
    private volatile boolean shuttingDown = false;
    private String exchangeName;
    private int prefetchCount;
    private String workflowIdentifier;

    /* Dynamic resources */
    private YitaSlave slave;
    private RabbitMQSettings settings;
    private Connection connection = null;
    private Channel channel = null;
    /**
     * Indexed by thread ID. Null before opening and after closeAll starts, which send treats as
     * "closing" and drops the message.
     */
    private Channel[] threadChannels = null;

    /**
     * For example, instance ID "abc" and job 7 give "abc.7", the prefix of every queue name and
     * routing key built below.
     */
    public static String getJobIdentifier(YitaSlave slave) {
        return slave.getYITA().getYitaInstanceID() + "." + slave.getCurrentJobID();
    }

    /**
     * Loads RabbitMQ settings from the provided configuration.
     */
    @Override
    public void startProvider(YitaServiceLoader loader) throws Exception {
        settings = new RabbitMQSettings(loader.getConfig());
        exchangeName = settings.getExchange();
        prefetchCount = settings.getPrefetchCount();

        connectionFactory.setExceptionHandler(new RabbitMQExceptionHandler(LOG));
        // The settings return -1 when a key is unset, so any negative value keeps the client
        // library's default.
        if (settings.getConnectionTimeout() >= 0) {
            connectionFactory.setConnectionTimeout(settings.getConnectionTimeout());
        }
        if (settings.getHeartbeat() >= 0) {
            connectionFactory.setRequestedHeartbeat(settings.getHeartbeat());
        }
    }

    @Override
    public void stopProvider() {
        try {
            // Close failures are only logged, so stopping the provider never throws IOException.
            closeAll();
        } catch (IOException e) {
            LOG.debug("Exception closing RMQ provider", e);
        }
    }

    /**
     * Creates a RabbitMQ connection, channel, and queues.
     */
    @Override
    public void start(YitaSlave slave) throws Exception {
        // Double-checked locking: only the first caller opens the connection; later callers return
        // at once.
        if (!connected) {
            synchronized (this) {
                if (!connected) {
                    try {
                        shuttingDown = false;
                        this.slave = slave;
                        openConnection(slave);
                        connected = true;
                    } catch (Exception e) {
                        // Releases whatever was opened before the failure and resets connected and
                        // slave, so a later start can retry.
                        closeAll();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Closes the RabbitMQ connection.
     */
    @Override
    public void stop(YitaSlave slave) throws Exception {
        // The argument is not used; the slave stored by start is what closeAll clears.
        closeAll();
    }

    /**
     * Creates connection, channel and queues.
     */
    private void openConnection(YitaSlave slave) throws Exception {
        String server = settings.getServer();
        // The server setting may list several comma-separated addresses. Shuffling spreads slaves
        // across them before any local server is moved to the front.
        List<Address> addresses = new ArrayList<>(Arrays.asList(Address.parseAddresses(server)));
        Collections.shuffle(addresses);
        // Prefer a server running on the local machine.
        for (Address address : addresses) {
            // For example, with "a:5672,b:5672" where b is this machine, b becomes first. The loop
            // breaks right after changing the list, so iteration never resumes on it.
            if (NetworkTools.isLocalMachine(address.getHost())) {
                addresses.remove(address);
                addresses.add(0, address);
                break;
            }
        }

        connection = connectionFactory.newConnection(addresses.toArray(new Address[0]));
        // The connection and every channel share one hardErrorOccurred flag, which closeAll
        // consults when closing fails.
        connection.addShutdownListener(new ConnectionShutdownListener(hardErrorOccurred, slave, LOG));

        channel = connection.createChannel();
        channel.addShutdownListener(new ConnectionShutdownListener(hardErrorOccurred, slave, LOG));
        // Caps unacknowledged deliveries on this channel; the setting defaults to 9999.
        channel.basicQos(prefetchCount);
        // Declares a durable, non-auto-delete topic exchange. Redeclaring with the same arguments
        // on later channels is harmless.
        channel.exchangeDeclare(exchangeName, "topic", true, false, null);

        // Must be set before the queue and routing-key helpers are called below, because they all
        // prefix with it.
        workflowIdentifier = getJobIdentifier(slave);

        // Declare and bind queues.
        Map<String, Object> queueArguments = new HashMap<>();
        // The broker removes a queue left unused for this many milliseconds; the default is
        // 300000.
        queueArguments.put("x-expires", settings.getXExpires());
        int slaveID = slave.getID();
        PartitionAllocation partitionAllocation = slave.getCurrentWorkflow().getPartitionAllocation();

        // Each slave has its own queue for each flowlet where this flowlet has partitions.
        for (Flowlet flowlet : slave.getCurrentWorkflow()) {
            int flowletID = flowlet.getId();
            // Queues are declared only for flowlets that have at least one partition allocated to
            // this slave.
            if (isFlowletOnSlave(slaveID, flowlet, partitionAllocation)) {
                // With identifier "abc.7", slave 2 and flowlet 3, the queue is "abc.7_2_3" and the
                // routing key is "abc.7.2.3".
                String queueName = getQueueName(slaveID, flowletID);
                String routingKey = getRoutingKey(slaveID, flowletID);
                // The queue is non-durable, non-exclusive and not auto-deleted; cleanup relies on
                // closeAll or x-expires.
                channel.queueDeclare(queueName, false, false, false, queueArguments);
                channel.queueBind(queueName, exchangeName, routingKey);
                queueNames.add(queueName);
                LOG.debug("{}: Queue {} bound to routing key {}", new Object[]{slave, queueName, routingKey});
            }
        }

        // Each slave has its own broadcast queue, for all messages intended for the slave.
        String queueName = getQueueName(slaveID);
        // Queue name and routing key are the same string, e.g. "abc.7X2" for slave 2.
        String routingKey = getRoutingKey(slaveID);
        channel.queueDeclare(queueName, false, false, false, queueArguments);
        channel.queueBind(queueName, exchangeName, routingKey);
        queueNames.add(queueName);
        LOG.debug("{}: Queue {} bound to routing key {}", new Object[]{slave, queueName, routingKey});

        // A thread ID passed to send must lie in 0 to threadCount-1, or the array access fails.
        threadChannels = new Channel[slave.getCurrentWorkflow().getThreadCount()];
    }

    /**
     * Closes the RabbitMQ connection and deletes the declared queues.
     */
    private void closeAll() throws IOException {
        try {
            synchronized (this) {
                // Set under the lock, so setBroadcastConsumer and setKeyValueConsumer refuse new
                // consumers from here on.
                shuttingDown = true;
                try {
                    if (threadChannels != null) {
                        for (Channel channel : threadChannels) {
                            if (channel != null) {
                                try {
                                    channel.close();
                                }
                                // The channel may already have been closed.
                                catch (AlreadyClosedException e) {
                                    LOG.debug("Exception closing RabbitMQ channel. Ignoring error and continuing shutdown.", e);
                                }
                            }
                        }
                    }
                } finally {
                    // Nulled even if a close throws, so send stops using per-thread channels.
                    threadChannels = null;
                }

                // Cancel all consumers.
                for (String consumerTag : consumerTags.values()) {
                    try {
                        // Cancelling does not remove the tag; only removeBroadcastConsumer and
                        // removeKeyValueConsumer do, and the wait loop below depends on them.
                        channel.basicCancel(consumerTag);
                    } catch (IOException | AlreadyClosedException e) {
                        LOG.debug("Exception cancelling consumer {}. Ignoring error and continuing shutdown.", consumerTag, e);
                    }
                }
                // A closed channel sends no cancel-ok, so no consumer would remove its tag.
                if (channel != null && !channel.isOpen()) {
                    consumerTags.clear();
                }
            }

            // Wait until all consumers are removed before deleting queues.
            boolean done = false;
            // Polls every millisecond and releases the lock between checks so the remove methods
            // can acquire it. Interrupts are swallowed and the wait continues.
            while (!done) {
                synchronized (this) {
                    done = consumerTags.isEmpty();
                }
                if (!done) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        // NOP
                    }
                }
            }

            synchronized (this) {
                for (String queueName : queueNames) {
                    try {
                        if (queueName != null) {
                            // ifUnused=true deletes the queue only if it has no consumers;
                            // ifEmpty=false deletes it even with messages left.
                            channel.queueDelete(queueName, true, false);
                        }
                    } catch (AlreadyClosedException e) {
                        // NOP
                    } catch (IOException e) {
                        LOG.debug("Exception deleting queue {}. Ignoring error and continuing shutdown.", queueName, e);
                    }
                }
                queueNames.clear();
            }

            try {
                if (channel != null) {
                    channel.close();
                }
            }
            // The channel may already have been closed.
            catch (AlreadyClosedException e) {
                LOG.debug("Exception closing RabbitMQ channel. Ignoring error and continuing shutdown.", e);
            } finally {
                // Nulled in finally so a failed close still leaves no stale channel.
                channel = null;
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (AlreadyClosedException e) {
                    // don't rethrow this a hard error occurred and we're just racing to close
                    // the connection from a different path
                    if (!hardErrorOccurred.get()) {
                        throw e;
                    }
                } finally {
                    connection = null;
                }
            }
        } finally {
            // Runs whatever fails above, so start can open a fresh connection afterwards.
            connected = false;
            slave = null;
        }
    }

    /**
     * Returns a value indicating whether this flowlet has partitions on the given slave.
     *
     * @param slaveID             The slave identifier.
     * @param flowlet             The flowlet.
     * @param partitionAllocation The allocation of partitions to slaves.
     * @return True if this flowlet has one or more partitions on the slave;
     * otherwise, false.
     */
    private boolean isFlowletOnSlave(int slaveID, Flowlet flowlet, PartitionAllocation partitionAllocation) {
        int flowletID = flowlet.getId();
        // Returns at the first partition allocated to the slave; a flowlet with zero partitions
        // gives false.
        for (int partition = 0; partition < flowlet.getPartitionCount(); partition++) {
            if (partitionAllocation.getAllocation(flowletID, partition) == slaveID) {
                return true;
            }
        }
        return false;
    }

    public boolean isConnected() {
        synchronized (this) {
            return connected;
        }
    }

    public boolean isShuttingDown() {
        synchronized (this) {
            return shuttingDown;
        }
    }

    /**
     * Null until start succeeds and again after closeAll.
     */
    public Connection getConnection() {
        return connection;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Configured like the main channel, but not tracked here, so closeAll does not close it.
     */
    public Channel newChannel() throws IOException {
        Channel channel = connection.createChannel();
        channel.addShutdownListener(new ConnectionShutdownListener(hardErrorOccurred, slave, LOG));
        channel.basicQos(prefetchCount);
        channel.exchangeDeclare(exchangeName, "topic", true, false, null);
        return channel;
    }

    public void send(int threadID, String routingKey, AMQP.BasicProperties.Builder messageBuilder, byte[] data) throws IOException {
        // Reads the field once, so a concurrent closeAll nulling it cannot cause a failure between
        // the check and the index.
        Channel[] channels = threadChannels;
        if (channels == null) {
            LOG.debug("YITA tried to send a message as the connection to rabbit MQ was being closed.");
            return;
        }
        Channel channel = channels[threadID];

        // Lazily create one channel per thread.
        if (channel == null) {
            synchronized (this) {
                // Rechecked under the lock because closeAll may have run since the unsynchronized
                // read.
                if (threadChannels == null) {
                    LOG.debug("YITA tried to send a message as the connection to rabbit MQ was being closed.");
                    return;
                }
                channel = connection.createChannel();
                channel.addShutdownListener(new ConnectionShutdownListener(hardErrorOccurred, slave, LOG));
                channel.basicQos(prefetchCount);
                channel.exchangeDeclare(exchangeName, "topic", true, false, null);
                threadChannels[threadID] = channel;
            }
        }

        // Set a sequential message ID.
        messageBuilder.messageId(Long.toString(messageIdSequence.getAndIncrement()));

        // Null or empty payloads are dropped without publishing.
        if (data != null && data.length > 0) {
            try {
                channel.basicPublish(exchangeName, routingKey, messageBuilder.build(), data);
            } catch (AlreadyClosedException e) {
                LOG.debug("YITA tried to send a message as the connection to rabbit MQ was being closed.");
            }
        }
    }

    /**
     * Publishes one copy for each allocated host index 0 to count-1 through getRoutingKey(index),
     * each with its own message ID. For example, a count of 3 sends to keys ending X0, X1 and X2.
     * The first AlreadyClosedException stops the remaining copies.
     */
    public void broadcast(Channel channel, AMQP.BasicProperties.Builder messageBuilder, byte[] data) throws IOException {
        if (data != null && data.length > 0) {
            int allocatedHostCount = slave.getCurrentWorkflow().getAllocatedHostCount();
            for (int currentHostIndex = 0; currentHostIndex < allocatedHostCount; currentHostIndex++) {
                messageBuilder.messageId(Long.toString(messageIdSequence.getAndIncrement()));
                try {
                    String routingKey = getRoutingKey(currentHostIndex);
                    channel.basicPublish(exchangeName, routingKey, messageBuilder.build(), data);
                } catch (AlreadyClosedException e) {
                    LOG.debug("YITA tried to send a message as the connection to rabbit MQ was being closed.");
                    return;
                }
            }
        }
    }

    public String getCurrentWorkflowIdentifier() {
        return workflowIdentifier;
    }

    public String getQueueName(int slaveID, int flowletID) {
        return workflowIdentifier + "_" + slaveID + "_" + flowletID;
    }

    public String getQueueName(int slaveID) {
        return workflowIdentifier + "X" + slaveID;
    }

    public String getRoutingKey(int slaveID, int flowletID) {
        return workflowIdentifier + "." + slaveID + "." + flowletID;
    }

    public String getRoutingKey(int slaveID) {
        return workflowIdentifier + "X" + slaveID;
    }

    /**
     * Returns true only when a new consumer was registered; it returns false while shutting down
     * or if one already exists. Deliveries are auto-acknowledged.
     */
    public boolean setBroadcastConsumer(int slaveID, Consumer consumer) throws IOException {
        synchronized (this) {
            if (shuttingDown) {
                return false;
            }
            String queueName = getQueueName(slaveID);
            if (consumerTags.get(queueName) == null) {
                String consumerTag = channel.basicConsume(queueName, true, consumer);
                consumerTags.put(queueName, consumerTag);
                return true;
            }
        }
        return false;
    }

    /**
     * The tag stays in consumerTags until removeBroadcastConsumer is called.
     */
    public void cancelBroadcastConsumer(int slaveID) throws IOException {
        synchronized (this) {
            String consumerTag = consumerTags.get(getQueueName(slaveID));
            if (consumerTag != null) {
                channel.basicCancel(consumerTag);
            }
        }
    }

    public void removeBroadcastConsumer(int slaveID) {
        synchronized (this) {
            consumerTags.remove(getQueueName(slaveID));
        }
    }

    /**
     * Keyed by flowlet ID, consuming from this slave's queue for that flowlet. It returns false
     * when shutting down or already registered.
     */
    public boolean setKeyValueConsumer(int flowletID, Consumer consumer) throws IOException {
        synchronized (this) {
            if (shuttingDown) {
                return false;
            }
            if (consumerTags.get(Integer.toString(flowletID)) == null) {
                String queueName = getQueueName(slave.getID(), flowletID);
                String consumerTag = channel.basicConsume(queueName, true, consumer);
                consumerTags.put(String.valueOf(flowletID), consumerTag);
                return true;
            }
        }
        return false;
    }

    /**
     * The tag stays in consumerTags until removeKeyValueConsumer is called, which closeAll waits
     * for.
     */
    public void cancelKeyValueConsumer(int flowletID) throws IOException {
        synchronized (this) {
            String consumerTag = consumerTags.get(Integer.toString(flowletID));
            if (consumerTag != null) {
                channel.basicCancel(consumerTag);
            }
        }
    }

    public void removeKeyValueConsumer(int flowletID) {
        synchronized (this) {
            consumerTags.remove(Integer.toString(flowletID));
        }
    }
}
