/*
 * Uses the record's Integer key itself as the partition hash, so equal keys meet in one partition;
 * non-Integer keys throw ClassCastException.
 */
package cn.com.nordeno.yita.mllib.kmeans;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.partitioner.Partitioner;

@InterfaceAudience.Private
final class KeyPartitioner implements Partitioner {
    public int getPartitionHash(Object key, Object value, int srcPartitionId, int partitionCount) {
        return (Integer)key;
    }
}
