package cn.com.nordeno.yita.resource.kafka;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionWriter;
import cn.com.nordeno.yita.resource.RecordWriter;
import cn.com.nordeno.yita.resource.ResourceWriter;
import cn.com.nordeno.yita.resource.tuple.Tuple;
import cn.com.nordeno.yita.resource.tuple.TupleRecordWriter;
import cn.com.nordeno.yita.resource.tuple.TupleWriter;
import cn.com.nordeno.yita.resource.tuple.TupleWriterProvider;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

/**
 * TupleWriterProvider implementation for writing to Kafka.
 * @param <K> key type
 * @param <V> value type
 */
@InterfaceAudience.Public
public class KafkaWriterProvider<K, V> extends KafkaProvider implements TupleWriterProvider<K,V> {

    // API
    public static final String REQUIRED_BROKER_LIST_PROP = "metadata.broker.list";

    public static final String DEFAULT_REQUEST_ACKS_PROP = "request.required.acks";
    public static final String DEFAULT_REQUEST_ACKS_VALUE = "1";

    public static final String DEFAULT_PRODUCER_TYPE_PROP = "producer.type";
    public static final String DEFAULT_PRODUCER_TYPE_VALUE = "async";

    public static final String DEFAULT_SERIALIZER_PROP = "serializer.class";
    public static final String DEFAULT_SERIALIZER_VALUE = "kafka.serializer.StringEncoder";

    private static final Properties defaultProperties = new Properties();
    static {
        // Defaults are leader acknowledgement, asynchronous sending and string encoding. Each is
        // applied only where the key is not already set.
        defaultProperties.setProperty(DEFAULT_REQUEST_ACKS_PROP, DEFAULT_REQUEST_ACKS_VALUE);
        defaultProperties.setProperty(DEFAULT_PRODUCER_TYPE_PROP, DEFAULT_PRODUCER_TYPE_VALUE);
        defaultProperties.setProperty(DEFAULT_SERIALIZER_PROP, DEFAULT_SERIALIZER_VALUE);
    }

    private Producer<K, V> producer;

    public KafkaWriterProvider(Properties props, String topic) {
        super(props, topic);
        // The caller's Properties object receives these defaults in place, because the base
        // constructor does not copy it.
        setDefaultProperties(defaultProperties);
    }

    @Override
    public void setKafkaProperties(Properties props) {
        super.setKafkaProperties(props);
        // Reapplied because the base setter replaces the properties with a plain copy that has no
        // defaults.
        setDefaultProperties(defaultProperties);
    }

    /**
     * Creates a writer for the given partition.
     *
     * @see cn.com.nordeno.yita.resource.ResourceProvider#newPartitionWriter(cn.com.nordeno.yita.Partition)
     */
    @Override
    @InterfaceAudience.Private
    public PartitionWriter<Tuple, K, V> newPartitionWriter(Partition partitionContext) {
        assert ResourceWriter.ResourceWriterPartition.class.isAssignableFrom(partitionContext.getClass());
        // All partition writers share the single producer, and the writer holds no state of its
        // own.
        return new KafkaPartitionWriter();
    }

    /**
     * Check to see if the specified writer is compatible with the KafkaWriterProvider.
     */
    @Override
    public boolean isCompatibleRecordWriter(RecordWriter<Tuple, K, V> consumer) {
        return TupleRecordWriter.class.isAssignableFrom(consumer.getClass());
    }

    /**
     * Initialize at the task level, call before starting any partitions.
     *
     * @see cn.com.nordeno.yita.resource.ResourceProvider#initialize(cn.com.nordeno.yita.Flowlet)
     */
    @Override
    @InterfaceAudience.Private
    public void initialize(Flowlet flowlet) {
        // make sure the current props are valid before proceeding
        validateProperties();
    }

    /**
     * Creates the Kafka producer from the current properties.
     *
     * @see cn.com.nordeno.yita.resource.ResourceProvider#prepare(cn.com.nordeno.yita.Flowlet,
     *      java.util.List)
     */
    @Override
    @InterfaceAudience.Private
    public void prepare(Flowlet flowlet, List<Partition> partitions) {
        // Relies on initialize having checked that the properties exist and contain the broker
        // list.
        ProducerConfig conf = new ProducerConfig(kafkaProperties);
        producer = new Producer<>(conf);
    }

    /**
     * Closes the Kafka producer.
     *
     * @see cn.com.nordeno.yita.resource.ResourceProvider#cleanup()
     */
    @Override
    @InterfaceAudience.Private
    public void cleanup() {
        // Assumes prepare created the producer.
        producer.close();
    }

    /**
     * Validates the properties: they must be set and must contain metadata.broker.list.
     */
    private void validateProperties() {
        if (kafkaProperties == null) {
            throw new IllegalArgumentException("Kafka properties not specified in constructor or using setKafkaProperties()");
        }

        // Only the key's presence is checked, not its value.
        if (!kafkaProperties.containsKey(REQUIRED_BROKER_LIST_PROP)) {
            throw new IllegalArgumentException("Required property " + REQUIRED_BROKER_LIST_PROP + " not specified");
        }
    }

    @InterfaceAudience.Private
    class KafkaPartitionWriter implements TupleWriter {
        @Override
        public void begin() throws IOException {
        }

        /**
         * Writes a tuple to kafka. tuple(0) holds the key and tuple(1) holds the value.
         *
         * @return 1
         */
        public int writeTuple(Tuple tuple) throws IOException {
            // Field 0 is the message key and field 1 the value.
            KeyedMessage data = new KeyedMessage(topic, tuple.get(0), tuple.get(1));
            producer.send(data);

            // Counts the message as written once it is handed to the producer. With producer.type
            // async, it may not have reached the broker yet.
            return 1;
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public int write(Object object) throws IOException {
            return writeTuple((Tuple) object);
        }
    }

}
