/*
 * A transient store of Tuple2 values keyed by integers that also exposes a push port whose
 * producer never emits a record.
 */
package cn.com.nordeno.yita.mllib.kmeans;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.KeyValueProducer;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.kv.KeyValueStore;
import cn.com.nordeno.yita.util.Tuple2;

import java.io.IOException;

@InterfaceAudience.Private
final class CentroidStore<K, V> extends KeyValueStore<Integer, Tuple2> {
    /**
     * Registered through add while the field is initialised, so the port exists on the store from
     * construction.
     */
    private final ProducerPushPort<K, V[]> dummy = add(new Dummy());

    CentroidStore() {
        super(Container.Type.TRANSIENT, Integer.class, Tuple2.class);
    }

    ProducerPushPort<K, V[]> dummy() {
        return dummy;
    }

    final class Dummy extends ProducerPushPort<K, V[]> {
        public KeyValueProducer<K, V[]> newProducer(Partition partition) {
            // 不产生任何数据的占位 producer
            return new KeyValueProducer<K, V[]>() {
                // Returning false from prepare, and DONE without pushing from produce, means the
                // port contributes no records whatever it is bound to.
                public boolean prepare(ITask task) {
                    return false;
                }

                public State produce(DedicatedFlow<K, V[]> connector) throws IOException {
                    return State.DONE;
                }

                public void cleanup() {
                }
            };
        }
    }
}
