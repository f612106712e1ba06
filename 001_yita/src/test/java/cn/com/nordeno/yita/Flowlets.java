package cn.com.nordeno.yita;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test flowlets. The slaves of a simulation run in this JVM, so a sink records what it receives in
 * a static table that the test reads after execute().
 */
public final class Flowlets {

    private Flowlets() {}

    /** What a sink received: the partition and slave it ran in, with the key and value. */
    public static final class Received {
        public final int partition;
        public final int slave;
        public final Object key;
        public final Object value;

        Received(int partition, int slave, Object key, Object value) {
            this.partition = partition;
            this.slave = slave;
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + "=" + value + "@" + partition + "/" + slave;
        }
    }

    static final Map<String, List<Received>> RECEIVED = new ConcurrentHashMap<>();

    /** What the sink of this name received, and forgets it. */
    public static List<Received> received(String name) {
        List<Received> list = RECEIVED.remove(name);
        return list == null ? new CopyOnWriteArrayList<Received>() : list;
    }

    static void record(String name, YITAContext context, Object key, Object value) {
        RECEIVED.computeIfAbsent(name, n -> new CopyOnWriteArrayList<Received>())
                .add(new Received(context.getPartition().getId(), context.getSlave().getID(), key, value));
    }

    /** Source: in each of its partitions p pushes ("k" + i, i) for each i < count with i % partitions == p. */
    public static class Numbers extends Flowlet {
        private final int count;
        private final ProducerPushPort<String, Integer> out = add(new Out());

        public Numbers(int count, int partitions) {
            this.count = count;
            setPartitionCount(partitions);
        }

        protected Numbers(AllocationType allocation, int count) {
            super(allocation);
            this.count = count;
            setPartitionCount(1);
        }

        public PushPort<String, Integer> out() {
            return out;
        }

        private final class Out extends ProducerPushPort<String, Integer> {
            @Override
            public KeyValueProducer<String, Integer> newProducer(final Partition partition) {
                return new KeyValueProducer<String, Integer>() {
                    @Override
                    public State produce(DedicatedFlow<String, Integer> flow) throws IOException {
                        for (int i = partition.getId(); i < count; i += getPartitionCount()) {
                            flow.push("k" + i, i);
                        }
                        return State.DONE;
                    }
                };
            }
        }
    }

    /** Sink: records each pair it accepts under its name. */
    public static class Collect extends Flowlet {
        private final String name;
        private final PushSlot<Object, Object> in = add(new In());

        public Collect(String name, int partitions) {
            this.name = name;
            setPartitionCount(partitions);
        }

        protected Collect(AllocationType allocation, String name) {
            super(allocation);
            this.name = name;
            setPartitionCount(1);
        }

        @SuppressWarnings("unchecked")
        public <K, V> PushSlot<K, V> in() {
            return (PushSlot<K, V>) (PushSlot<?, ?>) in;
        }

        private final class In extends PushSlot<Object, Object> {
            @Override
            public void accept(Object key, Object value, Flow flow) throws IOException {
                record(name, flow, key, value);
            }
        }
    }
}
