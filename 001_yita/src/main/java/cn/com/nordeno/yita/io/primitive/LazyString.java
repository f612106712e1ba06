package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An object that supports a deserialized String object or a serialized byte array. 
 * If the object is deserialized, checking the equality, hashcode or serialized value
 * will cause the object to be serialized and the serialized value to be stored in the object.
 * <p>
 * Likewise, if the object is serialized, getting the string value will cause the object to 
 * be deserialized and the string value stored in the object.
 */
@InterfaceAudience.Public
public final class LazyString implements Comparable<LazyString> {

	final public static Charset ENCODING = StandardCharsets.UTF_8;
	
	final int headerLength = 4;
	byte[] serializedData;
	String cachedString;
	int hashCache = -1;
	
	public String getString() {
		if (cachedString != null) {
			return cachedString;
		} else if (serializedData == null) {
			throw new IllegalStateException("LazyString must contain either serialized or deserialized data.");
		} else {
			cachedString = new String(serializedData, headerLength, serializedData.length - headerLength, ENCODING);
			return cachedString;
		}
	}
	
	public void setString(String string) {
		this.cachedString = string;
		this.serializedData = null;
		this.hashCache = -1;
	}

	@InterfaceAudience.Private
	public byte[] getSerializedData() {
		if (serializedData == null) {
			if (cachedString == null) {
				throw new IllegalStateException("LazyString must contain either serialized or deserialized data.");
			}
			serializedData = LazyStringSerialization.lazySerialize(cachedString);
		}
		return serializedData;
	}

	@InterfaceAudience.Private
	public void setSerializedData(byte[] serializedData) {
		this.serializedData = serializedData;
		this.cachedString = null;
		this.hashCache = -1;
	}
	
	@Override
	public int hashCode() {
		if (hashCache == -1) {
			if (serializedData == null) {
				// Make data provision.
				getSerializedData();
			}
			hashCache = Arrays.hashCode(serializedData);
		}
		return hashCache;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LazyString)) {
			return false;
		}
		if (serializedData == null) {
			// Make data provision.
			getSerializedData();
		}
		return Arrays.equals(serializedData, ((LazyString) obj).getSerializedData());
	}

	@Override
	public String toString() {
		return getString();
	}

	@Override
	public int compareTo(LazyString o) {
		return getString().compareTo(o.getString());
	}
	
}
