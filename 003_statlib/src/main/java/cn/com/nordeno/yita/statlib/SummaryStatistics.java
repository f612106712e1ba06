package cn.com.nordeno.yita.statlib;

import cn.com.nordeno.yita.ComponentFlowlet;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.PushEdge;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A flowlet that can be configured to perform various statistical operation on data, such as mean and variance. 
 *
 */
@InterfaceAudience.Public
public abstract class SummaryStatistics<IKT, IVT extends Number, OKT, OVT> extends ComponentFlowlet {

    static final Logger LOG = LoggerFactory.getLogger(SummaryStatistics.class);

    @InterfaceAudience.Public
    public enum Ops {
        /**
         * Each pos is an index into the ops flags and sets the order of values packed for the
         * backend. The positions must stay distinct and run from 0 to values().length - 1, because
         * the flags array has exactly that length.
         */
        MEAN(0),
        VAR(1),
        MAX(2),
        MIN(3);

        final int pos;

        Ops(int pos) {
            this.pos = pos;
        }

    }

    /**
     * One flag per operation, indexed by Ops.pos. Every stage and the backend read this same
     * array.
     */
    private final boolean[] ops = new boolean[Ops.values().length];

    private final Workflow workflow;
    private final Class<IKT> keyClass;
    private final Class<IVT> valueClass;

    private StatisticsBackend<OKT, OVT> backend;

    private PushSlot<IKT, IVT> in;
    private PushPort<OKT, Double> mean;
    private PushPort<OKT, Double> variance;
    private PushPort<OKT, OVT> max;
    private PushPort<OKT, OVT> min;

    private List<Flowlet> internals;

    /**
     * Requiring targetOp1 guarantees that at least one operation is enabled. Listing an operation
     * twice only sets its flag again.
     */
    private SummaryStatistics(Workflow workflow, Class<IKT> keyClass, Class<IVT> valueClass, 
            Ops targetOp1, Ops... targetOps) {
        super(workflow, " ==================== SummaryStatistics =================== ");
        this.workflow = workflow;
        this.keyClass = keyClass;
        this.valueClass = valueClass;
        // Starts empty, so setPartitionCount does nothing until a subclass constructor calls
        // setInternals.
        this.internals = new ArrayList<Flowlet>();

        LOG.debug("Enabling {}", targetOp1);
        ops[targetOp1.pos] = true;
        for (Ops targetOp : targetOps) {
            LOG.debug("Enabling {}", targetOp);
            ops[targetOp.pos] = true;
        }

    }

    /**
     * Creates a frequency based statistics component. A frequency based statistics component automatically 
     * calculates the frequency of unique keys in the input stream and does not require user to provide 
     * values for each key.
     * <p>
     * The following shows how to instantiate a frequency based statistics component: 
     *
     * <pre>
     * 
     * FrequencyBasedStatistics<Integer> counter = 
     *         SummaryStatistics.newFrequencyBasedStatistics(
     *                 workflow, 
     *                 Integer.class, 
     *                 SummaryStatistics.Ops.MEAN,
     *                 SummaryStatistics.Ops.VAR, 
     *                 SummaryStatistics.Ops.MAX,
     *                 SummaryStatistics.Ops.MIN);
     * 
     * </pre>
     * <p>
     * In the example above variable {@code counter} represents a statistics component that can calculate  the mean, variance, maximum and 
     * minimum values in the input stream.
     * 
     * @param workflow
     *            The workflow where the statistics operator is added to
     * @param keyClass
     *            The class object of the key
     * @param targetOp1
     *            The first mandatory operation, e.g. MEAN
     * @param targetOps
     *            The optional aggregation operations
     * @return A frequency based statistics component
     */
    public static <IKT extends Number> FrequencyBasedStatistics<IKT> newFrequencyBasedStatistics(
            Workflow workflow, Class<IKT> keyClass, Ops targetOp1, Ops... targetOps) {
        
        return new FrequencyBasedStatistics<IKT>(
                workflow, keyClass, targetOp1, targetOps);
    }

    /**
     * Creates a key based statistics component. A key based statistics component can calculate various 
     * statistics per key, e.g. unique word.
     * <p>
     * The following shows how to instantiate a key based statistics component: 
     *
     * <pre>
     * 
     * KeyBasedStatistics<String, Double> counter = 
     *         SummaryStatistics.newKeyBasedStatistics(
     *                 workflow, 
     *                 String.class, 
     *                 Double.class, 
     *                 SummaryStatistics.Ops.MEAN, 
     *                 SummaryStatistics.Ops.VAR,
     *                 SummaryStatistics.Ops.MAX, 
     *                 SummaryStatistics.Ops.MIN);
     *                 
     * </pre>
     * <p>
     * In the example above variable {@code counter} represents a statistics component that can calculate  the mean, variance, maximum and 
     * minimum values of the input stream.
     * 
     * @param workflow
     *            The workflow where the statistics operator is added to
     * @param keyClass
     *            The class object of the key
     * @param valueClass
     *            The class object of the value
     * @param targetOp1
     *            The first mandatory operation, e.g. MEAN
     * @param targetOps
     *            The optional aggregation operations
     * @return A key based statistics component
     */
    public static <IKT, IVT extends Number> KeyBasedStatistics<IKT, IVT> newKeyBasedStatistics(
            Workflow workflow, Class<IKT> keyClass, Class<IVT> valueClass, 
            Ops targetOp1, Ops... targetOps) {
        
        // The combiner stage is off by default.
        return newKeyBasedStatistics(workflow, keyClass, valueClass, false, targetOp1, targetOps);
    }

    /**
     * Creates a key based statistics component with the option of enabling the combiner phase.
     * 
     * <pre>
     * 
     * KeyBasedStatistics<String, Double> counter = 
     *         SummaryStatistics.newKeyBasedStatistics(
     *                 workflow, 
     *                 String.class, 
     *                 Double.class, 
     *                 true,
     *                 SummaryStatistics.Ops.MEAN, 
     *                 SummaryStatistics.Ops.VAR,
     *                 SummaryStatistics.Ops.MAX, 
     *                 SummaryStatistics.Ops.MIN);
     *                 
     * </pre>
     * <p>
     * In the example above variable {@code counter} represents a statistics component that can calculate  the mean, variance, maximum and 
     * minimum values of the input stream. In addition it creates a local aggregator to pre-aggregate the input stream locally before  
     * passing it to the global aggregator.
     * 
     * @param workflow
     *            The workflow where the statistics operator is added to
     * @param keyClass
     *            The class object of the key
     * @param valueClass
     *            The class object of the value
     * @param combiner
     *            Indicates if combiner is to be employed, if true a local aggregator  
     *            is added to the workflow
     * @param targetOp1
     *            The first mandatory operation, e.g. MEAN
     * @param targetOps
     *            The optional aggregation operations
     * @return A key based statistics component
     */
    public static <IKT, IVT extends Number> KeyBasedStatistics<IKT, IVT> newKeyBasedStatistics(
            Workflow workflow, Class<IKT> keyClass, Class<IVT> valueClass, boolean combiner,
            Ops targetOp1, Ops... targetOps) {
        
        return new KeyBasedStatistics<IKT, IVT>(workflow, keyClass, valueClass, combiner, 
                targetOp1, targetOps);
    }

    /**
     * Only the ports of enabled operations are exposed; the accessors for disabled ones return
     * null. The backend must have been built from this instance's ops array so that the flags
     * match.
     */
    void setBackend(StatisticsBackend<OKT, OVT> backend) {
        this.backend = backend;

        if (ops[Ops.MEAN.pos]) {
            this.mean = expose(backend.mean());
        } else {
            this.mean = null;
        }

        if (ops[Ops.VAR.pos]) {
            this.variance = expose(backend.variance());
        } else {
            this.variance = null;
        }

        if (ops[Ops.MAX.pos]) {
            this.max = expose(backend.max());
        } else {
            this.max = null;
        }

        if (ops[Ops.MIN.pos]) {
            this.min = expose(backend.min());
        } else {
            this.min = null;
        }
    }

    void setIn(PushSlot<IKT, IVT> inSlot) {
        // The slot of the first internal stage becomes the input of the whole component.
        this.in = expose(inSlot);
    }

    void setInternals(List<Flowlet> internals) {
        this.internals = internals;
    }

    boolean[] getOps() {
        return ops;
    }

    public PushSlot<IKT, IVT> in() {
        return in;
    }

    public PushPort<OKT, Double> mean() {
        return mean;
    }

    public PushPort<OKT, Double> variance() {
        return variance;
    }

    public PushPort<OKT, OVT> max() {
        return max;
    }

    public PushPort<OKT, OVT> min() {
        return min;
    }

    /**
     * A statistics component that utilizes the key space of the input stream for calculating various statistics.
     * The advantage of this type of component is that it gives the developer the liberty to controlling the 
     * calculation of the statistics over the input stream. For example I might want to calculate the mean 
     * of values per key 'A,' 'B,' etc.
     * 
     *
     */
    @InterfaceAudience.Public
    public final static class KeyBasedStatistics<IKT, IVT extends Number> extends SummaryStatistics<IKT, IVT, IKT, IVT> {

        KeyBasedStatistics(Workflow workflow, Class<IKT> keyClass, Class<IVT> valueClass,
                boolean combiner, Ops targetOp1, Ops... targetOps) {
            
            super(workflow, keyClass, valueClass, targetOp1, targetOps);

            SummaryStatistics.LOG.debug("Wiring the internal workflow");
            List<Flowlet> internals = new ArrayList<Flowlet>();
            // The backend keeps this very array, not a copy. Changing a flag after construction
            // would leave its ports out of step with the packed values.
            boolean[] ops = super.getOps();
            StatisticsBackend<IKT, IVT> backend = new StatisticsBackend<IKT, IVT>(ops);
            
            // With a combiner, values pass through a local accumulator and then a reducer before
            // the backend. Without one, a single global store feeds the backend.
            if (combiner) {
                KeyBasedAccum<IKT, IVT> localSamples = StatisticsStore.newKeyBasedAccum(
                        keyClass, valueClass, ops);
                KeyBasedReducer<IKT, IVT> globalSamples = StatisticsStore.newKeyBasedReducer(
                        keyClass, valueClass, ops);

                internals.add(localSamples);
                internals.add(globalSamples);
                internals.add(backend);

                // Every internal stage is added to the workflow and listed in internals, so
                // partition settings reach it.
                workflow.add(localSamples, globalSamples, backend);

                setIn(localSamples.in());

                // Partial aggregates go from the local stage to the reducer; the edge from the
                // reducer to the backend is made synchronous.
                localSamples.output().bind(globalSamples.in());
                ((PushEdge) globalSamples.output().bind(backend)).synchronous();

                setBackend(backend);
            } else {
                KeyBasedGlobal<IKT, IVT> globalSamples = 
                        StatisticsStore.newKeyBasedGlobal(keyClass, valueClass, ops);

                internals.add(globalSamples);
                internals.add(backend);

                workflow.add(globalSamples, backend);

                // A single store receives the input, and its edge to the backend is also made
                // synchronous.
                setIn(globalSamples.in());

                ((PushEdge) globalSamples.output().bind(backend)).synchronous();

                setBackend(backend);
            }
            setInternals(internals);

        }

    }

    /**
     * A statistics component that automatically calculates the frequency of each unique key in the input stream and
     * returns various statistics on those frequencies.
     * <p>
     * For example, for the input stream {@code t1,t1,t2,t2,t3,t1}, this component will calculate and return: frequency 
     * of {@code t1 = 3,} the frequency of {@code t2 = 2,} and the frequency of {@code t3 = 1}.
     * </p>
     * 
     *
     */
    @InterfaceAudience.Public
    public final static class FrequencyBasedStatistics<IKT extends Number> 
        extends SummaryStatistics<IKT, Integer, NullReference, IKT> {

        FrequencyBasedStatistics(Workflow workflow, Class<IKT> keyClass, Ops targetOp1, Ops... targetOps) {
            // Input values are typed Integer. Results use a NullReference key, and max and min are
            // typed like the input key.
            super(workflow, keyClass, Integer.class, targetOp1, targetOps);

            LOG.debug("Wiring the internal workflow");
            List<Flowlet> internals = new ArrayList<Flowlet>();
            boolean[] ops = super.getOps();

            StatisticsBackend<NullReference, IKT> backend = new StatisticsBackend<NullReference, IKT>(ops);
            // The frequency variant always runs both an accumulator and a reducer, with no option
            // to skip the combiner.
            FrequencyBasedAccum<IKT> localSamples = StatisticsStore.newFrequencyBasedAccum(ops);
            FrequencyBasedReducer<IKT> globalSamples = StatisticsStore.newFrequencyBasedReducer(ops);

            internals.add(localSamples);
            internals.add(globalSamples);
            internals.add(backend);

            workflow.add(localSamples, globalSamples, backend);

            setIn(localSamples.in());

            localSamples.output().bind(globalSamples.in());
            ((PushEdge) globalSamples.output().bind(backend)).synchronous();

            setBackend(backend);
            setInternals(internals);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryStatistics<IKT, IVT, OKT, OVT> setPartitionCount(int partitionCount) {
        // Every internal stage gets the same partition count. Returning this allows calls to be
        // chained.
        for (Flowlet f : internals) {
            LOG.debug("setting partition count for {} to {}", f, partitionCount);
            f.setPartitionCount(partitionCount);
        }

        return this;
    }
}
