/*
 * Supplies per-partition tuple readers for a Kafka topic, creating one PartitionConsumer for each
 * flowlet partition. initialize checks that the properties contain zookeeper.connect and puts a
 * DefaultDecoder in place of any decoder not set through setDecoders, so setDecoders has to come
 * first. A reader's begin starts its PartitionConsumer, and each read passes a tuple to the
 * coordination's emit. If either step throws, the coordination is closed and the error is rethrown
 * as an IOException that keeps only the message. Only TupleRecordReader and no framer are
 * accepted.
 */
package cn.com.nordeno.yita.resource.kafka;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.tuple.Tuple;
import cn.com.nordeno.yita.resource.tuple.TupleReader;
import cn.com.nordeno.yita.resource.tuple.TupleRecordReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.serializer.Decoder;
import kafka.serializer.DefaultDecoder;
import kafka.utils.VerifiableProperties;

/**
 * A reader provider for input from a Kafka channel using a simple consumer per partition.
 *
 */
@InterfaceAudience.Public
public class SimpleConsumerKafkaReaderProvider<K, V> extends KafkaReaderProvider<K, V> {
  public static final String REQUIRED_CONNECT_PROP = "zookeeper.connect";

  private Decoder<K> keyDecoder = null;
  private Decoder<V> valueDecoder = null;

  public SimpleConsumerKafkaReaderProvider(Properties kafkaProperties, String topic) {
    super(kafkaProperties, topic);
  }

  public void setDecoders(Decoder<K> keyDecoder, Decoder<V> messageDecoder) {
    // A null argument keeps the current decoder, so one decoder can be set alone.
    if (keyDecoder != null) this.keyDecoder = keyDecoder;
    if (messageDecoder != null) this.valueDecoder = messageDecoder;
  }

  @Override
  @InterfaceAudience.Private
  public TupleKafkaReader newPartitionReader(Partition partition) {
    // This check runs only when assertions are enabled.
    assert ResourceReader.ResourceReaderPartition.class.isAssignableFrom(partition.getClass());
    // The flowlet partition id is used as the Kafka partition id, so flowlet partition i reads
    // Kafka partition i.
    return new TupleKafkaReader(kafkaProperties, topic, keyDecoder, valueDecoder, partition.getId());
  }

  @Override
  public boolean isCompatibleRecordReader(RecordReader<Tuple, K, V> producer) {
    return TupleRecordReader.class.isAssignableFrom(producer.getClass());
  }

  @Override
  public boolean isCompatibleFramer(Framer<? super ReaderProvider<Tuple, K, V>> framer) {
    // The only compatible framer is no framer.
    return framer == null;
  }

  @Override
  @InterfaceAudience.Private
  public void initialize(Flowlet flowlet) {
    initDecoders();
    checkProperties();
  }

  @Override
  @InterfaceAudience.Private
  public Map<Integer, List<? extends FragmentInfo>> allocateFragments(Collection<? extends FragmentInfo> fragments,
                                                                      Flowlet flowlet) {
    // return a map where each flowlet partition gets a single fragment info
    Map<Integer, List<? extends FragmentInfo>> map = new HashMap<>();
    // The fragments passed in are ignored; with 3 partitions the map is {0:[f], 1:[f], 2:[f]},
    // each f an empty anonymous FragmentInfo.
    for (int i = 0; i < flowlet.getPartitionCount(); i++) {
      ArrayList<FragmentInfo> list = new ArrayList<>();
      list.add(new FragmentInfo() {});
      map.put(i, list);
    }
    return map;
  }

  @Override
  @InterfaceAudience.Private
  public void cleanup() {
    // nothing to do here
  }

  private void initDecoders() {
    if (keyDecoder == null) {
      // DefaultDecoder yields raw byte arrays, so K is expected to be byte[] when no key decoder
      // was set.
      keyDecoder = (Decoder<K>) new DefaultDecoder(new VerifiableProperties());
    }
    if (valueDecoder == null) {
      valueDecoder = (Decoder<V>) new DefaultDecoder(new VerifiableProperties());
    }
  }

  private void checkProperties() {
    if (kafkaProperties == null) {
      throw new IllegalArgumentException(
        "Kafka properties not specified in constructor or using setKafkaProperties()");
    }

    // Only the presence of the key is checked, not its value.
    if (!kafkaProperties.containsKey(REQUIRED_CONNECT_PROP)) {
      throw new IllegalArgumentException("Required property " + REQUIRED_CONNECT_PROP + " not specified");
    }
  }

  @InterfaceAudience.Private
  private class TupleKafkaReader implements TupleReader {
    private ConsumerCoordination coordination;

    TupleKafkaReader(Properties properties, String topic,
                     Decoder<K> keyDecoder, Decoder<V> valueDecoder, int partitionId) {
      // Building the PartitionConsumer already starts its ZooKeeper client, so a connection exists
      // from reader creation onward.
      coordination = new PartitionConsumer<>(properties, topic, keyDecoder, valueDecoder, partitionId);
    }

    @Override
    public void begin(FragmentInfo fragment) throws IOException {
      // simple consumer cannot accept a fragment
      try {
        // Finds the leader, opens the broker connection and sets the start offset to the earliest
        // one.
        coordination.initialize();
      } catch (Exception e) {
        // Closing here releases the ZooKeeper and broker connections of a reader that failed to
        // start.
        coordination.close();
        throw new IOException(e.getMessage());
      }
    }

    @Override
    public FragmentInfo getFragmentForKey(Object key) {
      return null;
    }

    public int emitTuple(Tuple tuple) throws IOException {
      try {
        coordination.emit(tuple);
      } catch (Exception e) {
        coordination.close();
        throw new IOException(e.getMessage());
      }
      // Returns 0 when tuple.count() is zero after emit, and 1 otherwise.
      return tuple.count() == 0 ? 0 : 1;
    }

    @Override
    public void end() throws IOException {
      // do nothing
    }

    @Override
    public void close() throws IOException {
      coordination.close();
    }

    @Override
    public int getValue(Object o, Object o1) throws IOException {
      // Keyed lookup goes to emitWithKey, which always returns -1.
      return emitWithKey((Tuple) o, (K) o1);
    }

    public int emitWithKey(Tuple tuple, K key) throws IOException {
      // not implemented
      return -1;
    }

    @Override
    public int read(Object o) throws IOException {
      // The reader is called with a Tuple, so the argument is cast directly.
      return emitTuple((Tuple) o);
    }
  }
}
