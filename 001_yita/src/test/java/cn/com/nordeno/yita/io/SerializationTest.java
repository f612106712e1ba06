/*
 * Checks that values written with SerializedOutputStream come back equal through
 * SerializedInputStream, using the registry of a running instance. It also checks that
 * BooleanWritableSerialization's raw comparison reads each value at its own offset.
 */
package cn.com.nordeno.yita.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.resource.hdfs.impl.BooleanWritableSerialization;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.util.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SerializationTest {

    /** Values written with their serialization id and read back through the registry of io.serializations. */
    @Test
    public void valuesMakeARoundTripThroughTheRegistry() throws Exception {
        // The registry comes from the running instance, so the instance is initialized first and
        // shut down in finally.
        BehindLicence.initialize(new SimulationConfig(1));
        try {
            SerializationRegistry registry = YITA.getInstance().getSerializationRegistry();
            assertEquals(true, registry.isRegistered(Tuple2.class));

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            SerializedOutputStream out = new SerializedOutputStream(bytes);
            // There are 14 values: null at index 0, then scalars, big numbers and a string up to
            // index 11, then a list and an int array, which are checked apart from the rest.
            Object[] values = {null, true, (byte) -3, 'x', (short) 300, -7, 1L << 40, 1.5f, -2.25,
                    new BigInteger("123456789012345678901234567890"), new BigDecimal("-3.14159"), "wörd",
                    Arrays.asList(1, "two", 3L), new int[] {4, 5}};
            for (Object value : values) out.writeObject(value);
            out.writeObject(new Tuple2<String, Integer>("pair", 2));
            out.close();

            SerializedInputStream in = new SerializedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            // a null comes back as the one NullReference
            assertEquals(NullReference.INSTANCE, in.readObject());
            // With 14 values, i runs from 1 to 11, which skips the null and the last two values;
            // an int[] needs assertArrayEquals because arrays compare by reference under equals.
            for (int i = 1; i < values.length - 2; i++) assertEquals(values[i], in.readObject());
            assertEquals(values[values.length - 2], (List<?>) in.readObject());
            assertArrayEquals((int[]) values[values.length - 1], (int[]) in.readObject());
            Tuple2<?, ?> pair = (Tuple2<?, ?>) in.readObject();
            assertEquals("pair", pair.t0);
            assertEquals(2, pair.t1);
            // A read of -1 shows that the tuple was the last thing in the stream, with no leftover
            // bytes.
            assertEquals(-1, in.read());
        } finally {
            YITA.shutdown();
        }
    }

    /** The raw comparison looks at the bytes where each value starts, not at index 0. */
    @Test
    public void booleanWritablesCompareAtTheirOffsets() {
        byte[] bytes = {1, 0, 1};
        // At offset 1 the byte is 0 (false) and at offset 2 it is 1 (true), so false against true
        // gives -1 and the swapped call gives 1; reading index 0 for both would give 0.
        assertEquals(-1, new BooleanWritableSerialization().compare(bytes, 1, 1, bytes, 2, 1));
        assertEquals(1, new BooleanWritableSerialization().compare(bytes, 2, 1, bytes, 1, 1));
    }
}
