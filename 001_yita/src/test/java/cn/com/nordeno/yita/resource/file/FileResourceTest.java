/*
 * Checks the file reader and writer inside one two-slave simulation shared by the whole class.
 * start writes a 60-line file and keeps its sorted lines and words as the expected results. Each
 * test builds a Workflow that binds a FileResourceReader to a Collect sink or to
 * FileResourceWriters, executes it, and compares what arrived. framer supplies the split or size
 * framing, partLines gathers writer output across part files and orders it by key, and Lookup
 * pairs each pushed record with one pulled from a second reader. Collect.SEEN is static and keyed
 * by name, so each workflow uses sink names no other test in this class uses.
 */
package cn.com.nordeno.yita.resource.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.PullPort;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.resource.Collect;
import cn.com.nordeno.yita.resource.util.NewLineFileLazyStringRecordReader;
import cn.com.nordeno.yita.resource.util.NewLineFileRecordReader;
import cn.com.nordeno.yita.resource.util.RawCharDataRecordReader;
import cn.com.nordeno.yita.resource.util.WhitespaceFileLazyStringRecordReader;
import cn.com.nordeno.yita.resource.util.WhitespaceFileRecordReader;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.transform.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileResourceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * words and lines are sorted once in start and then only read by the tests as expected values;
     * input is the path most readers here open.
     */
    static File input;
    static List<String> words = new ArrayList<>();
    static List<String> lines = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        StringBuilder text = new StringBuilder();
        // Line i is "wia wib", for example "w7a w7b": 60 lines, 120 distinct words and 580 bytes
        // (10 lines of 8 bytes and 50 of 10), sorted as strings, so "w10a" comes before "w1a".
        for (int i = 0; i < 60; i++) {
            String line = "w" + i + "a w" + i + "b";
            text.append(line).append('\n');
            lines.add(line);
            words.add("w" + i + "a");
            words.add("w" + i + "b");
        }
        Collections.sort(words);
        Collections.sort(lines);
        input = tmp.newFile("in.txt");
        Files.write(input.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        // Set up once per class: every workflow below runs in this two-slave simulation, and stop
        // shuts it down after the last test.
        BehindLicence.initialize(new SimulationConfig(2));
    }

    @AfterClass
    public static void stop() throws Exception {
        YITA.shutdown();
    }

    private static <K, V> void read(Workflow w, String name, FileResourceReader<K, V> reader) {
        // Connects a reader's output to a new Collect sink of the given name in the same workflow.
        w.add(reader).out().bind(w.add(new Collect<K, V>(name)).in());
    }

    /** Reads the file with each record reader, once split by FileSplitFramer and once by FileSizeFramer. */
    @Test
    public void eachRecordReaderReadsTheFileInFragments() throws Exception {
        Workflow w = new Workflow("files");
        // All ten reader and framer pairs go into one workflow and run in a single execute.
        for (String f : new String[] {"split", "size"}) {
            read(w, f + "ws", new FileResourceReader<Long, String>(new WhitespaceFileRecordReader(), framer(f), input.getPath()));
            read(w, f + "wsLazy", new FileResourceReader<>(new WhitespaceFileLazyStringRecordReader(), framer(f), input.getPath()));
            read(w, f + "nl", new FileResourceReader<>(new NewLineFileRecordReader(), framer(f), input.getPath()));
            read(w, f + "nlLazy", new FileResourceReader<>(new NewLineFileLazyStringRecordReader(), framer(f), input.getPath()));
            read(w, f + "raw", new FileResourceReader<>(new RawCharDataRecordReader(16), framer(f), input.getPath()));
        }
        w.execute();

        for (String f : new String[] {"split", "size"}) {
            // Whitespace readers push words as values and newline readers push whole lines;
            // comparing the sorted lists catches records lost or doubled at fragment boundaries.
            assertEquals(f, words, Collect.sorted(f + "ws", 1));
            assertEquals(f, words, Collect.sorted(f + "wsLazy", 1));
            assertEquals(f, lines, Collect.sorted(f + "nl", 1));
            assertEquals(f, lines, Collect.sorted(f + "nlLazy", 1));
            // Raw chunks arrive as keys (field 0); since fragment order is not fixed, both texts
            // are compared as sorted characters, which still catches a lost or repeated chunk.
            char[] raw = String.join("", Collect.sorted(f + "raw", 0)).toCharArray();
            char[] text = new String(Files.readAllBytes(input.toPath()), StandardCharsets.UTF_8).toCharArray();
            Arrays.sort(raw);
            Arrays.sort(text);
            assertEquals(f, new String(text), new String(raw));
        }
    }

    /** Characters of two and three bytes that a 16-byte read splits reach the raw reader whole. */
    @Test
    public void rawChunksKeepACharacterSplitBetweenTwoReads() throws Exception {
        File accents = tmp.newFile("accents.txt");
        // Each repeat is a (1 byte), é (2), € (3) and a space: 7 bytes, 140 in all; the first
        // 16-byte read ends between the two bytes of the é that starts at byte 15.
        String text = String.join("", Collections.nCopies(20, "a\u00e9\u20ac "));
        Files.write(accents.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Workflow w = new Workflow("accents");
        read(w, "accents", new FileResourceReader<>(new RawCharDataRecordReader(StandardCharsets.UTF_8, 16), new FileSizeFramer(1000), accents.getPath()));
        w.execute();
        char[] raw = String.join("", Collect.sorted("accents", 0)).toCharArray();
        char[] chars = text.toCharArray();
        Arrays.sort(raw);
        Arrays.sort(chars);
        assertEquals(new String(chars), new String(raw));
    }

    /** A byte that is not UTF-8 inside a word is replaced, and the rest of the word is kept. */
    @Test
    public void aWordWithAByteThatIsNotUtf8IsReadWhole() throws Exception {
        File latin1 = tmp.newFile("latin1.txt");
        // ISO-8859-1 writes é and ï as the single bytes 0xE9 and 0xEF, which are not valid UTF-8
        // before an ASCII letter, so each becomes U+FFFD inside its word.
        Files.write(latin1.toPath(), "caf\u00e9s na\u00efve\n".getBytes(StandardCharsets.ISO_8859_1));
        Workflow w = new Workflow("latin1");
        read(w, "latin1", new FileResourceReader<Long, String>(new WhitespaceFileRecordReader(), new FileSizeFramer(1000), latin1.getPath()));
        w.execute();
        assertEquals(Arrays.asList("caf\ufffds", "na\ufffdve"), Collect.sorted("latin1", 1));
    }

    private static AbstractFileFramer framer(String kind) {
        // Any kind other than "split" gets the size framer.
        return kind.equals("split") ? new FileSplitFramer(4) : new FileSizeFramer(100, 0.1);
    }

    /** FileSizeFramer gives an empty file one zero-length fragment, which ends as an exhausted one. */
    @Test(timeout = 60000)
    public void anEmptyFileBesideTheInputEnds() throws Exception {
        File empty = tmp.newFile("empty.txt");
        Workflow w = new Workflow("empty");
        // The empty file comes first, so the reader must finish its zero-length fragment and still
        // read every word of the real file; the timeout turns a hang into a failure.
        read(w, "withEmpty", new FileResourceReader<Long, String>(new WhitespaceFileRecordReader(), new FileSizeFramer(100, 0.1), empty.getPath(), input.getPath()));
        w.execute();
        assertEquals(words, Collect.sorted("withEmpty", 1));
    }

    /** Pulls each word back from a second reader of the same file, by the offset the first one pushed. */
    @Test
    public void pullsARecordByItsOffset() throws Exception {
        Workflow w = new Workflow("pull");
        // Two readers of the same file: the first pushes every (offset, word) pair, the second
        // only answers pulls through Lookup's port.
        FileResourceReader<Long, String> words = w.add(new FileResourceReader<Long, String>(new WhitespaceFileRecordReader(), new FileSizeFramer(100, 0.1), input.getPath()));
        FileResourceReader<Long, String> lookup = w.add(new FileResourceReader<Long, String>(new WhitespaceFileRecordReader(), new FileSizeFramer(100, 0.1), input.getPath()));
        Lookup<Long, String> pull = w.add(new Lookup<Long, String>());
        words.out().bind(pull.in());
        // Binding the port to the second reader's get side is what lets flow.pull(port, key) fetch
        // the record at that offset.
        pull.port.bind(lookup.get());
        pull.out().bind(w.add(new Collect<Long, String>("pulled")).in());
        w.execute();

        List<Object[]> pulled = Collect.pairs("pulled");
        assertEquals(FileResourceTest.words.size(), pulled.size());
        for (Object[] kv : pulled) {
            // Each value is "pushed|pulled" and words hold no '|', so the split gives exactly two
            // parts, which must match for every offset.
            String[] pair = ((String) kv[1]).split("\\|");
            assertEquals("offset " + kv[0], pair[0], pair[1]);
        }
    }

    /** Pushes "value|pulled value" for each key. */
    static class Lookup<K, V> extends Transform<K, V, K, String> {
        /**
         * Registered through add when the transform is built, so the test can bind pull.port
         * before execute.
         */
        final PullPort<K, V> port = add(new PullPort<K, V>("lookup"));

        @Override
        protected void apply(K key, V value, Flow flow) throws IOException {
            flow.push(key, value + "|" + flow.pull(port, key));
        }
    }

    /** Writes every line with the default format, and with a given format and charset. */
    @Test
    public void writesPartFilesWithTheDefaultAndAGivenFormat() throws Exception {
        Workflow w = new Workflow("write");
        FileResourceReader<Long, String> reader = w.add(new FileResourceReader<Long, String>(new NewLineFileRecordReader(), new FileSplitFramer(4), input.getPath()));
        File plain = new File(tmp.getRoot(), "plain");
        File utf16 = new File(tmp.getRoot(), "utf16");
        // Both writers receive the same records; the second writes value|key per line in UTF-16BE,
        // while the default writes "key value" in UTF-8, as the checks below read them.
        reader.out().bind(w.add(new FileResourceWriter<Long, String>(plain.getPath())).in());
        reader.out().bind(w.add(new FileResourceWriter<Long, String>(utf16.getPath(), "%2$s|%1$s\n", StandardCharsets.UTF_16BE)).in());
        w.execute();

        // Both lists are sorted by key, so line i of each is the same record and the two formats
        // can be compared pair by pair.
        List<String> plainLines = partLines("plain", StandardCharsets.UTF_8);
        List<String> utf16Lines = partLines("utf16", StandardCharsets.UTF_16BE);
        assertEquals(lines.size(), plainLines.size());
        assertEquals(lines.size(), utf16Lines.size());
        for (int i = 0; i < plainLines.size(); i++) {
            String[] kv = plainLines.get(i).split(" ", 2);
            String[] vk = utf16Lines.get(i).split("\\|", 2);
            // A limit of 2 keeps the space inside the value: "0 w0a w0b" splits into "0" and "w0a
            // w0b", and "w0a w0b|0" into "w0a w0b" and "0".
            assertEquals(Arrays.asList(kv), Arrays.asList(vk[1], vk[0]));
        }
        List<String> valuesWritten = new ArrayList<>();
        for (String l : plainLines) valuesWritten.add(l.split(" ", 2)[1]);
        Collections.sort(valuesWritten);
        assertEquals(lines, valuesWritten);
    }

    /** The lines of every name.partNNNN file (more than one), sorted by key. */
    private static List<String> partLines(String name, Charset charset) throws IOException {
        List<String> all = new ArrayList<>();
        int parts = 0;
        for (File f : tmp.getRoot().listFiles()) {
            // The pattern keeps only this writer's part files, for example plain.part0001, out of
            // everything in the shared class folder.
            if (!f.getName().matches(name + "\\.part\\d{4}")) continue;
            parts++;
            all.addAll(Files.readAllLines(f.toPath(), charset));
        }
        // The test requires the writer to have produced more than one part file.
        assertTrue(name + ": " + parts + " part files", parts > 1);
        // The regex takes the leading number of a "key value" line or the trailing number of a
        // "value|key" line; the group that did not match is replaced by nothing, so "w0a w0b|8"
        // becomes "8".
        all.sort((a, b) -> Long.compare(Long.parseLong(a.replaceAll("^(\\d+) .*|.*\\|(\\d+)$", "$1$2")),
                Long.parseLong(b.replaceAll("^(\\d+) .*|.*\\|(\\d+)$", "$1$2"))));
        return all;
    }

    @Test
    public void aMissingFileIsRefused() {
        // One missing plain path and one glob matching nothing; both must make the constructor
        // throw an IOException whose message contains "none".
        for (String path : new String[] {new File(tmp.getRoot(), "none.txt").getPath(), tmp.getRoot() + "/none*.txt"}) {
            try {
                new FileResourceReader<Long, String>(path);
                fail(path);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("none"));
            }
        }
    }
}
