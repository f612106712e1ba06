/*
 * Fills two partitions of an embedded topic with three keyed records, reads them through a
 * KafkaResourceReader backed by the new-consumer provider and collects them. The run stops once
 * every record is collected and the group's committed offsets have reached the expected values.
 * The offsets are checked again after shutdown.
 */
package cn.com.nordeno.yita.resource.kafka;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.bin.BufferedAggregator;
import cn.com.nordeno.yita.bin.BufferedAggregatorConfig;
import cn.com.nordeno.yita.resource.Collect;
import cn.com.nordeno.yita.sim.SimulationConfig;

import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;

public class NewConsumerKafkaReaderTest {

    /** Each reader partition is assigned its Kafka partition; the commit timer stores the last offset handed out. */
    @Test
    public void newConsumerReadsItsAssignedPartitionsAndCommits() throws Exception {
        try (EmbeddedKafka kafka = new EmbeddedKafka()) {
            kafka.createTopic("plain", 2);
            // Partition 0 gets two records, at offsets 0 and 1; partition 1 gets one, at offset 0.
            kafka.send("plain", 0, "a", "1", "b", "2");
            kafka.send("plain", 1, "c", "3");
            KafkaReaderConfig config = new KafkaReaderConfig(new Properties());
            config.addKafkaProperties("bootstrap.servers", kafka.brokerList);
            config.addKafkaProperties("group.id", "plain-group");
            // The commit timer must fire during the run for the stop condition below to hold.
            config.setCommitInterval(100);
            NewConsumerKafkaReaderProvider<String, String> provider = new NewConsumerKafkaReaderProvider<>(config, "plain");
            provider.setDeserializer(new StringDeserializer(), new StringDeserializer());

            BehindLicence.initialize(new SimulationConfig(2));
            try {
                Workflow workflow = new Workflow("KafkaNewConsumer");
                KafkaResourceReader<String, String> reader = workflow.add(new KafkaResourceReader<>(provider));
                // Two reader partitions, matching the two topic partitions.
                reader.setPartitionCount(2);
                reader.setAggregator(new BufferedAggregator(BufferedAggregatorConfig.DEFAULT_BUFFER_SIZE, 100));
                Collect<String, String> collect = workflow.add(new Collect<String, String>("plain"));
                reader.out().bind(collect.in());
                // The last offset handed out is 1 in partition 0 (record b) and 0 in partition 1
                // (record c); the test requires executeUntil to return 0.
                assertEquals(0, EmbeddedKafka.executeUntil(workflow, () -> Collect.pairs("plain").size() >= 3
                        && kafka.committed("plain-group", "plain", 0) == 1 && kafka.committed("plain-group", "plain", 1) == 0));
            } finally {
                YITA.shutdown();
            }
            // Compared as sets, so the order in which records from the two partitions arrived does
            // not matter.
            assertEquals(new TreeSet<>(Arrays.asList("a=1", "b=2", "c=3")), new TreeSet<>(EmbeddedKafka.records("plain")));
            assertEquals(1, kafka.committed("plain-group", "plain", 0));
            assertEquals(0, kafka.committed("plain-group", "plain", 1));
        }
    }
}
