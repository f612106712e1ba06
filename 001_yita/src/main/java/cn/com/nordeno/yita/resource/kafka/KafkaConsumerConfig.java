/*
 * Reads Kafka consumer and ZooKeeper settings once from a Properties object into public final
 * fields. Each setting falls back to a fixed default when its key is absent. Values are read with
 * get and cast to Number, so they must be stored as numeric objects rather than strings. Only
 * zookeeper.connect has no default and stays null when missing.
 */
package cn.com.nordeno.yita.resource.kafka;

import java.util.Properties;

/**
 * This class parses and holds Kafka consumer configurations from
 * Kafka properties.
 *
 */
final class KafkaConsumerConfig {

  public final int socketTimeoutMs;

  public final int pollBufferSize;

  public final int maxOffsetNum;

  public final int zkSessionTimeoutMs;

  public final int zkConnectionTimeoutMs;

  public final int zkRetries;

  public final int zkRetryIntervalMs;

  public final String zkConnect;

  KafkaConsumerConfig(Properties kafkaProperties) {
    Object o = kafkaProperties.get("socket.timeout.ms");
    // When the key is missing, the socket timeout is 10 000 ms; an Integer 30000 stored under the
    // key yields 30000.
    this.socketTimeoutMs = o == null ? 10 * 1000 : ((Number) o).intValue();

    o = kafkaProperties.get("poll.buffer.size.byte");
    this.pollBufferSize = o == null ? 64 * 1024 : ((Number) o).intValue();

    o = kafkaProperties.get("max.offset.num");
    // Sets how many offsets an offset lookup asks for; PartitionConsumer uses only the first
    // offset returned.
    this.maxOffsetNum = o == null ? 1 : ((Number) o).intValue();

    o = kafkaProperties.get("zookeeper.session.timeout.ms");
    this.zkSessionTimeoutMs = o == null ? 20 * 1000 : ((Number) o).intValue();

    o = kafkaProperties.get("zookeeper.connection.timeout.ms");
    this.zkConnectionTimeoutMs = o == null ? 1 * 1000 : ((Number) o).intValue();

    o = kafkaProperties.get("zookeeper.retries");
    this.zkRetries = o == null ? 4 : ((Number) o).intValue();

    o = kafkaProperties.get("zookeeper.retry.interval.ms");
    // When the key is missing, RetryNTimes in PartitionConsumer waits 5 ms between ZooKeeper
    // retries.
    this.zkRetryIntervalMs = o == null ? 5 : ((Number) o).intValue();

    this.zkConnect = (String) kafkaProperties.get("zookeeper.connect");
  }

}
