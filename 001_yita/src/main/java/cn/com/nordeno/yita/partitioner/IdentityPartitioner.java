/*
 * Public partitioner that returns srcPartitionId, so each output pair goes to the partition its
 * input came from. Key, value and partitionCount are ignored.
 */
package cn.com.nordeno.yita.partitioner;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public final class IdentityPartitioner implements Partitioner {

	/**
	 * 身份分区器（每轮结果（K，V）列表中，根据起始K所在分区，返回同一分区ID）
	 * 
	 * @return srcPartitionId
	 */
	@Override
	public int getPartitionHash (final Object key, final Object value, final int srcPartitionId, final int partitionCount) {
		return srcPartitionId;
	}

}
