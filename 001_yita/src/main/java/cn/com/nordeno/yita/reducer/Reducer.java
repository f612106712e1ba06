package cn.com.nordeno.yita.reducer;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.KeyValueProducer;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.kv.KeyValueIterator;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represent the reduce-phase of MapReduce, which specializes in processing key-value-list pairs.
 *
 * @param <IKT> the type of input key
 * @param <IVT>  the type of intermediate value
 * @param <OKT> the type of output key
 * @param <OVT>    the type of output value
 */
@InterfaceAudience.Public
public abstract class Reducer<IKT, IVT, OKT, OVT> extends Flowlet {

    /**
     * Shared by the reducer and by its nested slot, port and anonymous producer classes.
     */
    protected static final Logger LOG = LoggerFactory.getLogger(Reducer.class);

    /**
     * Field initialisers run after super(tag), so the slot and port are added once the Flowlet is
     * constructed and before naturalSorted is assigned.
     */
    private final PushSlot<IKT, IVT> inputSlot = add(new InputSlot());
    private final PushPort<OKT, OVT> outputPort = add(new OutputPort());

    /**
     * Indicate whether the input of this reducer has been naturally sorted.
     */
    private final boolean naturalSorted;

    public Reducer(boolean naturalSorted) {
        this(naturalSorted, null);
    }

    public Reducer(boolean naturalSorted, String tag) {
        super(tag);
        this.naturalSorted = naturalSorted;
    }

    /**
     * Process a collection of values associated with a key, producing none or more key-values output pairs.
     *
     * @param k key
     * @param vs values corresponding to the given unique key
     * @param connector can be used to connect this part of the flow to other specified flowlet
     * @throws IOException in case of I/O error
     */
    public abstract void reduce(IKT k, List<IVT> vs, DedicatedFlow<OKT, OVT> connector) throws IOException;

    /**
     * Returns the OutputPort which can be used to interconnect the reducer to other flowlet.
     *
     * @return The OutputPort
     */
    public PushPort<OKT, OVT> out() {
        return outputPort;
    }

    /**
     * Returns the InputSlot of this reducer which could be used to interconnect the reducer with other flowlet.
     *
     * @return The InputSlot
     */
    public PushSlot<IKT, IVT> in() {
        return inputSlot;
    }

    /**
     * Creates a Partition object to represent the execution context of a Flowlet.
     * <p>
     * Creates a Partition object associated with this Flowlet
     *
     * @param partitionId the identifier of the partition
     * @return a new instance of Partition
     */
    @Override
    protected ReducerPartition<IKT, IVT, OKT, OVT> newPartition(int partitionId) {
        // Each partition is given this reducer's sort flag, which fixes the type of spill file the
        // partition writes its input to.
        ReducerPartition p = new ReducerPartition(this, partitionId, naturalSorted);
        LOG.info("Creating partition: " + p.toString());
        return p;
    }

    /**
     * The input of a reducer.
     */
    private final class InputSlot extends PushSlot<IKT, IVT> {
        @Override
        public void accept(IKT k, IVT v, Flow flow) throws IOException {
            // Each key-value is appended to the partition of the flow that delivered it; the cast
            // only holds for partitions created by newPartition.
            Partition p = flow.getPartition();
            assert p instanceof ReducerPartition;
            ReducerPartition<IKT, IVT, OKT, OVT> bp = (ReducerPartition<IKT, IVT, OKT, OVT>) p;
            bp.receiveKV(k, v);
        }
    }

    /**
     * The output of a reducer.
     * <p>
     * The types of its key-value entries should be instances of {@link Reducer#OKT} and {@link Reducer#OVT} respectively.
     */
    private final class OutputPort extends ProducerPushPort<OKT, OVT> {
        @Override
        public KeyValueProducer<OKT, OVT> newProducer(Partition partition) {
            // assert the type of this partition
            assert partition instanceof ReducerPartition;

            // Creating the producer closes the input, so no more key-values are expected for this
            // partition after this point.
            final ReducerPartition reducerPartition = (ReducerPartition) partition;

            // Finishing the reception of key-values
            try {
                reducerPartition.finishSingleReceivingKVs();
            } catch (IOException e) {
                LOG.error("Error when finishing the receiving of KVs!");
                e.printStackTrace();
                // On an I/O failure no producer is returned; the error is only logged.
                return null;
            }


            return new KeyValueProducer<OKT, OVT>() {

                private KeyValueIterator<IKT, List<IVT>> keyValueIterator = null;

                // prepare succeeds at most once until cleanup runs; a repeated call returns false
                // and keeps the current iterator.
                @Override
                public boolean prepare(ITask t) {
                    // One invocation is enough
                    if (keyValueIterator != null) {
                        LOG.warn("{}: invalid prepare call...", OutputPort.class);
                        return false;
                    } else {
                        // Note the state of a reducer
                        keyValueIterator = reducerPartition.iterator();

                        // A partition that never received a key-value has no input file, so the
                        // iterator is null and prepare returns false.
                        if (keyValueIterator == null) {
                            LOG.warn("{}: NullReference after barrierPartition.iterator() invalid prepare call..."
                                    , OutputPort.class);
                            return false;
                        }
                    }

                    return true;
                }

                @Override
                public void cleanup() {
                    // Dropping the iterator lets prepare be called again, which opens the input
                    // anew.
                    keyValueIterator = null;
                }

                // Requires a successful prepare, since keyValueIterator is null otherwise. Each
                // call hands one key and its value list to reduce; DONE follows once the iterator
                // is exhausted.
                @Override
                public State produce(DedicatedFlow<OKT, OVT> connector) throws IOException {
                    if (keyValueIterator.advance()) {
                        reduce(keyValueIterator.getKey(), keyValueIterator.getValue(), connector);
                        return State.CONTINUE;
                    }
                    return State.DONE;
                }
            };
        }
    }
}
