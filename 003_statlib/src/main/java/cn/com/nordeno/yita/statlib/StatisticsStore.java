package cn.com.nordeno.yita.statlib;

import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.kv.HashContainer;
import cn.com.nordeno.yita.store.kv.KeyValueContainer;
import cn.com.nordeno.yita.store.kv.KeyValueStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction of samples collection classes.
 *  
 *
 */
@InterfaceAudience.Private
abstract class StatisticsStore<IKT, IVT, KVKT, KVVT, OVT> extends KeyValueStore<KVKT, KVVT> {

    static final Logger LOG = LoggerFactory.getLogger(StatisticsStore.class);

    /**
     * Subclasses must allocate sum and compSum with the same length. kahanSum assumes indexSum is
     * in range for both, and each index keeps its own running total with its own error term.
     */
    @InterfaceAudience.Private
    abstract static class AbstractData {
        /**
         * Compensation for the summation error in the respective variables. 
         * Each value in this array represents a partial summation that is used
         * to calculate the total summation. It uses the Kahan summation algorithm.
         */
        double[] compSum;

        /**
         * The summation result (almost) exact. Each value in this array
         * represents a partial summation that is used to calculate the 
         * total summation. It uses the Kahan summation algorithm.
         */
        double[] sum;

        /**
         * Adds the number {@code xi} to the current summation {@code sum[indexSum]} using 
         * the Kahan summation algorithm.
         * @param xi
         * 			The number to add
         * @param indexSum
         * 			Array index of the summation result
         */
        void kahanSum(double xi, int indexSum) {
            // Subtract the error carried from the previous addition, so it is folded back into
            // this term.
            double tmpY = xi - compSum[indexSum];
            double tmpT = sum[indexSum] + tmpY;
            // Each statement uses the sum from before this call, so this line must come before sum
            // is overwritten. It recovers the low-order part lost when tmpY was added to the
            // larger sum.
            compSum[indexSum] = (tmpT - sum[indexSum]) - tmpY;
            sum[indexSum] = tmpT;
        }

    }

    private final PushSlot<IKT, IVT> in;
    private final PushPort<KVKT, OVT> out;

    /**
     * The input slot and output port are registered with this store at construction and cannot be
     * replaced later.
     */
    protected StatisticsStore(KeyValueContainer<KVKT, KVVT> container,
            PushSlot<IKT, IVT> inSlot, PushPort<KVKT, OVT> outPort) {
        super(container);
        this.in = add(inSlot);
        this.out = add(outPort);
    }

    public static <IKT, IVT extends Number> KeyBasedAccum<IKT, IVT> newKeyBasedAccum(
            Class<IKT> keyClass, 
            Class<IVT> valClass,
            boolean[] ops) {
        
        // Per-key state lives in a hash container keyed by the input key class.
        KeyValueContainer<IKT, KeyBasedAccum.PartialData> container = 
                new HashContainer<IKT, KeyBasedAccum.PartialData>(
                        keyClass, KeyBasedAccum.PartialData.class);
        return new KeyBasedAccum<IKT, IVT>(container, ops);
    }

    public static <IKT, IVT extends Number> KeyBasedReducer<IKT, IVT> newKeyBasedReducer(
            Class<IKT> keyClass, 
            Class<IVT> valClass,
            boolean[] ops) {
        
        KeyValueContainer<IKT, KeyBasedReducer.GlobalData> container = 
                new HashContainer<IKT, KeyBasedReducer.GlobalData>(
                        keyClass, KeyBasedReducer.GlobalData.class);
        return new KeyBasedReducer<IKT, IVT>(container, ops);
    }

    public static <IKT, IVT extends Number> KeyBasedGlobal<IKT, IVT> newKeyBasedGlobal(
            Class<IKT> keyClass, Class<IVT> valClass, boolean[] ops) {
        
        KeyValueContainer<IKT, KeyBasedGlobal.GlobalData> container = 
                new HashContainer<IKT, KeyBasedGlobal.GlobalData>(
                        keyClass, KeyBasedGlobal.GlobalData.class);
        return new KeyBasedGlobal<IKT, IVT>(container, ops);
    }

    public static <IKT extends Number> FrequencyBasedAccum<IKT> newFrequencyBasedAccum(
            boolean[] ops) {
        
        // This container is keyed by NullReference rather than by the input key class.
        KeyValueContainer<NullReference, FrequencyBasedAccum.PartialData> container =
                new HashContainer<NullReference, FrequencyBasedAccum.PartialData>(
                        NullReference.class, FrequencyBasedAccum.PartialData.class);
        return new FrequencyBasedAccum<IKT>(container, ops);
    }

    public static <IKT extends Number> FrequencyBasedReducer<IKT> newFrequencyBasedReducer(
            boolean[] ops) {
        
        KeyValueContainer<NullReference, FrequencyBasedReducer.GlobalData> container =
                new HashContainer<NullReference, FrequencyBasedReducer.GlobalData>(
                        NullReference.class, FrequencyBasedReducer.GlobalData.class);
        return new FrequencyBasedReducer<IKT>(container, ops);
    }

    public PushSlot<IKT, IVT> in() {
        return in;
    }

    public PushPort<KVKT, OVT> output() {
        return out;
    }

    /**
     * This inherited port always returns null here and cannot be overridden. Results leave through
     * output(), whose key and value types differ from the stored ones.
     */
    @Override
    public final PushPort<KVKT, KVVT> out() {
        return null;
    }
}
