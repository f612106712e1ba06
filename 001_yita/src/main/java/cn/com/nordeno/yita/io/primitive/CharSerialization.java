/*
 * Writes a Character as two bytes, high byte first, reads it back from the same two bytes and
 * compares serialized records by decoding those bytes in place.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

@InterfaceAudience.Private
public class CharSerialization extends Serialization<Character> {

	public CharSerialization() {
		super(Character.class);
	}

	@Override
	public void serialize(Character object, SerializedOutput output) throws IOException {
		char c = object;
		// Output the 2 bytes, first most significant.
		output.write(new byte[] { (byte) (c >>> 8), (byte) c });
	}

	@Override
	public Character deserialize(SerializedInput input) throws IOException {
		byte[] data = new byte[2];
		input.readFully(data);
		// The masks stop sign extension: for U+00E9 the second byte is -23 as a Java byte, and
		// without "& 0xFF" it would set all high bits.
		char c = (char) ((data[0] << 8) & 0x0000FF00);
		c |= (char) (data[1] & 0x000000FF);
		return new Character(c);
	}

	@Override
	public int compare(byte[] data1, int start1, int length1, byte[] data2, int start2, int length2) {
		// Decodes two bytes from each start offset the same way deserialize does, so comparison
		// follows unsigned char order; lengths are not checked.
		char c1 = (char) ((data1[start1] << 8) & 0x0000FF00);
		c1 |= (char) (data1[start1 + 1] & 0x000000FF);
		char c2 = (char) ((data2[start2] << 8) & 0x0000FF00);
		c2 |= (char) (data2[start2 + 1] & 0x000000FF);
		return Character.compare(c1, c2);
	}

	@Override
	public CharSerialization clone() {
		return new CharSerialization();
	}

}
