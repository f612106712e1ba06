/*
 * Merges the Object[] summaries produced per partition into one global summary and turns it into
 * final mean, variance, max and min. InputSlot stores each incoming array under its own key, which
 * is always NullReference, so every partial merges into a single GlobalData. GlobalData.add reads
 * arrays in the layout written by the accumulator: Fi and Si, then Si2Fi and cj, then max, then
 * min, each present only if its ops flag is set. OutputProducerPushPort then iterates the stored
 * GlobalData and emits an array holding one result per enabled op, in that same order.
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
 * Input and stored keys are NullReference; input values are partial arrays and outputs are arrays
 * of finished statistics.
 */
@InterfaceAudience.Private
class FrequencyBasedReducer<IKT extends Number> extends StatisticsStore<NullReference, Object[], NullReference, FrequencyBasedReducer.GlobalData, Object[]> {

    static final Logger LOG = LoggerFactory.getLogger(FrequencyBasedReducer.class);

    protected FrequencyBasedReducer(KeyValueContainer<NullReference, GlobalData> container, boolean[] ops) {
        super(container, new InputSlot<IKT>(ops), new OutputProducerPushPort<IKT>(ops));
    }

    private static final class InputSlot<IKT extends Number> extends KeyValueContainer.PushSlot<NullReference, Object[], NullReference, GlobalData<IKT>> {

        static final Logger LOG = LoggerFactory.getLogger(FrequencyBasedReducer.class);

        private final boolean[] ops;

        protected InputSlot(boolean[] ops) {
            this.ops = ops;
        }

        @Override
        public void accept(NullReference key, Object[] value, Flow flow, KeyValueContainerPartition<NullReference, GlobalData<IKT>> container) throws IOException {
            GlobalData<IKT> globalData = null;
            // Partial arrays all carry the same NullReference key, so the first one creates the
            // GlobalData and the rest merge into it.
            if (container.contains(key)) {
                globalData = container.get(key);
            } else {
                globalData = new GlobalData<IKT>(ops);
                container.put(key, globalData);
                LOG.debug("Adding to the KV the key {}", key);
            }
            globalData.add(value);
        }
    }

    private static final class OutputProducerPushPort<IKT extends Number> extends ProducerPushPort<NullReference, Object[]> {

        static final Logger LOG = LoggerFactory.getLogger(FrequencyBasedReducer.class);

        private final boolean[] ops;
        /**
         * Output template with one slot per enabled op, copied for each emitted record.
         */
        private final Object[] clonableDependencies;

        protected OutputProducerPushPort(boolean[] ops) {
            this.ops = ops;
            this.clonableDependencies = getCloneableArray();
        }

        /**
         * One slot per enabled op, so enabling all four of MEAN, VAR, MAX and MIN gives an array
         * of length 4.
         */
        private Object[] getCloneableArray() {
            int num = 0;
            for (int i = 0; i < ops.length; i++) {
                if (ops[i]) {
                    num += (SummaryStatistics.Ops.MEAN.pos == i ? 1 : 0);                // Double
                    num += (SummaryStatistics.Ops.VAR.pos == i ? 1 : 0);                  // Double
                    num += (SummaryStatistics.Ops.MAX.pos == i ? 1 : 0);                  // IKT
                    num += (SummaryStatistics.Ops.MIN.pos == i ? 1 : 0);                  // IKT
                }
            }
            return new Object[num];
        }

        private Object[] processKey(GlobalData<IKT> globalData) {

            Object[] values = Arrays.copyOf(clonableDependencies, clonableDependencies.length);
            int offset = 0;
            if (ops[SummaryStatistics.Ops.MEAN.pos]) {
                // Dividing the double sum by the long count yields a double; for values 2 and 4,
                // each with frequency 1, this gives 6.0 / 2 = 3.0.
                values[offset] = (globalData.globalSumXiFi / globalData.globalSumFi);
                offset = 1;
            }
            if (ops[SummaryStatistics.Ops.VAR.pos]) {
                // Shifted-data variance: the shift cancels out for any shiftedValue
                double tempSum = (globalData.globalSumXiFi - globalData.shiftedValue * globalData.globalSumFi);
                // Sample variance with an N minus 1 denominator: for values 2 and 4 with shift 1
                // it is (20 - 12 + 2 - 16 / 2) / 1 = 2.0; with a total frequency of 1 the
                // denominator is zero and the double result is infinite or NaN.
                values[offset] = (globalData.globalSumXi2Fi
                        - 2.0 * globalData.shiftedValue * globalData.globalSumXiFi
                        + globalData.shiftedValue * globalData.shiftedValue * globalData.globalSumFi
                        - tempSum * tempSum / globalData.globalSumFi) / (globalData.globalSumFi - 1);
                offset++;
            }
            if (ops[SummaryStatistics.Ops.MAX.pos]) {
                // Extremes pass through unchanged as boxed IVT values after the two double
                // results.
                values[offset] = globalData.globalMax;
                offset++;
            }
            if (ops[SummaryStatistics.Ops.MIN.pos]) {
                values[offset] = globalData.globalMin;
                offset++;
            }
            return values;
        }

        @Override
        public KeyValueProducer<NullReference, Object[]> newProducer(final Partition partition) {
            return new KeyValueProducer<NullReference, Object[]>() {

                private KeyValueIterator<NullReference, GlobalData<IKT>> iterator = null;

                // Single-use until cleanup: the first call opens an iterator over the partition's
                // container and a second call returns false.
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
    static final class GlobalData<IVT extends Number> {

        static final Logger LOG = LoggerFactory.getLogger(GlobalData.class);

        private final boolean[] ops;

        IVT globalMax = null;
        IVT globalMin = null;
        long globalSumFi = 0;
        double globalSumXiFi = 0;
        double globalSumXi2Fi = 0;
        /**
         * Positive infinity marks that no shift has been read yet; the first partial with VAR sets
         * it.
         */
        double shiftedValue = Double.POSITIVE_INFINITY;

        protected GlobalData(boolean[] ops) {
            this.ops = ops;
        }

        /**
         * Offsets must follow the accumulator's layout exactly; slots 0 and 1 are cast to Long and
         * Double, so any other boxed types there throw ClassCastException.
         */
        protected void add(Object[] val) {
            if (val == null) {
                LOG.error("Input value can not be null");
                throw new RuntimeException("Input value can not be null");
            }

            int offset = 0;
            if (ops[SummaryStatistics.Ops.MEAN.pos]) {
                globalSumFi += (Long) val[0];
                globalSumXiFi += (Double) val[1];
                offset = 2;
            }
            if (ops[SummaryStatistics.Ops.VAR.pos]) {
                if (!ops[SummaryStatistics.Ops.MEAN.pos]) {
                    globalSumFi += (Long) val[0];
                    globalSumXiFi += (Double) val[1];
                    offset = 2;
                }
                // cj sits one slot after Si2Fi; multiplying by its square undoes the accumulator's
                // division by cj squared.
                double cj = (double) val[offset + 1];
                globalSumXi2Fi += ((cj * cj) * (double) val[offset]);
                offset++;
                // Only the first partial's cj becomes the shift; later values are ignored, which
                // the variance formula tolerates since any shift cancels.
                if (shiftedValue == Double.POSITIVE_INFINITY) {
                    shiftedValue = (double) val[offset];
                    LOG.debug("The shifted value used is shiftedValue = {}", shiftedValue);
                }
                offset++;
            }
            if (ops[SummaryStatistics.Ops.MAX.pos]) {
                // Unchecked cast: the slot holds whatever numeric type the accumulator stored as
                // its max, compared by compareTo when Comparable and by double value otherwise.
                final IVT recvValue = (IVT) val[offset];
                if (globalMax == null) {
                    globalMax = recvValue;
                } else if (recvValue instanceof Comparable) {
                    Comparable<IVT> comparable = (Comparable<IVT>) recvValue;
                    if (comparable.compareTo(globalMax) > 0) {
                        globalMax = recvValue;
                    }
                } else if (recvValue.doubleValue() > globalMax.doubleValue()) {
                    globalMax = recvValue;
                }
                offset++;
            }
            if (ops[SummaryStatistics.Ops.MIN.pos]) {
                final IVT recvValue = (IVT) val[offset];
                if (globalMin == null) {
                    globalMin = recvValue;
                } else if (recvValue instanceof Comparable) {
                    Comparable<IVT> comparable = (Comparable<IVT>) recvValue;
                    if (comparable.compareTo(globalMin) < 0) {
                        globalMin = recvValue;
                    }
                } else if (recvValue.doubleValue() < globalMin.doubleValue()) {
                    globalMin = recvValue;
                }
                // Offset advances after MIN as after every other group, so each group's read
                // position depends only on which earlier flags are set.
                offset++;
            }
        }
    }
}
