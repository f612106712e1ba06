/*
 * Collects the bytes a slave writes for one flowlet and partition and turns them into simulated
 * messages. Each flush and each close sends whatever is buffered, even nothing, as one Bin to the
 * slave that owns that partition, then starts a new empty buffer.
 */
package cn.com.nordeno.yita.sim.bin;

import cn.com.nordeno.yita.PartitionAllocation;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.runtime.messaging.MessageDispatcher.MessageType;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.GrowableByteArray;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A simulation binary message written by a slave
 */
@InterfaceAudience.Private
public final class SimulationOutputStream extends OutputStream {

    private final NetworkThread networkThread;

    private final int flowletID;

    private final int partitionID;

    private final int slaveID;

    private final PartitionAllocation partitionAllocation;

    private final MessageType messageType;

    private GrowableByteArray buffer = new GrowableByteArray(0);

    SimulationOutputStream(YitaSlave slave, MessageType messageType, NetworkThread transportThread, int flowletID, int partitionID) {
        super();
        if (slave == null || transportThread == null) {
            throw new NullPointerException();
        }
        this.messageType = messageType;
        networkThread = transportThread;
        this.flowletID = flowletID;
        this.partitionID = partitionID;
        slaveID = slave.getID();
        // The allocation is taken from the slave's workflow once, at construction, and reused for
        // every send.
        partitionAllocation = slave.getCurrentWorkflow().getPartitionAllocation();
    }

    @Override
    public void write(int b) throws IOException {
        buffer.write((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        buffer.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // Sends the remaining bytes as one last message, the same way flush does.
        sendBin(true);
    }

    @Override
    public void flush() throws IOException {
        sendBin(false);
    }

    private void sendBin(boolean closing) throws IOException {
        // The destination is looked up at each send from the allocation for this flowlet and
        // partition.
        int dstSlaveID = partitionAllocation.getAllocation(flowletID, partitionID);
        networkThread.send(new Bin(messageType, buffer, dstSlaveID, flowletID, partitionID, slaveID));
        // The old buffer now belongs to the queued Bin, so a new one is needed; writing into the
        // old one would change a message already sent.
        buffer = new GrowableByteArray(0);
    }

}
