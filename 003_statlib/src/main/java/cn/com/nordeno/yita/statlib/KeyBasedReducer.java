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
 * KeyValue type of storage implementation that calculates the <i>global</i> summary statistics over a set of sets of
 * observations divided in groups (i.e., grouped by some key) and for an input key/Value stream.
 * The algorithm that calculates iteratively the summary statistics for an input set of
 * sets of observations is that based on arithmetic operations: that is every time data comes in,
 * it is grouped by key (information contained in the associated key), then the algorithm only
 * needs to keep trace of the partial data held out at a certain time t (meaning number of
 * observations, sum, sum of squares)
 *
 * @param <IKT> Java type of keys that come in input (for instance Product ID)
 * @param <IVT> Java type of values that come in input (for instance Unit price)
 * @see SummaryStatistics
 */
@InterfaceAudience.Private
class KeyBasedReducer<IKT, IVT extends Number> extends StatisticsStore<IKT, Object[],
        IKT, KeyBasedReducer.GlobalData, Object[]> {

    /**
     * Shared by the slot, the port and every GlobalData created here.
     */
    static final Logger LOG = LoggerFactory.getLogger(KeyBasedReducer.class);

    /**
     * The ops flags must match those used to build the incoming arrays. The read positions in add
     * are derived from the same flags.
     */
    protected KeyBasedReducer(KeyValueContainer<IKT, GlobalData> container,
                              boolean[] ops) {
        super(container, new InputSlot<IKT, IVT>(ops), new OutputProducerPushPort<IKT, IVT>(ops));
    }

    /**
     * Merges the partial arrays for a key into one GlobalData. Each array follows the layout built
     * by KeyBasedAccum's processKey.
     */
    private static final class InputSlot<IKT, IVT extends Number>
            extends KeyValueContainer.PushSlot<IKT, Object[], IKT, GlobalData<IVT>> {

        static final Logger LOG = LoggerFactory.getLogger(KeyBasedReducer.class);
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
        public void accept(IKT key, Object[] value, Flow flow,
                           KeyValueContainerPartition<IKT, GlobalData<IVT>> container)
                throws IOException {
            // The first partial for a key creates its GlobalData, and later partials add to it.
            GlobalData<IVT> globalData = null;

            if (container.contains(key)) {
                //load the already existing GlobalData object
                globalData = container.get(key);
            } else {
                //instantiate a new GlobalData object and store it in the KV
                globalData = new GlobalData<IVT>(ops);
                // Stored before its first add, so a null array that makes add throw leaves an
                // empty entry.
                container.put(key, globalData);
                LOG.debug("Adding to the KV the key {}", key);
            }

            //update the corresponding GlobalData object
            globalData.add(value);
        }
    }

    private static final class OutputProducerPushPort<IKT, IVT extends Number>
            extends ProducerPushPort<IKT, Object[]> {

        static final Logger LOG = LoggerFactory.getLogger(KeyBasedReducer.class);
        private final boolean[] ops;
        private final Object[] clonableDependencies;

        protected OutputProducerPushPort(boolean[] ops) {
            this.ops = ops;
            clonableDependencies = getCloneableArray();
        }

        /**
         * One slot per enabled operation. All four enabled gives [mean, variance, max, min].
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
            // A fresh copy per key. The template stays all-null.
            Object[] values = Arrays.copyOf(clonableDependencies,
                    clonableDependencies.length);

            int offset = 0;

            // The total of the partial sums over the total of the partial counts. Partials (n=2,
            // sum=6.0) and (n=1, sum=6.0) give 12 / 3 = 4.
            if (ops[SummaryStatistics.Ops.MEAN.pos]) {
                //calculate global mean
                values[offset] = globalData.globalSumXi /
                        globalData.globalN;
                offset++;
            }

            // This expands sum((x-k)^2) - (sum(x-k))^2/n from plain sums, and k cancels
            // algebraically. For 2, 4, 6 with k = 1: sum 12, squares 56, n = 3 gives 56 - 24 + 3 -
            // 81/3 = 8, and 8 / 2 = 4. With n = 1 the divisor is zero and the result is not
            // finite.
            if (ops[SummaryStatistics.Ops.VAR.pos]) {
                //calculate unbiased sample variance
                double tempSum = globalData.globalSumXi -
                        globalData.shiftedValue * globalData.globalN;
                values[offset] = (globalData.globalSumXi2 -
                        2.0 * (globalData.shiftedValue * globalData.globalSumXi) +
                        (globalData.shiftedValue * globalData.shiftedValue) * globalData.globalN -
                        (tempSum * tempSum) / globalData.globalN) / (globalData.globalN - 1);
                offset++;
            }

            // MAX and MIN follow the enabled mean and variance slots, in this order.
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
         * newProducer event-callback used to send the key/value pair as output stream.
         *
         * @param partition : the partition presently assigned to the table space partition processed by the task that calls this method
         */
        public KeyValueProducer<IKT, Object[]> newProducer(final Partition partition) {
            // One producer per partition. It pushes one merged result array per key.
            return new KeyValueProducer<IKT, Object[]>() {

                private KeyValueIterator<IKT, GlobalData<IVT>> iterator = null;

                // Only the first call opens the iterator. Repeating it before cleanup returns
                // false.
                public boolean prepare(ITask task) {
                    if (iterator == null) {
                        // Enforced only with assertions on. Otherwise the cast itself rejects a
                        // wrong partition type.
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

                // One key per call, then DONE once the iterator is exhausted. prepare must have
                // run first.
                public State produce(DedicatedFlow<IKT, Object[]> flow) throws IOException {
                    assert iterator != null;

                    if (iterator.advance()) {
                        IKT key = iterator.getKey();
                        Object[] val = processKey(iterator.getValue());

                        flow.push(key, val);

                        LOG.debug("Pushing {}:{}", key, val);

                        return State.CONTINUE;
                    }

                    return State.DONE;
                }

                // Clearing the iterator lets a later prepare reopen the partition.
                public void cleanup() {
                    LOG.debug("calling cleanup");
                    iterator = null;
                }
            };
        }
    }

    /**
     * This class is the type in values of a KeyValue container implemented in the KeyBased category of algorithms.
     * <p>
     * The KeyBased GlobalData type of container considers the mapping 'Key'.
     * <p>
     * A <i>global</i> elements (GlobalData object) is kept for each different key received from the input stream.
     *
     * @param <IVT> Java type of values that come in input (for instance Unit price)
     */
    @InterfaceAudience.Private
    static final class GlobalData<IVT extends Number> {

        /**
         * Shared through the slot's ops reference. The flags fix which positions add reads.
         */
        static final Logger LOG = LoggerFactory.getLogger(GlobalData.class);
        private final boolean[] ops;
        //below are global elements to keep trace of: max value, min value, cardinality, sum xi, sum f(xi)
        //-------------------------------------------------------------------------------------------------
        IVT globalMax = null;
        IVT globalMin = null;
        long globalN = 0;
        double globalSumXi = 0.0;
        double globalSumXi2 = 0.0;
        /**
         * POSITIVE_INFINITY marks "no shift yet". The first partial with VAR sets it from that
         * partial's cj.
         */
        double shiftedValue = Double.POSITIVE_INFINITY;

        /**
         * Unlike the other data classes, the sums here are plain double fields updated with +=.
         */
        protected GlobalData(boolean[] ops) {
            this.ops = ops;
        }

        /**
         * This internal method is called by the {@link InputSlot InputSlot.accept()} methods
         * that use it to update the {@link GlobalData} attributes.
         *
         * @param val the value that originated an {@link InputSlot InputSlot.accept()}
         *            event.
         */
        protected void add(Object[] val) {
            // A null partial is rejected with an unchecked exception.
            if (val == null) {
                LOG.error("Input value can not be null");
                throw new RuntimeException("Input value can not be null");
            }

            int offset = 0;

            // Slot 0 must box to Long and slot 1 to Double, as a long count and a double sum do.
            // Any other boxing throws ClassCastException.
            if (ops[SummaryStatistics.Ops.MEAN.pos]) {
                //get and add info regarding global cardinality and sum of received values up to now
                globalN += (Long) val[0];
                globalSumXi += (Double) val[1];
                offset = 2; //offset is equal to the number of elements used to update the global sum
            }

            if (ops[SummaryStatistics.Ops.VAR.pos]) {
                // With MEAN off, the count and sum still sit in slots 0 and 1, so VAR reads them
                // itself.
                if (!ops[SummaryStatistics.Ops.MEAN.pos]) {
                    //In this case since only the VAR is requested
                    //but we need to include the global sum and number of elements
                    globalN += (Long) val[0];
                    globalSumXi += (Double) val[1];
                    offset = 2;
                }

                //calculate sum of f(xi)
                double cj = (Double) val[offset + 1]; //mapping of the initial data
                // The partial holds sum(x^2/cj^2). Multiplying by cj^2 restores sum(x^2), and with
                // cj = 1.0 the value is added unchanged.
                globalSumXi2 += (cj * cj) * (Double) val[offset];
                offset++; //+1 elements are used up to now to track the values of the input tuple
                // The shift is taken from the first partial's cj and then kept, because the
                // variance formula applies one k to all the sums.
                if (shiftedValue == Double.POSITIVE_INFINITY) {
                    //take the shift from the cj of the first tuple received
                    shiftedValue = (Double) val[offset];
                    LOG.debug("The shifted value used is shiftedValue = {}", shiftedValue);
                }
                offset++; //+1 elements are used up to now to track the values of the input tuple
            }

            // The unchecked cast does not test the element type. A non-Number element fails only
            // at the later compare or doubleValue call.
            if (ops[SummaryStatistics.Ops.MAX.pos]) {
                //get partial maximum value
                IVT recvValue = (IVT) val[offset];

                // The first partial maximum starts the global one. Comparable boxed types must
                // share one runtime class, or compareTo throws ClassCastException.
                if (globalMax == null) {
                    globalMax = recvValue; //set the starting maximum value
                } else if (recvValue instanceof Comparable) {
                    //avoids the need of casting each other time the operation is made
                    @SuppressWarnings("unchecked")
                    Comparable<IVT> comparable = (Comparable<IVT>) recvValue;
                    //if the input objects are of a type that can report an order between each other, and the input val is bigger, set the new max value
                    if (comparable.compareTo(globalMax) > 0) {
                        globalMax = recvValue;
                    }
                } else {
                    //otherwise transform the input values into double values and compare those
                    if (recvValue.doubleValue() > globalMax.doubleValue()) {
                        globalMax = recvValue;
                    }
                }

                offset++; //+1 elements are used up to now to track the values of the input tuple
            }

            if (ops[SummaryStatistics.Ops.MIN.pos]) {
                //get partial minimum value
                IVT recvValue = (IVT) val[offset];

                // Same rules as MAX, keeping the smallest partial minimum.
                if (globalMin == null) {
                    globalMin = recvValue; //set the starting global minimum value
                } else if (recvValue instanceof Comparable) {
                    //avoids the need of casting each other time the operation is made
                    @SuppressWarnings("unchecked")
                    Comparable<IVT> comparable = (Comparable<IVT>) recvValue;
                    //if the input objects are of a type that can report an order between each other, and the input val is smaller, set the new min value
                    if (comparable.compareTo(globalMin) < 0) {
                        globalMin = recvValue;
                    }
                } else {
                    //otherwise transform the input values into double values and compare those
                    if (recvValue.doubleValue() < globalMin.doubleValue()) {
                        globalMin = recvValue;
                    }
                }

                offset++; //+1 elements are used up to now to track the values of the input tuple
            }
        }
    }
}
