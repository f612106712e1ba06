/*
 * Package-private partitioner behind Partitioner.RANDOM. Each call draws a fresh int from the
 * calling thread's ThreadLocalRandom, so the same pair can land in different partitions. Its
 * constructor registers a RandomConverter with XStream.
 */
package cn.com.nordeno.yita.partitioner;

import cn.com.nordeno.yita.YITA;

import java.util.concurrent.ThreadLocalRandom;

final class RandomMode implements Partitioner {

	final Class<?>	partitionerClass	= this.getClass();

	RandomMode () {
		YITA.getXstreamInstance().registerConverter(new RandomConverter(this));
	}

	@Override
	public int getPartitionHash (final Object key, final Object value, final int srcPartitionId, final int partitionCount) {
		return ThreadLocalRandom.current().nextInt();
	}

	@Override
	public String toString () {
		return "RANDOM";
	}

}
