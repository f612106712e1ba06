/*
 * Reads one topic partition with the Kafka low-level SimpleConsumer and finds the partition leader
 * through ZooKeeper, using a Curator client started in the constructor. initialize() must run
 * before fetch(): it looks up the leader, opens the consumer and sets offset to the earliest
 * available message. Each fetch() asks for up to pollBufferSize bytes starting at offset, decodes
 * each message's key and value into the waiting list it is given, and advances offset. On an
 * out-of-range error it jumps to the latest offset. On any other error it drops the connection and
 * finds the leader again, so the next fetch reconnects.
 */
package cn.com.nordeno.yita.resource.kafka;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import kafka.api.FetchRequest;
import kafka.api.FetchRequestBuilder;
import kafka.api.OffsetRequest;
import kafka.api.PartitionOffsetRequestInfo;
import kafka.common.ErrorMapping;
import kafka.common.TopicAndPartition;
import kafka.javaapi.FetchResponse;
import kafka.javaapi.OffsetResponse;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.message.MessageAndOffset;
import kafka.serializer.Decoder;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ConsumerCoordination} that coordinates with Kafka to consume data from a
 * partition of a broker leader.
 *
 */
class PartitionConsumer<K, V> extends ConsumerCoordination {
  private static final Logger LOG = LoggerFactory.getLogger(PartitionConsumer.class);
  private final int partitionId;
  private final String clientId;
  private final Decoder<K> keyDecoder;
  private final Decoder<V> valueDecoder;
  private final String partitionPath;
  private final String brokerIdsPath;

  private CuratorFramework curator = null;

  private SimpleConsumer consumer = null;

  /**
   * Next offset to fetch: set by initialize, moved past each consumed message, and reset to the
   * latest offset after an out-of-range error.
   */
  private long offset;

  /**
   * Current partition leader; it is replaced after a failed fetch while consumer is nulled, so the
   * next fetch connects to the new address.
   */
  private BrokerAddress leader;

  public PartitionConsumer(Properties kafkaProperties, String topic,
                           Decoder<K> keyDecoder, Decoder<V> valueDecoder, int partitionId) {
    super(kafkaProperties, topic);

    this.partitionId = partitionId;
    // Names this partition's requests to the broker; topic "t" with partition 3 gives
    // "client_t_3".
    this.clientId = "client_" + topic + "_" + partitionId;
    this.keyDecoder = keyDecoder;
    this.valueDecoder = valueDecoder;

    // ZooKeeper roots for partition state and broker registrations; findLeader appends the
    // partition id plus "/state", or the leader's broker id.
    this.partitionPath = "/brokers/topics/" + topic + "/partitions/";
    this.brokerIdsPath = "/brokers/ids/";

    try {
      // The client is started here, before initialize, because findLeader reads ZooKeeper both on
      // the first lookup and after every leader failure.
      this.curator = CuratorFrameworkFactory.newClient(consumerConfig.zkConnect,
        consumerConfig.zkSessionTimeoutMs, consumerConfig.zkConnectionTimeoutMs,
        new RetryNTimes(consumerConfig.zkRetries, consumerConfig.zkRetryIntervalMs));
      this.curator.start();
    } catch (Exception ex) {
      LOG.error("unable to connect to zookeeper for curator of consumer {}", partitionId);
      throw ex;
    }
  }

  @Override
  protected void initialize() throws Exception {
    leader = findLeader();
    // The consumer must exist before fetchOffset, because the offset lookup is sent through it.
    consumer = new SimpleConsumer(leader.host, leader.port,
      consumerConfig.socketTimeoutMs, consumerConfig.pollBufferSize, clientId);
    // we always start consuming from the earliest offset
    offset = fetchOffset(OffsetRequest.EarliestTime());
  }

  @Override
  protected void fetch(LinkedList<WaitingEntry> waitingList) throws Exception {
    // the consumer is reset after a broker leader failure
    if (null == consumer) {
      consumer = new SimpleConsumer(leader.host, leader.port,
        consumerConfig.socketTimeoutMs, consumerConfig.pollBufferSize, clientId);
    }

    FetchRequest req = new FetchRequestBuilder().clientId(clientId)
      .addFetch(topicName, partitionId,
        offset, consumerConfig.pollBufferSize).build();
    FetchResponse response = consumer.fetch(req);

    if (response.hasError()) {
      if (response.errorCode(topicName, partitionId)
        == ErrorMapping.OffsetOutOfRangeCode()) {
        LOG.warn("poll message from an out of range offset for partition {}.", partitionId);
        // Moving to the latest offset skips to new data; returning adds no entries, and the next
        // fetch starts from the new position.
        offset = fetchOffset(OffsetRequest.LatestTime());
        return;
      }
      LOG.warn("broker leader failed, reconnect to a new broker leader for partition {}.", partitionId);
      // Any other error is treated as a leader failure: the consumer is closed and nulled, so the
      // check at the top of the next fetch reopens it against the leader found here.
      consumer.close();
      consumer = null;
      leader = findLeader();
      return;
    }

    Iterator<MessageAndOffset> messageAndOffsetIterator =
      response.messageSet(topicName, partitionId).iterator();
    while (messageAndOffsetIterator.hasNext()) {
      MessageAndOffset messageAndOffset = messageAndOffsetIterator.next();
      // Messages below the requested offset are skipped, so nothing before the current position is
      // emitted twice.
      if (messageAndOffset.offset() < offset) {
        LOG.warn("invalid offset access for partition {}, which is lower than start point.", partitionId);
        continue;
      }
      // nextOffset is one past this message, so after offset 41 the next fetch starts at 42.
      offset = messageAndOffset.nextOffset();
      ByteBuffer payload = messageAndOffset.message().payload();
      ByteBuffer key = messageAndOffset.message().key();
      // The payload is copied into a plain array because the decoders take byte arrays.
      byte[] payloadBytes = new byte[payload.limit()];
      payload.get(payloadBytes);
      // a keyless message has no key buffer: its key is null, as the new consumer gives it
      Object k = null;
      if (key != null) {
        byte[] keyBytes = new byte[key.limit()];
        key.get(keyBytes);
        k = keyDecoder.fromBytes(keyBytes);
      }
      // Entries are appended in offset order, so the waiting list keeps the partition's order.
      waitingList.add(new WaitingEntry(k, valueDecoder.fromBytes(payloadBytes)));
    }
  }

  @Override
  public void close() {
    // Each resource is nulled after closing, so a second close does nothing.
    if (null != consumer) {
      consumer.close();
      consumer = null;
    }
    if (null != curator) {
      curator.close();
      curator = null;
    }
  }

  private BrokerAddress findLeader() throws Exception {
    Map<String, Object> stateMap;
    try {
      // The state node holds JSON whose "leader" field is the leader's broker id; any read or
      // parse failure is rethrown as a generic Exception.
      byte[] data = curator.getData().forPath(partitionPath + partitionId + "/state");
      stateMap = (Map<String, Object>)JSONValue.parse(new String(data, "UTF-8"));
    } catch (Exception ex) {
      LOG.error("failed to get leader for partition {}", partitionId);
      throw new Exception("failed to get leader for partition.");
    }
    int leaderId = ((Number) stateMap.get("leader")).intValue();
    // A leader id of -1 is rejected with an exception instead of being looked up as a broker.
    if (leaderId == -1) {
      LOG.error("unable to get broker leader of topic partition ({}, {})", topicName, partitionId);
      throw new Exception("unable to get broker leader of topic partition.");
    }

    byte[] brokerInfo = curator.getData().forPath(brokerIdsPath + leaderId);
    Map<String, Object> brokerMap = (Map<String, Object>) JSONValue.parse(new String(brokerInfo, "UTF-8"));
    // Broker registration JSON such as {"host":"b1","port":9092} gives BrokerAddress("b1", 9092).
    return new BrokerAddress((String) brokerMap.get("host"), ((Number) brokerMap.get("port")).intValue());
  }

  /**
   * whichTime is EarliestTime or LatestTime. Only the first returned offset is used, so
   * maxOffsetNum must be at least 1. On a broker error this throws, and the current offset is
   * kept.
   */
  private long fetchOffset(long whichTime) {
    TopicAndPartition topicAndPartition = new TopicAndPartition(topicName, partitionId);
    Map<TopicAndPartition, PartitionOffsetRequestInfo> requestInfo = new HashMap<>();
    requestInfo.put(topicAndPartition,
      new PartitionOffsetRequestInfo(whichTime, consumerConfig.maxOffsetNum));
    kafka.javaapi.OffsetRequest request = new kafka.javaapi.OffsetRequest(requestInfo,
      kafka.api.OffsetRequest.CurrentVersion(), clientId);
    // This goes over the current consumer, which must already be open.
    OffsetResponse offsetsBefore = consumer.getOffsetsBefore(request);
    if (offsetsBefore.hasError()) {
      short errorCode = offsetsBefore.errorCode(topicName, partitionId);
      LOG.error("seek for data offset failed for topic partition ({}, {}), error code {}.",
          topicName, partitionId, errorCode);
      throw new IllegalStateException("seek for data offset failed for topic partition, error code "
          + errorCode + ".");
    }
    return offsetsBefore.offsets(topicName, partitionId)[0];
  }

  private class BrokerAddress {
    String host;
    int port;

    private BrokerAddress(String host, int port) {
      this.host = host;
      this.port = port;
    }
  }
}
