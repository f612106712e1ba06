/*
 * Adapts Hadoop FloatWritable to the framework's Serialization: the wrapped float goes through the
 * serialized streams in both directions, and compare orders values straight from their bytes.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.apache.hadoop.io.FloatWritable;

@InterfaceAudience.Private
public class FloatWritableSerialization 
extends Serialization<FloatWritable> {
	
	public FloatWritableSerialization() {
		super(FloatWritable.class);
	}
	
	@Override
	public void serialize(FloatWritable object, SerializedOutput output) throws IOException {
		output.writeFloat(object.get());
	}

	@Override
	public FloatWritable deserialize(SerializedInput input) throws IOException {
		return new FloatWritable(input.readFloat());
	}

	/**
	 * Hadoop's comparator decodes a float at each start offset and compares the numbers, so it
	 * depends on serialize writing the float in the layout Hadoop reads.
	 */
	@Override
	public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
		return new FloatWritable.Comparator().compare(b1, s1, l1, b2, s2, l2);
	}

	@Override
	public FloatWritableSerialization clone() {
		return new FloatWritableSerialization();
	}

}
