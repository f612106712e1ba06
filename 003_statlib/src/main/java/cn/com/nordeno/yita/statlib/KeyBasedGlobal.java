package cn.com.nordeno.yita.statlib;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.KeyValueProducer;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Store;
import cn.com.nordeno.yita.store.kv.KeyValueContainer;
import cn.com.nordeno.yita.store.kv.KeyValueContainerPartition;
import cn.com.nordeno.yita.store.kv.KeyValueIterator;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KeyValue type of storage implementation that calculates the <i>global</i> summary statistics over a set of sets of observations divided in groups and for an input key/Value
 * stream. The algorithm that calculates iteratively the summary statistics for an input set of sets of observations is
 * that based on arithmetic operations (compensated Kahan summation): that is every time data comes in, it is grouped by key
 * (information contained in the associated key), then the algorithm only needs to keep trace of the partial data held
 * out at a certain time t (meaning number of observations, sum, sum of squares)
 *
 * @param <IKT> Java type of keys that come in input (for instance Product ID)
 * @param <IVT> Java type of values that come in input (for instance Unit price)
 * @see SummaryStatistics
 */
@InterfaceAudience.Private
class KeyBasedGlobal<IKT, IVT extends Number> extends StatisticsStore<IKT, IVT,
        IKT, KeyBasedGlobal.GlobalData, Object[]> {

    /**
     * Shared by the slot, the port and every GlobalData created here.
     */
    static final Logger LOG = LoggerFactory.getLogger(KeyBasedGlobal.class);

    /**
     * The ops array is shared by slot, port and every GlobalData, and its flags must not change
     * after construction. The output array is sized once from them.
     */
    protected KeyBasedGlobal(KeyValueContainer<IKT, GlobalData> container, boolean[] ops) {
        super(container, new InputSlot<IKT, IVT>(ops), new OutputProducerPushPort<IKT, IVT>(ops));
    }

    /**
     * Folds each incoming key/value into the GlobalData kept for that key.
     */
    private static final class InputSlot<IKT, IVT extends Number>
            extends KeyValueContainer.PushSlot<IKT, IVT, IKT, GlobalData<IVT>> {

        static final Logger LOG = LoggerFactory.getLogger(KeyBasedGlobal.class);
        private final boolean[] ops;

        protected InputSlot(boolean[] ops) {
            this.ops = ops;
        }

        /**
         * accept event-callback called for every key/value received from the input stream
         *
         * @param key       : key of the key/value received from the input stream
         * @param value     : value of the key/value received from the input stream
         * @param flow      : flow used to push final results
         * @param container : container presently assigned to the table space partition processed by the task that calls this method
         * @throws IOException if occurs
         */
        @Override
        public void accept(IKT key, IVT value, Flow flow,
                           KeyValueContainerPartition<IKT, GlobalData<IVT>> container)
                throws IOException {
            // A key's first value creates and stores its GlobalData, and later values update that
            // entry.
            GlobalData<IVT> globalData = null;

            if (container.contains(key)) {
                //load the already existing GlobalData object
                globalData = container.get(key);
            } else {
                //instantiate a new GlobalData object and store it in the KV
                globalData = new GlobalData<IVT>(ops);
                // Stored before the first add, so a null value that makes add throw leaves the key
                // present with a zero count.
                container.put(key, globalData);
                LOG.debug("Adding to the KV the key {}", key);
            }

            //update the corresponding GlobalData object
            globalData.add(value);
        }
    }

    /**
     * Emits final per-key statistics, one slot per enabled operation.
     */
    private static final class OutputProducerPushPort<IKT, IVT extends Number>
            extends ProducerPushPort<IKT, Object[]> {

        static final Logger LOG = LoggerFactory.getLogger(KeyBasedGlobal.class);
        private final boolean[] ops;
        private final Object[] clonableDependencies;

        protected OutputProducerPushPort(boolean[] ops) {
            this.ops = ops;
            clonableDependencies = getCloneableArray();
        }

        /**
         * Each enabled operation takes exactly one slot. All four enabled gives [mean, variance,
         * max, min]. MEAN and MAX only gives [mean, max].
         */
        private Object[] getCloneableArray() {
            int num = 0;

            for (int i = 0; i < ops.length; i++) {
                if (ops[i]) {
                    num += SummaryStatistics.Ops.MEAN.pos == i ? 1 : 0;
                    num += SummaryStatistics.Ops.VAR.pos == i ? 1 : 0;
                    num += SummaryStatistics.Ops.MAX.pos == i ? 1 : 0;
                    num += SummaryStatistics.Ops.MIN.pos == i ? 1 : 0;
                }
            }

            return new Object[num];
        }

        /**
         * This method process the incoming key.
         *
         * @param globalData : incoming GlobalData to be processed
         * @return Object[]   : each object in the array corresponds to an operation result
         * that has a certain position in the returning array.
         */
        private Object[] processKey(GlobalData<IVT> globalData) {
            // A fresh copy per key. The all-null template is never written.
            Object[] values = Arrays.copyOf(clonableDependencies,
                    clonableDependencies.length);

            int offset = 0;

            // For values 2, 4, 6: 12 / 3 = 4.
            if (ops[SummaryStatistics.Ops.MEAN.pos]) {
                //calculate global mean
                values[offset] = globalData.sum[GlobalData.PosXi] /
                        globalData.globalN;
                offset++;
            }

            // Shifted form: (sum((x-k)^2) - (sum(x-k))^2 / n) / (n-1). For 2, 4, 6 with k = 2:
            // shifted values 0, 2, 4 give sum 6 and squares 20, so (20 - 36/3) / 2 = 4. With a
            // single value the divisor n-1 is zero and the result is not a finite number.
            if (ops[SummaryStatistics.Ops.VAR.pos]) {
                //calculate unbiased sample variance
                values[offset] = (globalData.sum[GlobalData.PosXiK2] -
                        (globalData.sum[GlobalData.PosXiK] * globalData.sum[GlobalData.PosXiK]) /
                                globalData.globalN) / (globalData.globalN - 1);
                offset++;
            }

            // MAX and MIN follow the mean and variance slots that are enabled, in this order.
            if (ops[SummaryStatistics.Ops.MAX.pos]) {
                //send result of the global maximum
                values[offset] = globalData.globalMax;
                offset++;
            }

            if (ops[SummaryStatistics.Ops.MIN.pos]) {
                //send result of the global minimum
                values[offset] = globalData.globalMin;
                offset++;
            }

            return values;
        }

        /**
         * newProducer event-callback used to send to the successor task, which is always a task including a successor flow + KT + VT then the push port is of this type: {@link DedicatedFlow} + KT + VT
         *
         * @param partition the {@link Partition} that you want to consume
         * @see ProducerPushPort#newProducer(Partition )
         * @see DedicatedFlow#push(Object, Object)
         */
        public KeyValueProducer<IKT, Object[]> newProducer(final Partition partition) {
            // One producer per partition. It iterates its container and pushes one result array
            // per key.
            return new KeyValueProducer<IKT, Object[]>() {

                private KeyValueIterator<IKT, GlobalData<IVT>> iterator = null;

                // Opens the iterator only on the first call, and returns false if called again
                // before cleanup.
                public boolean prepare(ITask task) {
                    if (iterator == null) {
                        // Checked only with assertions enabled. Otherwise a wrong partition type
                        // fails at the cast.
                        assert partition instanceof Store.StorePartition;
                        Store.StorePartition storePartition = (Store.StorePartition) partition;
                        iterator =
                                ((KeyValueContainerPartition<IKT, GlobalData<IVT>>)
                                        storePartition.getContainerPartition()).iterator();

                        LOG.debug("Calling prepare successfully");

                        return true;
                    }

                    LOG.warn("Calling prepare un-successfully");

                    return false;
                }

                // One key per call: CONTINUE while keys remain, DONE when none are left. prepare
                // must come first.
                public State produce(DedicatedFlow<IKT, Object[]> flow) throws IOException {
                    assert iterator != null;

                    if (iterator.advance()) {
                        IKT key = iterator.getKey();
                        Object[] val = processKey(iterator.getValue());

                        //push the aggregated data
                        flow.push(key, val);

                        LOG.debug("Pushing {}:{}", key, val);

                        return State.CONTINUE;
                    }

                    return State.DONE;
                }

                // Clearing the iterator allows a later prepare to start over.
                public void cleanup() {
                    LOG.debug("calling cleanup");
                    iterator = null;
                }
            };
        }
    }

    /**
     * This class is the type in values of a KeyValue container implemented in the KeyBased
     * category of algorithms.
     * <p>
     * The KeyBased GlobalData type of container considers the mapping 'Key'.
     *
     * @param <IVT> Java type of values that come in input (for instance Unit price)
     */
    @InterfaceAudience.Private
    static final class GlobalData<IVT extends Number>
            extends StatisticsStore.AbstractData {

        static final Logger LOG = LoggerFactory.getLogger(GlobalData.class);
        /**
         * Indexes into sum and compSum: plain sum of x, sum of (x-k), sum of (x-k)^2.
         */
        static final int PosXi = 0;
        static final int PosXiK = 1;
        static final int PosXiK2 = 2;
        private final boolean[] ops;
        //following are global max value, global min value, global cardinality and value shifted
        //-------------------------------------------------------------------------------------------------
        IVT globalMax = null;
        IVT globalMin = null;
        long globalN = 0;
        /**
         * POSITIVE_INFINITY means the shift is not chosen yet. It is fixed on the first VAR add.
         */
        double shiftedValue = Double.POSITIVE_INFINITY;

        protected GlobalData(boolean[] ops) {
            this.ops = ops;
            // One slot per Pos index (0 to 2).
            compSum = new double[]{0, 0, 0};
            sum = new double[]{0, 0, 0};
        }

        /**
         * This internal method is called by the {@link InputSlot InputSlot.accept()} methods
         * that use it to update the {@link GlobalData#sum} attribute.
         *
         * @param val the value that originated an {@link InputSlot InputSlot.accept()}
         *            event.
         */
        protected void add(IVT val) {
            // Nulls are rejected with an unchecked exception.
            if (val == null) {
                LOG.error("Input value can not be null");
                throw new RuntimeException("Input value can not be null");
            }

            // With both MEAN and VAR on, the count is incremented only here, so each value counts
            // once.
            if (ops[SummaryStatistics.Ops.MEAN.pos]) {
                globalN += 1; //increment the global number of incoming elements
                kahanSum(val.doubleValue(), PosXi); //accumulate the i-th received value into the sum
            }

            if (ops[SummaryStatistics.Ops.VAR.pos]) {
                double xi = val.doubleValue();

                // The shift is set once per key and kept. The PosXiK and PosXiK2 sums only agree
                // with each other if every value used the same k.
                if (shiftedValue == Double.POSITIVE_INFINITY) {
                    //use the first received value as the shift
                    shiftedValue = xi;

                    LOG.debug("The shifted value used is shiftedValue = {}",
                            shiftedValue);
                }
                // With MEAN off, VAR keeps the count, which its n and n-1 terms require. The plain
                // PosXi sum stays zero in that case.
                if (!ops[SummaryStatistics.Ops.MEAN.pos]) {
                    globalN += 1; //increment the global number of incoming elements
                }

                // Shifting by k leaves the variance unchanged but keeps the accumulated terms near
                // the data. x = 4 with k = 2 adds 2 here and 4 below.
                kahanSum(xi - shiftedValue, PosXiK); //accumulate sum(x_(i)-k)
                kahanSum((xi - shiftedValue) * (xi - shiftedValue), PosXiK2); //accumulate sum((x_(i)-k)*(x_(i)-k))
            }

            // The first value starts the maximum. Comparable boxed types use compareTo and must
            // share one runtime class per key, or compareTo throws ClassCastException.
            if (ops[SummaryStatistics.Ops.MAX.pos]) {
                if (globalMax == null) {
                    globalMax = val; //set the starting maximum value
                } else if (val instanceof Comparable) {
                    //avoids the need of casting each other time the operation is made
                    @SuppressWarnings("unchecked")
                    Comparable<IVT> comparable = (Comparable<IVT>) val;
                    //if the input objects are of a type that can report an order between each other, and the input val is bigger, set the new max value
                    if (comparable.compareTo(globalMax) > 0) {
                        globalMax = val;
                    }
                } else {
                    //otherwise transform the input values into double values and compare those
                    if (val.doubleValue() > globalMax.doubleValue()) {
                        globalMax = val;
                    }
                }
            }

            // Same rules as MAX, keeping the smallest value.
            if (ops[SummaryStatistics.Ops.MIN.pos]) {
                if (globalMin == null) {
                    globalMin = val; //set the starting minimum value
                } else if (val instanceof Comparable) {
                    //avoids the need of casting each other time the operation is made
                    @SuppressWarnings("unchecked")
                    Comparable<IVT> comparable = (Comparable<IVT>) val;
                    //if the input objects are of a type that can report an order between each other, and the input val is smaller, set the new min value
                    if (comparable.compareTo(globalMin) < 0) {
                        globalMin = val;
                    }
                } else {
                    //otherwise transform the input values into double values and compare those
                    if (val.doubleValue() < globalMin.doubleValue()) {
                        globalMin = val;
                    }
                }
            }
        }
    }
}
