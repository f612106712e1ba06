/*
 * Holds the word-count check that several tests share: input writes a fixed two-line text, and
 * assertCounted reads the out.partNNNN files a run leaves and compares them with that text's
 * counts. The static helpers are imported by the integration tests as well. The test here runs
 * WordCount on a two-argument SimulationConfig between BehindLicence.initialize and YITA.shutdown.
 */
package cn.com.nordeno.yita.examples;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.sim.SimulationConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WordCountTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes the text every word count test counts into dir/in.txt. */
    public static File input(TemporaryFolder dir) throws Exception {
        File in = dir.newFile("in.txt");
        // The text has 8 words: "the" 3 times, "dog" 2 times, and "cat", "saw" and "ran" once
        // each, which is the map assertCounted expects.
        Files.write(in.toPath(), "the cat saw the dog\nthe dog ran\n".getBytes(StandardCharsets.UTF_8));
        return in;
    }

    /** A file's text, such as a run's log. */
    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Checks that the out.partNNNN files in dir hold the counts of {@link #input}. */
    public static void assertCounted(File dir) throws Exception {
        Map<String, Integer> expected = new TreeMap<>();
        expected.put("the", 3);
        expected.put("dog", 2);
        expected.put("cat", 1);
        expected.put("saw", 1);
        expected.put("ran", 1);
        assertEquals(expected, counts(dir, "out"));
    }

    /** Reads every out.partNNNN file into word -> count. */
    public static Map<String, Integer> counts(File dir, String name) throws Exception {
        Map<String, Integer> counts = new TreeMap<>();
        for (File f : dir.listFiles()) {
            if (!f.getName().startsWith(name + ".part")) continue;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.isEmpty()) continue;
                // Each non-empty line is a word and its count split at one space, so "the 3" gives
                // kv = ["the", "3"].
                String[] kv = line.split(" ");
                // Map.put returns the earlier value, so the assertion fails when a word turns up
                // twice, in one part file or across two.
                assertEquals(null, counts.put(kv[0], Integer.valueOf(kv[1])));
            }
        }
        return counts;
    }

    @Test
    public void countsTheWordsOfAFile() throws Exception {
        File in = input(tmp);
        // The run writes its parts beside this path, as tmp/out.partNNNN, which is why
        // assertCounted searches the temporary root.
        File out = new File(tmp.getRoot(), "out");
        BehindLicence.initialize(new SimulationConfig(2));
        try {
            WordCount.run(in.getPath(), out.getPath());
        } finally {
            YITA.shutdown();
        }
        assertCounted(tmp.getRoot());
    }
}
