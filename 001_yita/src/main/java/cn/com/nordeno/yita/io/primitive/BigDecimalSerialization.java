/*
 * Encodes a BigDecimal as its int scale, the byte count of its unscaled value and those
 * two's-complement bytes, and rebuilds it from the same three parts in the same order.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

@InterfaceAudience.Private
public class BigDecimalSerialization extends Serialization<BigDecimal> {

	public BigDecimalSerialization() {
		super(BigDecimal.class);
	}
	
	@Override
	public BigDecimal deserialize(SerializedInput input) throws IOException {
		// Example: 12.34 has scale 2 and unscaled value 1234, written as 2, then length 2, then
		// bytes 0x04 0xD2.
		int scale = input.readInt();
		int length = input.readInt();
		assert length > 0 : "Read non-positive length for byte array";
		byte[] data = readBytes(input, length);
		return new BigDecimal(new BigInteger(data), scale);
	}

	/**
	 * The buffer starts at no more than 8192 bytes and doubles, capped at length, only as data
	 * arrives, so a large declared length is not allocated in one step; e.g. 20000 grows 8192,
	 * 16384, 20000.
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
			// readFully fills the whole remaining space, so after each pass the buffer is full.
			filled = data.length;
		}
		return data;
	}

	@Override
	public void serialize(BigDecimal bigDec, SerializedOutput output) throws IOException {
		output.writeInt(bigDec.scale());
		byte[] data = bigDec.unscaledValue().toByteArray();
		output.writeInt(data.length);
		output.write(data);
	}

	@Override
	public BigDecimalSerialization clone() {
		return new BigDecimalSerialization();
	}

}
