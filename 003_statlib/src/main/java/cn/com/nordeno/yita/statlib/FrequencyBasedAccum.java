/*
 * Folds a stream of (value, frequency) pairs into one running summary per container partition,
 * then emits that summary as a flat Object[] of partial sums and extremes. InputSlot stores every
 * pair under the single NullReference key, so each partition holds at most one PartialData,
 * created on first use. OutputProducerPushPort walks the stored entries and turns each PartialData
 * into an array whose layout is fixed by the ops flags. The same ops array, indexed by
 * SummaryStatistics.Ops positions, is shared by the slot, the port and every PartialData, so all
 * three agree on which slots exist.
 */
package cn.com.nordeno.yita.statlib;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.KeyValueProducer;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.io.NullReference;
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
 * Input keys are the observed values (IKT) and input values are their Integer frequencies; state
 * is kept as PartialData under NullReference and emitted as Object[].
 */
@InterfaceAudience.Private
class FrequencyBasedAccum<IKT extends Number> extends StatisticsStore<IKT, Integer, NullReference, FrequencyBasedAccum.PartialData, Object[]> {

    static final Logger LOG = LoggerFactory.getLogger(FrequencyBasedAccum.class);

    protected FrequencyBasedAccum(KeyValueContainer<NullReference, PartialData> container, boolean[] ops) {
        super(container, new InputSlot<IKT>(ops), new OutputProducerPushPort<IKT>(ops));
    }

    private static final class InputSlot<IKT extends Number>
            extends KeyValueContainer.PushSlot<IKT, Integer, NullReference, PartialData<IKT>> {

        static final Logger LOG = LoggerFactory.getLogger(FrequencyBasedAccum.class);

        private final boolean[] ops;

        protected InputSlot(boolean[] ops) {
            this.ops = ops;
        }

        @Override
        public void accept(IKT key, Integer value, Flow flow, KeyValueContainerPartition<NullReference, PartialData<IKT>> container) throws IOException {
            // The key written to the container is always NullReference.INSTANCE, never the
            // incoming value, so all pairs in a partition accumulate into one PartialData; the
            // logged key is just the first value seen.
            PartialData<IKT> partialData = null;
            if (container.contains(NullReference.INSTANCE)) {
                partialData = container.get(NullReference.INSTANCE);
            } else {
                partialData = new PartialData<IKT>(ops);
                container.put(NullReference.INSTANCE, partialData);
                LOG.debug("Adding to the KV the key {}", key);
            }
            partialData.add(key, value);
        }
    }

    private static final class OutputProducerPushPort<IKT extends Number>
            extends ProducerPushPort<NullReference, Object[]> {

        static final Logger LOG = LoggerFactory.getLogger(FrequencyBasedAccum.class);

        private final boolean[] ops;
        /**
         * Empty array sized once from ops; processKey copies it so each emitted record gets its
         * own array of the right length.
         */
        private final Object[] clonableDependencies;

        protected OutputProducerPushPort(boolean[] ops) {
            this.ops = ops;
            this.clonableDependencies = getCloneableArray();
        }

        /**
         * Counts output slots: MEAN adds 2 (Fi, Si), VAR adds 2, or 4 when MEAN is off, MAX and
         * MIN add 1 each; for example MEAN, VAR and MAX give 2 + 2 + 1 = 5, while VAR alone gives
         * 4.
         */
        private Object[] getCloneableArray() {
            int num = 0;
            for (int i = 0; i < ops.length; i++) {
                if (ops[i]) {
                    num += (SummaryStatistics.Ops.MEAN.pos == i ? 2 : 0);                // Fi, Si
                    num += (SummaryStatistics.Ops.VAR.pos == i
                            ? (ops[SummaryStatistics.Ops.MEAN.pos] ? 2 : 4) : 0);    // Si2Fi, cj (plus Fi, Si if MEAN is not configured)
                    num += (SummaryStatistics.Ops.MAX.pos == i ? 1 : 0);                 // IKT
                    num += (SummaryStatistics.Ops.MIN.pos == i ? 1 : 0);                 // IKT
                }
            }
            return new Object[num];
        }

        private Object[] processKey(PartialData<IKT> partialData) {

            // A fresh copy per call keeps pushed arrays from sharing storage with each other or
            // with the template.
            Object[] values = Arrays.copyOf(clonableDependencies, clonableDependencies.length);
            int offset = 0;
            if (ops[SummaryStatistics.Ops.MEAN.pos]) {
                // Boxed as Long and Double; the reducer casts slots 0 and 1 to exactly these
                // types.
                values[0] = partialData.partialSumFi;
                values[1] = partialData.sum[0];
                offset = 2;
            }
            if (ops[SummaryStatistics.Ops.VAR.pos]) {
                // Fi and Si go in slots 0 and 1 whenever VAR is on, because the reducer's variance
                // needs them even without MEAN.
                if (!ops[SummaryStatistics.Ops.MEAN.pos]) {
                    values[0] = partialData.partialSumFi;
                    values[1] = partialData.sum[0];
                    offset = 2;
                }
                values[offset] = partialData.sum[1]; // Si2Fi
                offset++;
                values[offset] = partialData.cj;    // shiftedValue = cj
                offset++;
            }
            // MAX and MIN follow the sum slots in this fixed order, matching the count made in
            // getCloneableArray.
            if (ops[SummaryStatistics.Ops.MAX.pos]) {
                values[offset] = partialData.partialMax;
                offset++;
            }
            if (ops[SummaryStatistics.Ops.MIN.pos]) {
                values[offset] = partialData.partialMin;
                offset++;
            }
            return values;
        }

        @Override
        public KeyValueProducer<NullReference, Object[]> newProducer(final Partition partition) {
            return new KeyValueProducer<NullReference, Object[]>() {

                private KeyValueIterator<NullReference, PartialData<IKT>> iterator = null;

                // Succeeds only once per cleanup: the first call opens an iterator over the store
                // partition's container, and a repeated call returns false while the iterator is
                // still set.
                @Override
                public boolean prepare(ITask task) {
                    if (iterator == null) {
                        assert partition instanceof Store.StorePartition;
                        final Store.StorePartition storePartition = (Store.StorePartition) partition;
                        iterator = ((KeyValueContainerPartition) storePartition.getContainerPartition()).iterator();
                        LOG.debug("Calling prepare successfully");
                        return true;
                    }
                    LOG.warn("Calling prepare un-successfully");
                    return false;
                }

                @Override
                public State produce(DedicatedFlow<NullReference, Object[]> flow) throws IOException {
                    assert iterator != null;
                    if (iterator.advance()) {
                        final NullReference key = iterator.getKey();
                        final Object[] val = processKey(iterator.getValue());
                        flow.push(key, val);
                        LOG.debug("Pushing {}:{}", key, val);
                        return State.CONTINUE;
                    }
                    return State.DONE;
                }

                @Override
                public void cleanup() {
                    LOG.debug("calling cleanup");
                    iterator = null;
                }
            };
        }
    }

    @InterfaceAudience.Private
    static final class PartialData<IKT extends Number> extends AbstractData {

        static final Logger LOG = LoggerFactory.getLogger(PartialData.class);
        /**
         * Slot indices into sum and compSum: 0 holds the sum of value times frequency, 1 the sum
         * of squared value times frequency.
         */
        static final int PosXiFi = 0;
        static final int PosXi2Fi = 1;

        private final boolean[] ops;

        /**
         * Extremes stay null until the first value; cj stays infinite until a VAR update sets it.
         */
        IKT partialMax = null;
        IKT partialMin = null;
        long partialSumFi = 0;
        double cj = Double.POSITIVE_INFINITY;

        protected PartialData(boolean[] ops) {
            this.ops = ops;

            this.compSum = new double[]{0d, 0d};
            this.sum = new double[]{0d, 0d};
        }

        /**
         * Unboxing freq makes a null frequency throw NullPointerException; a null value is
         * rejected explicitly.
         */
        protected void add(IKT val, Integer freq) {
            if (val == null) {
                LOG.error("Input value can not be null");
                throw new RuntimeException("Input value can not be null");
            }

            if (ops[SummaryStatistics.Ops.MEAN.pos]) {
                partialSumFi += freq;
                // Adds value times frequency through kahanSum, e.g. value 3 with frequency 2 adds
                // 6.0.
                kahanSum(val.doubleValue() * freq, PosXiFi);
            }
            if (ops[SummaryStatistics.Ops.VAR.pos]) {
                double xi = val.doubleValue();
                // cj is reset to 1.0 on every call, so dividing by cj squared leaves xi squared
                // unchanged; value 3 with frequency 2 adds 18.0 to slot PosXi2Fi, and the reducer
                // multiplies by cj squared again.
                cj = 1.0;
                if (!ops[SummaryStatistics.Ops.MEAN.pos]) {
                    partialSumFi += freq;
                    kahanSum(val.doubleValue() * freq, PosXiFi);
                }
                kahanSum((xi * xi / (cj * cj)) * freq, PosXi2Fi);
            }
            if (ops[SummaryStatistics.Ops.MAX.pos]) {
                // The first value seeds the extreme; later values use compareTo when they
                // implement Comparable, which boxed JDK numbers do, and otherwise compare as
                // doubles.
                if (partialMax == null) {
                    partialMax = val;
                } else if (val instanceof Comparable) {
                    Comparable<IKT> comparable = (Comparable<IKT>) val;
                    if (comparable.compareTo(partialMax) > 0) {
                        partialMax = val;
                    }
                } else if (val.doubleValue() > partialMax.doubleValue()) {
                    partialMax = val;
                }
            }
            if (ops[SummaryStatistics.Ops.MIN.pos]) {
                if (partialMin == null) {
                    partialMin = val;
                } else if (val instanceof Comparable) {
                    Comparable<IKT> comparable = (Comparable<IKT>) val;
                    if (comparable.compareTo(partialMin) < 0) {
                        partialMin = val;
                    }
                } else if (val.doubleValue() < partialMin.doubleValue()) {
                    partialMin = val;
                }
            }
        }
    }
}
