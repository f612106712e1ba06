package cn.com.nordeno.yita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.nordeno.yita.Flowlets.Collect;
import cn.com.nordeno.yita.Flowlets.Numbers;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.transform.SymmetricTransform;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** What execute() throws: a flowlet's exception, an empty workflow, a cycle. 2 slaves. */
public class ErrorPathsTest {

    @BeforeClass
    public static void start() throws Exception {
        BehindLicence.initialize(new SimulationConfig(2));
    }

    @AfterClass
    public static void stop() throws Exception {
        YITA.shutdown();
    }

    public static class Fails extends SymmetricTransform<String, Integer> {
        @Override
        protected void apply(String key, Integer value, Flow flow) throws IOException {
            if (value == 7) throw new IOException("no sevens");
            flow.push(key, value);
        }
    }

    @Test
    public void aFlowletsExceptionReachesExecute() throws Exception {
        Workflow workflow = new Workflow();
        Numbers numbers = workflow.add(new Numbers(20, 4));
        Fails fails = workflow.add(new Fails());
        Collect sink = workflow.add(new Collect("fails", 2));
        numbers.out().bind(fails.in());
        fails.out().bind(sink.<String, Integer>in());
        try {
            workflow.execute();
            fail("no exception");
        } catch (SlaveThrownException e) {
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            assertEquals("no sevens", cause.getMessage());
        }
        Flowlets.received("fails");

        // the next workflow on the same master runs clean
        Workflow next = new Workflow();
        Numbers more = next.add(new Numbers(5, 2));
        Collect after = next.add(new Collect("after", 2));
        more.out().bind(after.<String, Integer>in());
        next.execute();
        assertEquals(5, Flowlets.received("after").size());
    }

    /** SlaveState for execute(state). */
    public static class State {
        public static State slaveState;
    }

    @Test
    public void anEmptyWorkflowIsRefused() throws Exception {
        try {
            new Workflow().execute();
            fail();
        } catch (EmptyWorkflowException e) {
        }
        try {
            new Workflow().execute(new State());
            fail();
        } catch (EmptyWorkflowException e) {
        }
    }

    @Test(expected = WorkflowCycleException.class)
    public void aCycleIsRefused() throws Exception {
        Workflow workflow = new Workflow();
        Numbers numbers = workflow.add(new Numbers(20, 4));
        Fails a = workflow.add(new Fails());
        Fails b = workflow.add(new Fails());
        Fails c = workflow.add(new Fails());
        numbers.out().bind(a.in());
        a.out().bind(b.in());
        b.out().bind(c.in());
        c.out().bind(a.in());
        workflow.execute();
    }
}
