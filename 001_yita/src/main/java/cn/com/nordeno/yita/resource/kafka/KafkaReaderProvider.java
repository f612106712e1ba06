package cn.com.nordeno.yita.resource.kafka;

import cn.com.nordeno.yita.resource.tuple.TupleReaderProvider;

import java.util.Properties;

/**
 * Base for Kafka readers. The properties object is kept as given, and no reader defaults are
 * applied at this level.
 */
public abstract class KafkaReaderProvider<K, V> extends KafkaProvider implements TupleReaderProvider<K, V> {

    /**
     * Creates a Kafka reader provider instance.
     *
     * @param kafkaProps Properties object of legal Kafka property settings
     * @param inputTopic Kafka topic set to read from
     * @throws java.lang.IllegalArgumentException topic is null
     */
    public KafkaReaderProvider(Properties kafkaProps, String inputTopic) {
        // A null topic throws IllegalArgumentException, while a null property set is accepted.
        super(kafkaProps, inputTopic);
    }

}
