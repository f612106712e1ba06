/*
 * Builds Kafka partition readers for a flowlet, each wrapping its own NewConsumerCoordination and
 * so its own KafkaConsumer. initialize fills unset deserializers with ByteArrayDeserializer,
 * requires bootstrap.servers and group.id, and turns off auto-commit in the shared config.
 * allocateFragments hands each flowlet partition a single empty fragment, since the coordination
 * picks Kafka partitions itself. readTuple commits when the timer is due, polls when the buffer is
 * empty and emits at most one tuple per call. The ack methods forward completion, timeout and sort
 * requests to the coordination.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.CommitFailedException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Kafka reader provider based on the new Kafka consumer API.
 */
@InterfaceAudience.Public
public class NewConsumerKafkaReaderProvider<K,V>
    extends KafkaReaderProvider<K, V> {

    /**
     * Null until setDeserializer or initialize. KafkaPartitionReader captures them at construction, so
     * they must be set before newPartitionReader.
     */
    Deserializer<K> keyDeserializer = null;
    Deserializer<V> valueDeserializer = null;
    /**
     * Shared with every reader's coordination; each consumer reads its Kafka properties from here.
     */
    KafkaReaderConfig config;

    /**
     * The superclass receives config's properties as they stand now; later reads and writes go
     * through config.
     */
    public NewConsumerKafkaReaderProvider(KafkaReaderConfig config, String topic){
        super(config.getKafkaProperties(), topic);
        this.config = config;
    }

    @Override
    public Properties getKafkaProperties() {
        return config.getKafkaProperties();
    }

    @Override
    public void setKafkaProperties(Properties kafkaProperties){
        config.setKafkaProperties(kafkaProperties);
    }

    /**
     * Sets a custom deserializer for the Kafka key and value objects. If unset,
     * uses a default ByteArrayDeserializer so produces byte[] objects.
     */
    public void setDeserializer(Deserializer<K> keyDeserializer,
                                      Deserializer<V> valueDeserializer) {
        // A null argument leaves the current deserializer in place instead of clearing it.
        if(keyDeserializer != null)
            this.keyDeserializer = keyDeserializer;
        if(valueDeserializer != null)
            this.valueDeserializer = valueDeserializer;
    }

    @Override
    @InterfaceAudience.Private
    public NewConsumerKafkaReaderProvider<K,V>.KafkaPartitionReader newPartitionReader(Partition partition) {
        // This holds only when the partition's runtime class is ResourceReaderPartition or a
        // subtype of it. It is checked only with assertions enabled.
        assert(ResourceReader.ResourceReaderPartition.class.isAssignableFrom(
                partition.getClass()));
        // Each call builds a new KafkaConsumer, so every reader owns its own consumer.
        return new KafkaPartitionReader(partition);
    }

    @Override
    public boolean isCompatibleRecordReader(RecordReader<Tuple, K, V> producer) {
        // Accepts TupleRecordReader or any subclass, checked against the runtime class.
        return TupleRecordReader.class.isAssignableFrom(producer.getClass());
    }

    @Override
    public boolean isCompatibleFramer(Framer<? super ReaderProvider<Tuple, K, V>> framer) {
        // Only a null framer is accepted.
        return framer == null;
    }

    /**
     * Callbacks for the ack path: finishing an offset by Kafka partition, expiring emits older
     * than a limit (returning their tokens), and re-sorting finished lists before commits.
     */
    @InterfaceAudience.Private
    public interface KafkaAckListener {
        void handleAckFinish(int tid, final long offset);
        HashSet<Long> handleAckExpire(long realTimeConstraint);
        void sortFinishLists();
    }

    @InterfaceAudience.Private
    class KafkaPartitionReader
            implements KafkaAckListener, TupleReader {
        private final Logger log =
                LoggerFactory.getLogger(KafkaPartitionReader.class);
        /**
         * Holds all consumer state; this reader only sequences calls to it.
         */
        private final ConsumerCoordinator coordinator;
        private final int partitionId;

        KafkaPartitionReader(Partition partition){
            this.coordinator = new NewConsumerCoordination<>(config,
                    topic,
                    partition,
                    keyDeserializer,
                    valueDeserializer);
            // partitionId is kept only for log messages.
            if(partition != null)
                partitionId = partition.getId();
            else
                partitionId = -1;
        }

        @Override
        public void begin(FragmentInfo fragment) throws IOException {
            // The fragment is ignored; begin only runs the coordination's zero-timeout poll.
            coordinator.begin();
        }

        /**
         * Returns 1 when a tuple was filled and 0 otherwise. A failed commit returns 0 for this
         * call without polling or emitting, leaving buffered records for the next call. Polling
         * happens only when the buffer is empty, so one poll feeds many calls.
         */
        public int readTuple(Tuple tuple) throws IOException{
            if(!coordinator.isInitialized())
                return 0;

            if(coordinator.readyCommit()){
                try{
                    coordinator.commit();
                }catch (CommitFailedException e){
                    log.warn("Yita-Partition {} commit fail ", partitionId);
                    return 0;
                }
            }
            if(coordinator.isWaitingEmpty()){
                coordinator.poll();
            }
            return coordinator.emit(tuple);
        }

        @Override
        public void end() throws IOException {

        }

        @Override
        public void close() throws IOException {
            coordinator.close();
        }

        /**
         * Keyed reads are unsupported; -1 is returned for any key.
         */
        public int readKeyed(Tuple value, K key) throws IOException {
            return -1;
        }

        @Override
        public FragmentInfo getFragmentForKey(Object key) {
            return null;
        }

        @Override
        public void handleAckFinish(int tid, final long offset) {
            coordinator.handleAckFinish(tid, offset);
        }
        @Override
        public HashSet<Long> handleAckExpire(long realTimeConstraint){
            return coordinator.handleAckExpire(realTimeConstraint);
        }

        @Override
        public void sortFinishLists(){
            coordinator.sortFinishLists();
        }

        @Override
        public int getValue(Object value, Object key) throws IOException {
            // Both casts are unchecked and rely on the caller passing a Tuple.
            return readKeyed((Tuple)value, (K)key);
        }

        @Override
        public int read(Object value) throws IOException {
            return readTuple((Tuple)value);
        }
    }


    /**
     * Only fills a deserializer that is still null, so ones set earlier through setDeserializer
     * take precedence.
     */
    private void initDefaultDeserializers() {
        if(keyDeserializer == null) {
            keyDeserializer = (Deserializer<K>) new ByteArrayDeserializer();
        }
        if(valueDeserializer == null) {
            valueDeserializer = (Deserializer<V>) new ByteArrayDeserializer();
        }
    }

    /**
     * Throws IllegalArgumentException when the properties are missing or lack bootstrap.servers or
     * group.id; no other keys are checked.
     */
    private void validateProperties() {
        // Reads the config's properties, as set by the constructor or setKafkaProperties.
        Properties kafkaProperties = getKafkaProperties();
        if(kafkaProperties == null) {
            throw new IllegalArgumentException("Kafka properties not specified in constructor or using setKafkaProperties()");
        }

        if(!kafkaProperties.containsKey("bootstrap.servers"))
            throw new IllegalArgumentException("Required property bootstrap.servers not specified");

        if(!kafkaProperties.containsKey("group.id"))
            throw new IllegalArgumentException("Required property group.id not specified");
    }


    @Override
    @InterfaceAudience.Private
    public void initialize(Flowlet flowlet) {
        // Defaults are filled first and validation can throw before auto-commit is set. Since the
        // coordination commits through commitSync, Kafka's periodic commit must be off before any
        // reader builds its consumer.
        initDefaultDeserializers();
        validateProperties();

        // tell consumer to not auto-commit offsets
        config.addKafkaProperties("enable.auto.commit", "false");
    }

    @Override
    @InterfaceAudience.Private
    public Map<Integer, List<? extends FragmentInfo>> allocateFragments(
            Collection<? extends FragmentInfo> fragments, Flowlet flowlet) {

        Map<Integer, List<? extends FragmentInfo>> allocatedMap = new HashMap<>();

        // Example: a flowlet of 3 partitions yields keys 0, 1 and 2, each mapped to one anonymous,
        // empty FragmentInfo; the fragments argument is not consulted.
        for(int i = 0; i<flowlet.getPartitionCount(); i++) {

            List<FragmentInfo> fragmentInfo = new ArrayList<>();
            fragmentInfo.add(new FragmentInfo(){});
            allocatedMap.put( i, fragmentInfo);
        }
        return allocatedMap;
    }

    /**
     * Nothing is held here to release; each reader closes its own consumer.
     */
    @Override
    @InterfaceAudience.Private
    public void cleanup() {
    }
}
