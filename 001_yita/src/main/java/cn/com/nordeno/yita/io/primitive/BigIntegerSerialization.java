/*
 * Writes a BigInteger as a byte count followed by its big-endian two's-complement bytes, and
 * compares two such serialized records directly on their bytes without rebuilding the numbers.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

@InterfaceAudience.Private
public class BigIntegerSerialization extends Serialization<BigInteger> {

	public BigIntegerSerialization() {
		super(BigInteger.class);
	}

	@Override
	public void serialize(BigInteger bigInt, SerializedOutput output) throws IOException {
		// toByteArray returns at least one byte, so the written length is positive.
		byte[] data = bigInt.toByteArray();
		output.writeInt(data.length);
		output.write(data);
	}

	@Override
	public BigInteger deserialize(SerializedInput input) throws IOException {
		int length = input.readInt();
		assert length > 0 : "Read non-positive length for byte array";
		byte[] data = readBytes(input, length);
		return new BigInteger(data);
	}

	/**
	 * Grows the buffer from at most 8192 bytes by doubling, capped at length, as bytes are read.
	 */
	private static byte[] readBytes(SerializedInput input, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid byte array length " + length);
		}
		byte[] data = new byte[Math.min(length, 8192)];
		int filled = 0;
		while (filled < length) {
			if (filled == data.length) {
				data = Arrays.copyOf(data, (int) Math.min(length, 2L * data.length));
			}
			input.readFully(data, filled, data.length - filled);
			filled = data.length;
		}
		return data;
	}

	@Override
	public int compare(byte[] data1, int start1, int length1, byte[] data2, int start2, int length2) {
		int pos1 = start1 + 4;
		int pos2 = start2 + 4;
		
		int signum1 = (data1[pos1] & 0x80) != 0 ? -1 : 1;
		int signum2 = (data2[pos2] & 0x80) != 0 ? -1 : 1;
		
		if (signum1 != signum2) {
			// Differing signs: the negative side is smaller, so returning signum1 gives -1 when
			// the first value is negative.
			return signum1;
		} else {
			// We will compare the raw byte array below, so lets check the lengths first.
			if (length1 < length2) {
				// Same sign, different lengths: a shorter positive encoding is smaller, a shorter
				// negative one is larger, e.g. -1 (0xFF) versus -256 (0xFF 0x00) returns 1.
				return -signum1;
			} else if (length1 > length2) {
				return signum1;
			}
		}
		
		// With equal lengths and signs, unsigned byte order matches numeric order, e.g. -2 (0xFE)
		// sorts below -1 (0xFF).
		int end1 = pos1 + (length1 - 4);
		while (pos1 < end1) {
			int b1 = data1[pos1] & 0xff;
			int b2 = data2[pos2] & 0xff;
			if (b1 < b2) {
				return -1;
			} else if (b1 > b2) {
				return 1;
			}
			pos1++;
			pos2++;
		}
		
		return 0;
	}

	@Override
	public BigIntegerSerialization clone() {
		return new BigIntegerSerialization();
	}

}
