package cn.com.nordeno.yita.bin.spi;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.runtime.messaging.MessageDispatcher;

import java.io.OutputStream;

/**
 * OutputConnector is an interface used by a YitaSlave to send
 * messages to other YitaSlaves in a workflow execution.
 * 
 * The data flow between YitaSlave is determined by the
 * Relation between the stages they are responsible for.
 * The source stage is the stage whose data flows from, and the
 * target stage is the stage whose data flows to.
 */
@InterfaceAudience.Private
public interface OutputConnector
{
    /**
     * Unlike InputConnector.open, this takes no receiver. This side only writes, through streams
     * obtained from getOutputStream.
     */
    public void open() throws Exception;

    /**
     * Counterpart to open. Streams are requested per message type, sending flow thread, target
     * flowlet and partition.
     */
    public void close() throws Exception;

    /**
     * Creates an OutputStream for sending data.
     *
     * @param type The type of message to be sent.
     * @param flowThreadId The id of the flow thread that sends the data.
     * @param flowletId The id of the target flowlet.
     * @param partitionId The id of the partition to send the data to.
     *
     * @return An OutputStream to write data to.
     */
    public OutputStream getOutputStream(MessageDispatcher.MessageType type, int flowThreadId, int flowletId, int partitionId) throws Exception;
}
