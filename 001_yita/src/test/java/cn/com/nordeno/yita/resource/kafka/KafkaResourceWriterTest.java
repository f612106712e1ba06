/*
 * Builds a three-stage workflow that reads words from a temporary file, pairs each word with its
 * upper-case form and writes the pairs to a topic of an embedded Kafka broker, then reads the
 * topic back. The runtime is started before the workflow is built and shut down in a finally
 * block, so a failing run still stops it before the broker closes.
 */
package cn.com.nordeno.yita.resource.kafka;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.resource.file.FileResourceReader;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.transform.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KafkaResourceWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Turns each word into the pair (word, WORD). */
    static final class Upper extends Transform<Long, String, String, String> {
        @Override
        protected void apply(Long offset, String word, Flow flow) throws IOException {
            // The word x becomes the pair (x, X), which the topic check reads back as "x=X".
            flow.push(word, word.toUpperCase());
        }
    }

    /** Every pair reaches the topic as a keyed message through the old producer, flushed when the job ends. */
    @Test
    public void writesEveryPairAsAKeyedMessage() throws Exception {
        File in = tmp.newFile("in.txt");
        // The two lines "x y" and "z" yield the three words x, y and z.
        Files.write(in.toPath(), "x y\nz\n".getBytes(StandardCharsets.UTF_8));
        try (EmbeddedKafka kafka = new EmbeddedKafka()) {
            kafka.createTopic("written", 1);
            Properties props = new Properties();
            props.setProperty(KafkaWriterProvider.REQUIRED_BROKER_LIST_PROP, kafka.brokerList);

            BehindLicence.initialize(new SimulationConfig(2));
            try {
                Workflow workflow = new Workflow("KafkaWriter");
                FileResourceReader<Long, String> reader = workflow.add(new FileResourceReader<Long, String>(in.getPath()));
                Upper upper = workflow.add(new Upper());
                KafkaResourceWriter<String, String> writer = workflow.add(new KafkaResourceWriter<String, String>(props, "written"));
                reader.out().bind(upper.in());
                upper.out().bind(writer.in());
                workflow.execute();
            } finally {
                YITA.shutdown();
            }
            // Three messages are read back and compared as sets, so only which pairs arrived
            // counts, not their order.
            assertEquals(new TreeSet<>(Arrays.asList("x=X", "y=Y", "z=Z")), new TreeSet<>(kafka.read("written", 3)));
        }
    }
}
