/*
 * Serializes an Integer through the stream's int methods and compares serialized records by
 * assembling four big-endian bytes per side directly from the arrays.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

@InterfaceAudience.Private
public class IntSerialization extends Serialization<Integer> {

	public IntSerialization() {
		super(Integer.class);
	}

	@Override
	public void serialize(Integer object, SerializedOutput output) throws IOException {
		output.writeInt(object);
	}
	
	@Override
	public Integer deserialize(SerializedInput input) throws IOException {
		return input.readInt();
	}

	@Override
	public int compare(byte[] data1, int start1, int length1, byte[] data2, int start2, int length2) {
		// Each shift is masked to its byte lane so sign extension from a negative byte does not
		// spill into higher bits; bytes FF FF FF FF give -1.
		int i1 = (data1[start1] << 24) & 0xFF000000;
		i1 |= (data1[start1 + 1] << 16) & 0x00FF0000;
		i1 |= (data1[start1 + 2] << 8) & 0x0000FF00;
		i1 |= (data1[start1 + 3]) & 0x000000FF;
		int i2 = (data2[start2] << 24) & 0xFF000000;
		i2 |= (data2[start2 + 1] << 16) & 0x00FF0000;
		i2 |= (data2[start2 + 2] << 8) & 0x0000FF00;
		i2 |= (data2[start2 + 3]) & 0x000000FF;
		// The comparison is signed, so -1 (FF FF FF FF) sorts below 0 (00 00 00 00) even though
		// its raw bytes are larger.
		return Integer.compare(i1, i2);
	}

	@Override
	public IntSerialization clone() {
		return new IntSerialization();
	}

}
