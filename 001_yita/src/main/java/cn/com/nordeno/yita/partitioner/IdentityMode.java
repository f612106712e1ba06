/*
 * Package-private partitioner behind Partitioner.IDENTITY. It returns srcPartitionId, so each pair
 * stays in its source partition. Its constructor registers an IdentityConverter with YITA's
 * XStream instance.
 */
package cn.com.nordeno.yita.partitioner;

import cn.com.nordeno.yita.YITA;

final class IdentityMode implements Partitioner {

	final Class<?>	partitionerClass	= this.getClass();

	IdentityMode () {
		YITA.getXstreamInstance().registerConverter(new IdentityConverter(this));
	}

	@Override
	public int getPartitionHash (final Object key, final Object value, final int srcPartitionId, final int partitionCount) {
		return srcPartitionId;
	}

	@Override
	public String toString () {
		return "IDENTITY";
	}

}
