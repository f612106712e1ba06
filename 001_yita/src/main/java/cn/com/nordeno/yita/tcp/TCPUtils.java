/*
 * Builds the framed byte messages sent over the TCP links. Every frame starts with an 8-byte
 * header holding the type code and the payload length, followed by a type-specific field block and
 * then the payload. MessageType fixes each type's code and its header-plus-field overhead, which
 * the builders use both to size frames and to compute the length field. Key-value, ack and HDFS
 * frames are built in place: the caller reserves the overhead at the front of a growable array and
 * appends payload after it, and the builder wraps the array and stamps the header into the
 * reserved bytes.
 */
package cn.com.nordeno.yita.tcp;

import cn.com.nordeno.yita.YitaRuntimeException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.GrowableByteArray;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class TCPUtils {
    /**
     * Starting capacity given to the GrowableByteArray created in newKeyValueByteArray.
     */
    public static final int INITIAL_BIN_BYTES = 32 * 1024;
    /**
     * Works out to 4 bytes: Integer.SIZE (32) divided by Byte.SIZE (8).
     */
    public static final int INTEGER_BYTES = Integer.SIZE / Byte.SIZE;
    /**
     * Type code plus length field, 8 bytes, at the front of every frame.
     */
    public static final int MESSAGE_HEADER_BYTES = 2 * INTEGER_BYTES;
    public static final int COMPLETION_FIELD_BYTES = 3 * INTEGER_BYTES;
    /**
     * Each of these 12-byte field blocks holds three ints, such as flowlet, partition and sender
     * for key-value frames.
     */
    public static final int KEY_VALUE_FIELD_BYTES = 3 * INTEGER_BYTES;
    public static final int ACK_FIELD_BYTES = 3 * INTEGER_BYTES;
    public static final int HDFS_REQ_FIELD_BYTES = 3 * INTEGER_BYTES;
    public static final int HDFS_ALLO_FIELD_BYTES = 3 * INTEGER_BYTES;

    private static final Logger logger = LoggerFactory.getLogger(TCPUtils.class);

    /**
     * Copies the remaining bytes of data after a 20-byte header, so a 50-byte payload gives a
     * 70-byte buffer whose length field reads 50. The position of data ends at its limit, and the
     * returned buffer is flipped, ready to write.
     */
    public static ByteBuffer newCompletionMessage(final int srcFlowletID, final int srcPartitionID, final int destFlowletID, ByteBuffer data) throws IOException {
        final int size = data.remaining();
        final ByteBuffer buff = ByteBuffer.allocate(MessageType.COMPLETION.overhead() + data.remaining());
        buff.putInt(MessageType.COMPLETION.code());
        buff.putInt(size);
        buff.putInt(srcFlowletID);
        buff.putInt(srcPartitionID);
        buff.putInt(destFlowletID);
        buff.put(data);
        buff.flip();
        return buff;
    }

    /**
     * Stamps the header with absolute puts at offsets 0, 4, 8, 12 and 16, so the buffer's position
     * stays at 0 and the whole frame gets written. The array must begin with the 20 reserved bytes
     * from newKeyValueByteArray. With 100 payload bytes appended, size is 120 and the length field
     * reads 100.
     */
    public static ByteBuffer newKeyValueMessage(final int destFlowletID, final int destPartitionID, final int srcSlaveID, final GrowableByteArray data) throws IOException {
        final ByteBuffer buff = ByteBuffer.wrap(data.getArray(), 0, data.size());
        buff.putInt(0, MessageType.BIN.code());
        buff.putInt(INTEGER_BYTES, data.size() - MessageType.BIN.overhead());
        buff.putInt(2 * INTEGER_BYTES, destFlowletID);
        buff.putInt(3 * INTEGER_BYTES, destPartitionID);
        buff.putInt(4 * INTEGER_BYTES, srcSlaveID);

        return buff;
    }

    /**
     * Same layout and reserved 20-byte prefix as the key-value builder, differing only in the type
     * code; the two HDFS builders below follow the same pattern.
     */
    public static ByteBuffer newAckMessage(int destFlowletID, int destPartitionID, final int srcSlaveID, GrowableByteArray data) throws IOException{
        final ByteBuffer buff = ByteBuffer.wrap(data.getArray(), 0, data.size());
        buff.putInt(0, MessageType.ACK.code());
        buff.putInt(INTEGER_BYTES, data.size() - MessageType.ACK.overhead());
        buff.putInt(2 * INTEGER_BYTES, destFlowletID);
        buff.putInt(3 * INTEGER_BYTES, destPartitionID);
        buff.putInt(4 * INTEGER_BYTES, srcSlaveID);

        return buff;
    }

    public static ByteBuffer newHdfsReqMessage(int destFlowletID, int destPartitionID, final int srcSlaveID, GrowableByteArray data) throws IOException {
        final ByteBuffer buff = ByteBuffer.wrap(data.getArray(), 0, data.size());
        buff.putInt(0, MessageType.HDFS_REQ.code());
        buff.putInt(INTEGER_BYTES, data.size() - MessageType.HDFS_REQ.overhead());
        buff.putInt(2 * INTEGER_BYTES, destFlowletID);
        buff.putInt(3 * INTEGER_BYTES, destPartitionID);
        buff.putInt(4 * INTEGER_BYTES, srcSlaveID);

        return buff;
    }

    public static ByteBuffer newHdfsAlloMessage(int destFlowletID, int destPartitionID, final int srcSlaveID, GrowableByteArray data) throws IOException {
        final ByteBuffer buff = ByteBuffer.wrap(data.getArray(), 0, data.size());
        buff.putInt(0, MessageType.HDFS_ALLO.code());
        buff.putInt(INTEGER_BYTES, data.size() - MessageType.HDFS_ALLO.overhead());
        buff.putInt(2 * INTEGER_BYTES, destFlowletID);
        buff.putInt(3 * INTEGER_BYTES, destPartitionID);
        buff.putInt(4 * INTEGER_BYTES, srcSlaveID);

        return buff;
    }

    /**
     * Writes only the type code and the length. The length field is size minus the 12-byte
     * heartbeat overhead, so the 4-byte field block counts as overhead rather than payload.
     */
    public static ByteBuffer newHeartbeatMessage(GrowableByteArray data) throws IOException {
        final ByteBuffer buff = ByteBuffer.wrap(data.getArray(), 0, data.size());
        buff.putInt(0, MessageType.HEARTBEAT.code());
        buff.putInt(INTEGER_BYTES, data.size() - MessageType.HEARTBEAT.overhead());
        return buff;
    }

    public static GrowableByteArray newKeyValueByteArray() {
        GrowableByteArray data = new GrowableByteArray(INITIAL_BIN_BYTES);
        // Marks the first 20 bytes as used so that appended payload lands after the reserved
        // header space.
        data.size(TCPUtils.MessageType.BIN.overhead());
        return data;
    }

    public static GrowableByteArray newHeartbeatByteArray() {
        GrowableByteArray data = new GrowableByteArray(MessageType.HEARTBEAT.overhead());
        // Capacity is the 12-byte heartbeat overhead, while the used size starts at the 8-byte
        // header, so the next appended bytes fill the field block.
        data.size(TCPUtils.MESSAGE_HEADER_BYTES);
        return data;
    }

    public enum MessageType {
        BIN         (1, KEY_VALUE_FIELD_BYTES), // HEADER + flowlet + partition + senderID
        COMPLETION  (2, COMPLETION_FIELD_BYTES),
        ACK         (3, ACK_FIELD_BYTES),
        HDFS_REQ    (4, HDFS_REQ_FIELD_BYTES),
        HDFS_ALLO   (5, HDFS_ALLO_FIELD_BYTES),
        /**
         * Heartbeat carries a single 4-byte field, which gives a 12-byte overhead against 20 for
         * the other types.
         */
        HEARTBEAT   (6, INTEGER_BYTES);

        private final int typeCode;
        private final int fieldSize;
        private final int totalSize;

        private MessageType(final int typeCode, final int fieldSize) {
            // Checked only when assertions are enabled.
            assert (typeCode > 0 && fieldSize >= 0);

            this.typeCode = typeCode;
            this.fieldSize = fieldSize;
            this.totalSize = MESSAGE_HEADER_BYTES + fieldSize;
        }

        public int code() {
            return typeCode;
        }

        /**
         * Linear scan over the six types; any unmatched code, such as 0 or 7, throws
         * UnknownTypeException.
         */
        static public MessageType forCode(final int code) {
            for (final MessageType messageType : values())
                if (messageType.typeCode == code)
                    return messageType;

            throw new UnknownTypeException(code);
        }

        public int fieldBytes() {
            return fieldSize;
        }

        public int overhead() {
            return totalSize;
        }

        /**
         * With the current constants this returns 20, the overhead shared by every type except
         * HEARTBEAT.
         */
        public static int maximumOverhead() {
            int maxOverhead = 0;
            for (final MessageType t : values())
                if (t.totalSize > maxOverhead)
                    maxOverhead = t.totalSize;

            return maxOverhead;
        }

        static public class UnknownTypeException extends YitaRuntimeException {
            UnknownTypeException(final int code) {
                super("unknown message type " + code);
            }
        }
    }
}
