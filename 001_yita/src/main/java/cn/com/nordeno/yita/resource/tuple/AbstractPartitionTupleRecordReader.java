/*
 * Base for partition readers that fill Tuple rows. Sequential reads all go into one fixed tuple.
 * Each keyed get request gets its own tuple, tracked by request id and recycled through a spare
 * queue once released, so getPullTuple must come before releasePullTuple for the same id.
 */
package cn.com.nordeno.yita.resource.tuple;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.PartitionReader;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public abstract class AbstractPartitionTupleRecordReader<K, V> implements
    PartitionTupleRecordReader<K, V> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractPartitionTupleRecordReader.class);

    /**
     * Tuples lent to get requests that are still in progress, keyed by request id.
     */
    private final ConcurrentHashMap<Integer, Tuple> pullTuples = new ConcurrentHashMap<Integer, Tuple>();
    /**
     * Reset tuples waiting for reuse; they are drawn before any new Tuple is allocated.
     */
    private final ConcurrentLinkedQueue<Tuple> spareTuples = new ConcurrentLinkedQueue<Tuple>();
    
    private final Tuple tuple;
    
    public AbstractPartitionTupleRecordReader() {
        tuple = new Tuple();
        spareTuples.add(new Tuple());
    }
    
    public AbstractPartitionTupleRecordReader(Tuple tuple) {
        if (tuple == null) {
            throw new NullPointerException();
        }
        this.tuple = tuple;
        spareTuples.add(new Tuple());
    }

    @Override
    public boolean begin(FragmentInfo fragment) throws IOException {
        return true;
    }

    @Override
    public int read(PartitionReader<Tuple, K, V> reader) throws IOException {
        return reader.read(tuple);
    }

    @Override
    public void flush(DedicatedFlow<K, V> connector) throws IOException {
    }

    @Override
    public int getValue(PartitionReader<Tuple, K, V> reader, K key,
            int requestId) throws IOException {
        // The tuple stays mapped to requestId until releasePullTuple is called for that id.
        return reader.getValue(getPullTuple(requestId), key);
    }

    protected Tuple getTuple() {
        return tuple;
    }

    /**
     * Repeated calls with one id return the same tuple; only the first call takes one from the
     * pool.
     */
    protected Tuple getPullTuple(int id) {
        Tuple tuple = pullTuples.get(id);
        if (tuple == null) {
            tuple = spareTuples.poll();
            if (tuple == null) {
                tuple = new Tuple();
            }
            // Since get returned null, a non-null previous entry means another thread mapped this
            // id between the get and the put.
            if (pullTuples.put(id, tuple) != null) {
                String s = "Tuple for get operation " + id + " already exists";
                logger.error("Internal error: " + s);
                throw new IllegalStateException(s);
            }
        }
        return tuple;
    }
    
    /**
     * A null tuple is ignored. The tuple is reset before the map check, so a second release of an
     * id still clears it but does not add it back to the pool.
     */
    protected void releasePullTuple(int id, Tuple tuple) {
        if (tuple != null) {
            tuple.reset();
            if (pullTuples.remove(id) == null) {
                String s = "Tuple for get operation " + id + " already released";
                logger.error("Internal error: " + s);
                throw new IllegalStateException(s);
            }
            spareTuples.add(tuple);
        }
    }
    
}
