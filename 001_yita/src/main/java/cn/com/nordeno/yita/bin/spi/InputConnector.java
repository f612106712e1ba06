package cn.com.nordeno.yita.bin.spi;

import cn.com.nordeno.yita.bin.MessageReceiver;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * InputConnector is an interface used by a YitaSlave to receive
 * messages from other YitaSlaves in a workflow execution.
 * 
 * The data flow between YitaSlave is determined by the
 * Relation between the stages they are responsible for.
 * The source stage is the stage whose data flows from, and the
 * target stage is the stage whose data flows to.
 */
@InterfaceAudience.Private
public interface InputConnector
{
    /**
     * Opens the connector.
     * 
     * @param receiver The MessageReceiver instance to relay data messages to.
     */
    public void open(MessageReceiver receiver) throws Exception;

    /**
     * Counterpart to open(receiver), which supplies the MessageReceiver that incoming data
     * messages are relayed to.
     */
    public void close() throws Exception;

    /**
     * Listening is requested per flowlet and partition. Unlike OutputConnector.getOutputStream, no
     * flow thread is given.
     */
    public void startListening(int flowletId, int partitionId) throws Exception;

    public void stopListening(int flowletId, int partitionId) throws Exception;
}
