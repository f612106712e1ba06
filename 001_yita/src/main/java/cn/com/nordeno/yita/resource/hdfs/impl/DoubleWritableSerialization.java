/*
 * Adapts Hadoop DoubleWritable to the framework's Serialization: the wrapped double goes through
 * the serialized streams in both directions, and compare orders values straight from their bytes.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.apache.hadoop.io.DoubleWritable;

@InterfaceAudience.Private
public class DoubleWritableSerialization 
extends Serialization<DoubleWritable> {
	
	public DoubleWritableSerialization() {
		super(DoubleWritable.class);
	}
	
	@Override
	public void serialize(DoubleWritable object, SerializedOutput output) throws IOException {
		output.writeDouble(object.get());
	}

	@Override
	public DoubleWritable deserialize(SerializedInput input) throws IOException {
		return new DoubleWritable(input.readDouble());
	}

	/**
	 * Hadoop's comparator decodes a double at each start offset and compares the numbers, so the
	 * order is right only when serialize lays the double out the way Hadoop reads it.
	 */
	@Override
	public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
		return new DoubleWritable.Comparator().compare(b1, s1, l1, b2, s2, l2);
	}

	@Override
	public DoubleWritableSerialization clone() {
		return new DoubleWritableSerialization();
	}

}
