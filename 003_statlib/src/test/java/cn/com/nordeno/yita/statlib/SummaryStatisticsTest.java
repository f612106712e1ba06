/*
 * Tests SummaryStatistics on one simulated YITA instance shared by all tests. Key-based statistics
 * are checked through KeyStatistics.run and its part files, with and without a combiner, and also
 * by wiring the operator straight into master key-value stores. Frequency-based statistics take
 * (value, frequency) pairs instead. The expected variances divide by count minus one, and each
 * javadoc traces its numbers.
 */
package cn.com.nordeno.yita.statlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.resource.file.FileResourceReader;
import cn.com.nordeno.yita.resource.util.NewLineFileRecordReader;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.statlib.examples.KeyStatistics;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.kv.KeyValueStore;
import cn.com.nordeno.yita.transform.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SummaryStatisticsTest {

    /**
     * Shared by every test; each file() call and tmp.newFolder() makes a new entry in it, removed
     * after the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        BehindLicence.initialize(new SimulationConfig(2));
    }

    @AfterClass
    public static void stop() throws Exception {
        YITA.shutdown();
    }

    static File file(String text) throws IOException {
        File in = tmp.newFile();
        Files.write(in.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return in;
    }

    /** Reads every name.partNNNN file into "key" -> "value". */
    static Map<String, String> read(File dir, String name) throws IOException {
        Map<String, String> values = new TreeMap<>();
        for (File f : dir.listFiles()) {
            // Only files of this output count, since all four statistics of one run write into the
            // same folder.
            if (!f.getName().startsWith(name + ".part")) continue;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.isEmpty()) continue;
                String[] kv = line.split(" ");
                // put returns the earlier value, so a key found twice, in one part or across
                // parts, fails the test.
                assertEquals(null, values.put(kv[0], kv[1]));
            }
        }
        return values;
    }

    /** a: 2 4 6 gives mean 4, variance (4+0+4)/2 = 4; b: 1 3 gives mean 2, variance (1+1)/1 = 2. */
    private static void keyBased(boolean combiner) throws Exception {
        // A fresh folder per call keeps the two combiner runs from reading each other's parts.
        File dir = tmp.newFolder();
        KeyStatistics.run(file("a 2\nb 1\na 4\nb 3\na 6\n").getPath(), new File(dir, "out").getPath(), combiner);
        // Rows follow OUTPUTS (mean, variance, max, min) and columns are a and b; values are
        // compared as the text written, so 4 appears as "4.0".
        String[][] expected = {{"4.0", "2.0"}, {"4.0", "2.0"}, {"6.0", "3.0"}, {"2.0", "1.0"}};
        for (int i = 0; i < KeyStatistics.OUTPUTS.length; i++) {
            Map<String, String> want = new TreeMap<>();
            want.put("a", expected[i][0]);
            want.put("b", expected[i][1]);
            assertEquals(KeyStatistics.OUTPUTS[i], want, read(dir, "out." + KeyStatistics.OUTPUTS[i]));
        }
    }

    @Test
    public void keyBasedWithoutCombiner() throws Exception {
        keyBased(false);
    }

    @Test
    public void keyBasedWithCombiner() throws Exception {
        // Must give the same files as keyBasedWithoutCombiner: combining partial results may not
        // change any statistic.
        keyBased(true);
    }

    /** 1000000001, 1000000003, 1000000005 have variance 4; squares near 1e18 must not swamp it. */
    @Test
    public void keyBasedVarianceOfLargeValues() throws Exception {
        // Mean 1000000003, deviations -2, 0, 2, squares 8 in all, over 3 - 1 gives 4. The sum of
        // squares is about 3e18, far past 2^53, where doubles stop holding every integer, so
        // subtracting sum squared over n from it would lose the 8.
        Workflow workflow = new Workflow("LargeVariance");
        FileResourceReader<Long, String> reader = workflow.add(
                new FileResourceReader<Long, String>(new NewLineFileRecordReader(), file("a 1000000001\na 1000000003\na 1000000005\n").getPath()));
        KeyStatistics.ParseKeyValue parse = workflow.add(new KeyStatistics.ParseKeyValue());
        SummaryStatistics.KeyBasedStatistics<String, Double> stats = SummaryStatistics.newKeyBasedStatistics(
                workflow, String.class, Double.class, false, SummaryStatistics.Ops.VAR);
        KeyValueStore<String, Double> variance = workflow.add(
                new KeyValueStore<String, Double>(Container.Type.MASTER, String.class, Double.class));
        reader.out().bind(parse.in());
        parse.out().bind(stats.in());
        stats.variance().bind(variance.put());
        workflow.execute();
        assertEquals(4.0, variance.get("a"), 1e-9);
    }

    /** "value frequency" lines to (value, frequency). */
    static final class ParsePair extends Transform<Long, String, Integer, Integer> {
        @Override
        protected void apply(Long offset, String line, Flow flow) throws IOException {
            // Splits on single spaces without trimming, unlike ParseKeyValue, so each input line
            // needs exactly one space.
            String[] vf = line.split(" ");
            flow.push(Integer.valueOf(vf[0]), Integer.valueOf(vf[1]));
        }
    }

    /**
     * Each frequency-based statistic yields one value with no key, so its store is keyed by
     * NullReference and read back with NullReference.INSTANCE.
     */
    static <V> KeyValueStore<NullReference, V> result(Workflow workflow, Class<V> valueClass) {
        return workflow.add(new KeyValueStore<NullReference, V>(Container.Type.MASTER, NullReference.class, valueClass));
    }

    /**
     * 2 twice, 4 once, 8 once: F = 4, sum 16, mean 4; squares 8+16+64 = 88, variance (88-16*16/4)/3 = 8.
     */
    @Test
    public void frequencyBased() throws Exception {
        Workflow workflow = new Workflow("FrequencyStatistics");
        FileResourceReader<Long, String> reader = workflow.add(
                new FileResourceReader<Long, String>(new NewLineFileRecordReader(), file("2 1\n4 1\n8 1\n2 1\n").getPath()));
        ParsePair parse = workflow.add(new ParsePair());
        SummaryStatistics.FrequencyBasedStatistics<Integer> stats = SummaryStatistics.newFrequencyBasedStatistics(
                workflow, Integer.class, SummaryStatistics.Ops.MEAN, SummaryStatistics.Ops.VAR,
                SummaryStatistics.Ops.MAX, SummaryStatistics.Ops.MIN);
        KeyValueStore<NullReference, Double> mean = result(workflow, Double.class);
        KeyValueStore<NullReference, Double> variance = result(workflow, Double.class);
        // Max and min keep the Integer value class, while mean and variance are Double.
        KeyValueStore<NullReference, Integer> max = result(workflow, Integer.class);
        KeyValueStore<NullReference, Integer> min = result(workflow, Integer.class);
        reader.out().bind(parse.in());
        parse.out().bind(stats.in());
        stats.mean().bind(mean.put());
        stats.variance().bind(variance.put());
        stats.max().bind(max.put());
        stats.min().bind(min.put());
        workflow.execute();
        assertEquals(4.0, mean.get(NullReference.INSTANCE), 1e-12);
        assertEquals(8.0, variance.get(NullReference.INSTANCE), 1e-12);
        assertEquals(Integer.valueOf(8), max.get(NullReference.INSTANCE));
        assertEquals(Integer.valueOf(2), min.get(NullReference.INSTANCE));
    }

    /** Without MEAN the combiner's VAR slots carry count and sum themselves; only VAR and MIN have ports. */
    @Test
    public void varianceWithoutMean() throws Exception {
        Workflow workflow = new Workflow("Variance");
        FileResourceReader<Long, String> reader = workflow.add(
                new FileResourceReader<Long, String>(new NewLineFileRecordReader(), file("a 2\nb 1\na 4\nb 3\na 6\n").getPath()));
        KeyStatistics.ParseKeyValue parse = workflow.add(new KeyStatistics.ParseKeyValue());
        SummaryStatistics.KeyBasedStatistics<String, Double> stats = SummaryStatistics.newKeyBasedStatistics(
                workflow, String.class, Double.class, true, SummaryStatistics.Ops.VAR, SummaryStatistics.Ops.MIN);
        KeyValueStore<String, Double> variance = workflow.add(
                new KeyValueStore<String, Double>(Container.Type.MASTER, String.class, Double.class));
        KeyValueStore<String, Double> min = workflow.add(
                new KeyValueStore<String, Double>(Container.Type.MASTER, String.class, Double.class));
        reader.out().bind(parse.in());
        parse.out().bind(stats.in());
        stats.variance().bind(variance.put());
        stats.min().bind(min.put());
        workflow.execute();
        // Ports of ops that were not requested are null, so binding them would throw
        // NullPointerException.
        assertNull(stats.mean());
        assertNull(stats.max());
        assertEquals(4.0, variance.get("a"), 1e-12);
        assertEquals(2.0, variance.get("b"), 1e-12);
        assertEquals(Double.valueOf(2), min.get("a"));
        assertEquals(Double.valueOf(1), min.get("b"));
    }
}
