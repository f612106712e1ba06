package cn.com.nordeno.yita.resource.kafka;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceWriter;
import cn.com.nordeno.yita.resource.util.SimpleTupleRecordWriter;

import java.util.Properties;

@InterfaceAudience.Public
public class KafkaResourceWriter<K, V> extends ResourceWriter<K, V> {
    private final KafkaWriterProvider<K, V> writerProvider;

    /**
     * Basic write to kafka topic with default producer settings.
     *
     * @param outputTopic Kafka topic string
     */
    public KafkaResourceWriter(String outputTopic) {
        // With null properties the provider has no settings, so initialize fails unless
        // setKafkaProperties is called first.
        this(null, outputTopic);
    }

    /**
     * Custom Properties object for customizing the producer configuration. Default
     * settings will be put in the provider if not already specified.
     */
    public KafkaResourceWriter(Properties props, String outputTopic) {
        super("KafkaWriter", new KafkaWriterProvider(props, outputTopic), new SimpleTupleRecordWriter());
        writerProvider = (KafkaWriterProvider<K, V>) getProvider();
    }


    public Properties getKafkaProperties() {
        return writerProvider.getKafkaProperties();
    }

    /**
     * Replaces the Kafka properties, applying defaults for those not set.
     */
    public void setKafkaProperties(Properties props) {
        // The provider stores a copy and then fills in the producer defaults.
        writerProvider.setKafkaProperties(props);
    }

}
