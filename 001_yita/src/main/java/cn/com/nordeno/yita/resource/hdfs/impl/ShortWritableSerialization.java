/*
 * Serializes Hadoop ShortWritable values as two raw bytes, high byte first, and rebuilds them on
 * read. Comparison delegates to Hadoop's ShortWritable comparator.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.apache.hadoop.io.ShortWritable;

@InterfaceAudience.Private
public class ShortWritableSerialization extends Serialization<ShortWritable>
{
	public ShortWritableSerialization()
	{
		super(ShortWritable.class);
	}

	@Override
	public void serialize(ShortWritable obj, SerializedOutput out) throws IOException
	{
		final short v = obj.get();
		// High byte first: 0x1234 becomes bytes 0x12, 0x34.
		final byte[] b = new byte[] { (byte) (v >>> 8), (byte) v };
		out.write(b);
	}

	@Override
	public ShortWritable deserialize(SerializedInput in) throws IOException
	{
		final byte[] b = new byte[2];
		in.readFully(b);
		// Masking undoes sign extension of the bytes. For 0xFF, 0xFF the parts give 0xFF00 | 0xFF
		// = 0xFFFF, which the cast turns back into -1.
		return new ShortWritable((short) (((b[0] << 8) & 0xFF00) | (b[1] & 0xFF)));
	}

	@Override
	public int compare(byte[] left, int leftBase, int leftLen, byte[] right, int rightBase, int rightLen)
	{
		return new ShortWritable.Comparator().compare(left, leftBase, leftLen, right, rightBase, rightLen);
	}

	@Override
	public ShortWritableSerialization clone()
	{
		return new ShortWritableSerialization();
	}
}
