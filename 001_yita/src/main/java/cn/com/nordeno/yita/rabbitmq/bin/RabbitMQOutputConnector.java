package cn.com.nordeno.yita.rabbitmq.bin;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.PartitionAllocation;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.rabbitmq.RabbitMQConnection;
import cn.com.nordeno.yita.runtime.messaging.MessageDispatcher.MessageType;
import cn.com.nordeno.yita.util.GrowableByteArray;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
class RabbitMQOutputConnector implements OutputConnector {
  protected static final Logger log = LoggerFactory.getLogger(RabbitMQOutputConnector.class);
  private final RabbitMQConnection connection;
  /**
   * Indexed [flow thread][flowlet ID][partition ID]; flowlet IDs must be below the workflow's
   * flowlet count.
   */
  private final MessageOutputStream streams[][][];

  RabbitMQOutputConnector(RabbitMQConnection connection, YitaSlave slave) {
    assert(connection != null);
    assert(slave != null);

    this.connection = connection;

    String jobID = RabbitMQConnection.getJobIdentifier(slave);
    Workflow workflow = slave.getCurrentWorkflow();
    PartitionAllocation allocations = workflow.getPartitionAllocation();
    int threadCount = workflow.getThreadCount();

    int nodeID = slave.getID();
    // The partition dimension is left empty here because each flowlet has its own partition count.
    streams = new MessageOutputStream[threadCount][workflow.getFlowletCount()][];
    for(int fth = 0; fth < threadCount; fth++) {
      for(Flowlet flowlet : workflow) {
        int flowletID = flowlet.getId();
        int partitionCount = flowlet.getPartitionCount();
        streams[fth][flowletID] = new MessageOutputStream[partitionCount];

        for(int partitionID = 0; partitionID < partitionCount; partitionID++) {
          int receiverSlave = allocations.getAllocation(flowletID, partitionID);
          // Messages route by job, receiving slave and flowlet, e.g. job "j1", slave 3, flowlet 2
          // gives "j1.3.2". The partition travels only in the "pid" header, so all partitions of a
          // flowlet on one slave share a key.
          String routingKey = jobID + "." + receiverSlave + "." + flowletID;
          streams[fth][flowletID][partitionID] = new MessageOutputStream(fth, flowletID, partitionID, nodeID, routingKey);
        }
      }
    }
  }

  @Override
  public void open() throws Exception {
  }

  @Override
  public void close() throws Exception {
  }


  @Override
  public OutputStream getOutputStream(MessageType type, int flowThreadID, int flowletID, int partitionID) throws Exception {
    // Switching the type flushes bytes buffered under the previous type first, so one message
    // never mixes types.
    return streams[flowThreadID][flowletID][partitionID].setMessageType(type);
  }

  private class MessageOutputStream extends OutputStream {
    /**
     * This map is changed in place by setMessageType and put back on the builder each time.
     */
    private final Map<String, Object> headers = new HashMap<String, Object>();
    private final String routingKey;
    private final int flowThreadID;
    private final AMQP.BasicProperties.Builder propertiesBuilder = MessageProperties.BASIC.builder();

    private GrowableByteArray buffer = null;

    MessageOutputStream(int flowThreadID, int flowletID, int partitionID, int nodeID, String routingKey) {
      this.flowThreadID = flowThreadID;
      this.routingKey = routingKey;

      headers.put("fid", flowletID);
      headers.put("pid", partitionID);
      headers.put("nid", nodeID);
      // Placeholder type until getOutputStream sets the real one.
      headers.put("type", MessageType.KV.getCode());
      propertiesBuilder.headers(headers);
    }

    /**
     * Writes a byte to the output buffer.
     *
     * The GrowableByteArray is lazily allocated so that we don't necessarily allocate the buffer until we actually
     *   write data.
     *
     * @param b the byte to append to the buffer.
     * @throws IOException if an IO exception occurs
     */
    @Override
    public void write(int b) throws IOException {
      // A stream that is never written allocates nothing, and a later flush sends nothing.
      if (buffer == null) {
        buffer = new GrowableByteArray(32 * 1024);
      }
      buffer.write((byte) b);
    }

    /**
     * Writes a byte[] to the output buffer.
     *
     * @param b the array of bytes to append to the buffer.
     * @param off the offset in the array to start
     * @param len the number of bytes to read from the array
     */
    @Override
    public void write(byte[] b, int off, int len) {
      if (buffer == null) {
        buffer = new GrowableByteArray(32 * 1024);
      }
      buffer.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
      flush();
    }

    @Override
    public void flush() throws IOException {
      if (buffer == null) {
        return;
      }

      if (log.isTraceEnabled()) {
        log.trace("{}: SEND [bytes: {}] (meta: {})",
            YITA.getInstance(), buffer.size(), headers);
      }

      // The whole buffer goes out as one message. Clearing it afterwards makes the next write
      // start a new message.
      connection.send(flowThreadID, routingKey, propertiesBuilder, buffer.toArray());
      buffer = null;
    }

    /**
     * Set the message type to be sent.
     *
     * @param messageType the type of the following messages
     * @return this output stream
     * @throws IOException if flushing pending data fails
     */
    private MessageOutputStream setMessageType(MessageType messageType) throws IOException {
      //sanity check:
      if (buffer != null) {
        flush();
      }
      headers.put("type", messageType.getCode());
      propertiesBuilder.headers(headers);
      return this;
    }
  }
}
