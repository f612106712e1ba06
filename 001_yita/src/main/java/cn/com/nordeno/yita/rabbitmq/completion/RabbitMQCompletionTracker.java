/*
 * Shares sent-key records between slaves over RabbitMQ broadcasts for completion tracking.
 * beginTracking must run first: it takes the controller proxy and its TrackingMatrix, opens a
 * channel and registers a BroadcastConsumer under this slave's ID. sendSentKeys broadcasts a key
 * buffer tagged with source flowlet, source partition and destination flowlet headers. Each
 * consumer that receives it stores a copy in its TrackingMatrix at those three coordinates and
 * notifies the controller, and getSentKeys reads that matrix back. stopTracking cancels the
 * consumer, which deregisters itself when the broker confirms.
 */
package cn.com.nordeno.yita.rabbitmq.completion;

import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.completion.ControllerProxy;
import cn.com.nordeno.yita.completion.TrackingMatrix;
import cn.com.nordeno.yita.completion.spi.CompletionTracker;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.rabbitmq.RabbitMQConnection;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
class RabbitMQCompletionTracker implements CompletionTracker {
  protected static final Logger log = LoggerFactory.getLogger(RabbitMQCompletionTracker.class);
  private final RabbitMQConnection connection;
  private final int slaveId;

  /**
   * Set by beginTracking. Until then deliveries are ignored, and getSentKeys throws
   * NullPointerException because trackingMatrix is still null.
   */
  private ControllerProxy controller;
  private TrackingMatrix trackingMatrix;
  private Channel channel;

  RabbitMQCompletionTracker(RabbitMQConnection connection, int slaveId) throws IOException {
    assert(connection != null);
    this.connection = connection;
    this.slaveId = slaveId;
  }

  @Override
  public void beginTracking(ControllerProxy proxy) throws Exception {
    this.controller = proxy;
    this.trackingMatrix = proxy.getTrackingMatrix();
    // This one channel serves both the broadcast consumer and every broadcast sent by
    // sendSentKeys.
    this.channel = connection.newChannel();

    connection.setBroadcastConsumer(slaveId, new BroadcastConsumer(channel));
  }

  @Override
  public void stopTracking() throws Exception {
    connection.cancelBroadcastConsumer(slaveId);
  }

  @Override
  public void sendSentKeys(int srcFlowletID, int srcPartitionID, int dstFlowletID, ByteBuffer keys) throws Exception {
    Map<String, Object> headers = new HashMap<String, Object>();
    headers.put("sid", srcFlowletID);
    headers.put("pid", srcPartitionID);
    headers.put("did", dstFlowletID);
    AMQP.BasicProperties.Builder propertiesBuilder = MessageProperties.BASIC.builder();
    propertiesBuilder.headers(headers);

    // Only the bytes between position and limit are broadcast; the buffer itself is not moved.
    log.trace("{}: CAST ({}:{} -> {}): [bytes: {} pos: {} limit: {}]",
        YITA.getInstance(), srcFlowletID, srcPartitionID, dstFlowletID,
        keys.remaining(), keys.position(), keys.limit());

    // Copying through a duplicate leaves the caller's buffer unmoved. For example, with position 4
    // and limit 20, the 16 bytes at indexes 4 to 19 are sent, and keys still has position 4
    // afterwards.
    byte[] bytes = new byte[keys.remaining()];
    keys.duplicate().get(bytes);
    connection.broadcast(channel, propertiesBuilder, bytes);
  }

  @Override
  public ByteBuffer getSentKeys(int srcFlowletID, int srcPartitionID, int dstFlowletID) throws Exception {
    return trackingMatrix.get(ByteBuffer.class, srcFlowletID, srcPartitionID, dstFlowletID);
  }

  private final class BroadcastConsumer extends DefaultConsumer {

    private BroadcastConsumer(Channel channel) {
      super(channel);
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
        throws IOException {
      // Broadcasts that arrive before beginTracking sets the controller are dropped without any
      // log entry.
      if (controller != null) {
        Map<String, Object> headers = properties.getHeaders();

        int srcFlowletID = (Integer)headers.get("sid");
        int srcPartitionID = (Integer)headers.get("pid");
        int dstFlowletID = (Integer)headers.get("did");

        // NB: be sure to copy bytes over.
        ByteBuffer keys = ByteBuffer.wrap(Arrays.copyOf(body, body.length));
        log.trace("{}: RECV ({}:{} -> {}): [bytes: {} pos: {} limit: {}]",
            YITA.getInstance(), srcFlowletID, srcPartitionID, dstFlowletID,
            keys.remaining(), keys.position(), keys.limit());

        trackingMatrix.set(keys, srcFlowletID, srcPartitionID, dstFlowletID);
        // The controller is given only the destination flowlet; the keys themselves stay in the
        // matrix for getSentKeys.
        controller.receivedSentKeys(dstFlowletID);
      }
    }

    @Override
    public void handleCancelOk(String consumerTag) {
      // Called after the broker confirms the cancel from stopTracking, so this slave's consumer
      // entry is removed from the connection only at that point.
      connection.removeBroadcastConsumer(slaveId);
    }
  }
}
