/*
 * Contract for picking a target partition from a key, a value and a source partition ID, plus six
 * built-in instances. The constants are built when the interface is initialized, and each mode's
 * constructor registers its converter with XStream at that point.
 */
package cn.com.nordeno.yita.partitioner;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public interface Partitioner {

	/**
	 * 广播分区器
	 * {@link UnsupportedOperationException}
	 */
	Partitioner BROADCAST = new BroadcastMode();

	/**
	 * 散列分区器
	 * K.hashCode()
	 */
	Partitioner KEYHASH = new KeyHashMode();

	/**
	 * 散列源数据器
	 * V.hashCode()
	 */
	Partitioner VALUEHASH = new ValueHashMode();

	/**
	 * 身份分区器
	 * srcPartitionId
	 */
	Partitioner IDENTITY = new IdentityMode();

	/**
	 * 0分区器
	 * 0
	 */
	Partitioner ZERO = new ZeroMode();

	/**
	 * 随机分区器
	 * 随机数
	 */
	Partitioner RANDOM = new RandomMode();

	/**
	 * Returns a raw int that may be negative or at least partitionCount; none of the built-in
	 * modes reduce it.
	 */
	int getPartitionHash (Object key, Object value, int srcPartitionId, int partitionCount);

}
