/*
 * Handles a block-allocation request for the HDFS allocator behind this partition. The constructor
 * decodes the request; runTask either records a completion notice or replies, through the
 * partition's sender, with the next fragment for the requested source or a final marker. With no
 * fragment available yet, the task reschedules itself.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.runtime.messaging.BinWriter;
import cn.com.nordeno.yita.runtime.messaging.MessageDispatcher;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.hdfs.HdfsFragmentInfo;
import cn.com.nordeno.yita.resource.hdfs.impl.HdfsBlockAllocator;

import java.nio.ByteBuffer;

@InterfaceAudience.Private
public class HdfsAllocateBlockTask
        extends MessageTask {

    /**
     * Field initializers run after the superclass constructor, so partition is already set here.
     */
    private final HdfsBlockAllocator blockAllocator = (HdfsBlockAllocator) partition.getFlowlet();

    ByteBuffer payload;

    private int kind;

    //only valid when kind == 0
    private int sourceId;
    private int flowletId;
    private int partitionId;


    private BinWriter sender;

    public HdfsAllocateBlockTask(PartitionRuntime runtime, byte[] data) {
        super("HdfsAllocateBlockTask", runtime);

        // Request layout: an int kind, then, only for kind 0, three ints for source ID, reply
        // flowlet ID and reply partition ID.
        payload = ByteBuffer.wrap(data);
        kind = payload.getInt();
        if (kind == 0) {
            sourceId = payload.getInt();
            flowletId = payload.getInt();
            partitionId = payload.getInt();
        }
    }

    @Override
    public int runTask(CommitBatch batch) {
        sender = partition.getSender();
        Scheduler sched = getExecutor();

        //空缓冲区
        ByteBuffer sendBuf = ByteBuffer.allocate(32);

        //结束标志
        if (kind == 1) {
            blockAllocator.updateCompletionNum();
            return 0;
        }

        //即将结束标志
        boolean isFinal = (blockAllocator.getFragmentRemaining() == 0);
        if (isFinal) {
            sendBuf.putInt(1);
        } else {
            HdfsFragmentInfo fragInfo = blockAllocator.getAllocateFragment(sourceId);
            if (fragInfo == null) {
                // Reschedules itself and returns 1 when the allocator has nothing for this source
                // yet.
                sched.reschedule(this);
                return 1;
            }
            // Reply layout: an int 0 flag, an int source ID and three longs, 4 + 4 + 24 = 32
            // bytes, filling the buffer; a final reply writes only a leading int 1 and leaves the
            // other 28 bytes zero. HdfsReceiveBlockTask decodes this layout.
            sendBuf.putInt(0);
            sendBuf.putInt(fragInfo.getSourceId());
            sendBuf.putLong(fragInfo.getOffset());
            sendBuf.putLong(fragInfo.getLength());
            sendBuf.putLong(fragInfo.getFileSize());
        }

        sender.write(MessageDispatcher.MessageType.HDFS_ALLO, flowletId, partitionId, sendBuf.array());
        return 0;
    }

}
