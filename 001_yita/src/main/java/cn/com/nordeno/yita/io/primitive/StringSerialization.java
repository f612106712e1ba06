/*
 * Writes a String as its UTF-8 byte count followed by those bytes, and reads it back by the same
 * count. A null is written as count 0, so null and "" both come back as an empty string.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class StringSerialization extends Serialization<String> {

	static final Logger logger = LoggerFactory.getLogger(StringSerialization.class);
	
	final public static Charset ENCODING = StandardCharsets.UTF_8;
	
	public StringSerialization() {
		super(String.class);
	}

	@Override
	public void serialize(String object, SerializedOutput output) throws IOException {
		if (object != null) {
			byte[] value = object.getBytes(ENCODING);
			output.writeInt(value.length);
			output.write(value);
		} else {
			output.writeInt(0);
		}
	}

	@Override
	public String deserialize(SerializedInput input) throws IOException {
		int length = input.readInt();
		// Zero and any negative count return an empty string without reading further bytes.
		if (length > 0) {
			// Bytes are decoded only after the full count has been read, so a multi-byte UTF-8
			// character is not split across reads.
			byte[] bytes = readBytes(input, length);
			return new String(bytes, ENCODING);
		} else {
			return new String();
		}
	}

	/**
	 * Allocates at most 8192 bytes up front and doubles, capped at length, as data arrives; e.g.
	 * 20000 grows 8192, 16384, 20000.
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
	public StringSerialization clone() {
		return new StringSerialization();
	}

}
