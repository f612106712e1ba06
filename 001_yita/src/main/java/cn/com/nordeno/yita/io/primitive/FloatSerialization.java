/*
 * Serializes a Float through the stream's float methods and compares serialized records by
 * decoding four big-endian bytes from each range with DataInputStream.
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
public class FloatSerialization extends Serialization<Float> {

	public FloatSerialization() {
		super(Float.class);
	}

	@Override
	public void serialize(Float object, SerializedOutput output) throws IOException {
		output.writeFloat(object);
	}

	@Override
	public Float deserialize(SerializedInput input) throws IOException {
		return input.readFloat();
	}

	@Override
	public int compare(byte[] data1, int start1, int length1, byte[] data2, int start2, int length2) {
		try {
			float i1 = new DataInputStream(new ByteBufferInputStream(data1, start1, length1)).readFloat();
			float i2 = new DataInputStream(new ByteBufferInputStream(data2, start2, length2)).readFloat();
			// Float.compare gives a total order: -0.0 sorts below 0.0 and NaN sorts above all
			// other values.
			return Float.compare(i1, i2);
		} catch (IOException ioe) {
			// A range shorter than four bytes raises EOFException, rethrown unchecked because
			// compare declares no checked exceptions.
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public FloatSerialization clone() {
		return new FloatSerialization();
	}

}
