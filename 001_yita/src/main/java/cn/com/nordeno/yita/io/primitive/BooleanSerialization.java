/*
 * Serializes a Boolean through the stream's boolean methods and orders serialized records by their
 * first byte.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

@InterfaceAudience.Private
public class BooleanSerialization extends Serialization<Boolean> {

	public BooleanSerialization() {
		super(Boolean.class);
	}

	@Override
	public void serialize(Boolean object, SerializedOutput output) throws IOException {
		output.writeBoolean(object);
	}

	@Override
	public Boolean deserialize(SerializedInput input) throws IOException {
		return input.readBoolean();
	}

	@Override
	public int compare(byte[] data1, int start1, int length1, byte[] data2, int start2, int length2) {
		// Only the first byte of each record is read, as a signed byte; the length arguments are
		// ignored.
		return data1[start1] == data2[start2] ? 0 : data1[start1] < data2[start2] ? -1 : 1;
	}

	@Override
	public BooleanSerialization clone() {
		return new BooleanSerialization();
	}

}
