/*
 * Writes Hadoop Text as an int length followed by that many bytes, and reads the same layout back.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.apache.hadoop.io.Text;

@InterfaceAudience.Private
public class TextSerialization extends Serialization<Text>
{
	public TextSerialization()
	{
		super(Text.class);
	}

	@Override
	public void serialize(Text obj, SerializedOutput out) throws IOException
	{
		if (obj != null)
		{
			final byte[] buffer = obj.copyBytes();
			out.writeInt(buffer.length);
			out.write(buffer);
		}
		else
		{
			// A null Text is written as length 0, so it reads back as an empty Text, not null.
			out.writeInt(0);
		}
	}

	@Override
	public Text deserialize(SerializedInput in) throws IOException
	{
		final int length = in.readInt();

		// Any length of 0 or less yields an empty Text without reading more bytes.
		if (length > 0)
		{
			final byte[] buffer = new byte[length];
			in.readFully(buffer);
			return new Text(buffer);
		}
		else
			return new Text(); // empty
	}

	@Override
	public TextSerialization clone()
	{
		return new TextSerialization();
	}
}
