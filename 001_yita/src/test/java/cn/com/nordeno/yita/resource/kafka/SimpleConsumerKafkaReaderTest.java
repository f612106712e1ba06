/*
 * Writes three records over two partitions of an embedded topic, one of them with a null key. It
 * reads them through a KafkaResourceReader backed by the simple-consumer provider, which gets only
 * the ZooKeeper address. The run stops as soon as three records are collected, and unlike the
 * new-consumer path no committed offsets are checked.
 */
package cn.com.nordeno.yita.resource.kafka;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.bin.BufferedAggregator;
import cn.com.nordeno.yita.bin.BufferedAggregatorConfig;
import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.resource.Collect;
import cn.com.nordeno.yita.sim.SimulationConfig;

import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import kafka.serializer.StringDecoder;

import org.junit.Test;

public class SimpleConsumerKafkaReaderTest {

    /** Both partitions are read from the earliest offset, their leader found through ZooKeeper; a keyless record too. */
    @Test
    public void simpleConsumerReadsEveryPartitionFromTheStart() throws Exception {
        try (EmbeddedKafka kafka = new EmbeddedKafka()) {
            kafka.createTopic("simple", 2);
            // The arguments after the partition alternate key and value, so partition 0 gets (a,
            // 1) and then (null, 2).
            kafka.send("simple", 0, "a", "1", null, "2");
            kafka.send("simple", 1, "b", "3");
            Properties props = new Properties();
            // The provider is given no broker list, only the ZooKeeper connection string.
            props.put("zookeeper.connect", kafka.zkConnect);
            SimpleConsumerKafkaReaderProvider<String, String> provider = new SimpleConsumerKafkaReaderProvider<>(props, "simple");
            provider.setDecoders(new StringDecoder(null), new StringDecoder(null));

            BehindLicence.initialize(new SimulationConfig(2));
            try {
                Workflow workflow = new Workflow("KafkaSimpleConsumer");
                KafkaResourceReader<String, String> reader = workflow.add(new KafkaResourceReader<>(provider));
                // One reader partition per topic partition, so both partitions are read.
                reader.setPartitionCount(2);
                // a reader that never ends hands its records on when its output buffer is flushed
                reader.setAggregator(new BufferedAggregator(BufferedAggregatorConfig.DEFAULT_BUFFER_SIZE, 100));
                Collect<String, String> collect = workflow.add(new Collect<String, String>("simple"));
                reader.out().bind(collect.in());
                // Only the count is awaited; the test requires executeUntil to return 0.
                assertEquals(0, EmbeddedKafka.executeUntil(workflow, () -> Collect.pairs("simple").size() >= 3));
            } finally {
                YITA.shutdown();
            }
            // the runtime carries a null key as NullReference
            assertEquals(new TreeSet<>(Arrays.asList("a=1", NullReference.INSTANCE + "=2", "b=3")), new TreeSet<>(EmbeddedKafka.records("simple")));
        }
    }
}
