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
 * A KeyValue type storage implementation that calculates iteratively the <i>accumulated</i> summary statistics for an
 * input key/Value stream.
 * The algorithm that calculates iteratively the summary statistics for an input set of
 * sets of observations is that based on arithmetic operations; an exception is done
 * for the maximum and minimum operations that use comparison operations.
 * <p>
 * This class works inside the TaskFlow's {@link cn.com.nordeno.yita.store.kv.KeyValueContainer} by
 * late-binding two <i>event-callbacks</i>:
 * <ul>
 * <li>the {@link InputSlot#accept accept()} event-callback of the
 * input Slot.
 * Used to receive inputs from the TaskFlow input stream.
 * <li>the {@link OutputProducerPushPort#newProducer(Partition) newProducer()} event callback
 * for the output node. Used to create the producer threads that will extract data from the
 * Container and send it down the output node.
 * </ul>
 *
 * @param <IKT> Java type of the keys that come in input and which are the grouping fields
 *              (for instance Product ID)
 * @param <IVT> Java type of the values that come in input stream and that are grouped by key
 *              (for instance Unit price)
 * @see SummaryStatistics
 */
@InterfaceAudience.Private
class KeyBasedAccum<IKT, IVT extends Number> extends StatisticsStore<IKT, IVT,
        IKT, KeyBasedAccum.PartialData, Object[]> {

    /**
     * Shared by the slot, the port and every PartialData created here.
     */
    static final Logger LOG = LoggerFactory.getLogger(KeyBasedAccum.class);

    /**
     * The same ops array goes to the input slot and the output port, so the sums kept per key and
     * the layout of the pushed array both follow one set of flags. The flags must not change after
     * construction: the output array size is fixed once, in the port constructor.
     */
    protected KeyBasedAccum(KeyValueContainer<IKT, PartialData> container, boolean[] ops) {
        super(container, new InputSlot<IKT, IVT>(ops), new OutputProducerPushPort<IKT, IVT>(ops));
    }

    /**
     * Folds each incoming key/value into the PartialData held for that key in the container
     * partition.
     */
    private static final class InputSlot<IKT, IVT extends Number>
            extends KeyValueContainer.PushSlot<IKT, IVT, IKT, PartialData<IVT>> {

        static final Logger LOG = LoggerFactory.getLogger(KeyBasedAccum.class);
        private final boolean[] ops;

        protected InputSlot(boolean[] ops) {
            this.ops = ops;
        }

        /**
         * accept event-callback called for every key/value received from the input stream
         *
         * @param key       : key of the message (input parameter)
         * @param value     : value of the message (input parameter), cannot be null
         * @param flow      : output flow
         * @param container : container presently assigned to the table space
         * partition processed by the task that calls this
         * method
         * @throws IOException if occurs
         */
        @Override
        public void accept(IKT key, IVT value, Flow flow,
                           KeyValueContainerPartition<IKT, PartialData<IVT>> container)
                throws IOException {
            // A key seen for the first time gets a fresh PartialData, and every later value for it
            // updates that entry.
            PartialData<IVT> partialData = null;

            if (container.contains(key)) {
                //load the already existing PartialData object
                partialData = container.get(key);
            } else {
                //instantiate a new PartialData object and store it in the KV
                partialData = new PartialData<IVT>(ops);
                // The entry is stored before its first add. If add throws on a null value, the key
                // stays in the container with no observation counted.
                container.put(key, partialData);
                LOG.debug("Adding to the KV the key {}", key);
            }

            //update the corresponding PartialData object
            partialData.add(value);
        }
    }

    /**
     * Emits, for each stored key, the raw partial values (count, sums, cj, max, min) rather than
     * final statistics.
     */
    private static final class OutputProducerPushPort<IKT, IVT extends Number>
            extends ProducerPushPort<IKT, Object[]> {

        static final Logger LOG = LoggerFactory.getLogger(KeyBasedAccum.class);
        private final boolean[] ops;
        private final Object[] clonableDependencies;

        protected OutputProducerPushPort(boolean[] ops) {
            this.ops = ops;
            clonableDependencies = getCloneableArray();
        }

        /**
         * Sizes the per-key output array. MEAN takes 2 slots (count, sum). VAR takes 2 more (sum
         * of squares, cj), or 4 when MEAN is off, because it must then carry count and sum itself.
         * MAX and MIN take 1 each. All four enabled gives 6: [n, sum, sumSq, cj, max, min]. VAR
         * alone gives 4.
         */
        private Object[] getCloneableArray() {
            int num = 0;

            for (int i = 0; i < ops.length; i++) {
                if (ops[i]) {
                    num += SummaryStatistics.Ops.MEAN.pos == i ? 2 : 0;
                    num += SummaryStatistics.Ops.VAR.pos == i ? (ops[SummaryStatistics.Ops.MEAN.pos] ? 2 : 4) : 0;
                    num += SummaryStatistics.Ops.MAX.pos == i ? 1 : 0;
                    num += SummaryStatistics.Ops.MIN.pos == i ? 1 : 0;
                }
            }

            return new Object[num];
        }

        /**
         * This method process the incoming key.
         *
         * @param partialData : incoming PartialData to be processed
         * @return Object[]   : each object in the array corresponds to a partial value needed by an
         * enabled operation and has a certain position in the returning array.
         */
        private Object[] processKey(PartialData<IVT> partialData) {
            // Each key gets its own copy. The template stays all-null and is only used for its
            // length, so arrays already pushed never share storage with later ones.
            Object[] values = Arrays.copyOf(clonableDependencies,
                    clonableDependencies.length);

            int offset = 0;

            // Slots 0 and 1 always hold count and sum when MEAN or VAR is on. Any consumer reads
            // them at fixed positions.
            if (ops[SummaryStatistics.Ops.MEAN.pos]) {
                //send the sum and cardinality associated to this key
                values[0] = partialData.partialN;
                values[1] = partialData.sum[PartialData.PosXi];
                offset = 2;
            }

            if (ops[SummaryStatistics.Ops.VAR.pos]) {
                // Same two slots as the MEAN branch, so the layout of the first two slots does not
                // depend on which of MEAN and VAR is enabled.
                if (!ops[SummaryStatistics.Ops.MEAN.pos]) {
                    //In this case since only the VAR is requested,
                    //but we need to include the sum and cardinality
                    values[0] = partialData.partialN;
                    values[1] = partialData.sum[PartialData.PosXi];
                    offset = 2;
                }

                //send the sum(f(x))=sum(x^2/ cj^2) and cj
                values[offset] = partialData.sum[PartialData.PosXi2];
                offset++;

                values[offset] = partialData.cj;
                offset++;
            }

            // MAX and MIN come last, in this order, after whatever count/sum/VAR slots are
            // enabled.
            if (ops[SummaryStatistics.Ops.MAX.pos]) {
                //send maximum
                values[offset] = partialData.partialMax;
                offset++;
            }

            if (ops[SummaryStatistics.Ops.MIN.pos]) {
                //send minimum
                values[offset] = partialData.partialMin;
                offset++;
            }

            // Holds null in any slot whose operation never saw a value, for example max for a key
            // whose stored value was never updated.
            return values;
        }

        /**
         * newProducer event-callback used to send to the successor task, which is
         * always a task including a successor flow + KT + VT then the push port is
         * of this type: {@link DedicatedFlow} + KT + VT
         *
         * @param partition the {@link Partition} that you want to consume
         * @see ProducerPushPort#newProducer(Partition)
         * @see DedicatedFlow#push(Object, Object)
         */
        public KeyValueProducer<IKT, Object[]> newProducer(final Partition partition) {
            // One producer per partition. It walks that partition's container and pushes one array
            // per key.
            return new KeyValueProducer<IKT, Object[]>() {

                private KeyValueIterator<IKT, PartialData<IVT>> iterator = null;

                // Only the first call opens the iterator and returns true. A second call before
                // cleanup returns false and keeps the existing iterator.
                public boolean prepare(ITask task) {
                    if (iterator == null) {
                        // The assert is only checked with assertions enabled. Otherwise a
                        // non-StorePartition fails at the cast with ClassCastException.
                        assert partition instanceof Store.StorePartition;
                        Store.StorePartition storePartition = (Store.StorePartition) partition;
                        iterator =
                                ((KeyValueContainerPartition<IKT, PartialData<IVT>>)
                                        storePartition.getContainerPartition()).iterator();

                        LOG.debug("Calling prepare successfully");

                        return true;
                    }

                    LOG.warn("Calling prepare un-successfully");

                    return false;
                }

                // Pushes one key per call and returns CONTINUE, and DONE once the iterator is
                // exhausted. It requires prepare to have run first.
                public State produce(DedicatedFlow<IKT, Object[]> flow) throws IOException {
                    assert iterator != null;

                    if (iterator.advance()) {
                        IKT key = iterator.getKey();
                        Object[] val = processKey(iterator.getValue());

                        //push the partial data of this key
                        flow.push(key, val);

                        LOG.debug("Pushing {}:{}", key, val);

                        return State.CONTINUE;
                    }

                    return State.DONE;
                }

                // Dropping the iterator lets a later prepare open a new one.
                public void cleanup() {
                    LOG.debug("calling cleanup");
                    iterator = null;
                }
            };
        }
    }

    /**
     * This class is the type in values of a KeyValue container implemented in the <i>KeyBased</i>
     * category of algorithms. <p>
     * One PartialData object is kept per distinct key; it holds the partial cardinality, sums,
     * maximum and minimum of the values received for that key.
     */
    @InterfaceAudience.Private
    static final class PartialData<IVT extends Number>
            extends StatisticsStore.AbstractData {

        static final Logger LOG = LoggerFactory.getLogger(PartialData.class);
        /**
         * Indexes into sum (and compSum) for the running sum of x and of x squared.
         */
        static final int PosXi = 0;
        static final int PosXi2 = 1;
        private final boolean[] ops;
        //following are partial max value, partial min value, and partial cardinality
        //---------------------------------------------------------------------------
        IVT partialMax = null;
        IVT partialMin = null;
        long partialN = 0;
        /**
         * POSITIVE_INFINITY marks "no VAR value yet". The first VAR add sets it to 1.0.
         */
        double cj = Double.POSITIVE_INFINITY;

        /**
         * Both arrays have one slot per Pos index (PosXi = 0, PosXi2 = 1).
         */
        protected PartialData(boolean[] ops) {
            this.ops = ops;
            compSum = new double[]{0, 0};
            sum = new double[]{0, 0};
        }

        /**
         * This internal method is called by the {@link InputSlot InputSlot.accept()} methods
         * that use it to update the {@link PartialData#sum} attribute.
         *
         * @param val the value that originated an {@link InputSlot InputSlot.accept()}
         *            event.
         */
        protected void add(IVT val) {
            // Nulls are rejected with an unchecked exception, so the caller's accept fails for
            // that record.
            if (val == null) {
                LOG.error("Input value can not be null");
                throw new RuntimeException("Input value can not be null");
            }

            // When both MEAN and VAR are on, the count and sum are updated only here. The VAR
            // branch skips them, so each value counts once.
            if (ops[SummaryStatistics.Ops.MEAN.pos]) {
                partialN += 1; //increment the number of incoming elements
                kahanSum(val.doubleValue(), PosXi); //accumulate the i-th recv value into the sum
            }

            if (ops[SummaryStatistics.Ops.VAR.pos]) {
                double xi = val.doubleValue();
                // cj is reset to 1.0 on every VAR add, so x^2/cj^2 is just x^2. For example x = 3
                // adds 9 to the PosXi2 sum.
                cj = 1.0;
                // With MEAN off, the VAR branch keeps the count and sum itself, because the output
                // layout needs them in slots 0 and 1.
                if (!ops[SummaryStatistics.Ops.MEAN.pos]) {
                    partialN += 1; //increment the number of incoming elements
                    kahanSum(xi, PosXi); //accumulate the i-th initial value into the sum
                }
                kahanSum(xi * xi / (cj * cj), PosXi2); //accumulate sum(f(x))=sum(x^2/ cj^2)
            }

            // The first value becomes the maximum. After that, boxed types that are Comparable use
            // compareTo. Values for one key must share a runtime class, since compareTo of a boxed
            // type given another class throws ClassCastException.
            if (ops[SummaryStatistics.Ops.MAX.pos]) {
                if (partialMax == null) {
                    partialMax = val; //set the starting maximum value
                } else if (val instanceof Comparable) {
                    //append in a local variable to avoid the need of casting each other time the operation is made
                    @SuppressWarnings("unchecked")
                    Comparable<IVT> comparable = (Comparable<IVT>) val;
                    //if the input objects are of a type that can report an order between each other, and the input val is bigger, set the new max value
                    if (comparable.compareTo(partialMax) > 0) {
                        partialMax = val;
                    }
                } else {
                    //otherwise transform the input values into double values and compare those
                    if (val.doubleValue() > partialMax.doubleValue()) {
                        partialMax = val;
                    }
                }
            }

            // Mirrors the MAX branch, keeping the smallest value under the same type rules.
            if (ops[SummaryStatistics.Ops.MIN.pos]) {
                if (partialMin == null) {
                    partialMin = val; //set the starting minimum value
                } else if (val instanceof Comparable) {
                    //append in a local variable to avoid the need of casting each other time the operation is made
                    @SuppressWarnings("unchecked")
                    Comparable<IVT> comparable = (Comparable<IVT>) val;
                    //if the input objects are of a type that can report an order between each other, and the input val is smaller, set the new min value
                    if (comparable.compareTo(partialMin) < 0) {
                        partialMin = val;
                    }
                } else {
                    //otherwise transform the input values into double values and compare those
                    if (val.doubleValue() < partialMin.doubleValue()) {
                        partialMin = val;
                    }
                }
            }
        }
    }
}
