package cn.com.nordeno.yita;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.Flowlets.Collect;
import cn.com.nordeno.yita.Flowlets.Numbers;
import cn.com.nordeno.yita.Flowlets.Received;
import cn.com.nordeno.yita.bin.BufferedAggregator;
import cn.com.nordeno.yita.bin.BufferedAggregatorConfig;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.transform.Transform;

import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** execute(state), a flowlet allocated on the master, ack mode: 2 slaves. */
public class ExecutionTest {

    @BeforeClass
    public static void start() throws Exception {
        Configuration conf = new Configuration();
        // acks are sent back every 100 ms rather than every 2 s
        conf.set("ackaggregator.flush.interval", 100);
        BehindLicence.initialize(new SimulationConfig(2).configuration(conf));
    }

    @AfterClass
    public static void stop() throws Exception {
        YITA.shutdown();
    }

    /** The slave state: what the master hands in, and the keys the slave's flowlets saw. */
    public static class State {
        public static State slaveState;
        public String given;
        public final TreeSet<String> seen = new TreeSet<>();
    }

    /** Notes each key in the slave state and pushes the given text on. */
    public static class Note extends Transform<String, Integer, String, Object> {
        @Override
        protected void apply(String key, Integer value, Flow flow) throws IOException {
            synchronized (State.class) {
                State.slaveState.seen.add(key);
            }
            flow.push(key, State.slaveState.given);
        }
    }

    @Test
    public void executeWithStateReturnsEachSlavesState() throws Exception {
        Workflow workflow = new Workflow();
        Numbers numbers = workflow.add(new Numbers(20, 4));
        Note note = workflow.add(new Note());
        Collect sink = workflow.add(new Collect("state", 2));
        numbers.out().bind(note.in());
        note.out().bind(sink.<String, Object>in());
        State initial = new State();
        initial.given = "from master";
        State[] states = workflow.execute(initial);

        assertEquals(2, states.length);
        TreeSet<String> seen = new TreeSet<>();
        for (State state : states) {
            assertEquals("from master", state.given);
            seen.addAll(state.seen);
        }
        assertEquals(20, seen.size());
        List<Received> received = Flowlets.received("state");
        assertEquals(20, received.size());
        for (Received r : received) assertEquals("from master", r.value);
    }

    /** A sink allocated on the master. */
    public static class MasterCollect extends Collect {
        public MasterCollect(String name) {
            super(AllocationType.MASTER, name);
        }
    }

    @Test
    public void aFlowletAllocatedOnTheMasterRunsInTheMasterSlave() throws Exception {
        Workflow workflow = new Workflow();
        Numbers numbers = workflow.add(new Numbers(20, 4));
        Collect sink = workflow.add(new MasterCollect("master"));
        numbers.out().bind(sink.<String, Integer>in());
        assertEquals(true, workflow.isMasterAllocated());
        workflow.execute();
        List<Received> received = Flowlets.received("master");
        assertEquals(20, received.size());
        // the master's slave comes after the 2 slaves
        for (Received r : received) assertEquals(r.toString(), 2, r.slave);
    }

    @Test
    public void inAckModeEveryPairIsAcknowledged() throws Exception {
        Workflow workflow = new Workflow();
        workflow.enableAck(30000L, 50L);
        Numbers numbers = workflow.add(new Numbers(40, 4));
        Note pass = workflow.add(new Note());
        Collect sink = workflow.add(new Collect("ack", 3));
        numbers.out().bind(pass.in());
        pass.out().bind(sink.<String, Object>in());
        State.slaveState = new State();
        workflow.execute();
        assertEquals(40, Flowlets.received("ack").size());
    }

    @Test
    public void aFlushIntervalOfZeroTurnsThePeriodicFlushOff() throws Exception {
        Workflow workflow = new Workflow();
        Numbers numbers = workflow.add(new Numbers(20, 4));
        numbers.setAggregator(new BufferedAggregator(BufferedAggregatorConfig.DEFAULT_BUFFER_SIZE, 0));
        Collect sink = workflow.add(new Collect("zero", 2));
        numbers.out().bind(sink.<String, Integer>in());
        workflow.execute();
        assertEquals(20, Flowlets.received("zero").size());
    }
}
