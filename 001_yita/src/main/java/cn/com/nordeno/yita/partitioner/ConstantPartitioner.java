/*
 * Public partitioner that returns the same user-supplied integer for every pair and ignores key,
 * value, source partition and count. For example, new ConstantPartitioner(3) yields 3 each time.
 */
package cn.com.nordeno.yita.partitioner;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public final class ConstantPartitioner implements Partitioner {

	private final int	constant;

	/**
	 * 常量分区器（每轮结果（K，V）列表中，返回一个指定常量）
	 */
	public ConstantPartitioner (final int constant) {
		this.constant = constant;
	}

	public final int getConstant () {
		return constant;
	}

	/**
	 * 返回用户指定数值
	 */
	@Override
	public int getPartitionHash (final Object key, final Object value, final int srcPartitionId, final int partitionCount) {
		return constant;
	}

}
