/*
 * Writes a Short as two bytes, high byte first, reads it back from the same two bytes and compares
 * serialized records by decoding those bytes in place.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

@InterfaceAudience.Private
public class ShortSerialization extends Serialization<Short> {

	public ShortSerialization() {
		super(Short.class);
	}

	@Override
	public void serialize(Short object, SerializedOutput output) throws IOException {
		short s = object;
		// Output the 2 bytes, first most significant.
		output.write(new byte[] { (byte) (s >>> 8), (byte) s });
	}

	@Override
	public Short deserialize(SerializedInput input) throws IOException {
		byte[] data = new byte[2];
		input.readFully(data);
		// Masking keeps each byte in its lane; bytes 0xFF 0xFE decode to 0xFFFE, which the short
		// cast turns into -2.
		short s = (short) ((data[0] << 8) & 0x0000FF00);
		s |= (short) (data[1] & 0x000000FF);
		return new Short(s);
	}

	@Override
	public int compare(byte[] data1, int start1, int length1, byte[] data2, int start2, int length2) {
		// Decodes two bytes from each start offset and compares them as signed shorts, so -2 (FF
		// FE) sorts below 1 (00 01).
		short s1 = (short) ((data1[start1] << 8) & 0x0000FF00);
		s1 |= (short) (data1[start1 + 1] & 0x000000FF);
		short s2 = (short) ((data2[start2] << 8) & 0x0000FF00);
		s2 |= (short) (data2[start2 + 1] & 0x000000FF);
		return Short.compare(s1, s2);
	}

	@Override
	public ShortSerialization clone() {
		return new ShortSerialization();
	}

}
