package cn.com.nordeno.yita.resource.kafka;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.partitioner.Partitioner;
import cn.com.nordeno.yita.resource.Collect;
import cn.com.nordeno.yita.sim.SimulationConfig;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;

public class KafkaAckTest {

    /** Records every arrival; holds up the first one until a second has arrived. */
    static final class HoldFirst extends Collect<String, String> {
        HoldFirst() {
            super("acked");
        }

        @Override
        protected void apply(String key, String value, Flow flow) {
            super.apply(key, value, flow);
            try {
                for (int i = 0; i < 300 && pairs("acked").size() < 2; i++) Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Sends the first record to partition 1 (the second slave), every later one to partition 0. */
    static final class FirstApart implements Partitioner {
        static final AtomicInteger CALLS = new AtomicInteger();

        @Override
        public int getPartitionHash(Object key, Object value, int srcPartitionId, int partitionCount) {
            return CALLS.getAndIncrement() == 0 ? 1 : 0;
        }
    }

    /**
     * A record whose ack comes too late is expired by the AckTimeoutTask, read again and emitted
     * again; its second ack arrives in time and the commit timer stores its offset.
     */
    @Test
    public void aRecordNotAckedInTimeIsEmittedAgainThenCommitted() throws Exception {
        try (EmbeddedKafka kafka = new EmbeddedKafka()) {
            kafka.createTopic("acked", 1);
            kafka.send("acked", 0, "a", "1");
            KafkaReaderConfig config = new KafkaReaderConfig(new Properties());
            config.addKafkaProperties("bootstrap.servers", kafka.brokerList);
            config.addKafkaProperties("group.id", "acked-group");
            config.setCommitInterval(100);
            config.setPollTimeout(100);
            config.setMaxRetries(3);
            config.setInitialDelay(0, TimeUnit.MILLISECONDS);
            NewConsumerKafkaReaderProvider<String, String> provider = new NewConsumerKafkaReaderProvider<>(config, "acked");
            provider.setDeserializer(new StringDeserializer(), new StringDeserializer());

            BehindLicence.initialize(new SimulationConfig(2));
            try {
                YITA.getInstance().getConfig().set("ackaggregator.flush.interval", 100);
                Workflow workflow = new Workflow("KafkaAck");
                // above the slowest ack of a record not held up: two hops of the simulated network, each up to 2 s idle
                workflow.enableAck(4000);
                KafkaResourceReader<String, String> reader = workflow.add(new KafkaResourceReader<>(provider));
                reader.setPartitionCount(1);
                HoldFirst hold = workflow.add(new HoldFirst());
                hold.setPartitionCount(2);
                hold.setPartitioner(new FirstApart());
                reader.out().bind(hold.in());
                assertEquals(0, EmbeddedKafka.executeUntil(workflow, () -> kafka.committed("acked-group", "acked", 0) == 0));
            } finally {
                YITA.shutdown();
            }
            assertEquals(Arrays.asList("a=1", "a=1"), EmbeddedKafka.records("acked"));
            assertEquals(0, kafka.committed("acked-group", "acked", 0));
        }
    }
}
