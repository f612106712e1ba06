/*
 * Serializes Hadoop LongWritable values as a plain long through writeLong and reads them back into
 * a fresh LongWritable.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;

@InterfaceAudience.Private
public class LongWritableSerialization extends Serialization<LongWritable>
{
	public LongWritableSerialization()
	{
		super(LongWritable.class);
	}

	@Override
	public void serialize(LongWritable obj, SerializedOutput out) throws IOException
	{
		out.writeLong(obj.get());
	}

	@Override
	public LongWritable deserialize(SerializedInput in) throws IOException
	{
		return new LongWritable(in.readLong());
	}

	@Override
	public int compare(byte[] left, int leftBase, int leftLen, byte[] right, int rightBase, int rightLen)
	{
		// Compares the serialized bytes without deserializing, through a new Hadoop
		// LongWritable.Comparator built on each call.
		return new LongWritable.Comparator().compare(left, leftBase, leftLen, right, rightBase, rightLen);
	}

	/**
	 * Returns a new instance rather than copying fields.
	 */
	@Override
	public LongWritableSerialization clone()
	{
		return new LongWritableSerialization();
	}
}
