/*
 * Handles Hadoop NullWritable, which carries no data: serialize writes nothing, and deserialize
 * reads nothing and returns the shared NullWritable instance.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;

@InterfaceAudience.Private
public class NullWritableSerialization extends Serialization<NullWritable>
{
	public NullWritableSerialization()
	{
		super(NullWritable.class);
	}

	@Override
	public void serialize(NullWritable obj, SerializedOutput out) throws IOException
	{
		// no-op
	}

	@Override
	public NullWritable deserialize(SerializedInput in) throws IOException
	{
		return NullWritable.get();
	}

	@Override
	public int compare(byte[] left, int leftBase, int leftLen, byte[] right, int rightBase, int rightLen)
	{
		// Delegates to a new Hadoop NullWritable.Comparator on each call.
		return new NullWritable.Comparator().compare(left, leftBase, leftLen, right, rightBase, rightLen);
	}

	/**
	 * Returns a new instance rather than copying fields.
	 */
	@Override
	public NullWritableSerialization clone()
	{
		return new NullWritableSerialization();
	}
}
