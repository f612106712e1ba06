package cn.com.nordeno.yita.tcp;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.tcp.TCPUtils.MessageType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The network thread of a TCPConnection: it reads the peer channels registered with the
 * connection's selector, cuts the byte streams into messages laid out as TCPUtils builds them and
 * hands each message to the connection's dispatch methods.
 */
@InterfaceAudience.Private
class TCPReceiver extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(TCPReceiver.class);

    private final TCPConnection conn;
    private volatile boolean running = true;

    TCPReceiver(final TCPConnection conn) {
        super("tcp-receiver");
        this.conn = conn;
        setDaemon(true);
    }

    /**
     * Stops the loop and waits for it to end; a message being dispatched is finished first.
     */
    void shutdown() {
        running = false;
        Selector selector = conn.selector;
        if (selector != null) {
            selector.wakeup();
        }
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        final Selector selector = conn.selector;
        logger.debug("{}: receiver started", conn);
        try {
            while (running) {
                selector.select();
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (running && keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (key.isValid() && key.isReadable()) {
                        read(key);
                    }
                }
            }
        } catch (ClosedSelectorException e) {
            // The connection closed its selector: nothing is left to read.
        } catch (IOException e) {
            logger.error("{}: receiver failed", conn, e);
        }
        logger.debug("{}: receiver stopped", conn);
    }

    /**
     * Reads what the channel has now. A message may arrive in several pieces, so the partial
     * message is kept on the key until its last byte is read.
     */
    private void read(final SelectionKey key) {
        SocketChannel channel = (SocketChannel) key.channel();
        Incoming in = (Incoming) key.attachment();
        if (in == null) {
            in = new Incoming();
            key.attach(in);
        }

        try {
            while (true) {
                ByteBuffer target = (in.body == null) ? in.header : in.body;
                int count = channel.read(target);
                if (count < 0) {
                    // The peer closed its end; the channel itself is closed by the connection.
                    logger.debug("{}: peer closed {}", conn, channel);
                    key.cancel();
                    return;
                }
                if (target.hasRemaining()) {
                    return;
                }
                if (in.body == null) {
                    // Header complete: [int type][int payload length], then the type's fields and
                    // the payload.
                    in.header.flip();
                    in.type = MessageType.forCode(in.header.getInt());
                    int length = in.header.getInt();
                    in.header.clear();
                    in.body = ByteBuffer.allocate(in.type.fieldBytes() + length);
                } else {
                    ByteBuffer body = in.body;
                    in.body = null;
                    body.flip();
                    dispatch(in.type, body);
                }
            }
        } catch (IOException | MessageType.UnknownTypeException e) {
            // A read error or an unknown type leaves the stream out of step, so this peer is no
            // longer read.
            logger.error("{}: cannot read from {}", conn, channel, e);
            key.cancel();
        }
    }

    /**
     * The body's position is left after the fields, so the listeners see the payload alone.
     */
    private void dispatch(final MessageType type, final ByteBuffer body) {
        try {
            if (type == MessageType.HEARTBEAT) {
                conn.dispatchHeartbeat(body.getInt(), body);
                return;
            }

            int first = body.getInt();
            int second = body.getInt();
            int third = body.getInt();
            switch (type) {
            case BIN:
                conn.dispatchKeyValue(first, second, third, body);
                break;
            case ACK:
                conn.dispatchAck(first, second, third, body);
                break;
            case COMPLETION:
                // Fields: source flowlet, source partition, destination flowlet.
                conn.dispatchCompletion(first, second, third, body);
                break;
            case HDFS_REQ:
                conn.dispatchHdfsRequest(first, second, third, body);
                break;
            case HDFS_ALLO:
                conn.dispatchHdfsAllocation(first, second, third, body);
                break;
            default:
                break;
            }
        } catch (IOException | RuntimeException e) {
            logger.error("{}: failed to dispatch {} message", conn, type, e);
        }
    }

    /**
     * The message being read from one channel.
     */
    private static final class Incoming {
        final ByteBuffer header = ByteBuffer.allocate(TCPUtils.MESSAGE_HEADER_BYTES);
        MessageType type;
        ByteBuffer body;
    }
}
