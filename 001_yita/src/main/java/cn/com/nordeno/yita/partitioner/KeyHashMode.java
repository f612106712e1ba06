/*
 * Package-private partitioner behind Partitioner.KEYHASH. It returns Objects.hashCode(key), which
 * is 0 for a null key. Its constructor registers a KeyHashConverter with YITA's XStream instance.
 */
package cn.com.nordeno.yita.partitioner;

import cn.com.nordeno.yita.YITA;

import java.util.Objects;

final class KeyHashMode implements Partitioner {

	final Class<?>	partitionerClass	= this.getClass();

	KeyHashMode () {
		YITA.getXstreamInstance().registerConverter(new KeyHashConverter(this));
	}

	@Override
	public int getPartitionHash (final Object key, final Object value, final int srcPartitionId, final int partitionCount) {
		return Objects.hashCode(key);
	}

	@Override
	public String toString () {
		return "KEYHASH";
	}

}
