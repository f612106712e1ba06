/*
 * Base for the states a partition steps through. Each state handles execute and the task and
 * upstream callbacks and returns a Transition that says whether to move on. States form a singly
 * linked chain through next. nextState follows that chain and falls back to TERMINAL at its end,
 * while nextState(ps) splices in a new successor. TERMINAL ends chains and UNDEFINED rejects every
 * callback.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * YITA PartitionState.
 */
@InterfaceAudience.Private
public abstract class PartitionState {
    protected static final Logger LOG = LoggerFactory.getLogger(PartitionState.class);

    /**
     * Final state: it never asks to advance, returns itself from nextState with a logged warning
     * and stack trace, and refuses a successor.
     */
    public static final PartitionState TERMINAL = new PartitionState() {

        @Override
        public Transition execute(Context c) {
            return Transition.NONE;
        }

        @Override
        public final PartitionState nextState() {
            LOG.warn("DEBUGGING: " + this + ".nextState()", new Throwable());
            return this;
        }

        @Override
        public final PartitionState nextState(PartitionState ps) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return getClass().getName() + ".TERMINAL";
        }
    };

    /**
     * Placeholder that throws UnsupportedOperationException on every callback and on a successor
     * change; nextState logs and returns itself.
     */
    static final PartitionState UNDEFINED = new PartitionState() {

        @Override
        public Transition execute(Context c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Transition upstreamComplete(Context c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void taskScheduled(Context c, ITask t) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void taskBegin(Context c, ITask t) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Transition taskComplete(Context c, ITask t) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void complete(Context c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final PartitionState nextState() {
            LOG.warn("DEBUGGING: {}.nextState()", this);
            return this;
        }

        @Override
        public final PartitionState nextState(PartitionState ps) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return getClass().getName() + ".UNDEFINED";
        }
    };

    public interface Context extends YITAContext {

        boolean isUpstreamComplete();
    }

    /**
     * Result of a callback: NEXT asks the caller to move to nextState, and NONE keeps the current
     * state.
     */
    public enum Transition {
        NONE(false),
        NEXT(true);

        /**
         * nextIf(true) gives NEXT and nextIf(false) gives NONE; nextUnless inverts this, so
         * nextUnless(true) gives NONE.
         */
        public static Transition nextIf(boolean b) {
            return (b ? NEXT : NONE);
        }

        public static Transition nextUnless(boolean b) {
            return (b ? NONE : NEXT);
        }

        private final boolean next;

        private Transition(boolean next) {
            this.next = next;
        }

        public final boolean isNext() {
            return next;
        }
    }

    /**
     * Successor in the chain; null means TERMINAL follows.
     */
    private PartitionState next;

    protected PartitionState() {
        this(null);
    }

    protected PartitionState(PartitionState next) {
        this.next = next;
    }

    public abstract Transition execute(Context c);


    /**
     * The default callbacks do nothing and never advance; subclasses override the ones they react
     * to.
     */
    public Transition upstreamComplete(Context c) {
        return Transition.NONE;
    }


    public void taskScheduled(Context c, ITask t) {
        return;
    }


    public void taskBegin(Context c, ITask t) {
        return;
    }


    public Transition taskComplete(Context c, ITask t) {
        return Transition.NONE;
    }


    public void complete(Context c) {
        return;
    }

    public PartitionState nextState() {
        return (next == null ? TERMINAL : next);
    }

    /**
     * Swaps in a new successor and returns the old one, which may be null; passing null makes
     * TERMINAL follow.
     */
    public PartitionState nextState(PartitionState ps) {
        PartitionState temp = next;
        next = ps;
        return temp;
    }
}
