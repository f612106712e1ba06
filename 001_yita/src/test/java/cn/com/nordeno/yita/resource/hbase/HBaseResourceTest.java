/*
 * Runs the HBase reader and writer in two-slave simulations against one mini cluster shared by the
 * class. startCluster fills table "in" with rows r0 to r8 across three regions, each row holding
 * vN in f:q. The reader test turns these rows into text, the pull test looks each row up by its id
 * from a list of row keys, and the writer test builds rows from that list and puts them into table
 * "out". Each test starts its own simulation, shuts it down in finally, and compares its result
 * with expected(), which maps rN to N. The last test expects the writer's constructor to fail.
 */
package cn.com.nordeno.yita.resource.hbase;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.examples.WordCountTest;
import cn.com.nordeno.yita.resource.file.FileResourceReader;
import cn.com.nordeno.yita.resource.file.FileResourceWriter;
import cn.com.nordeno.yita.resource.hbase.impl.CFColValMap;
import cn.com.nordeno.yita.resource.hbase.impl.RowId;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.transform.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HBaseResourceReader and HBaseResourceWriter in workflows against one HBase mini cluster. */
public class HBaseResourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final byte[] F = Bytes.toBytes("f");
    static final byte[] Q = Bytes.toBytes("q");
    /**
     * With rows r0 to r8, the split keys r3 and r6 give three regions of three rows each.
     */
    static final int ROWS = 9;

    static HBaseTestingUtility hbase;
    static Configuration conf;

    @BeforeClass
    public static void startCluster() throws Exception {
        hbase = new HBaseTestingUtility();
        // One region server; the fragments in these tests follow regions, not servers.
        hbase.startMiniCluster(1);
        conf = hbase.getConfiguration();
        // three regions: [, r3) [r3, r6) [r6, )
        try (HTable t = hbase.createTable(TableName.valueOf("in"), new byte[][] {F},
                new byte[][] {Bytes.toBytes("r3"), Bytes.toBytes("r6")})) {
            // Row keys and values are strings as bytes: row r4 gets f:q = "v4".
            for (int i = 0; i < ROWS; i++) t.put(new Put(Bytes.toBytes("r" + i)).addColumn(F, Q, Bytes.toBytes("v" + i)));
        }
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        if (hbase != null) hbase.shutdownMiniCluster();
    }

    /**
     * A TreeMap from row name to number; Map equality compares contents, so the order in which
     * results were read does not matter.
     */
    static Map<String, Integer> expected() {
        Map<String, Integer> m = new TreeMap<>();
        for (int i = 0; i < ROWS; i++) m.put("r" + i, i);
        return m;
    }

    /** Writes each row as "row n", n from the value "vN" of f:q. */
    static final class RowToText extends Transform<RowId, CFColValMap, String, Integer> {
        @Override
        protected void apply(RowId row, CFColValMap cells, Flow flow) throws IOException {
            String v = Bytes.toString(cells.get().get(F).get(Q));
            // substring(1) drops the leading v: row r7 with "v7" pushes ("r7", 7).
            flow.push(Bytes.toString(row.get()), Integer.valueOf(v.substring(1)));
        }
    }

    @Test
    public void readerReadsOneFragmentPerRegion() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        // The class holds only the HBase cluster; each test brings up and shuts down its own
        // simulation.
        BehindLicence.initialize(new SimulationConfig(2));
        try {
            Workflow workflow = new Workflow("HBaseReader");
            HBaseResourceReader<RowId, CFColValMap> reader = workflow.add(
                    new HBaseResourceReader<RowId, CFColValMap>(conf, "in", null, null, null));
            assertEquals(3, reader.getFragments().size());
            RowToText toText = workflow.add(new RowToText());
            FileResourceWriter<String, Integer> writer = workflow.add(new FileResourceWriter<String, Integer>(out.getPath()));
            reader.out().bind(toText.in());
            toText.out().bind(writer.in());
            workflow.execute();
        } finally {
            YITA.shutdown();
        }
        // The out part files are parsed back into a map from row name to number and must match
        // expected().
        assertEquals(expected(), WordCountTest.counts(tmp.getRoot(), "out"));
    }

    @Test
    public void readerAnswersPullsByRowId() throws Exception {
        File in = tmp.newFile("rows.txt");
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < ROWS; i++) rows.append("r").append(i).append('\n');
        Files.write(in.toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out");
        BehindLicence.initialize(new SimulationConfig(2));
        try {
            Workflow workflow = new Workflow("HBasePull");
            FileResourceReader<Long, String> keys = workflow.add(new FileResourceReader<Long, String>(in.getPath()));
            HBaseResourceReader<RowId, CFColValMap> table = workflow.add(
                    new HBaseResourceReader<RowId, CFColValMap>(conf, "in", null, null, null));
            Transform<Long, String, String, Integer> lookup = workflow.add(new Transform<Long, String, String, Integer>() {
                @Override
                protected void apply(Long offset, String row, Flow flow) throws IOException {
                    // The single-argument pull goes to the source bound with bindPull, the table
                    // reader, which answers by row id.
                    CFColValMap cells = flow.pull(new RowId(Bytes.toBytes(row)));
                    flow.push(row, Integer.valueOf(Bytes.toString(cells.get().get(F).get(Q)).substring(1)));
                }
            });
            FileResourceWriter<String, Integer> writer = workflow.add(new FileResourceWriter<String, Integer>(out.getPath()));
            keys.out().bind(lookup.in());
            // bindPull links the lookup's pulls to the table reader's get side before execute.
            lookup.bindPull(table.get());
            // one partition each: one slave holds none of the reader's partitions
            lookup.setPartitionCount(1);
            table.setPartitionCount(1);
            lookup.out().bind(writer.in());
            workflow.execute();
        } finally {
            YITA.shutdown();
        }
        assertEquals(expected(), WordCountTest.counts(tmp.getRoot(), "out"));
    }

    @Test
    public void writerPutsOneRowPerRecord() throws Exception {
        File in = tmp.newFile("rows.txt");
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < ROWS; i++) rows.append("r").append(i).append('\n');
        Files.write(in.toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));
        BehindLicence.initialize(new SimulationConfig(2));
        try {
            Workflow workflow = new Workflow("HBaseWriter");
            FileResourceReader<Long, String> reader = workflow.add(new FileResourceReader<Long, String>(in.getPath()));
            Transform<Long, String, RowId, CFColValMap> toRow = workflow.add(new Transform<Long, String, RowId, CFColValMap>() {
                @Override
                protected void apply(Long offset, String row, Flow flow) throws IOException {
                    // byte[] is not Comparable, so these TreeMaps need Bytes.BYTES_COMPARATOR to
                    // order keys by content; without it the first put would throw.
                    NavigableMap<byte[], byte[]> cols = new TreeMap<>(Bytes.BYTES_COMPARATOR);
                    // Line "r5" becomes row r5 with f:q = "v5", the same layout as table "in".
                    cols.put(Q, Bytes.toBytes("v" + row.substring(1)));
                    NavigableMap<byte[], NavigableMap<byte[], byte[]>> cells = new TreeMap<>(Bytes.BYTES_COMPARATOR);
                    cells.put(F, cols);
                    flow.push(new RowId(Bytes.toBytes(row)), new CFColValMap(cells));
                }
            });
            HBaseResourceWriter<RowId, CFColValMap> writer = workflow.add(new HBaseResourceWriter<RowId, CFColValMap>(
                    conf, "out", Collections.singleton(F), null));
            reader.out().bind(toRow.in());
            toRow.out().bind(writer.in());
            workflow.execute();
        } finally {
            YITA.shutdown();
        }
        Map<String, Integer> read = new TreeMap<>();
        // After the simulation ends, a full scan reads every row of out back, decoding f:q the
        // same way RowToText does.
        try (HTable t = new HTable(conf, "out"); ResultScanner s = t.getScanner(new Scan())) {
            for (Result r : s) read.put(Bytes.toString(r.getRow()), Integer.valueOf(Bytes.toString(r.getValue(F, Q)).substring(1)));
        }
        assertEquals(expected(), read);
    }

    /** The extra column f repeats the family f, so the table cannot be made. */
    @Test(expected = HBaseException.class)
    public void aTableThatCannotBeMadeFailsTheWriter() throws Exception {
        new HBaseResourceWriter<RowId, CFColValMap>(conf, "bad", Collections.singleton(F), Collections.singleton(F));
    }
}
