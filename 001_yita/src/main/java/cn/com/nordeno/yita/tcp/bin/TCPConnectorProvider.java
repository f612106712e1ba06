/*
 * Connects the data-message services to the injected TCPConnection. Output streams buffer one
 * message each. On flush they wrap the bytes with a TCPUtils builder chosen by message type and
 * send the result toward the destination flowlet and partition. Input connectors register as
 * key-value, ack and hdfs listeners on that connection and pass each payload, copied into a byte
 * array, to the MessageReceiver given to open. The receiver must be set by open before messages
 * are delivered; before then, and after close, incoming messages are reported as not handled.
 */
package cn.com.nordeno.yita.tcp.bin;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.bin.MessageReceiver;
import cn.com.nordeno.yita.bin.spi.BinServicesProvider;
import cn.com.nordeno.yita.bin.spi.InputConnector;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.runtime.messaging.MessageDispatcher.MessageType;
import cn.com.nordeno.yita.spi.annotations.YitaService;
import cn.com.nordeno.yita.tcp.TCPConnection;
import cn.com.nordeno.yita.tcp.TCPUtils;
import cn.com.nordeno.yita.util.GrowableByteArray;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Creates connectors that carry data messages over the shared TCPConnection: each message is
 * sent straight to the slave that holds the destination partition.
 */
@InterfaceAudience.Private
public final class TCPConnectorProvider extends BinServicesProvider {

    /**
     * Injected by the service framework; every connector this provider creates shares this one
     * connection.
     */
    @YitaService.Inject
    public TCPConnection connection;

    @Override
    public InputConnector newInputConnector(YitaSlave slave) throws Exception {
        // Each call gives a new connector; the connectors share only the injected connection.
        return new TCPInputConnector();
    }

    @Override
    public OutputConnector newOutputConnector(final YitaSlave slave) throws Exception {
        // open and close hold nothing to release, since each stream sends through the injected
        // connection itself.
        return new OutputConnector() {
            @Override
            public void open() throws Exception {
            }

            @Override
            public void close() throws Exception {
            }

            @Override
            public OutputStream getOutputStream(MessageType type, int flowThreadID, int flowletID, int partitionID) throws Exception {
                // The flow thread ID is not used, and the slave ID stamped on the message is that
                // of the slave this connector was created for.
                return new MessageOutputStream(type, flowletID, partitionID, slave.getID());
            }
        };
    }

    /**
     * Relays the key-value, ack and hdfs messages of the connection to the receiver set by open,
     * from the time startListening is called.
     */
    private final class TCPInputConnector implements InputConnector, TCPConnection.KeyValueListener,
            TCPConnection.AckListener, TCPConnection.HdfsListener {
        /**
         * Volatile so that a receiver set or cleared by open or close is seen by the thread that
         * calls the handle methods.
         */
        private volatile MessageReceiver receiver = null;

        @Override
        public void open(MessageReceiver receiver) throws Exception {
            this.receiver = receiver;
        }

        @Override
        public void close() throws Exception {
            // The listeners are removed first, so no new message reaches a cleared receiver
            // through them; stopListening ignores the ids.
            stopListening(-1, -1);
            receiver = null;
        }

        /**
         * The listeners are registered once; flowlet and partition ids are not used, since
         * every message carries its own destination.
         */
        @Override
        public void startListening(int flowletID, int partitionID) throws Exception {
            connection.addKeyValueListener(this);
            connection.addAckListener(this);
            connection.addHdfsListener(this);
        }

        @Override
        public void stopListening(int flowletID, int partitionID) throws Exception {
            // Removes all three registrations, whatever ids are passed.
            connection.removeKeyValueListener(this);
            connection.removeAckListener(this);
            connection.removeHdfsListener(this);
        }

        @Override
        public boolean handleKeyValueMessage(int destFlowletID, int destPartitionID, int srcSlaveID, ByteBuffer data) throws IOException {
            // The handlers differ only in the MessageType code passed on to the receiver.
            return deliver(MessageType.KV, destFlowletID, destPartitionID, srcSlaveID, data);
        }

        @Override
        public boolean handleAckMessage(int destFlowletID, int destPartitionID, int srcSlaveID, ByteBuffer data) throws IOException {
            return deliver(MessageType.ACK, destFlowletID, destPartitionID, srcSlaveID, data);
        }

        @Override
        public boolean handleHdfsReqMessage(int destFlowletID, int destPartitionID, int srcSlaveID, ByteBuffer data) throws IOException {
            return deliver(MessageType.HDFS_REQ, destFlowletID, destPartitionID, srcSlaveID, data);
        }

        @Override
        public boolean handleHdfsAlloMessage(int destFlowletID, int destPartitionID, int srcSlaveID, ByteBuffer data) throws IOException {
            return deliver(MessageType.HDFS_ALLO, destFlowletID, destPartitionID, srcSlaveID, data);
        }

        /**
         * The payload is copied out, since the receiver keeps it after this call returns.
         */
        private boolean deliver(MessageType type, int destFlowletID, int destPartitionID, int srcSlaveID, ByteBuffer data) throws IOException {
            MessageReceiver r = receiver;
            // There is no receiver yet, or it was already closed, so the message is reported as
            // not handled.
            if (r == null) {
                return false;
            }
            // Copies from the buffer's position to its limit, which advances the position to the
            // limit.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            r.receiveMessage(type.getCode(), bytes, destFlowletID, destPartitionID, srcSlaveID);
            return true;
        }
    }

    /**
     * Buffers one message behind the header space TCPUtils reserves and sends it on flush or
     * close; nothing is sent when nothing was written.
     */
    private final class MessageOutputStream extends OutputStream {
        private final MessageType type;
        private final int flowletID;
        private final int partitionID;
        private final int slaveID;

        /**
         * Created by the first write after construction or after a flush; null means there is no
         * pending message.
         */
        private GrowableByteArray buffer = null;

        MessageOutputStream(MessageType type, int flowletID, int partitionID, int slaveID) {
            this.type = type;
            this.flowletID = flowletID;
            this.partitionID = partitionID;
            this.slaveID = slaveID;
        }

        @Override
        public void write(int b) throws IOException {
            if (buffer == null) {
                // Every type starts from the key-value byte array; the type matters only when
                // flush picks the message builder.
                buffer = TCPUtils.newKeyValueByteArray();
            }
            buffer.write((byte) b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            if (buffer == null) {
                buffer = TCPUtils.newKeyValueByteArray();
            }
            buffer.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Closing only flushes, so a write after close starts a new message on the same
            // stream.
            flush();
        }

        @Override
        public void flush() throws IOException {
            if (buffer == null) {
                return;
            }

            ByteBuffer message;
            // ACK, HDFS_REQ and HDFS_ALLO get their own builders; KV and any other type are sent
            // as a key-value message.
            switch (type) {
            case ACK:
                message = TCPUtils.newAckMessage(flowletID, partitionID, slaveID, buffer);
                break;
            case HDFS_REQ:
                message = TCPUtils.newHdfsReqMessage(flowletID, partitionID, slaveID, buffer);
                break;
            case HDFS_ALLO:
                message = TCPUtils.newHdfsAlloMessage(flowletID, partitionID, slaveID, buffer);
                break;
            default:
                message = TCPUtils.newKeyValueMessage(flowletID, partitionID, slaveID, buffer);
                break;
            }
            // The destination slave comes from the partition allocation of the current workflow.
            connection.send(message, flowletID, partitionID);
            // Cleared after the send, so a second flush with no writes in between sends nothing;
            // if send throws, the buffer stays and a later flush retries it.
            buffer = null;
        }
    }
}
