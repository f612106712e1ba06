/*
 * Plugs Hadoop BooleanWritable values into the framework's Serialization: serialize writes the
 * wrapped boolean, deserialize reads one back into a new wrapper, and compare orders two
 * serialized values inside raw buffers without deserializing them.
 */
package cn.com.nordeno.yita.resource.hdfs.impl;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.apache.hadoop.io.BooleanWritable;

@InterfaceAudience.Private
public class BooleanWritableSerialization 
extends Serialization<BooleanWritable> {
	
	public BooleanWritableSerialization() {
		super(BooleanWritable.class);
	}
	
	@Override
	public void serialize(BooleanWritable object, SerializedOutput output) throws IOException {
		output.writeBoolean(object.get());
	}

	@Override
	public BooleanWritable deserialize(SerializedInput input) throws IOException {
		return new BooleanWritable(input.readBoolean());
	}

	/**
	 * Java bytes are signed, so the result is -1, 0 or 1 by signed order of the two bytes.
	 */
	@Override
	public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
	    // Compares only the byte at the start offset of each buffer.
	    return b1[s1] == b2[s2] ? 0 : (b1[s1] < b2[s2] ? -1 : 1);
	}

	/**
	 * The class keeps no state, so a fresh instance serves as the copy.
	 */
	@Override
	public BooleanWritableSerialization clone() {
		return new BooleanWritableSerialization();
	}

}
