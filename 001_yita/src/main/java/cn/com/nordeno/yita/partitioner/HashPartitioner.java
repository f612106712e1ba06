/*
 * Partitions by key hash. Objects.hashCode gives 0 for a null key, and the raw hash, possibly
 * negative, is returned without being reduced by partitionCount.
 */
package cn.com.nordeno.yita.partitioner;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Objects;

@InterfaceAudience.Public
public final class HashPartitioner implements Partitioner {

	/**
	 * 哈希分区器（每轮结果（K，V）列表中，根据K的哈希值选择分区）
	 * 
	 * @return Objects.hashCode(K)
	 */
	@Override
	public int getPartitionHash (final Object key, final Object value, final int srcPartitionId, final int partitionCount) {
		return Objects.hashCode(key);
	}

}
