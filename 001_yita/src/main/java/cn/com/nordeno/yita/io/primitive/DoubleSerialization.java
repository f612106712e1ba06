/*
 * Serializes a Double through the stream's double methods and compares serialized records by
 * decoding eight big-endian bytes from each range with DataInputStream.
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
public class DoubleSerialization extends Serialization<Double> {

	public DoubleSerialization() {
		super(Double.class);
	}

	@Override
	public void serialize(Double object, SerializedOutput output) throws IOException {
		output.writeDouble(object);
	}

	@Override
	public Double deserialize(SerializedInput input) throws IOException {
		return input.readDouble();
	}

	@Override
	public int compare(byte[] data1, int start1, int length1, byte[] data2, int start2, int length2) {
		try {
			double i1 = new DataInputStream(new ByteBufferInputStream(data1, start1, length1)).readDouble();
			double i2 = new DataInputStream(new ByteBufferInputStream(data2, start2, length2)).readDouble();
			// Double.compare orders -0.0 below 0.0 and puts NaN above every other value, unlike
			// the < operator.
			return Double.compare(i1, i2);
		} catch (IOException ioe) {
			// compare cannot throw checked exceptions, so a short range (EOFException) surfaces as
			// a RuntimeException.
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public DoubleSerialization clone() {
		return new DoubleSerialization();
	}

}
