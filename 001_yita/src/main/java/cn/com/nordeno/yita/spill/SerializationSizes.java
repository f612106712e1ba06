/*
 * Copies out exactly the bytes that one serialized value takes up in the input, choosing how many
 * to read from the class of the given serialization. Fixed-width values read 1, 2, 4 or 8 bytes.
 * String, big integer and big decimal values keep their 4-byte big-endian length prefix in the
 * returned array. Arrays read a length-prefixed element class name and an element count, then
 * recurse once per element using the serialization that serCache gives for that class. Input is
 * consumed in order, so after each call the stream sits at the next value; an unrecognized
 * serialization throws IOException.
 */
package cn.com.nordeno.yita.spill;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializationCache;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.primitive.ArraySerialization;
import cn.com.nordeno.yita.io.primitive.BigDecimalSerialization;
import cn.com.nordeno.yita.io.primitive.BigIntegerSerialization;
import cn.com.nordeno.yita.io.primitive.BooleanSerialization;
import cn.com.nordeno.yita.io.primitive.ByteSerialization;
import cn.com.nordeno.yita.io.primitive.CharSerialization;
import cn.com.nordeno.yita.io.primitive.DoubleSerialization;
import cn.com.nordeno.yita.io.primitive.FloatSerialization;
import cn.com.nordeno.yita.io.primitive.IntSerialization;
import cn.com.nordeno.yita.io.primitive.LongSerialization;
import cn.com.nordeno.yita.io.primitive.NullReferenceSerialization;
import cn.com.nordeno.yita.io.primitive.ShortSerialization;
import cn.com.nordeno.yita.io.primitive.StringSerialization;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Functions for extracting the raw serialized bytes of values,
 * based on the serialization that produced them.
 */
@InterfaceAudience.Private
public class SerializationSizes {
    /**
     * Maps primitive type names to their Class objects, which Class.forName cannot resolve by
     * name.
     */
    static final Map<String, Class<? extends Object>> primitiveClasses =
            new HashMap<String, Class<? extends Object>>(16);
    // filled with the primitive classes once they are registered below
    static final Map<String, Class<? extends Object>> classCache =
            new HashMap<String, Class<? extends Object>>(primitiveClasses);
    private static final byte[] emptyBytes = new byte[0];
    private static final Charset utf8 = StandardCharsets.UTF_8;

    static {
        primitiveClasses.put("boolean", Boolean.TYPE);
        primitiveClasses.put("byte", Byte.TYPE);
        primitiveClasses.put("char", Character.TYPE);
        primitiveClasses.put("double", Double.TYPE);
        primitiveClasses.put("float", Float.TYPE);
        primitiveClasses.put("int", Integer.TYPE);
        primitiveClasses.put("long", Long.TYPE);
        primitiveClasses.put("short", Short.TYPE);
        primitiveClasses.put("void", Void.TYPE);
        // classCache was copied from primitiveClasses while that map was still empty, so the
        // primitive entries are added here; later lookups also add resolved element classes.
        classCache.putAll(primitiveClasses);
    }

    /**
     * Parses the byte representation of a value out of its serialized form,
     * provided the serialization being used.
     */
    public static byte[] getRawBytes(Serialization<?> serializer,
                                     SerializationCache serCache, SerializedInput input)
            throws IOException {
        // The returned bytes keep the array layout in order: the length-prefixed class name, the 4
        // count bytes, then each element's raw bytes.
        if (serializer instanceof ArraySerialization) {
            byte[] className = readStringBytes(input);
            // Skips the 4 length bytes before decoding UTF-8; for example, the bytes
            // 0,0,0,3,'i','n','t' give "int", which the cache maps to Integer.TYPE.
            String name = new String(className, 4, className.length - 4, utf8);
            Class<?> elClass = classCache.get(name);
            if (elClass == null) {
                try {
                    // Names that are not cached are resolved by reflection and then cached; an
                    // unknown name surfaces as UnsupportedOperationException rather than
                    // IOException.
                    elClass = Class.forName(name);
                } catch (ClassNotFoundException ex) {
                    throw new UnsupportedOperationException(
                            "Could not find class " + name, ex);
                }
                classCache.put(name, elClass);
            }
            Serialization<?> elSerialization = serCache.getSerialization(elClass);

            byte[] lengthBuffer = new byte[4];
            // The count is read into its own buffer so that its raw bytes can be written back into
            // the output unchanged.
            int count = readLength(input, lengthBuffer);

            List<byte[]> result = new ArrayList<byte[]>();
            result.add(className);
            result.add(lengthBuffer);
            // Total output size; for example, the 7-byte "int" name plus 4 count bytes plus 3
            // elements of 4 bytes gives 23.
            int sz = className.length + 4;

            for (int i = 0; i < count; ++i) {
                // Recursion also handles nested arrays, since the element serialization may itself
                // be an ArraySerialization.
                byte[] element = getRawBytes(elSerialization, serCache, input);
                result.add(element);
                sz += element.length;
            }
            ByteBuffer b = ByteBuffer.allocate(sz);
            for (byte[] chunk : result) {
                b.put(chunk);
            }
            // The buffer was sized to the sum of the chunk lengths, so filling it leaves nothing
            // remaining.
            assert(0 == b.remaining());
            return b.array();

        } else if (serializer instanceof NullReferenceSerialization) {
            // A null reference takes up no bytes, so the shared empty array is returned.
            return emptyBytesValue();

        } else if (serializer instanceof ByteSerialization) {
            // Types paired below share a reader because they have the same width: byte and boolean
            // use 1 byte, char and short 2, int and float 4, long and double 8.
            return readByteBytes(input);
        } else if (serializer instanceof BooleanSerialization) {
            return readByteBytes(input);

        } else if (serializer instanceof CharSerialization) {
            return readShortBytes(input);
        } else if (serializer instanceof ShortSerialization) {
            return readShortBytes(input);

        } else if (serializer instanceof IntSerialization) {
            return readIntBytes(input);
        } else if (serializer instanceof FloatSerialization) {
            return readIntBytes(input);

        } else if (serializer instanceof LongSerialization) {
            return readLongBytes(input);
        } else if (serializer instanceof DoubleSerialization) {
            return readLongBytes(input);

        } else if (serializer instanceof StringSerialization) {
            // These three types carry a length prefix, which is read first to learn how many more
            // bytes to copy.
            return readStringBytes(input);
        } else if (serializer instanceof BigIntegerSerialization) {
            return readBigIntegerBytes(input);
        } else if (serializer instanceof BigDecimalSerialization) {
            return readBigDecimalBytes(input);

        } else {
            throw new IOException("Unrecognized serializer");
        }
    }

    /**
     * Layout is a 4-byte int, a 4-byte length, then that many bytes; for example, a length of 2
     * yields a 10-byte result.
     */
    private static byte[] readBigDecimalBytes(SerializedInput input) throws IOException {
        byte[] prefix = new byte[8];
        input.readFully(prefix, 0, 4); // leading int value
        // The length lands in bytes 4 to 7 of the prefix, directly after the leading int.
        int len = readLengthAt(input, prefix, 4);
        assert len > 0 : "Read non-positive length for byte array";
        // copyOf grows the array to full size while keeping the 8 header bytes, and the body is
        // then read in after them.
        byte[] result = Arrays.copyOf(prefix, 8 + len);
        input.readFully(result, 8, len);
        return result;
    }

    /**
     * Layout is a 4-byte length followed by that many bytes; for example, a length of 3 yields a
     * 7-byte result.
     */
    private static byte[] readBigIntegerBytes(SerializedInput input) throws IOException {
        byte[] prefix = new byte[4];
        int len = readLength(input, prefix);
        assert len > 0 : "Read non-positive length for byte array";
        byte[] result = Arrays.copyOf(prefix, 4 + len);
        input.readFully(result, 4, len);
        return result;
    }

    private static byte[] readStringBytes(SerializedInput input) throws IOException {
        byte[] length = new byte[4];
        int sz = readLength(input, length);
        byte[] bytes;
        // A length of zero or less returns only the 4 prefix bytes and reads nothing further.
        if (sz > 0) {
            bytes = Arrays.copyOf(length, 4 + sz);
            input.readFully(bytes, 4, sz);
        } else {
            bytes = length;
        }
        return bytes;
    }

    private static byte[] readLongBytes(SerializedInput input) throws IOException {
        byte[] result = new byte[8];
        input.readFully(result, 0, 8);
        return result;
    }

    private static byte[] readIntBytes(SerializedInput input) throws IOException {
        byte[] result = new byte[4];
        input.readFully(result, 0, 4);
        return result;
    }

    private static byte[] readShortBytes(SerializedInput input) throws IOException {
        byte[] result = new byte[2];
        input.readFully(result, 0, 2);
        return result;
    }

    private static byte[] readByteBytes(SerializedInput input) throws IOException {
        byte[] result = new byte[1];
        // A single byte is read with readByte instead of readFully.
        result[0] = input.readByte();
        return result;
    }

    private static byte[] emptyBytesValue() {
        return emptyBytes;
    }

    /**
     * Reads a 4-byte big-endian length into the start of the buffer and
     * returns it.
     */
    private static int readLength(SerializedInput input, byte[] buffer) throws IOException {
        return readLengthAt(input, buffer, 0);
    }

    /**
     * Reads a 4-byte big-endian length into the buffer at the given offset and
     * returns it, or returns -1 for a negative offset.
     */
    private static int readLengthAt(
            SerializedInput input, byte[] buffer, int start) throws IOException {
        // A negative offset returns -1 without consuming any input.
        if (start < 0) return -1;
        input.readFully(buffer, start, 4);
        int b0 = buffer[start] & 0xff;
        int b1 = buffer[start + 1] & 0xff;
        int b2 = buffer[start + 2] & 0xff;
        int b3 = buffer[start + 3] & 0xff;
        if ((b0 | b1 | b2 | b3) < 0) throw new EOFException();
        // Big-endian assembly: the bytes 00 00 01 02 give 258.
        return ((b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0));
    }
}
