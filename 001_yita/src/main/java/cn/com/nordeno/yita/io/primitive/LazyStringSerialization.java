/*
 * Moves LazyString values in a form of a 4-byte big-endian byte count followed by UTF-8 bytes,
 * which is also the array a LazyString keeps. Writing copies that cached array out as it is;
 * reading rebuilds the prefix, reads the body and hands the whole array to a LazyString without
 * decoding it. A null value is written as count 0 and reads back as an empty LazyString.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@InterfaceAudience.Private
public class LazyStringSerialization extends Serialization<LazyString> {

	final public static Charset ENCODING = StandardCharsets.UTF_8;
	
	public LazyStringSerialization() {
		super(LazyString.class);
	}

	/**
	 * Builds the cached form; e.g. "hé" is three UTF-8 bytes and becomes 00 00 00 03 68 C3 A9.
	 */
	public static byte[] lazySerialize(String string) {
		byte[] stringBytes = string.getBytes(ENCODING);
		int length = stringBytes.length;
		byte[] target = new byte[length + 4];
		// Place length (as 4 bytes big-endian int) at the start...
		target[0] = (byte)(length >> 24);
		target[1] = (byte)(length >> 16);
		target[2] = (byte)(length >> 8);
		target[3] = (byte)length;
		// Then copy the string bytes...
		System.arraycopy(stringBytes, 0, target, 4, length);
		return target;
	}
	
	@Override
	public void serialize(LazyString object, SerializedOutput output) throws IOException {
		if (object != null) {
			// The cached array already starts with the count prefix, so no separate writeInt is
			// needed here.
			output.write(object.getSerializedData());
		} else {
			output.writeInt(0);
		}
	}

	@Override
	public LazyString deserialize(SerializedInput input) throws IOException {
		int length = input.readInt();
		// The upper bound keeps length + 4 from overflowing int.
		if (length < 0 || length > Integer.MAX_VALUE - 4) {
			throw new IOException("Invalid string length " + length);
		}
		int total = length + 4;
		// The buffer starts at no more than 4 + 8192 bytes and doubles, capped at total, as data
		// arrives; e.g. length 10000 gives total 10004, grown 8196 then 10004.
		byte[] target = new byte[Math.min(total, 4 + 8192)];
		// Place length (as 4 bytes big-endian int) at the start...
		target[0] = (byte)(length >> 24);
		target[1] = (byte)(length >> 16);
		target[2] = (byte)(length >> 8);
		target[3] = (byte)length;
		// Then read the string bytes...
		int filled = 4;
		while (filled < total) {
			if (filled == target.length) {
				target = Arrays.copyOf(target, (int) Math.min(total, 2L * target.length));
			}
			input.readFully(target, filled, target.length - filled);
			filled = target.length;
		}
		// The string stays undecoded until getString is called on the result.
		LazyString lazyString = new LazyString();
		lazyString.setSerializedData(target);
		return lazyString;
	}

	@Override
	public LazyStringSerialization clone() {
		return new LazyStringSerialization();
	}

}
