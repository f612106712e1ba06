/*
 * Public partitioner that returns the value's hash, 0 when the value is null, ignoring the key and
 * the source partition.
 */
package cn.com.nordeno.yita.partitioner;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Objects;

@InterfaceAudience.Public
public class ValueHashPartitioner implements Partitioner {

	/**
	 * 散列源数据分区器（每轮结果（K，V）列表中，返回V的哈希值）
	 */
	@Override
	public int getPartitionHash (final Object key, final Object value, final int srcPartitionId, final int partitionCount) {
		return Objects.hashCode(value);
	}

}
