/*
 * Runs the HDFS reader and writer in simulations against one MiniDFSCluster with a single data
 * node. The cluster is started once for the class with 64-byte blocks, so short texts span several
 * blocks. Reader tests write their input into HDFS and collect the local part files of a
 * FileResourceWriter; the writer test reads a local file and collects the part files the
 * HdfsResourceWriter left under /writer. words turns TEXT into the expected sorted words, and
 * lines flattens and sorts the output lines for comparison. The sequence-file tests reuse
 * SequenceFileResourceTest's writer, expected map and part reader.
 */
package cn.com.nordeno.yita.resource.hdfs;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.resource.file.FileResourceReader;
import cn.com.nordeno.yita.resource.file.FileResourceWriter;
import cn.com.nordeno.yita.resource.util.SequenceFileRecordReader;
import cn.com.nordeno.yita.sim.SimulationConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HdfsResourceReader and HdfsResourceWriter in workflows against one MiniDFSCluster. */
public class HdfsResourceTest {

    /**
     * The cluster's storage lives in a class-level folder, while tmp gives each test its own local
     * output folder.
     */
    @ClassRule
    public static TemporaryFolder clusterDir = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static MiniDFSCluster cluster;
    static Configuration conf;
    static FileSystem fs;

    @BeforeClass
    public static void startCluster() throws Exception {
        Configuration c = new Configuration();
        c.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, clusterDir.getRoot().getPath());
        // small blocks, so that one file gives several fragments
        c.setLong("dfs.namenode.fs-limits.min-block-size", 0);
        c.setInt("dfs.bytes-per-checksum", 16);
        c.setLong("dfs.blocksize", 64);
        cluster = new MiniDFSCluster.Builder(c).numDataNodes(1).build();
        cluster.waitActive();
        // The name node's configuration, so readers and writers built from conf reach this
        // cluster.
        conf = cluster.getConfiguration(0);
        fs = cluster.getFileSystem();
    }

    @AfterClass
    public static void stopCluster() {
        if (cluster != null) cluster.shutdown();
    }

    static List<String> words(String text) {
        List<String> w = new ArrayList<>();
        // A string that starts with whitespace splits into a leading empty string, which is
        // skipped.
        for (String s : text.split("\\s+")) if (!s.isEmpty()) w.add(s);
        Collections.sort(w);
        return w;
    }

    /** All lines of dir/name.partNNNN, sorted. */
    static List<String> lines(List<String> texts) {
        List<String> l = new ArrayList<>();
        // Empty strings left by a trailing newline or a blank line are dropped before sorting.
        for (String t : texts) for (String s : t.split("\n")) if (!s.isEmpty()) l.add(s);
        Collections.sort(l);
        return l;
    }

    /**
     * 156 ASCII bytes in four lines of 44, 40, 36 and 36 bytes, so bytes and characters count
     * alike.
     */
    static final String TEXT = "the quick brown fox jumps over the lazy dog\n"
            + "pack my box with five dozen liquor jugs\n"
            + "how vexingly quick daft zebras jump\n"
            + "sphinx of black quartz judge my vow\n";

    /** The partitions ask the allocator for their first block themselves: the run ends. */
    @Test(timeout = 120000)
    public void readerReadsEveryBlockOfAnHdfsFile() throws Exception {
        Path in = new Path("/reader/in.txt");
        try (FSDataOutputStream out = fs.create(in)) {
            out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        }
        // 156 bytes in 64-byte blocks make [0,64), [64,128) and [128,156); byte 64 is the e of
        // "five" and byte 128 the f of "of", so words cross block boundaries and must still come
        // out whole.
        assertEquals(3, fs.getFileBlockLocations(fs.getFileStatus(in), 0, TEXT.length()).length);
        File out = new File(tmp.getRoot(), "out");
        BehindLicence.initialize(new SimulationConfig(2));
        try {
            Workflow workflow = new Workflow("HdfsReader");
            HdfsResourceReader<Long, String> reader = workflow.add(
                    new HdfsResourceReader<Long, String>(conf, fs.getUri() + "/reader/in.txt"));
            // The format writes only the value, one word per line, so lines() can be compared
            // directly with words(TEXT).
            FileResourceWriter<Long, String> writer = workflow.add(new FileResourceWriter<Long, String>(out.getPath(), "%2$s\n"));
            reader.out().bind(writer.in());
            workflow.execute();
        } finally {
            YITA.shutdown();
        }
        List<String> texts = new ArrayList<>();
        // Only the out.part files in this test's own folder are read.
        for (File f : tmp.getRoot().listFiles())
            if (f.getName().startsWith("out.part")) texts.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        assertEquals(words(TEXT), lines(texts));
    }

    @Test
    public void readsASequenceFileOnHdfs() throws Exception {
        Path in = new Path("/seq/in.seq");
        // The sequence file is written straight into HDFS and addressed below by the file system's
        // URI plus its path.
        SequenceFileResourceTest.writeSequenceFile(fs, in);
        File out = new File(tmp.getRoot(), "out");
        BehindLicence.initialize(new SimulationConfig(2));
        try {
            Workflow workflow = new Workflow("HdfsSequenceFileReader");
            HdfsResourceReader<Text, IntWritable> reader = workflow.add(new HdfsResourceReader<Text, IntWritable>(
                    new SequenceFileReaderProvider<Text, IntWritable>(conf, fs.getUri() + in.toString()),
                    new SequenceFileRecordReader<Text, IntWritable>(), new SequenceFileFramer(1024)));
            FileResourceWriter<Text, IntWritable> writer = workflow.add(new FileResourceWriter<Text, IntWritable>(out.getPath()));
            reader.out().bind(writer.in());
            workflow.execute();
        } finally {
            YITA.shutdown();
        }
        assertEquals(SequenceFileResourceTest.expected(), SequenceFileResourceTest.readParts(tmp.getRoot(), "out"));
    }

    /** A provider set up for HDFS still finds a local file added through addLocal with a filter. */
    @Test
    public void addLocalWithAFilterLooksOnTheLocalFileSystem() throws Exception {
        File local = new File(tmp.getRoot(), "local.seq");
        // The file is written through the local file system and then looked up with a provider
        // built from the HDFS conf; the filter accepts every path, and exactly one file must be
        // added.
        SequenceFileResourceTest.writeSequenceFile(FileSystem.getLocal(new Configuration()), new Path(local.getPath()));
        BehindLicence.initialize(new SimulationConfig(1));
        try {
            SequenceFileReaderProvider<Text, IntWritable> provider = new SequenceFileReaderProvider<Text, IntWritable>(conf);
            assertEquals(1, provider.addLocal(local.getPath(), p -> true).size());
        } finally {
            YITA.shutdown();
        }
    }

    @Test
    public void writerWritesOnePartFilePerPartition() throws Exception {
        File in = tmp.newFile("in.txt");
        Files.write(in.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        BehindLicence.initialize(new SimulationConfig(2));
        try {
            Workflow workflow = new Workflow("HdfsWriter");
            FileResourceReader<Long, String> reader = workflow.add(new FileResourceReader<Long, String>(in.getPath()));
            // The local input is read with the default FileResourceReader and written to HDFS
            // under /writer/out, value only, one word per line.
            HdfsResourceWriter<Long, String> writer = workflow.add(
                    new HdfsResourceWriter<Long, String>(conf, fs.getUri() + "/writer/out", "%2$s\n"));
            reader.out().bind(writer.in());
            workflow.execute();
        } finally {
            YITA.shutdown();
        }
        List<String> texts = new ArrayList<>();
        for (FileStatus st : fs.listStatus(new Path("/writer"))) {
            // Every entry under /writer must be a part file; this Java assert is checked only when
            // the JVM runs with assertions enabled.
            assert st.getPath().getName().startsWith("out.part");
            texts.add(IOUtils.toString(fs.open(st.getPath()), StandardCharsets.UTF_8));
        }
        assertEquals(words(TEXT), lines(texts));
    }
}
