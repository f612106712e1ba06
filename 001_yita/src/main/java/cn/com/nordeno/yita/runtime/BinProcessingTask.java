/*
 * Deserializes the key-value records of one received bin and pushes each into the push slot chosen
 * by the packet header. The constructor parses that header into a shared Route, which fixes the
 * port, the key and value serializations, and whether each record carries its own header. runTask
 * walks the stream and notifies the flow around each push. The stream position and record count
 * are fields, so a preempted run is rescheduled and resumes at the next unread record.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.DependencyType;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaRuntimeException;
import cn.com.nordeno.yita.bin.IndexedOutputBuffer;
import cn.com.nordeno.yita.bin.NetworkUtils;
import cn.com.nordeno.yita.bin.Route;
import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializationCache;
import cn.com.nordeno.yita.io.SerializedInputStream;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.ByteBufferInputStream;

import java.io.EOFException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For a given incoming bin, this task reads in its contents and delivers each key-value pair
 * to the appropriate {@link PushSlot}.
 *
 */
@InterfaceAudience.Private
public class BinProcessingTask extends FlowletTask
{
    static final Logger log = LoggerFactory.getLogger(BinProcessingTask.class);
    final int flowletId;
    final Route route = new Route();
    final ByteBufferInputStream input;
    final PushSlot<?,?> slot;
    final IndexedOutputBuffer.BinContentType contentType;
    /**
     * Accumulates across every run of this task and is handed to the commit batch when the bin is
     * finished.
     */
    long recordCount = 0;
    /**
     * Grows to the largest KV header seen and is never shrunk.
     */
    byte[] headerBuffer = new byte[4];
    Serialization keySerialization = null;
    Serialization valueSerialization = null;

    public BinProcessingTask(PartitionRuntime container, int sourceHostId, byte[] binData)
    {
        super(ITask.Type.BIN, "BinProcessingTask", container, 1);
        if (binData == null) throw new NullPointerException("binData is null");
        // The mask reads the id as unsigned, so negative ids are rejected too: -1 becomes
        // 4294967295, which is never below the allocated host count.
        if ((sourceHostId & 0x00000000FFFFFFFFL) >= container.getWorkflow().getAllocatedHostCount())
            throw new IllegalArgumentException("source host ID");
        this.flowletId = container.getFlowletId();
        this.input = new ByteBufferInputStream(binData);
        try
        {
            final SerializedInputStream headerInput = new SerializedInputStream(input, null);
            this.contentType = NetworkUtils.readPacketHeader(headerInput, route);
        }
        catch (IOException e)
        {
            throw new YitaRuntimeException(e);
        }
        //noinspection unchecked
        this.slot = (PushSlot) container.getFlowlet().bindables().get(route.destPortID);
        assert slot != null;
    }

    @Override
    public int runTask(CommitBatch batch) throws YitaException, InterruptedException
    {
        PartitionRuntime partition = getPartitionHolder();
        FlowImpl flow = getPartitionHolder().getFlowHandle();
        SerializationCache serializationCache = getRunner().getSerializationCache();
        if(keySerialization == null || valueSerialization == null) {
            keySerialization = serializationCache.getSerialization(route.keyID);
            valueSerialization = serializationCache.getSerialization(route.valueID);
        }
        assert keySerialization != null && valueSerialization != null;
        final SerializedInputStream deserializedInput = new SerializedInputStream(input, serializationCache);
        route.destFlowletID = getFlowletId();
        route.destPartitionID = getPartitionId();

        // Checked before the first record, so a task that is already preempted delivers nothing
        // and is rescheduled.
        boolean preempted = Preemption.isPreempted();
        try {
            log.trace("{}: bytes: {} available: {} context: {}", new Object[]{this, input.getByteBuffer().capacity(), deserializedInput.available(), route});
            if (contentType == IndexedOutputBuffer.BinContentType.STREAMING)
            {
                while (!preempted && input.getByteBuffer().hasRemaining())
                {
                    // The size counts two bytes that are not copied, hence the minimum of 2 and
                    // the copy starting at index 2; a size of 10, for example, reads 8 bytes into
                    // indices 2 to 9.
                    final int kvHeaderSize = NetworkUtils.readKVHeaderSize(deserializedInput);
                    if (kvHeaderSize < 2)
                        throw new IOException("Invalid KV header size: " + kvHeaderSize);
                    // This EOFException is caught below like a natural end of data, so an
                    // oversized header ends the run as if the bin were complete.
                    if (kvHeaderSize - 2 > input.getByteBuffer().remaining())
                        throw new EOFException("KV header size exceeds remaining bin data: " + kvHeaderSize);
                    if (kvHeaderSize > headerBuffer.length)
                        headerBuffer = new byte[kvHeaderSize];
                    deserializedInput.readFully(headerBuffer, 2, kvHeaderSize - 2);
                    NetworkUtils.readKVHeader(headerBuffer, 0, kvHeaderSize, route);
                    preempted = deliverRecord(slot,partition,flow,deserializedInput);
                }
            }
            else
            {
                while (!preempted && input.getByteBuffer().hasRemaining())
                    preempted = deliverRecord(slot,partition,flow,deserializedInput);
            }
        }
        catch (EOFException e)
        {
            // end of bin data reached
        }
        catch (IOException e)
        {
            throw new YitaRuntimeException(e);
        }

        if (preempted)
        {
            log.trace("{}: rescheduling: task has been preempted.", this);
            // Returning 1 instead of 0 means setFlushTime is not called until the final run.
            getExecutor().reschedule(this);
            return 1;
        }
        else
        {
            log.trace("{}: bin processing complete, notifying nodes", this);
            batch.setFlushTime(recordCount);
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private final <K, V> boolean deliverRecord(PushSlot<K, V> slot, PartitionRuntime partition, FlowImpl flow, SerializedInputStream deserializedInput) throws IOException
    {
        // The route is reported first, then the record is pushed, then acks are aggregated. The
        // key is deserialized before the value because Java evaluates arguments left to right,
        // which matches their order in the stream.
        flow.onRouteReceived(route);
                partition.pushData(slot, (K) keySerialization.deserialize(deserializedInput), (V) valueSerialization.deserialize(deserializedInput));
        flow.aggregateAcks();
        ++recordCount;
        // The callers' loops stop as soon as this returns true, so preemption takes effect between
        // records.
        return Preemption.isPreempted();
    }

    @Override
    protected Dependency getDependency()
    {
        return new Dependency(flowletId, DependencyType.PULL);
    }

}
