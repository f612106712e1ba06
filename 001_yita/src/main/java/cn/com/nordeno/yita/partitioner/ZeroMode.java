/*
 * Package-private partitioner behind Partitioner.ZERO that sends every pair to partition 0. Its
 * constructor registers a ZeroConverter with YITA's XStream instance.
 */
package cn.com.nordeno.yita.partitioner;

import cn.com.nordeno.yita.YITA;

final class ZeroMode implements Partitioner {

	final Class<?>	partitionerClass	= this.getClass();

	ZeroMode () {
		YITA.getXstreamInstance().registerConverter(new ZeroConverter(this));
	}

	@Override
	public int getPartitionHash (final Object key, final Object value, final int srcPartitionId, final int partitionCount) {
		return 0;
	}

	@Override
	public String toString () {
		return "ZERO";
	}

}
