/*
 * Package-private partitioner behind Partitioner.BROADCAST. It computes no hash: getPartitionHash
 * always throws UnsupportedOperationException. Its constructor registers a BroadcastConverter with
 * the instance from YITA.getXstreamInstance().
 */
package cn.com.nordeno.yita.partitioner;

import cn.com.nordeno.yita.YITA;

final class BroadcastMode implements Partitioner {

	final Class<?>	partitionerClass	= this.getClass();

	BroadcastMode () {
		YITA.getXstreamInstance().registerConverter(new BroadcastConverter(this));
	}

	@Override
	public int getPartitionHash (final Object key, final Object value, final int srcPartitionId, final int partitionCount) {
		throw new UnsupportedOperationException("broadcasting");
	}

	@Override
	public String toString () {
		return "BROADCAST";
	}

}
