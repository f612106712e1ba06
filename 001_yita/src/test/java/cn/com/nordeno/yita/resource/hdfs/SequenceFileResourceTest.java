/*
 * Tests round trips between Hadoop SequenceFiles on the local file system and YITA workflows, each
 * run under SimulationConfig(2). The reading test writes RECORDS Text/IntWritable pairs with
 * Hadoop's own writer, runs them through a ResourceReader built from the sequence-file provider,
 * record reader and framer, and compares the text parts FileResourceWriter leaves beside the out
 * path. The writing test goes the other way: it turns text lines into Writable pairs and reads the
 * written parts back with Hadoop's reader. Both tests compare against expected(), call
 * BehindLicence.initialize before building the workflow, and call YITA.shutdown in finally.
 */
package cn.com.nordeno.yita.resource.hdfs;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.ResourceWriter;
import cn.com.nordeno.yita.resource.file.FileResourceReader;
import cn.com.nordeno.yita.resource.file.FileResourceWriter;
import cn.com.nordeno.yita.resource.util.SequenceFileRecordReader;
import cn.com.nordeno.yita.resource.util.SimpleTupleRecordWriter;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.transform.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SequenceFile reading and writing on the local file system, in workflows. */
public class SequenceFileResourceTest {

    /**
     * A fresh folder for each test. Inputs go in its root, and output parts are found by scanning
     * that root for names starting with "out.part", so the writers place their parts next to the
     * out path they were given.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by the file writer, the text input and expected(), so the written data and the
     * expected map always cover the same keys.
     */
    static final int RECORDS = 300;

    /** Writes key0..keyN-1 -> i*i, large enough for several sync points. */
    static void writeSequenceFile(FileSystem fs, Path path) throws IOException {
        // Stores records uncompressed. Try-with-resources closes the writer, which completes the
        // file before the workflow opens it.
        try (SequenceFile.Writer w = SequenceFile.createWriter(fs, fs.getConf(), path, Text.class, IntWritable.class,
                SequenceFile.CompressionType.NONE)) {
            // For example, i = 12 appends key12 -> 144.
            for (int i = 0; i < RECORDS; i++) w.append(new Text("key" + i), new IntWritable(i * i));
        }
    }

    /**
     * Mirrors the writer, so key12 maps to 144. Map.equals ignores order, and the TreeMap only
     * makes a failure message easier to read.
     */
    static Map<String, Integer> expected() {
        Map<String, Integer> m = new TreeMap<>();
        for (int i = 0; i < RECORDS; i++) m.put("key" + i, i * i);
        return m;
    }

    /** Reads every out.partNNNN "key value" line. */
    static Map<String, Integer> readParts(File dir, String name) throws IOException {
        Map<String, Integer> m = new TreeMap<>();
        // Every file under the directory whose name lacks the "name.part" prefix is skipped,
        // including the input file.
        for (File f : dir.listFiles()) {
            if (!f.getName().startsWith(name + ".part")) continue;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                // Each line is split on single spaces into key and value, so "key12 144" gives
                // key12 -> 144.
                String[] kv = line.split(" ");
                // put returns the previous value, so a key written twice, in one part or across
                // parts, fails here; this is what shows no record was read in two fragments.
                assertEquals(null, m.put(kv[0], Integer.valueOf(kv[1])));
            }
        }
        return m;
    }

    @Test
    public void readsALocalSequenceFileInFragments() throws Exception {
        // A Hadoop Path built from the plain local path string, used for both the writer and the
        // reader provider.
        Path in = new Path(new File(tmp.getRoot(), "in.seq").getPath());
        writeSequenceFile(FileSystem.getLocal(new Configuration()), in);
        File out = new File(tmp.getRoot(), "out");
        // Initialization must come before the workflow is built. The finally block shuts YITA down
        // even when execute fails, so the next test can initialize again.
        BehindLicence.initialize(new SimulationConfig(2));
        try {
            Workflow workflow = new Workflow("SequenceFileReader");
            // The framer splits the file into fragments. The result counts as correct only if
            // every key arrives exactly once across all fragments.
            ResourceReader<Text, IntWritable> reader = workflow.add(new ResourceReader<Text, IntWritable>(
                    new SequenceFileReaderProvider<Text, IntWritable>(in.toString()),
                    new SequenceFileRecordReader<Text, IntWritable>(), new SequenceFileFramer(1000)));
            FileResourceWriter<Text, IntWritable> writer = workflow.add(new FileResourceWriter<Text, IntWritable>(out.getPath()));
            // Ports are bound before execute so the reader's pairs reach the writer.
            reader.out().bind(writer.in());
            workflow.execute();
        } finally {
            YITA.shutdown();
        }
        // Checked after shutdown, once all parts have been written.
        assertEquals(expected(), readParts(tmp.getRoot(), "out"));
    }

    @Test
    public void writesTuplesOfWritablesToSequenceFiles() throws Exception {
        File in = tmp.newFile("in.txt");
        StringBuilder text = new StringBuilder();
        // Builds RECORDS lines, "key0" through "key299", each ending in a newline.
        for (int i = 0; i < RECORDS; i++) text.append("key").append(i).append('\n');
        Files.write(in.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out");
        BehindLicence.initialize(new SimulationConfig(2));
        try {
            Workflow workflow = new Workflow("SequenceFileWriter");
            // Emits one pair per line, a Long key and the line text as value; apply receives these
            // as offset and key.
            FileResourceReader<Long, String> reader = workflow.add(new FileResourceReader<Long, String>(in.getPath()));
            Transform<Long, String, Text, IntWritable> toWritables = workflow.add(new Transform<Long, String, Text, IntWritable>() {
                @Override
                protected void apply(Long offset, String key, Flow flow) throws IOException {
                    // substring(3) drops the "key" prefix, so "key12" gives 12 and the pair key12
                    // -> 144, matching expected().
                    int i = Integer.parseInt(key.substring(3));
                    flow.push(new Text(key), new IntWritable(i * i));
                }
            });
            // The writer gets a provider for the out path and a record writer that writes each
            // tuple's key and value.
            ResourceWriter<Text, IntWritable> writer = workflow.add(new ResourceWriter<Text, IntWritable>(
                    new SequenceFileWriterProvider<Text, IntWritable>(out.getPath(), true),
                    new SimpleTupleRecordWriter<Text, IntWritable>()));
            // The chain reader -> toWritables -> writer must be bound before execute.
            reader.out().bind(toWritables.in());
            toWritables.out().bind(writer.in());
            workflow.execute();
        } finally {
            YITA.shutdown();
        }
        // Parts are read back with the local Hadoop file system, independently of the workflow
        // code.
        FileSystem fs = FileSystem.getLocal(new Configuration());
        Map<String, Integer> read = new TreeMap<>();
        for (File f : tmp.getRoot().listFiles()) {
            // Keeps only the part files and leaves out any checksum files beside them.
            if (!f.getName().startsWith("out.part") || f.getName().endsWith(".crc")) continue;
            try (SequenceFile.Reader r = new SequenceFile.Reader(fs, new Path(f.getPath()), fs.getConf())) {
                // Checks the key and value classes stored in each file header, not just the record
                // contents.
                assertEquals(Text.class, r.getKeyClass());
                assertEquals(IntWritable.class, r.getValueClass());
                // next fills these reused objects in place for every record, so each value is
                // copied out with toString or get before the next call.
                Text k = new Text();
                IntWritable v = new IntWritable();
                while (r.next(k, v)) assertEquals(null, read.put(k.toString(), v.get()));
            }
        }
        // Equal only if the parts together hold every key once with its square.
        assertEquals(expected(), read);
    }
}
