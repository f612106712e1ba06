/*
 * Public partitioner that returns a random int for each pair. The int comes from a caller-supplied
 * Random, or from the calling thread's ThreadLocalRandom when none is given.
 */
package cn.com.nordeno.yita.partitioner;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

@InterfaceAudience.Public
public final class RandomPartitioner implements Partitioner {

	/**
	 * Null only via the no-argument constructor, because the other constructor rejects null.
	 */
	final Random	random;

	/**
	 * 随机分区器（每轮结果列表中，返回随机整数）
	 */
	public RandomPartitioner () {
		random = null;
	}

	/**
	 * 随机分区器（每轮结果列表中，返回指定Random生成的随机数）
	 */
	public RandomPartitioner (final Random random) {
		if (random == null) {
			throw new NullPointerException();
		}

		this.random = random;
	}

	public final Random getRandom () {
		// Never returns null: the no-argument case returns the current thread's ThreadLocalRandom.
		return random == null ? ThreadLocalRandom.current() : random;
	}

	/**
	 * @return random.nextInt()
	 */
	@Override
	public int getPartitionHash (final Object key, final Object value, final int srcPartitionId, final int partitionCount) {
		return random == null
			? ThreadLocalRandom.current().nextInt()
			: random.nextInt();
	}

}
