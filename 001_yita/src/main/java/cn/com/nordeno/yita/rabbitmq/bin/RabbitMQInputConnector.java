/*
 * Receives key-value messages from RabbitMQ and hands them to the framework's MessageReceiver.
 * open stores the receiver and close clears it. startListening registers a DeliveryConsumer for a
 * flowlet on the shared connection, and stopListening cancels it; the consumer removes its own
 * registration once the broker confirms the cancel. Deliveries that arrive while no receiver is
 * set are logged and dropped.
 */
package cn.com.nordeno.yita.rabbitmq.bin;

import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.bin.MessageReceiver;
import cn.com.nordeno.yita.bin.spi.InputConnector;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.rabbitmq.RabbitMQConnection;
import cn.com.nordeno.yita.runtime.messaging.MessageDispatcher.MessageType;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
class RabbitMQInputConnector implements InputConnector {
  protected static final Logger log = LoggerFactory.getLogger(RabbitMQInputConnector.class);
  private final RabbitMQConnection connection;

  /**
   * Volatile because open and close write it on the caller's thread, while handleDelivery reads it
   * on the RabbitMQ client's consumer dispatch thread.
   */
  private volatile MessageReceiver receiver = null;

  RabbitMQInputConnector(RabbitMQConnection connection) {
    assert(connection != null);
    this.connection = connection;
  }

  @Override
  public void open(MessageReceiver receiver) throws Exception {
    this.receiver = receiver;
  }

  @Override
  public void close() throws Exception {
    receiver = null;
  }

  @Override
  public void startListening(int flowletID, int partitionID) throws Exception {
    // partitionID is not used here: the consumer is registered per flowlet, and each message's
    // partition is read from its headers instead.
    Channel channel = connection.getChannel();
    connection.setKeyValueConsumer(flowletID, new DeliveryConsumer(flowletID, channel));
  }

  @Override
  public void stopListening(int flowletID, int partitionID) throws Exception {
    connection.cancelKeyValueConsumer(flowletID);
  }

  private final class DeliveryConsumer extends DefaultConsumer {
    int flowletID;

    private DeliveryConsumer(int flowletID, Channel channel) {
      super(channel);
      this.flowletID = flowletID;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
      Map<String, Object> headers = properties.getHeaders();

      // These headers match those the output connector's streams set. A missing header makes the
      // Integer unboxing throw NullPointerException inside the consumer callback.
      int flowletID = (Integer)headers.get("fid");
      int partitionID = (Integer)headers.get("pid");
      int nodeID  = (Integer)headers.get("nid");
      int typeID  = (Integer)headers.get("type");

      // Read the volatile field once, so a concurrent close cannot null it between the check and
      // the call.
      MessageReceiver currentReceiver = receiver;
      if (currentReceiver != null) {
        if (log.isTraceEnabled()) {
          log.trace("{}: RECV {} [bytes: {}] (meta: {})",
              YITA.getInstance(), MessageType.fromCode(typeID), body.length, headers);
        }
        currentReceiver.receiveMessage(typeID, body, flowletID, partitionID, nodeID);
      } else {
        log.warn("OutputConnecter received a message before a messageReceiver was set. This can result in unprocessed messages.");
      }
    }

    @Override
    public void handleCancelOk(String consumerTag) {
      // Runs after the broker confirms the cancel requested by stopListening, so the connection
      // drops this flowlet's consumer entry only at that point.
      connection.removeKeyValueConsumer(flowletID);
    }
  }
}
