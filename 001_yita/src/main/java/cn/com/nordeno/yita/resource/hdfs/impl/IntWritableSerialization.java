/*
 * Serializes Hadoop IntWritable values as a plain int through writeInt and reads them back into a
 * fresh IntWritable.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;

@InterfaceAudience.Private
public class IntWritableSerialization extends Serialization<IntWritable>
{
	public IntWritableSerialization()
	{
		super(IntWritable.class);
	}

	@Override
	public void serialize(IntWritable obj, SerializedOutput out) throws IOException
	{
		out.writeInt(obj.get());
	}

	@Override
	public IntWritable deserialize(SerializedInput in) throws IOException
	{
		return new IntWritable(in.readInt());
	}

	@Override
	public int compare(byte[] left, int leftBase, int leftLen, byte[] right, int rightBase, int rightLen)
	{
		// Compares the serialized bytes without deserializing, through a new Hadoop
		// IntWritable.Comparator built on each call.
		return new IntWritable.Comparator().compare(left, leftBase, leftLen, right, rightBase, rightLen);
	}

	/**
	 * Returns a new instance rather than copying fields.
	 */
	@Override
	public IntWritableSerialization clone()
	{
		return new IntWritableSerialization();
	}
}
