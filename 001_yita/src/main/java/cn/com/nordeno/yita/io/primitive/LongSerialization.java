/*
 * Serializes a Long through the stream's long methods and compares serialized records by decoding
 * eight big-endian bytes from each range with DataInputStream.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.ByteBufferInputStream;

import java.io.DataInputStream;
import java.io.IOException;

@InterfaceAudience.Private
public class LongSerialization extends Serialization<Long> {

	public LongSerialization() {
		super(Long.class);
	}

	@Override
	public void serialize(Long object, SerializedOutput output) throws IOException {
		output.writeLong(object);
	}
	
	@Override
	public Long deserialize(SerializedInput input) throws IOException {
		return input.readLong();
	}

	@Override
	public int compare(byte[] data1, int start1, int length1, byte[] data2, int start2, int length2) {
		try {
			long i1 = new DataInputStream(new ByteBufferInputStream(data1, start1, length1)).readLong();
			long i2 = new DataInputStream(new ByteBufferInputStream(data2, start2, length2)).readLong();
			// Long.compare is signed, so a value with its top bit set sorts below any non-negative
			// value.
			return Long.compare(i1, i2);
		} catch (IOException ioe) {
			// A range under eight bytes throws EOFException, wrapped unchecked since compare
			// cannot declare IOException.
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public LongSerialization clone() {
		return new LongSerialization();
	}

}
