/*
 * Builds a graph in which the source feeds the sink both directly and through a pass-through
 * transform, then checks the priorities PriorityCalculator computes for the three flowlets.
 */
package cn.com.nordeno.yita.runtime;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Flowlets.Collect;
import cn.com.nordeno.yita.Flowlets.Numbers;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.transform.SymmetricTransform;

import java.io.IOException;

import org.junit.Test;

public class PriorityCalculatorTest {

    public static class Pass extends SymmetricTransform<String, Integer> {
        @Override
        protected void apply(String key, Integer value, cn.com.nordeno.yita.Flow flow) throws IOException {
            flow.push(key, value);
        }
    }

    /** Each flowlet's priority follows its longest path to a terminal, also when a shorter one is seen first. */
    @Test
    public void theLongestPathToATerminalCounts() throws Exception {
        BehindLicence.initialize(new SimulationConfig(1));
        try {
            Workflow workflow = new Workflow();
            Numbers source = workflow.add(new Numbers(1, 1));
            Pass pass = workflow.add(new Pass());
            Collect sink = workflow.add(new Collect("priority", 1));
            // The direct edge, a path of length 1 to the sink, is bound before the longer source,
            // pass, sink path.
            source.out().bind(sink.<String, Integer>in());
            source.out().bind(pass.in());
            pass.out().bind(sink.<String, Integer>in());
            PriorityCalculator priorities = new PriorityCalculator(workflow);
            assertEquals(0, priorities.priorityOf(source.getId()));
            assertEquals(1, priorities.priorityOf(pass.getId()));
            // The sink gets 2, the length of the path through pass, not 1 from the direct edge
            // seen first; the source, with no input, gets 0.
            assertEquals(2, priorities.priorityOf(sink.getId()));
        } finally {
            YITA.shutdown();
        }
    }
}
