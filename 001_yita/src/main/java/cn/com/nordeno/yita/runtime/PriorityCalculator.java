/*
 * Computes a scheduling priority per flowlet ID once, in the constructor, and serves it through
 * priorityOf. Every flowlet starts at -1, each terminal flowlet gets depth 0, and assignPriority
 * recurses to upstream flowlets, so each flowlet ends with its longest distance from a terminal.
 * The depths are then checked and inverted.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.Edge;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.bin.MessagingException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PriorityCalculator traverses a Workflow graph by visiting
 * PUSH edges, starting from the terminal Flowlets. For each
 * traversal, it increases the priority for a visited Flowlet.
 */
@InterfaceAudience.Private
final class PriorityCalculator
        implements Messenger {

    static final Logger LOG = LoggerFactory.getLogger(PriorityCalculator.class);

    private final int flowletCount;

    private final int[] priorities;

    private final ArrayList<Flowlet> terminals = new ArrayList<Flowlet>();

    public PriorityCalculator(final Workflow workflow) {
        this.flowletCount = workflow.getFlowletCount();
        this.priorities = new int[flowletCount];

        for(Flowlet flowlet: workflow) {
            final int flowletId = flowlet.getId();

            // -1 marks a flowlet not yet reached; any left after the traversal fails validation.
            priorities[flowletId] = -1;

            if(flowlet.isTerminal()) {
                terminals.add(flowlet);
            }
        }

        for(final Flowlet terminal: terminals) {
            assignPriority(terminal, 0);
        }

        // Validate the result and calculate the max priority.
        int maxPriority = Integer.MIN_VALUE;

        for(int i = 0; i < flowletCount; ++i) {
            if(priorities[i] < 0) {
                throw new IllegalStateException("After traversing the graph, " +
                        workflow.getFlowlet(i) + " doesn't have a priority set.");
            }
            maxPriority = Math.max(maxPriority, priorities[i]);
        }

        // Invert the priorities so that terminal Flowlets get the largest priority.
        for(int i = 0; i < flowletCount; ++i) {
            priorities[i] = maxPriority - priorities[i];
        }

        logPriorities(workflow);
    }

    private void assignPriority(final Flowlet target, final int priority) {
        // A depth above the flowlet count can only come from revisiting flowlets along a cycle, so
        // recursion stops there with an error log.
        if(priority > flowletCount) {
            LOG.error("Priority is incorrect because of a cycle");
            return;
        }
        priorities[target.getId()] = priority;

        for(final PushSlot<?, ?> slot: target.pushSlots()) {
            for(final Edge edge: slot.backEdges()) {
                final Flowlet source = edge.getTarget().getFlowlet();
                final int sourceId = source.getId();
                // Descends again only if the new depth is larger, so the longest path wins; for A
                // feeding B feeding terminal C, depths are C 0, B 1, A 2, and after inversion with
                // max 2 they become A 0, B 1, C 2.
                if(priorities[sourceId] < priority + 1) {
                    assignPriority(source, priority + 1);
                }
            }
        }
    }

    private void logPriorities(final Workflow workflow) {
        for(int i = 0; i < flowletCount; ++i) {
            LOG.debug("{}: priority: {}", workflow.getFlowlets().get(i), priorities[i]);
        }
    }


    @Override
    public int priorityOf(int flowletId) {
        return priorities[flowletId];
    }

    /**
     * Nothing is buffered here, so flushing does nothing.
     */
    @Override
    public void flush() throws MessagingException {

    }
}
