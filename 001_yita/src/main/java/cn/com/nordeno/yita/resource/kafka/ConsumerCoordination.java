/*
 * Hands out key/value entries one at a time; a subclass supplies them through fetch. Each emit
 * resets the given tuple and calls fetch only when the shared waiting list is empty. It then moves
 * the oldest entry's key into tuple field 0 and its value into field 1. If fetch adds nothing, the
 * tuple is left reset and no entry is consumed.
 */
package cn.com.nordeno.yita.resource.kafka;

import cn.com.nordeno.yita.resource.tuple.Tuple;

import java.util.LinkedList;
import java.util.Properties;

public abstract class ConsumerCoordination {
    protected KafkaConsumerConfig consumerConfig = null;
    protected String topicName = null;
    /**
     * Buffer shared by emit and fetch: fetch appends entries and emit removes them from the front,
     * so entries come out in fetch order.
     */
    protected LinkedList<WaitingEntry> waitingList = new LinkedList<>();

    protected ConsumerCoordination(Properties kafkaProperties, String topicName) {
        consumerConfig = new KafkaConsumerConfig(kafkaProperties);
        this.topicName = topicName;
    }

    protected void emit(Tuple t) throws Exception {
        t.reset();

        if (waitingList.isEmpty())
            fetch(waitingList);

        if (!waitingList.isEmpty()) {
            WaitingEntry entry = waitingList.pollFirst();

            t.put(0, entry.key);
            t.put(1, entry.value);
        }
    }

    protected abstract void initialize() throws Exception;

    /**
     * Fetches the next entries into the waiting list.
     * @param waitingList list to fill
     * @throws Exception fetch failed
     */
    protected abstract void fetch(LinkedList<WaitingEntry> waitingList) throws Exception;

    protected abstract void close();

    protected class WaitingEntry {
        protected Object key;
        protected Object value;

        protected WaitingEntry(Object k, Object v) {
            key = k;
            value = v;
        }
    }
}
