/*
 * Adapts Hadoop ByteWritable to the framework's Serialization: the wrapped byte is written out,
 * read back into a new wrapper, and compared directly within serialized buffers.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.apache.hadoop.io.ByteWritable;

@InterfaceAudience.Private
public class ByteWritableSerialization 
extends Serialization<ByteWritable> {
	
	public ByteWritableSerialization() {
		super(ByteWritable.class);
	}
	
	@Override
	public void serialize(ByteWritable object, SerializedOutput output) throws IOException {
		output.write(object.get());
	}

	@Override
	public ByteWritable deserialize(SerializedInput input) throws IOException {
		return new ByteWritable(input.readByte());
	}

	/**
	 * Hadoop's ByteWritable comparator looks at the byte at each start offset, so ordering holds
	 * only while serialize emits exactly that one byte per value.
	 */
	@Override
	public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
		return new ByteWritable.Comparator().compare(b1, s1, l1, b2, s2, l2);
	}

	@Override
	public ByteWritableSerialization clone() {
		return new ByteWritableSerialization();
	}

}
