/*
 * Package-private partitioner behind Partitioner.VALUEHASH. It returns Objects.hashCode(value),
 * which is 0 for a null value. Its constructor registers a ValueHashConverter with YITA's XStream
 * instance.
 */
package cn.com.nordeno.yita.partitioner;

import cn.com.nordeno.yita.YITA;

import java.util.Objects;

final class ValueHashMode implements Partitioner {

	final Class<?>	partitionerClass	= this.getClass();

	ValueHashMode () {
		YITA.getXstreamInstance().registerConverter(new ValueHashConverter(this));
	}

	@Override
	public int getPartitionHash (final Object key, final Object value, final int srcPartitionId, final int partitionCount) {
		return Objects.hashCode(value);
	}

	@Override
	public String toString () {
		return "VALUEHASH";
	}

}
