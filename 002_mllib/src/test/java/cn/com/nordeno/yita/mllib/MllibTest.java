/*
 * Checks k-means training and nearest-centroid labelling end to end on one simulated YITA instance
 * that all tests share. Each test writes points and centroids as "name x y" lines to temporary
 * files and wires Clustering.read outputs into a Kmeans or Classifier inside a Workflow. It
 * collects the results in a master KeyValueStore or in part files and compares them with values
 * traced by hand in the javadocs. The points lie on one line or are placed so the nearest centroid
 * is plain, which keeps those traces short.
 */
package cn.com.nordeno.yita.mllib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.mllib.classifier.Classifier;
import cn.com.nordeno.yita.mllib.classifier.Distance;
import cn.com.nordeno.yita.mllib.examples.Clustering;
import cn.com.nordeno.yita.mllib.kmeans.Kmeans;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.kv.KeyValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MllibTest {

    /**
     * Created before the class and deleted after it; file() and tmp.newFolder() only work while
     * the rule is active, since JUnit's TemporaryFolder throws IllegalStateException before its
     * folder exists.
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

    /** Distance along the first coordinate only. */
    static final class FirstCoordinate extends Distance<Double> {
        FirstCoordinate() {
            super(Double.class);
        }

        @Override
        public double distance(Double[] a, Double[] b) {
            // Ignores every coordinate past the first: for (1,10) and (5,10) it gives 4, although
            // the points differ in y too.
            return Math.abs(a[0] - b[0]);
        }
    }

    static String file(String text) throws IOException {
        File in = tmp.newFile();
        Files.write(in.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return in.getPath();
    }

    /** Runs k-means on the points from the starting centroids and returns the final centroids by name. */
    static Map<String, Double[]> kmeans(String points, String centroids, double delta, int maxIterations,
                                        Distance<Double> distance) throws Exception {
        Workflow workflow = new Workflow("Kmeans");
        Kmeans<String, Double> kmeans = new Kmeans<String, Double>(workflow, 2, 2, delta, maxIterations, distance,
                String.class, Double.class);
        // Both inputs and the output store below are bound before execute(); points go to dataIn
        // and starting centroids to centroidIn.
        Clustering.read(workflow, file(points)).out().bind(kmeans.dataIn());
        Clustering.read(workflow, file(centroids)).out().bind(kmeans.centroidIn());
        KeyValueStore<String, Double[]> out = workflow.add(
                new KeyValueStore<String, Double[]>(Container.Type.MASTER, String.class, Double[].class));
        kmeans.centroidOut().bind(out.put());
        workflow.execute();
        Map<String, Double[]> result = new TreeMap<>();
        // The method reference is cast to Iterable so the store's iterator can drive a for-each
        // loop; copying into a TreeMap orders the centroids by name.
        for (Map.Entry<String, Double[]> e : (Iterable<Map.Entry<String, Double[]>>) out::iterator) {
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    /**
     * Every y is 0, so the y of each trained centroid stays 0 and the distance reduces to the gap
     * in x.
     */
    static final String POINTS = "p0 0 0\np2 2 0\np5 5 0\np10 10 0\n";
    static final String STARTS = "c0 0 0\nc1 2 0\n";

    /**
     * A name absent from the map throws NullPointerException here instead of failing the
     * assertion.
     */
    static void assertCentroid(Map<String, Double[]> centroids, String name, double x, double y) {
        assertArrayEquals(name, new double[]{x, y},
                new double[]{centroids.get(name)[0], centroids.get(name)[1]}, 1e-9);
    }

    /**
     * From c0 = 0 and c1 = 2: {0} {2,5,10} gives 0 and 17/3; {0,2} {5,10} gives 1 and 7.5; the
     * third pass moves nothing.
     */
    @Test
    public void iteratesUntilNoCentroidMoves() throws Exception {
        // No custom distance, delta 0 and at most 4 passes; the trace in the javadoc needs three,
        // so the cap is not reached.
        Map<String, Double[]> c = kmeans(POINTS, STARTS, 0, 4, null);
        assertEquals(2, c.size());
        assertCentroid(c, "c0", 1, 0);
        assertCentroid(c, "c1", 7.5, 0);
    }

    /** One pass ends on maxIterations although c1 moved; with delta 0.5 one of two moved is few enough. */
    @Test
    public void stopsOnMaxIterationsOrDelta() throws Exception {
        Map<String, Double[]> c = kmeans(POINTS, STARTS, 0, 1, null);
        assertCentroid(c, "c0", 0, 0);
        assertCentroid(c, "c1", 17.0 / 3, 0);
        // The same one-pass result with a cap of 4 shows that here the delta test, not
        // maxIterations, ends the run after the first pass.
        c = kmeans(POINTS, STARTS, 0.5, 4, null);
        assertCentroid(c, "c0", 0, 0);
        assertCentroid(c, "c1", 17.0 / 3, 0);
    }

    /**
     * b = (1,10) is nearer c1 = (5,10) in Euclidean distance (4 against 10.05) but nearer c0 = (0,0)
     * along the first coordinate (1 against 4).
     */
    @Test
    public void customDistance() throws Exception {
        // One pass along x: a is 0 from c0 and 5 from c1, b is 1 and 4, c is 5 and 0, so c0
        // averages (0,0) and (1,10) into (0.5,5) and c1 keeps (5,10).
        Map<String, Double[]> c = kmeans("a 0 0\nb 1 10\nc 5 10\n", "c0 0 0\nc1 5 10\n", 0, 1, new FirstCoordinate());
        assertCentroid(c, "c0", 0.5, 5);
        assertCentroid(c, "c1", 5, 10);
    }

    /** Reads every name.partNNNN file into "key" -> "value". */
    static Map<String, String> read(File dir, String name) throws IOException {
        Map<String, String> values = new TreeMap<>();
        for (File f : dir.listFiles()) {
            if (!f.getName().startsWith(name + ".part")) continue;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.isEmpty()) continue;
                String[] kv = line.split(" ");
                // put returns the earlier value, so a key written twice, in one part or across
                // parts, fails the test.
                assertEquals(null, values.put(kv[0], kv[1]));
            }
        }
        return values;
    }

    /** k-means ends with c0 = 1 and c1 = 7.5 (see iteratesUntilNoCentroidMoves); 2 is nearer 1 than 7.5, 5 nearer 7.5. */
    @Test
    public void labelsPointsWithTrainedCentroids() throws Exception {
        File dir = tmp.newFolder();
        Clustering.run(file(POINTS), file(STARTS), new File(dir, "out").getPath(), 2, 2, 0, 4);
        Map<String, String> want = new TreeMap<>();
        want.put("p0", "c0");
        want.put("p2", "c0");
        want.put("p5", "c1");
        want.put("p10", "c1");
        assertEquals(want, read(dir, "out"));
    }

    /** b = (1,10) is 10.05 from c0 = (0,0) and 4 from c1 = (5,10). */
    @Test
    public void labelsPointsWithGivenCentroids() throws Exception {
        Workflow workflow = new Workflow("Classify");
        Classifier<String, Double> classifier = new Classifier<String, Double>(workflow, 2, String.class, Double.class);
        Clustering.read(workflow, file("c0 0 0\nc1 5 10\n")).out().bind(classifier.centroidIn());
        Clustering.read(workflow, file("a 0 0\nb 1 10\nc 5 10\nd 2 1\n")).out().bind(classifier.dataIn());
        Clustering.Label label = workflow.add(new Clustering.Label());
        KeyValueStore<String, String> out = workflow.add(
                new KeyValueStore<String, String>(Container.Type.MASTER, String.class, String.class));
        classifier.dataOut().bind(label.in());
        label.out().bind(out.put());
        workflow.execute();
        assertEquals("c0", out.get("a"));
        assertEquals("c1", out.get("b"));
        assertEquals("c1", out.get("c"));
        // d = (2,1) is about 2.24 from c0 and 9.49 from c1, so it takes c0.
        assertEquals("c0", out.get("d"));
    }

    /**
     * Points are Byte, Short, Integer, Long, Float, Double, BigInteger or BigDecimal: the default
     * distance refuses any other class, and so does the averaging store behind a custom distance.
     */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void refusesUnsupportedValueClass() {
        Workflow workflow = new Workflow("Unsupported");
        assertThrows(IllegalArgumentException.class, () -> new Kmeans<String, AtomicInteger>(
                workflow, 2, 2, 0, 1, String.class, AtomicInteger.class));
        // The raw cast lets a Double distance be passed with AtomicInteger values; the constructor
        // must still throw, before any execute.
        assertThrows(IllegalArgumentException.class, () -> new Kmeans<String, AtomicInteger>(
                workflow, 2, 2, 0, 1, (Distance) new FirstCoordinate(), String.class, AtomicInteger.class));
    }
}
