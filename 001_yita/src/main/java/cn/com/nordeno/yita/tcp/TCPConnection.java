package cn.com.nordeno.yita.tcp;

import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaForMaster;
import cn.com.nordeno.yita.YitaForSlave;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.spi.YitaServiceLoader;
import cn.com.nordeno.yita.spi.YitaServiceProvider;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TCPConnection class presents an all-to-all, point to point communication interface for Nordeno.
 * TCPConnection provides functions to establish two-way communication between any two machines in a Nordeno tasklet.
 *
 */
@InterfaceAudience.Private
public class TCPConnection extends YitaServiceProvider {
    /**
     * Slaves listen on base port + slave index and the master on base port + number of slaves.
     * With the default base and 4 slaves, slave 2 uses 31464 and the master uses 31466.
     */
    public static final int DEFAULT_BASE_PORT = 31462;
    /**
     * Configuration key for the base port; DEFAULT_BASE_PORT applies when the key is absent.
     */
    public static final String BASE_PORT = "tcp.port";

    static final Logger logger = LoggerFactory.getLogger(TCPConnection.class);

    /**
     * The dispatch methods scan each list in registration order, and the first listener that
     * returns true ends the scan. The receiver thread reads the lists while others change them.
     */
    private final List<KeyValueListener> keyValueListeners = new CopyOnWriteArrayList<KeyValueListener>();
    private final List<AckListener> ackListeners = new CopyOnWriteArrayList<AckListener>();
    private final List<CompletionListener> completionListeners = new CopyOnWriteArrayList<CompletionListener>();
    private final List<HdfsListener> hdfsListeners = new CopyOnWriteArrayList<HdfsListener>();
    private final List<HeartbeatListener> heartbeatListeners = new CopyOnWriteArrayList<HeartbeatListener>();

    private Configuration config;
    /**
     * connected is set only after every peer channel and the receiver are up. The send paths check
     * it, and shutdown clears both flags so a later start can bind again.
     */
    private volatile boolean connected = false;
    /**
     * Means only that the master's listening socket is bound, not that any slave has connected.
     */
    private volatile boolean masterConnected = false;

    /* NIO Data Members */
    Selector selector;
    /**
     * Indexed by host index: slaves 0..n-1, with the master at n. sendLocks has the same length
     * and guards writes to the channel at the same index.
     */
    private SocketChannel[] channels;
    private Object[] sendLocks;
    private ServerSocketChannel serverChannel;
    private TCPReceiver receiver = null;

    private Workflow workflow;
    private String identifier;

    @Override
    public void startProvider(final YitaServiceLoader serviceLoader) throws Exception {
        // The start methods read config, so startProvider must run before them.
        config = serviceLoader.getConfig();
    }

    @Override
    public void stopProvider() {
        synchronized (this) {
            shutdown();
        }
    }

    /**
     * Initializes the TCPConnection interface. After this function returns, the TCP connection will be ready to use. Throws TCPException
     * class when an error occurred.
     */
    @Override
    public void start(final YitaSlave slave) throws TCPException {
        identifier = slave.getIdentifier();
        logger.debug("{}: initializing...", this);
        workflow = slave.getCurrentWorkflow();

        YITA yita = YITA.getInstance();
        // The master binds its listening socket first and then blocks until every slave has
        // connected. A slave binds and dials in one step.
        if (yita instanceof YitaForMaster) {
            startMasterConnection();
            waitSlaveConnection();
        } else if (yita instanceof YitaForSlave) {
            startSlaveConnection();
        } else {
            logger.warn("cannot detect type of Yita instance (Master or Slave), no connection initializes");
        }
    }

    /**
     * Checks if the listener is open & connected
     *
     * @return True if the connection is open
     */
    public boolean isOpen() {
        synchronized (this) {
            return connected;
        }
    }

    /**
     * SO_REUSEADDR lets a restarted node bind its fixed port again while earlier connections on it
     * are still in TIME_WAIT.
     */
    private void bindServer(final String hostname, final int port) throws IOException {
        serverChannel = ServerSocketChannel.open();
        serverChannel.socket().setReuseAddress(true);

        InetSocketAddress localSocket = new InetSocketAddress(hostname, port);
        logger.debug("start tcp server connection, current host:{}", hostname);
        serverChannel.socket().bind(localSocket);
    }

    /**
     * Establishes two-way peer connection between all participating Nordeno jobs.
     *
     * @param host
     *            The host index of the current Nordeno job
     * @param hosts
     *            A list of hostnames or IP addresses of all participating Nordeno jobs
     * @param ports
     *            A list of port numbers used by all Nordeno jobs
     */
    private void connectPeers(final int host, final String[] hosts, final int[] ports) throws IOException {
        logger.debug("{}: connecting host: {} hosts: {} ports: {}...", this, host, hosts, ports);

        channels = new SocketChannel[hosts.length];
        sendLocks = new Object[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            sendLocks[i] = new Object();
        }

        try {
            selector = SelectorProvider.provider().openSelector();
            ByteBuffer buf = ByteBuffer.allocate(4);
            SocketChannel clientChan;

            // Open client connections (for hosts with greater index)
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {}: opening client connections...", YITA.getInstance(), getClass().getSimpleName());
            }
            // Dial every index from our own up to the last, ourselves included, and send our index
            // as a 4-byte int so the acceptor can file the channel. Each pair thus gets exactly
            // one connection, opened by the lower index. For example, slave 1 of 3 slaves dials 1,
            // 2 and the master at 3.
            for (int i = host; i < hosts.length; ++i) {
                // Retries once per second while the peer is not yet listening, with no overall
                // timeout.
                while (true) {
                    clientChan = SocketChannel.open();
                    try {
                        clientChan.socket().connect(new InetSocketAddress(hosts[i], ports[i]));
                        break;
                    } catch (ConnectException e) {
                        // Sleep for one second and then retry connect()
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            // Restores the interrupt flag; the retry loop keeps going.
                            Thread.currentThread().interrupt(); // propagate
                        }
                    }
                }
                channels[i] = clientChan;
                // Writes at position 0, because the flip after the previous write reset position
                // to 0 with limit 4.
                buf.putInt(host);
                buf.flip();
                clientChan.write(buf);
                buf.flip();
                // Switched to non-blocking only after the blocking handshake write, because a
                // channel must be non-blocking to register with a selector.
                clientChan.configureBlocking(false);
                clientChan.register(selector, SelectionKey.OP_READ);
            }

            // Open server connections (for hosts with lesser index)
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {}: accepting server connections...", YITA.getInstance(), getClass().getSimpleName());
            }
            // Expect one connection from each index 0..host, ourselves included, so host + 1
            // accepts in total. The master therefore accepts every slave plus itself.
            boolean[] accepted = new boolean[host + 1];
            int acceptedCount = 0;
            while (acceptedCount <= host) {
                // Blocking accept, so a peer that never connects stalls startup here.
                SocketChannel chan = serverChannel.accept();
                buf.clear();
                // Reads the peer's 4-byte index. EOF before 4 bytes leaves the buffer unfilled and
                // recvHost at -1.
                while (buf.hasRemaining()) {
                    if (chan.read(buf) < 0) {
                        break;
                    }
                }
                int recvHost = -1;
                if (!buf.hasRemaining()) {
                    buf.flip();
                    recvHost = buf.getInt();
                }
                buf.clear();
                // Out-of-range, duplicate and truncated handshakes are closed and do not count
                // toward acceptedCount.
                if (recvHost < 0 || recvHost > host || accepted[recvHost]) {
                    logger.warn("{}: rejecting connection with invalid host index {}", this, recvHost);
                    chan.close();
                    continue;
                }
                accepted[recvHost] = true;
                acceptedCount++;
                channels[recvHost] = chan;
                chan.configureBlocking(false);
                chan.register(selector, SelectionKey.OP_READ);
            }

            // Start receiver thread
            receiver = new TCPReceiver(this);
            receiver.start();
            if (logger.isDebugEnabled()) {
                logger.debug("{}: connected for: {}", this, YITA.getInstance());
            }
        } catch (IOException e) {
            // Closes whatever was opened so far before rethrowing; the caller wraps the error in
            // TCPException.
            shutdown();
            throw e;
        }
    }

    /**
     * Callers hold the instance lock. Each resource is null-checked and nulled, so a second call
     * does nothing harmful. A close failure is logged at debug level and does not stop the
     * remaining closes.
     */
    private void shutdown() {
        logger.info("{}: shutting down...", this);

        // The receiver is stopped before the selector and channels are closed.
        if (receiver != null) {
            receiver.shutdown();
            receiver = null;
        }

        if (serverChannel != null && serverChannel.isOpen()) {
            try {
                serverChannel.close();
            } catch (IOException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("{}: {}: server close exception", this, serverChannel, e);
                }
            }
            serverChannel = null;
        }

        if (selector != null && selector.isOpen()) {
            // Every registered channel is closed here, including the dialed end of the
            // self-connection, whose slot in channels holds the accepted end instead.
            for (SelectionKey key : selector.keys()) {
                try {
                    key.channel().close();
                } catch (IOException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("{}: {}: registered channel close exception", this, key.channel(), e);
                    }
                }
            }
            try {
                selector.close();
            } catch (IOException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("{}: {}: selector close exception", this, selector, e);
                }
            }
            selector = null;
        }

        if (channels != null) {
            for (SocketChannel channel : channels) {
                if (channel != null && channel.isOpen()) {
                    try {
                        channel.close();
                    } catch (IOException e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("{}: {}: client channel close exception", this, channel, e);
                        }
                    }
                }
            }
        }

        // From here on, send and sendToMaster throw IllegalStateException until a connection is
        // started again.
        sendLocks = null;
        channels = null;
        masterConnected = false;
        connected = false;
    }

    public void startMasterConnection() throws TCPException {
        // Unlocked fast path on the volatile flag. The flag is rechecked under the lock so
        // concurrent callers bind only once.
        if (masterConnected)
            return;

        synchronized (this) {
            if (masterConnected)
                return;

            YITA yita = YITA.getInstance();
            // The master port sits just above the slave ports, at base + numSlaves.
            int minPort = config.getInt(BASE_PORT, DEFAULT_BASE_PORT) + yita.getNumSlaves();
            try {
                bindServer(yita.getMasterHost().getHostAddress(), minPort);
            } catch (IOException e) {
                throw new TCPException(logger, e);
            }
            masterConnected = true;
            logger.debug("{}: server binding complete.", this);
        }
    }

    public void startSlaveConnection() throws TCPException {
        if (connected)
            return;

        synchronized (this) {
            if (connected)
                return;

            // Determine participating hosts and ports
            YITA yita = YITA.getInstance();
            int numSlaves = yita.getNumSlaves();
            // Index numSlaves is the master. Only entries from thisId upward are filled, because
            // connectPeers dials only those; lower entries stay null and are reached by accepting.
            final String[] hosts = new String[numSlaves + 1];
            final int[] ports = new int[numSlaves + 1];

            int minPort = config.getInt(BASE_PORT, DEFAULT_BASE_PORT);
            hosts[numSlaves] = yita.getMasterHost().getHostAddress();
            ports[numSlaves] = minPort + numSlaves;

            int thisId = ((YitaForSlave) yita).getSlaveID();
            for (int i = thisId; i < numSlaves; ++i) {
                hosts[i] = yita.getSlaveHost(i).getHostAddress();
                ports[i] = minPort + i;
            }

            try {
                // Bind before dialing, because connectPeers also dials this slave's own port.
                bindServer(hosts[thisId], ports[thisId]);
                connectPeers(thisId, hosts, ports);
            } catch (IOException e) {
                throw new TCPException(logger, e);
            }

            connected = true;
            logger.debug("{}: initialization complete.", this);
        }
    }

    public void waitSlaveConnection() throws TCPException {
        if (connected)
            return;

        synchronized (this) {
            if (connected)
                return;

            // Determine participating hosts and ports
            YITA yita = YITA.getInstance();
            int numSlaves = yita.getNumSlaves();
            final String[] hosts = new String[numSlaves + 1];
            final int[] ports = new int[numSlaves + 1];

            int minPort = config.getInt(BASE_PORT, DEFAULT_BASE_PORT);
            hosts[numSlaves] = yita.getMasterHost().getHostAddress();
            ports[numSlaves] = minPort + numSlaves;

            try {
                // The master's index is numSlaves, so it dials only itself and accepts from every
                // slave. It relies on serverChannel having been bound by startMasterConnection.
                connectPeers(numSlaves, hosts, ports);
            } catch (IOException e) {
                throw new TCPException(logger, e);
            }

            connected = true;
            logger.debug("{}: initialization complete.", this);
        }
    }

    /**
     * Terminates this listening connection.
     */
    public void stopConnection() {
        synchronized (this) {
            shutdown();
        }
    }

    /**
     * Broadcasts a data buffer to all participating Nordeno jobs.
     *
     * @param data
     *            A byte buffer containing the data to broadcast.
     * @throws IOException
     *             This exception is thrown if an I/O error occurs, or if the broadcast fails.
     */
    public void broadcast(final ByteBuffer data) throws IOException {
        // Saved once so every peer, this node included, receives the whole buffer. On return the
        // buffer's position equals its limit.
        final int position = data.position();
        final int limit = data.limit();
        logger.info("Broadcasting {}: pos: {} limit: {} clients: {}", data, position, limit, channels.length);

        for (int i = 0; i < channels.length; i++) {
            data.position(position).limit(limit);
            send(data, i);
        }
    }

    /**
     * send a message to Master from a SLAVE
     */
    public void sendToMaster(final ByteBuffer data) throws IOException {
        // Before start completes or after shutdown, sending fails here instead of on a null
        // channel.
        if (!connected) {
            throw new IllegalStateException();
        }

        // copy position and limit to preserve the state of the buffer during transmission
        final int position = data.position();
        final int limit = data.limit();
        data.position(position).limit(limit);

        // order of data sent to a given channel need to be sequential (that
        // is, send call must return only after the data has been written
        // completely to socket, which is what we ensure via sendLocks)
        synchronized (sendLocks[sendLocks.length - 1]) {
            // The master is always the last index.
            while (data.remaining() > 0) {
                channels[sendLocks.length - 1].write(data);
            }
        }
    }

    /**
     * Sends a data buffer to a particular Nordeno job via the underlying TCP connection.
     *
     * @param data
     *            A byte buffer containing the data to send.
     * @param host
     *            The index of the target Nordeno job. The value must be between zero and the last job index inclusive. Throws
     *            IllegalStateException when the connection is not established.
     */
    public void send(final ByteBuffer data, final int host) throws IOException {
        if (!connected) {
            throw new IllegalStateException();
        }

        // order of data sent to a given channel need to be sequential (that
        // is, send call must return only after the data has been written
        // completely to socket, which is what we ensure via sendLocks)
        synchronized (sendLocks[host]) {
            // Channels are non-blocking, so one write may send part of the data or none. The loop
            // keeps writing until the buffer is drained, spinning while the socket buffer is full.
            // On return position equals limit.
            while (data.remaining() > 0) {
                channels[host].write(data);
            }
        }
    }

    public void send(final ByteBuffer data, final int flowletID, final int partitionID) throws IOException {
        // Routes through the partition allocation of the workflow captured in start, so start must
        // have run.
        send(data, workflow.getPartitionAllocation().getAllocation(flowletID, partitionID));
    }

    /**
     * Registers a listener with this TCPConnection to receive key-value messages.
     * <p>
     * KeyValueListeners registered with the class will be invoked (from within a network thread spawned by the TCPConnection class) when a
     * key-value message is received.
     *
     * @param listener
     *            A key value listener that processes key-value messages.
     * @return True if the listener was successfully added to this TCPConnection object. The method will return false if the specified
     *         listener has already been registered with this TCPConnection.
     */
    public boolean addKeyValueListener(final KeyValueListener listener) {
        // contains uses equals, so a listener equal to a registered one is rejected as a
        // duplicate.
        if (!keyValueListeners.contains(listener)) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {}: added key-value listener: {}", YITA.getInstance(), this, listener);
            }
            keyValueListeners.add(listener);
        } else
            return false;

        return true;
    }

    /**
     * Removes a key-value listener from this TCPConnection.
     *
     * @param listener
     *            The listener to remove.
     * @return True if the key-value listener was removed successfully. False if the listener did not exist.
     */
    public boolean removeKeyValueListener(final KeyValueListener listener) {
        if (keyValueListeners.remove(listener)) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {}: removed key-value listener: {}", YITA.getInstance(), this, listener);
            }
            return true;
        }
        return false;
    }

    /**
     * Registers a listener with this TCPConnection to receive ack messages.
     * <p>
     * AckListeners registered with the class will be invoked (from within a network thread spawned by the TCPConnection class) when an ack
     * message is received.
     *
     * @param listener
     *            An ack listener that processes ack messages.
     * @return True if the listener was successfully added to this TCPConnection object. The method will return false if the specified
     *         listener has already been registered with this TCPConnection.
     */
    public boolean addAckListener(final AckListener listener) {
        if (!ackListeners.contains(listener)) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {}: added ack listener: {}", YITA.getInstance(), this, listener);
            }
            ackListeners.add(listener);
        } else
            return false;

        return true;
    }

    /**
     * Removes an ack listener from this TCPConnection.
     *
     * @param listener
     *            The listener to remove.
     * @return True if the ack listener was removed successfully. False if the listener did not exist.
     */
    public boolean removeAckListener(final AckListener listener) {
        if (ackListeners.remove(listener)) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {}: removed ack listener: {}", YITA.getInstance(), this, listener);
            }
            return true;
        }
        return false;
    }

    /**
     * Registers a listener with this TCPConnection to receive hdfs messages.
     * <p>
     * hdfsListeners registered with the class will be invoked (from within a network thread spawned by the TCPConnection class) when a hdfs
     * message is received.
     *
     * @param listener
     *            A hdfs listener that processes hdfs messages
     * @return True if the listener was successfully added to this TCPConnection object. The method will return false if the specified
     *         listener has already been registered with this TCPConnection.
     */
    public boolean addHdfsListener(final HdfsListener listener) {
        if (!hdfsListeners.contains(listener)) {
            hdfsListeners.add(listener);
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {}: added hdfs listener: {}", YITA.getInstance(), this, listener);
            }
            return true;
        } else
            return false;
    }

    /**
     * Removes the specified hdfs listener from this TCPConnection.
     *
     * @param listener
     *            The listener to remove.
     * @return True if the hdfs listener was removed successfully. False if the listener did not exist.
     */
    public boolean removeHdfsListener(final HdfsListener listener) {
        if (hdfsListeners.remove(listener)) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {}: removed hdfs listener: {}", YITA.getInstance(), this, listener);
            }
            return true;
        } else
            return false;
    }

    /**
     * Registers a completion listener with this TCPConnection to receive completion messages.
     * <p>
     * Completion listeners registered with the class will be invoked (from within a network thread spawned by the TCPConnection class) when
     * a completion message is received.
     *
     * @param listener
     *            A completion listener that processes completion messages.
     * @return True if the completion listener was successfully added to this TCPConnection object. The method will return false if the
     *         specified listener has already been registered with this TCPConnection.
     */
    public boolean addCompletionListener(final CompletionListener listener) {
        if (!completionListeners.contains(listener)) {
            completionListeners.add(listener);
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {}: added completion listener: {}", YITA.getInstance(), this, listener);
            }
            return true;
        } else
            return false;
    }

    /**
     * Removes the specified completion listener from this TCPConnection.
     *
     * @param listener
     *            The completion listener to remove.
     * @return True if the completion listener was removed successfully. False if the listener did not exist.
     */
    public boolean removeCompletionListener(final CompletionListener listener) {
        if (completionListeners.remove(listener)) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {}: removed completion listener: {}", YITA.getInstance(), this, listener);
            }
            return true;
        } else
            return false;
    }

    /**
     * Registers a heartbeat listener with this TCPConnection.
     */
    public boolean addHeartbeatListener(HeartbeatListener listener) {
        if (!heartbeatListeners.contains(listener)) {
            heartbeatListeners.add(listener);
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {}: added heartbeat listener: {}", YITA.getInstance(), this, listener);
            }
            return true;
        } else
            return false;
    }

    /**
     * Remove the specified heartbeat listener from this TCPConnection
     */
    public boolean removeHeartbeatListener(HeartbeatListener listener) {
        if (heartbeatListeners.remove(listener)) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}: {}: removed heartbeat listener: {}", YITA.getInstance(), this, listener);
            }
            return true;
        } else
            return false;
    }

    /**
     * Called for incoming messages. Listeners are tried in registration order, and the first to
     * return true consumes the message. An unhandled message is only logged, and only when at
     * least one listener is registered.
     */
    void dispatchKeyValue(int destFlowletID, int destPartitionID, int srcSlaveID, final ByteBuffer data) throws IOException {
        for (final KeyValueListener l : keyValueListeners) {
            if (l.handleKeyValueMessage(destFlowletID, destPartitionID, srcSlaveID, data)) {
                return;
            }
        }

        if (!keyValueListeners.isEmpty() && logger.isDebugEnabled()) {
            logger.debug("{}: {}: unhandled bin message (flowlet: {} partition: {} sender: {} binsize: {})", YITA.getInstance(), this,
                    destFlowletID, destPartitionID, srcSlaveID, data.remaining());
        }
    }

    /**
     * Same first-true-wins dispatch as dispatchKeyValue, over the ack listeners.
     */
    void dispatchAck(int destFlowletID, int destPartitionID, int srcSlaveID, final ByteBuffer data) throws IOException {
        for (final AckListener l : ackListeners) {
            if (l.handleAckMessage(destFlowletID, destPartitionID, srcSlaveID, data)) {
                return;
            }
        }

        if (!ackListeners.isEmpty() && logger.isDebugEnabled()) {
            logger.debug("{}: {}: unhandled ack message (flowlet: {} partition: {} sender: {} binsize: {})", YITA.getInstance(), this,
                    destFlowletID, destPartitionID, srcSlaveID, data.remaining());
        }
    }

    /**
     * Same first-true-wins dispatch, over the completion listeners.
     */
    void dispatchCompletion(int srcFlowletID, int srcPartitionID, int dstFlowletID, final ByteBuffer data) {
        for (final CompletionListener l : completionListeners) {
            if (l.handleCompletionMessage(srcFlowletID, srcPartitionID, dstFlowletID, data)) {
                return;
            }
        }

        if (!completionListeners.isEmpty() && logger.isDebugEnabled()) {
            logger.debug("{}: {}: unhandled completion message (source flowlet: {} partition: {} dest flowlet: {} binsize: {}",
                    YITA.getInstance(), this, srcFlowletID, srcPartitionID, dstFlowletID, data.remaining());

        }
    }

    /**
     * Request and allocation messages share the hdfs listener list but call different handler
     * methods.
     */
    void dispatchHdfsRequest(int destFlowletID, int destPartitionID, int srcSlaveID, final ByteBuffer data) throws IOException {
        for (final HdfsListener l : hdfsListeners) {
            if (l.handleHdfsReqMessage(destFlowletID, destPartitionID, srcSlaveID, data)) {
                return;
            }
        }

        if (!hdfsListeners.isEmpty() && logger.isDebugEnabled()) {
            logger.debug("{}: {}: unhandled hdfs request message (flowlet: {} partition: {} sender: {} binsize: {})", YITA.getInstance(),
                    this, destFlowletID, destPartitionID, srcSlaveID, data.remaining());
        }
    }

    void dispatchHdfsAllocation(int destFlowletID, int destPartitionID, int srcSlaveID, final ByteBuffer data) throws IOException {
        for (final HdfsListener l : hdfsListeners) {
            if (l.handleHdfsAlloMessage(destFlowletID, destPartitionID, srcSlaveID, data)) {
                return;
            }
        }

        if (!hdfsListeners.isEmpty() && logger.isDebugEnabled()) {
            logger.debug("{}: {}: unhandled hdfs allocation message (flowlet: {} partition: {} sender: {} binsize: {})", YITA.getInstance(),
                    this, destFlowletID, destPartitionID, srcSlaveID, data.remaining());
        }
    }

    /**
     * Heartbeats carry only a sender index, with no flowlet or partition.
     */
    void dispatchHeartbeat(int srcSlaveID, final ByteBuffer data) throws IOException {
        for (final HeartbeatListener l : heartbeatListeners) {
            if (l.handleHeartbeatMessage(srcSlaveID, data)) {
                return;
            }
        }

        if (!heartbeatListeners.isEmpty() && logger.isDebugEnabled()) {
            logger.debug("{}: {}: unhandled heartbeat message (slave: {} binsize: {})", YITA.getInstance(), this, srcSlaveID,
                    data.remaining());
        }
    }

    @Override
    public String toString() {
        // identifier stays null until start runs.
        return identifier == null ? "[tcpconnection]" : (identifier + ": [tcpconnection]");
    }

    /**
     * Implemented by classes that want to handle Nordeno TCPListener messages without extending the TCPConnection class.
     *
     */
    public interface KeyValueListener {
        /**
         * Invoked when a key-value message is received.
         * <p>
         * Before this function exits, position must indicate the number of bytes successfully consumed or not processed.
         *
         * @param srcSlaveID
         *            The job index of the sender.
         * @param data
         *            A byte buffer containing the message contents.
         * @return True if this listener processed the message. False if the message is not handled by this listener.
         */
        boolean handleKeyValueMessage(int destFlowletID, int destPartitionID, int srcSlaveID, final ByteBuffer data) throws IOException;
    }

    /**
     * Implemented by classes that want to handle Nordeno TCPListener ACK messages without extending the TCPConnection class.
     *
     */
    public interface AckListener {
        /**
         * Invoked when an ACK message is received.
         * <p>
         * Before this function exits, position must indicate the number of bytes successfully consumed or not processed.
         *
         * @param srcSlaveID
         *            The job index of the sender.
         * @param data
         *            A byte buffer containing the message contents.
         * @return True if this listener processed the message. False if the message is not handled by this listener.
         */
        boolean handleAckMessage(int destFlowletID, int destPartitionID, int srcSlaveID, final ByteBuffer data) throws IOException;
    }

    /**
     * Implemented by classes that want to handle Nordeno TCPListener completion messages without extending the TCPListener class.
     *
     */
    public interface CompletionListener {
        /**
         * Invoked when a completion message is received.
         * <p>
         * Before this function exits, position must indicate the number of bytes successfully consumed or not processed.
         *
         * @param dstFlowletID
         *            The destination flowlet ID.
         * @param data
         *            A byte buffer containing the message contents.
         * @return True if this listener processed the message. False if the message is not handled by this listener.
         */
        boolean handleCompletionMessage(int srcFlowletID, int srcPartitionID, int dstFlowletID, final ByteBuffer data);
    }

    /**
     * Both hdfs message types go to the same listener, through separate handler methods.
     */
    public interface HdfsListener {
        /**
         * Invoked when a hdfs request message is received.
         * <p>
         * Before this function exits, position must indicate the number of bytes successfully consumed or not processed.
         *
         * @param srcSlaveID
         *            The job index of the sender.
         * @param data
         *            A byte buffer containing the message contents.
         * @return True if this listener processed the message. False if the message is not handled by this listener.
         */
        boolean handleHdfsReqMessage(int destFlowletID, int destPartitionID, int srcSlaveID, final ByteBuffer data) throws IOException;

        /**
         * Invoked when a hdfs allocation message is received
         * <p>
         * Before this function exits, position must indicate the number of bytes successfully consumed or not processed.
         *
         * @param srcSlaveID
         *            The job index of the sender.
         * @param data
         *            A byte buffer containing the message contents.
         * @return True if this listener processed the message. False if the message is not handled by this listener.
         */
        boolean handleHdfsAlloMessage(int destFlowletID, int destPartitionID, int srcSlaveID, final ByteBuffer data) throws IOException;
    }

    /**
     * Handles messages that carry only a sender index, with no flowlet or partition.
     */
    public interface HeartbeatListener {
        /**
         * Invoked when a heartbeat message is received
         * <p>
         * Before this function exist, position must indicate the number of bytes successfully consumed or not processed.
         *
         * @param srcSlaveID
         *            the job index of the sender
         * @param data
         *            a byte buffer containing the message contents.
         */
        boolean handleHeartbeatMessage(int srcSlaveID, final ByteBuffer data) throws IOException;
    }
}
