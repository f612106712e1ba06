/*
 * Turns each incoming message into a task for the destination flowlet partition and hands it to
 * the scheduler, choosing the task by the message's numeric type code. MessageType pairs each kind
 * of message with the fixed code that callers pass as messageType. Empty or null payloads are only
 * logged and dropped, unknown codes raise an IOException, and every other message becomes exactly
 * one submitted task.
 */
package cn.com.nordeno.yita.runtime.messaging;

import cn.com.nordeno.yita.bin.MessageReceiver;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.runtime.AckTask;
import cn.com.nordeno.yita.runtime.BinProcessingTask;
import cn.com.nordeno.yita.runtime.HdfsAllocateBlockTask;
import cn.com.nordeno.yita.runtime.HdfsReceiveBlockTask;
import cn.com.nordeno.yita.runtime.JobRuntime;
import cn.com.nordeno.yita.runtime.PartitionRuntime;
import cn.com.nordeno.yita.runtime.Scheduler;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class MessageDispatcher implements MessageReceiver {

    /**
     * Codes run 0 to 3 in declaration order, and receiveMessage compares against them through
     * getCode, so changing a code changes how incoming messages are routed.
     */
    public enum MessageType {
        KV(0), ACK(1), HDFS_REQ(2), HDFS_ALLO(3);

        /**
         * Returns a new array on each call, so a caller that edits it cannot change the enum's own
         * set of values.
         */
        public static MessageType[] getAll() {
            return values().clone();
        }

        private final int code;

        MessageType(int code) {
            this.code = code;
        }

        /**
         * Linear search over the four constants; for example, 2 gives HDFS_REQ, and a code such as
         * 7 gives NoSuchElementException rather than null.
         */
        public static MessageType fromCode(int code) {
            for (MessageType type : MessageType.getAll()) {
                if (type.code == code)
                    return type;
            }
            throw new NoSuchElementException();
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Logger for this class
     */
    static final Logger log = LoggerFactory.getLogger(MessageDispatcher.class);

    private final JobRuntime runtime;

    /**
     * Not null-checked; a null scheduler fails only when the first non-empty message arrives.
     */
    private final Scheduler scheduler;

    public MessageDispatcher(JobRuntime runtime, Scheduler scheduler) {
        if (runtime == null)
            throw new NullPointerException();

        this.runtime = runtime;
        this.scheduler = scheduler;
    }

    @Override
    public void receiveMessage(int messageType, byte[] data, int destFlowletID, int destPartitionID, int sourceSlaveID)
            throws IOException {

        // A null or zero-length payload never reaches the runtime lookup or the scheduler, and it
        // raises no exception; the bin is dropped after an optional warning.
        if (data == null || data.length <= 0) {
            // The guard skips building the argument array when warnings are off.
            if (log.isWarnEnabled())
                log.warn("{}: received empty bin from slave {} for node: {} partition: {}", new Object[]{this,
                        sourceSlaveID, destFlowletID, destPartitionID});
        } else {

            // The lookup runs before the type is checked, so a message with an unknown code still
            // triggers it before the IOException below.
            PartitionRuntime partitionRuntime = runtime.getRuntime(destFlowletID, destPartitionID);
            if (messageType == MessageType.KV.getCode()) {
                BinProcessingTask binTask = new BinProcessingTask(partitionRuntime, sourceSlaveID, data);
                scheduler.submit(binTask);
            } else if (messageType == MessageType.ACK.getCode()) {
                // ACK
                scheduler.submit(new AckTask(partitionRuntime, data));
            } else if (messageType == MessageType.HDFS_ALLO.getCode()) {
                // HDFS data block
                scheduler.submit(new HdfsReceiveBlockTask(partitionRuntime, data));
            } else if (messageType == MessageType.HDFS_REQ.getCode()) {
                // HDFS data block allocate
                scheduler.submit(new HdfsAllocateBlockTask(partitionRuntime, data));
            } else {
                // Reached for any code outside 0 to 3, for example 4; the message names the
                // destination flowlet and partition.
                throw new IOException("Received mesasge of unexpected type: " + messageType + " for F: "
                        + destFlowletID + " P: " + destPartitionID);
            }
        }

    }
}
