package cn.com.nordeno.yita.resource.kafka;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.AbstractProvider;

import java.util.Properties;

/**
 * The Kafka resource provider base class. This class controls the definition of the Kafka
 * input/output resource. It holds a KafkaProperties object that can be modified before the job
 * runs to override provider default settings or to set settings by passing additional properties that
 * are passed to the underlying Kafka API.
 *
 */
@InterfaceAudience.Public
public abstract class KafkaProvider extends AbstractProvider {
    String topic;
    Properties kafkaProperties = null;

    public KafkaProvider(Properties props, String topic) {
        if (topic == null) {
            throw new IllegalArgumentException("Required topic name not specified");
        }
        this.topic = topic;

        // Stored as given, not copied, so defaults applied later change the caller's object. The
        // value may be null until setKafkaProperties is called.
        this.kafkaProperties = props;
    }

    /**
     * Return a copy of the current Properties object.
     * @return copy of the Properties object set in the provider, or null if none is set
     */
    public Properties getKafkaProperties() {
        // Changes to the returned copy do not affect the provider.
        return copyProperties(kafkaProperties);
    }

    /**
     * Replaces the Kafka properties with a copy of the given object.
     * @param props Properties object to initialize the provider, must not be null
     */
    public void setKafkaProperties(Properties props) {
        // make sure the passed properties are usable
        if (props == null) {
            throw new IllegalArgumentException("Specified a null properties object");
        }
        kafkaProperties = copyProperties(props);
    }

    protected void setDefaultProperties(Properties defaultProps) {
        // apply defaults to any values the user left unset
        if (kafkaProperties != null) {
            // Only absent keys are filled, so values already set always win. Does nothing while no
            // properties are set.
            for (Object propKey : defaultProps.keySet()) {
                if (!kafkaProperties.containsKey(propKey)) {
                    kafkaProperties.put(propKey, defaultProps.get(propKey));
                }
            }
        }
    }

    private Properties copyProperties(Properties props) {
        Properties copiedProps = null;

        if (props != null) {
            // Shallow copy: keys and values are shared. Entries reachable only through the
            // source's defaults table are not copied, since keySet lists direct entries only.
            copiedProps = new Properties();
            for (Object propKey : props.keySet()) {
                copiedProps.put(propKey, props.get(propKey));
            }
        }

        return copiedProps;
    }
}
