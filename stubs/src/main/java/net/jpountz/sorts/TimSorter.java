/*
 * Stand-in: net.jpountz.sorts.TimSorter is not served by any registry. This class keeps the
 * members that bin/BufferedAckAggregator and bin/IndexedOutputBuffer call and hands the sorting
 * on to Lucene's TimSorter (lucene-core), which has the same shape but for save(i, len).
 */
package net.jpountz.sorts;

public abstract class TimSorter extends org.apache.lucene.util.TimSorter {

    protected TimSorter(int maxTempSlots) {
        super(maxTempSlots);
    }

    /** Save all elements between slots i and i+len into the temporary storage. */
    protected abstract void saveAll(int start, int len);

    @Override
    protected final void save(int i, int len) {
        saveAll(i, len);
    }
}
