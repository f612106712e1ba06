/*
 * Holds one simulated message in transit: its type, its payload, the slave, flowlet and partition
 * it is addressed to, and the sending slave. The fields are final and package-visible so the
 * network thread can read them directly.
 */
package cn.com.nordeno.yita.sim.bin;

import cn.com.nordeno.yita.runtime.messaging.MessageDispatcher.MessageType;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.GrowableByteArray;

/**
 * A simulated binary message
 */
@InterfaceAudience.Private
public final class Bin {

    final MessageType messageType;

    /**
     * Payload buffer; on delivery the receiver is given the result of trim() on it.
     */
    final GrowableByteArray data;

    final int destFlowletID;

    final int destPartitionID;

    final int sourceSlaveID;

    final int destSlaveID;

    /**
     * Mind the argument order: the destination slave comes before flowlet and partition, and the
     * source slave comes last.
     */
    Bin(MessageType messageType, GrowableByteArray data, int destSlaveID, int destFlowletID, int destPartitionID, int sourceSlaveID) {
        this.messageType = messageType;
        this.data = data;
        this.destFlowletID = destFlowletID;
        this.destPartitionID = destPartitionID;
        this.sourceSlaveID = sourceSlaveID;
        this.destSlaveID = destSlaveID;
    }

    @Override
    public String toString() {
        return "[bin type: + " + messageType + " src:" + sourceSlaveID + " dst:" + destSlaveID +
                ":" + destFlowletID + ":" + destPartitionID + " bytes: " + data.size() + "]";
    }

}
