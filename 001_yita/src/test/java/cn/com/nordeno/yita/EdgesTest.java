package cn.com.nordeno.yita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.nordeno.yita.Flowlets.Collect;
import cn.com.nordeno.yita.Flowlets.Numbers;
import cn.com.nordeno.yita.Flowlets.Received;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.partitioner.Partitioner;
import cn.com.nordeno.yita.reducer.Reducer;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.spill.LocalSpillsFS;
import cn.com.nordeno.yita.transform.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Pull, synchronous and local edges, a Transform and a Reducer that spills: 2 slaves. */
public class EdgesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File spill;

    @BeforeClass
    public static void start() throws Exception {
        spill = new File(tmp.getRoot(), "spill");
        Configuration conf = new Configuration();
        conf.set("spill.local.path", spill.getPath());
        // a block holds a few pairs only, so each reducer partition writes several
        conf.set("spill.local.block.size", 64);
        conf.set("spill.local.buffer.size", 16);
        BehindLicence.initialize(new SimulationConfig(2).configuration(conf));
    }

    @AfterClass
    public static void stop() throws Exception {
        YITA.shutdown();
        // the spill files last until the process ends; remove them before the folder goes
        LocalSpillsFS.close();
    }

    static int number(Received r) {
        return Integer.parseInt(((String) r.key).substring(1));
    }

    /** Pushes each pair on with the partition it ran in as the value. */
    public static class Where extends Transform<String, Integer, String, Integer> {
        public Where(int partitions) {
            setPartitionCount(partitions);
        }

        @Override
        protected void apply(String key, Integer value, Flow flow) throws IOException {
            flow.push(key, flow.getPartition().getId());
        }
    }

    @Test
    public void aSynchronousEdgeRunsTheTransformInTheSourcePartition() throws Exception {
        Workflow workflow = new Workflow();
        Numbers numbers = workflow.add(new Numbers(40, 4));
        Where where = workflow.add(new Where(4));
        Collect sink = workflow.add(new Collect("sync", 3));
        numbers.out().bind(where.in()).synchronous();
        where.out().bind(sink.<String, Integer>in());
        workflow.execute();
        List<Received> received = Flowlets.received("sync");
        assertEquals(40, received.size());
        for (Received r : received) assertEquals(r.toString(), number(r) % 4, r.value);
    }

    @Test
    public void aLocalEdgeStaysOnTheSlave() throws Exception {
        Workflow workflow = new Workflow();
        Numbers numbers = workflow.add(new Numbers(40, 4));
        Collect sink = workflow.add(new Collect("local", 6));
        numbers.out().bind(sink.<String, Integer>in()).local().setPartitioner(Partitioner.ZERO);
        workflow.execute();
        List<Received> received = Flowlets.received("local");
        assertEquals(40, received.size());
        // source partition p runs on slave p % 2, whose first sink partition is p % 2
        for (Received r : received) assertEquals(r.toString(), number(r) % 4 % 2, r.partition);
    }

    /** Looks each key up through its pull port and pushes what it got. */
    public static class Join extends Transform<String, Integer, String, Integer> {
        private final PullPort<String, Integer> lookup = add(new PullPort<String, Integer>());

        public Join(int partitions) {
            setPartitionCount(partitions);
        }

        @Override
        protected void apply(String key, Integer value, Flow flow) throws IOException {
            Integer found = flow.pull(lookup, key);
            flow.push(key, found);
        }
    }

    /** Answers a pull with the key's number times ten plus the partition it ran in. */
    public static class Table extends Flowlet {
        final PullSlot<String, Integer> get = add(new PullSlot<String, Integer>() {
            @Override
            public Integer retrieve(String key, Flow flow) {
                return Integer.parseInt(key.substring(1)) * 10 + flow.getPartition().getId();
            }
        });

        public Table(int partitions) {
            setPartitionCount(partitions);
        }
    }

    @Test
    public void aPullEdgeAsksTheSamePartition() throws Exception {
        Workflow workflow = new Workflow();
        Numbers numbers = workflow.add(new Numbers(40, 4));
        Join join = workflow.add(new Join(4));
        Table table = workflow.add(new Table(4));
        Collect sink = workflow.add(new Collect("pull", 2));
        numbers.out().bind(join.in());
        join.bindPull(table);
        join.out().bind(sink.<String, Integer>in());
        workflow.execute();
        List<Received> received = Flowlets.received("pull");
        assertEquals(40, received.size());
        for (Received r : received) {
            int i = number(r);
            // the join partition is the key's hash, and the table answers from that same partition
            assertEquals(r.toString(), i * 10 + Math.floorMod(r.key.hashCode(), 4), r.value);
        }
    }

    static final AtomicInteger BLOCKS = new AtomicInteger();

    /** Sums the values of each key, and notes how many spill blocks are on disk. */
    public static class Sum extends Reducer<String, Integer, String, Integer> {
        public Sum() {
            super(false);
            setPartitionCount(3);
        }

        @Override
        public void reduce(String key, List<Integer> values, DedicatedFlow<String, Integer> flow) throws IOException {
            int sum = 0;
            for (int v : values) sum += v;
            flow.push(key, sum);
            try (Stream<java.nio.file.Path> files = Files.walk(spill.toPath())) {
                int blocks = (int) files.filter(p -> p.toString().endsWith(".dat")).count();
                BLOCKS.accumulateAndGet(blocks, Math::max);
            }
        }
    }

    /** Groups the numbers by their remainder of 7. */
    public static class Mod7 extends Transform<String, Integer, String, Integer> {
        @Override
        protected void apply(String key, Integer value, Flow flow) throws IOException {
            flow.push("m" + value % 7, value);
        }
    }

    @Test
    public void aReducerSpillsItsInputToLocalDisk() throws Exception {
        Workflow workflow = new Workflow();
        Numbers numbers = workflow.add(new Numbers(200, 4));
        Mod7 mod7 = workflow.add(new Mod7());
        Sum sum = workflow.add(new Sum());
        Collect sink = workflow.add(new Collect("sum", 2));
        numbers.out().bind(mod7.in());
        mod7.out().bind(sum.in());
        sum.out().bind(sink.<String, Integer>in());
        workflow.execute();
        Map<Object, Object> sums = new HashMap<>();
        for (Received r : Flowlets.received("sum")) assertEquals(null, sums.put(r.key, r.value));
        Map<Object, Object> expected = new HashMap<>();
        for (int m = 0; m < 7; m++) {
            int s = 0;
            for (int i = m; i < 200; i += 7) s += i;
            expected.put("m" + m, s);
        }
        assertEquals(expected, sums);
        // 200 pairs in blocks of a few pairs each
        assertTrue("blocks: " + BLOCKS, BLOCKS.get() > 20);
    }
}
