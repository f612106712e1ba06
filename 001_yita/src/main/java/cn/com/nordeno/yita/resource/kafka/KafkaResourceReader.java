package cn.com.nordeno.yita.resource.kafka;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.util.TupleFieldRecordReader;

import java.util.Properties;

/**
 * The KafkaResourceReader reads records from the Kafka input topic through
 * the given KafkaReaderProvider.
 */
@InterfaceAudience.Public
public class KafkaResourceReader<K, V> extends ResourceReader<K, V> {
    private final KafkaReaderProvider<K, V> readerProvider;

    /**
     * Required constructor that initializes the resource input provider.
     *
     * @param inputProvider KafkaReaderProvider set to desired topic and properties
     */
    public KafkaResourceReader(KafkaReaderProvider<K, V> inputProvider) {
        super("KafkaResourceReader", inputProvider, new TupleFieldRecordReader(), null);
        // Reads back the provider passed to the superclass, typed, so property calls go to that
        // same instance.
        readerProvider = (KafkaReaderProvider<K, V>) getProvider();
    }

    /**
     * Returns a copy of current KafkaProperties settings from the provider.
     *
     * @return Properties object
     */
    public Properties getKafkaProperties() {
        // Returns a copy. Edits to it take effect only when passed to setKafkaProperties.
        return readerProvider.getKafkaProperties();
    }

    /**
     * Replaces the Kafka properties of the provider.
     *
     * @param props Properties
     */
    public void setKafkaProperties(Properties props) {
        readerProvider.setKafkaProperties(props);
    }

}
