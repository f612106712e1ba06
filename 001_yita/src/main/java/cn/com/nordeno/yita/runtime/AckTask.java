/*
 * Decodes a block of fixed-layout ack records and hands each one to the partition's flow. Once the
 * flow reports no pending acks, the partition may try to complete downstream. The ByteBuffer's
 * position is the only cursor through the data. When the flowlet is a Kafka reader, its ack
 * listener re-sorts its finish lists once for the whole block rather than once per record.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.bin.NetworkUtils;
import cn.com.nordeno.yita.bin.Route;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.kafka.KafkaResourceReader;
import cn.com.nordeno.yita.resource.kafka.NewConsumerKafkaReaderProvider;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a packed block of ack records from an ack bin and passes each to the flow. Once no acks
 * are pending, the partition tries to complete downstream.
 */
@InterfaceAudience.Private
public class AckTask extends FlowletTask {

    static final Logger log = LoggerFactory.getLogger(AckTask.class);

    final byte[] ackData;
    /**
     * Reused for every record; each header read overwrites it.
     */
    final Route route = new Route();
    ByteBuffer buffer = null;

    public AckTask(PartitionRuntime container, byte[] data){
        super(ITask.Type.ACK, "Ack Task", container , 2);
        this.ackData = data;
        buffer = ByteBuffer.wrap(ackData);

    }

    @Override
    protected int runTask(CommitBatch batch) throws YitaException,
            InterruptedException {
        FlowImpl flow = getPartitionHolder().getFlowHandle();
        long ackValue,ackTimestamp;
        int streamingSourcePartitionId;
        try {
            // Each record is ACK_HEADER_BYTES plus four longs and one int, 36 payload bytes. A
            // trailing fragment shorter than that makes a get call throw BufferUnderflowException,
            // which the IOException handler below does not catch.
            while(buffer.remaining()>0){
                NetworkUtils.readAckHeader(ackData, buffer.position(), route);
                // skip the 5-byte ack header
                buffer.position(buffer.position() + NetworkUtils.ACK_HEADER_BYTES);
                long ackId = buffer.getLong();
                ackValue = buffer.getLong();
                ackTimestamp = buffer.getLong();
                long streamingSourceOffset = buffer.getLong();
                streamingSourcePartitionId = buffer.getInt();
                // In the data the offset comes before the partition id, but onAck takes the
                // partition id first.
                flow.onAck(ackId,ackValue,ackTimestamp,streamingSourcePartitionId,streamingSourceOffset);
    	    }
            //todo 这个地方如何解耦
    	    if (getPartition().getFlowlet() instanceof KafkaResourceReader) {
                ((NewConsumerKafkaReaderProvider.KafkaAckListener) ((ResourceReader.ResourceReaderPartition) getPartition()).getReader()).sortFinishLists();
    	    }

        }catch(IOException e){
           throw new YitaException("Error reading ACK data from ACK bin.", e);
        }
        //If no pending acks, the partition may now complete downstream, otherwise continue.
        if(flow.hasNoPendingAcks()){
           getPartitionHolder().tryCompleteDownstream(getPartitionHolder().getFlowRuntime());
        }
        return 0;
    }
}
