package cn.com.nordeno.yita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.nordeno.yita.Flowlets.Collect;
import cn.com.nordeno.yita.Flowlets.Numbers;
import cn.com.nordeno.yita.Flowlets.Received;
import cn.com.nordeno.yita.partitioner.Partitioner;
import cn.com.nordeno.yita.sim.SimulationConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Push edges with each partitioner: 2 slaves, a source of 4 partitions into a sink of 3. */
public class PartitionerTest {

    static final int COUNT = 60;

    @BeforeClass
    public static void start() throws Exception {
        BehindLicence.initialize(new SimulationConfig(2));
    }

    @AfterClass
    public static void stop() throws Exception {
        YITA.shutdown();
    }

    static List<Received> run(Partitioner partitioner) throws Exception {
        Workflow workflow = new Workflow("partitioner " + partitioner);
        Numbers numbers = workflow.add(new Numbers(COUNT, 4));
        Collect sink = workflow.add(new Collect(partitioner.toString(), 3));
        numbers.out().bind(sink.<String, Integer>in()).setPartitioner(partitioner);
        workflow.execute();
        return Flowlets.received(partitioner.toString());
    }

    /** Each pair arrives once, in the partition the rule gives. */
    static void assertPartitioned(List<Received> received, ToIntFunction<Received> rule) {
        assertEquals(received.toString(), COUNT, received.size());
        Set<Object> keys = new HashSet<>();
        for (Received r : received) {
            assertEquals(r.toString(), rule.applyAsInt(r), r.partition);
            // partition p of a flowlet runs on slave p % 2
            assertEquals(r.toString(), r.partition % 2, r.slave);
            keys.add(r.key);
        }
        assertEquals(COUNT, keys.size());
    }

    @Test
    public void keyHash() throws Exception {
        assertPartitioned(run(Partitioner.KEYHASH), r -> Math.floorMod(r.key.hashCode(), 3));
    }

    @Test
    public void valueHash() throws Exception {
        assertPartitioned(run(Partitioner.VALUEHASH), r -> (Integer) r.value % 3);
    }

    @Test
    public void identityKeepsTheSourcePartition() throws Exception {
        assertPartitioned(run(Partitioner.IDENTITY), r -> (Integer) r.value % 4 % 3);
    }

    @Test
    public void zero() throws Exception {
        assertPartitioned(run(Partitioner.ZERO), r -> 0);
    }

    @Test
    public void randomSpreads() throws Exception {
        List<Received> received = run(Partitioner.RANDOM);
        Set<Integer> partitions = new HashSet<>();
        for (Received r : received) partitions.add(r.partition);
        assertEquals(COUNT, received.size());
        assertTrue(partitions.toString(), partitions.size() > 1);
    }

    @Test
    public void broadcastReachesEveryPartition() throws Exception {
        List<Received> received = run(Partitioner.BROADCAST);
        assertEquals(3 * COUNT, received.size());
        Set<String> seen = new HashSet<>();
        for (Received r : received) seen.add(r.key + "@" + r.partition);
        assertEquals(3 * COUNT, seen.size());
    }
}
