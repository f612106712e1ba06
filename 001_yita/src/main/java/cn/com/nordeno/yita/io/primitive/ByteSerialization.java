/*
 * Serializes a Byte as one byte through SerializedOutput.writeByte and reads it back with
 * readByte; clone returns a fresh instance whose cache index stays -1 until it is registered.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

@InterfaceAudience.Private
public class ByteSerialization extends Serialization<Byte> {

	public ByteSerialization() {
		super(Byte.class);
	}

	@Override
	public void serialize(Byte object, SerializedOutput output) throws IOException {
		output.writeByte(object);
	}

	@Override
	public Byte deserialize(SerializedInput input) throws IOException {
		return input.readByte();
	}

	@Override
	public int compare(byte[] data1, int start1, int length1, byte[] data2, int start2, int length2) {
		// Compares only the first byte of each range as a signed value, so 0xFF (-1) sorts before
		// 0x00, unlike the base class's unsigned order.
		return Byte.compare(data1[start1], data2[start2]);
	}

	@Override
	public ByteSerialization clone() {
		return new ByteSerialization();
	}

}
