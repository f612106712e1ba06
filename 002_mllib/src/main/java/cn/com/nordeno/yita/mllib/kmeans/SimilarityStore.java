/*
 * Collects classified vectors per cluster index in an AverageHashContainer and emits that
 * container's per-key entries. clusterIn puts each (index, vector) pair into the container, and
 * validIn sets a per-partition valid flag. aveOut creates one producer per partition that streams
 * the partition's entries. A producer's prepare must run before produce, because prepare creates
 * the iterator that produce advances.
 */
package cn.com.nordeno.yita.mllib.kmeans;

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
import cn.com.nordeno.yita.store.kv.KeyValueStore;

import java.io.IOException;

@InterfaceAudience.Private
final class SimilarityStore<K, V extends Number> extends KeyValueStore<Integer, V[]> {
    private final KeyValueContainer.PushSlot<Integer, V[], Integer, V[]>        clusterIn    = add(new SimilarityAndSumSlot());
    private final ProducerPushPort<Integer, V[]>   aveOut       = add(new AveragePort());
    private final KeyValueContainer.PushSlot<Integer, Boolean, Integer, V[]> validIn  = add(new StopPush());

    @SuppressWarnings({"unchecked", "rawtypes"})
    SimilarityStore(Class<? extends K> keyType, Class<? extends V> valueType, int dimensions) {
        // The key and value classes and the dimension count go to the container, while this
        // store's own keys are Integer cluster indexes.
        super(new AverageHashContainer<K, V>(keyType, valueType, dimensions));
    }

    KeyValueContainer.PushSlot<Integer, V[], Integer, V[]> clusterIn() {
        return clusterIn;
    }

    ProducerPushPort<Integer, V[]> aveOut() {
        return aveOut;
    }

    KeyValueContainer.PushSlot<Integer, Boolean, Integer, V[]> validIn() {
        return validIn;
    }

    private final class StopPush extends KeyValueContainer.PushSlot<Integer, Boolean, Integer, V[]> {

        /**
         * Inverts the value: true marks the partition invalid and false marks it valid.
         */
        @Override
        public void accept(Integer key, Boolean value, Flow flow, KeyValueContainerPartition<Integer, V[]> container) throws IOException {
            ((AverageHashContainer<K, V>.AverageHashContainerPartition) container).setValid(!value);
        }
    }

    private final class SimilarityAndSumSlot extends KeyValueContainer.PushSlot<Integer, V[], Integer, V[]> {
        @Override
        public void accept(Integer key, V[] value, Flow flow, KeyValueContainerPartition<Integer, V[]> container) throws IOException {
            // Combining vectors that share an index is left to the container's put.
            container.put(key, value);
        }
    }

    private final class AveragePort extends ProducerPushPort<Integer, V[]> {

        @Override
        public KeyValueProducer<Integer, V[]> newProducer(final Partition partition) {
            return new KeyValueProducer<Integer, V[]>() {
                // This is set in prepare; calling produce before prepare would hit a null
                // iterator.
                KeyValueIterator<Integer, V[]> iterator = null;

                @Override
                public boolean prepare(ITask task) {
                    final Store.StorePartition storePartition = (Store.StorePartition) partition;
                    final AverageHashContainer<K, V>.AverageHashContainerPartition avePartition = (AverageHashContainer<K, V>.AverageHashContainerPartition) storePartition.getContainerPartition();
                    iterator = avePartition.iterator();
                    // Reports the valid flag to the task, so an invalidated partition answers
                    // false even though its iterator is still created.
                    return avePartition.getValid();
                }

                @Override
                public State produce(DedicatedFlow<Integer, V[]> flow) throws IOException {
                    // Emits one entry per call and answers CONTINUE, then DONE once the iterator
                    // is exhausted; an empty partition gives DONE on the first call.
                    if (iterator.advance()) {
                        flow.push(iterator.getKey(), iterator.getValue());
                        return State.CONTINUE;
                    } else {
                        return State.DONE;
                    }
                }
            };
        }
    }
}
