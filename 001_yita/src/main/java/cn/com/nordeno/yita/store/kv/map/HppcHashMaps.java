/*
 * Chooses a primitive-specialized HppcHashMap implementation from a key class and a value class,
 * so callers hold any combination behind one interface. The key class is tested first against
 * seven wrapper types, then the value class against the same seven. A class matching none of them
 * selects the Object-keyed or Object-valued variant. Each call returns a new instance, sharing no
 * state with earlier ones.
 */
package cn.com.nordeno.yita.store.kv.map;

public class HppcHashMaps {
    /**
     * Returns a raw HppcHashMap, so any use of it as HppcHashMap<K, V> is unchecked. Classes are
     * compared by identity, so primitive literals such as int.class do not equal Integer.class and
     * fall through to the Object variant, as does a null argument. Example: newMap(Double.class,
     * Float.class) yields a DoubleFloatHashMap.
     */
    public static <K, V> HppcHashMap newMap(Class<K> keyClass, Class<V> valueClass) {
        // Each outer branch fixes the key type. The inner chain then tests the value type in the
        // same order: Byte, Short, Integer, Long, Float, Double, Character, and finally Object.
        if (keyClass == Byte.class) {
            // Identity match on Byte.class, so newMap(Byte.class, Byte.class) returns
            // ByteByteHashMap.
            if (valueClass == Byte.class) {
                return new ByteByteHashMap();
            } else if (valueClass == Short.class) {
                return new ByteShortHashMap();
            } else if (valueClass == Integer.class) {
                return new ByteIntHashMap();
            } else if (valueClass == Long.class) {
                return new ByteLongHashMap();
            } else if (valueClass == Float.class) {
                return new ByteFloatHashMap();
            } else if (valueClass == Double.class) {
                return new ByteDoubleHashMap();
            } else if (valueClass == Character.class) {
                return new ByteCharHashMap();
            } else {
                // Any value class outside the seven wrappers, such as String, Boolean or a
                // primitive literal, lands here and gets the Object-valued variant.
                return new ByteObjectHashMap();
            }

        } else if (keyClass == Short.class) {
            // Short keys use the same value dispatch as the Byte branch above.
            if (valueClass == Byte.class) {
                return new ShortByteHashMap();
            } else if (valueClass == Short.class) {
                return new ShortShortHashMap();
            } else if (valueClass == Integer.class) {
                return new ShortIntHashMap();
            } else if (valueClass == Long.class) {
                return new ShortLongHashMap();
            } else if (valueClass == Float.class) {
                return new ShortFloatHashMap();
            } else if (valueClass == Double.class) {
                return new ShortDoubleHashMap();
            } else if (valueClass == Character.class) {
                return new ShortCharHashMap();
            } else {
                return new ShortObjectHashMap();
            }
        } else if (keyClass == Integer.class) {
            // Integer keys; only Integer.class matches here, never int.class.
            if (valueClass == Byte.class) {
                return new IntByteHashMap();
            } else if (valueClass == Short.class) {
                return new IntShortHashMap();
            } else if (valueClass == Integer.class) {
                return new IntIntHashMap();
            } else if (valueClass == Long.class) {
                return new IntLongHashMap();
            } else if (valueClass == Float.class) {
                return new IntFloatHashMap();
            } else if (valueClass == Double.class) {
                return new IntDoubleHashMap();
            } else if (valueClass == Character.class) {
                return new IntCharHashMap();
            } else {
                return new IntObjectHashMap();
            }
        } else if (keyClass == Long.class) {
            // Long keys, dispatched on value type in the same fixed order.
            if (valueClass == Byte.class) {
                return new LongByteHashMap();
            } else if (valueClass == Short.class) {
                return new LongShortHashMap();
            } else if (valueClass == Integer.class) {
                return new LongIntHashMap();
            } else if (valueClass == Long.class) {
                return new LongLongHashMap();
            } else if (valueClass == Float.class) {
                return new LongFloatHashMap();
            } else if (valueClass == Double.class) {
                return new LongDoubleHashMap();
            } else if (valueClass == Character.class) {
                return new LongCharHashMap();
            } else {
                return new LongObjectHashMap();
            }
        } else if (keyClass == Float.class) {
            // Float keys. For example, Float with Character returns FloatCharHashMap, and Float
            // with Short returns FloatShortHashMap.
            if (valueClass == Byte.class) {
                return new FloatByteHashMap();
            } else if (valueClass == Short.class) {
                return new FloatShortHashMap();
            } else if (valueClass == Integer.class) {
                return new FloatIntHashMap();
            } else if (valueClass == Long.class) {
                return new FloatLongHashMap();
            } else if (valueClass == Float.class) {
                return new FloatFloatHashMap();
            } else if (valueClass == Double.class) {
                return new FloatDoubleHashMap();
            } else if (valueClass == Character.class) {
                return new FloatCharHashMap();
            } else {
                return new FloatObjectHashMap();
            }
        } else if (keyClass == Double.class) {
            // Double keys. For example, Double with Long returns DoubleLongHashMap, and Double
            // with String returns DoubleObjectHashMap, whose addTo throws
            // UnsupportedOperationException.
            if (valueClass == Byte.class) {
                return new DoubleByteHashMap();
            } else if (valueClass == Short.class) {
                return new DoubleShortHashMap();
            } else if (valueClass == Integer.class) {
                return new DoubleIntHashMap();
            } else if (valueClass == Long.class) {
                return new DoubleLongHashMap();
            } else if (valueClass == Float.class) {
                return new DoubleFloatHashMap();
            } else if (valueClass == Double.class) {
                return new DoubleDoubleHashMap();
            } else if (valueClass == Character.class) {
                return new DoubleCharHashMap();
            } else {
                return new DoubleObjectHashMap();
            }
        } else if (keyClass == Character.class) {
            // Character keys, the last of the seven wrapper key types tested.
            if (valueClass == Byte.class) {
                return new CharByteHashMap();
            } else if (valueClass == Short.class) {
                return new CharShortHashMap();
            } else if (valueClass == Integer.class) {
                return new CharIntHashMap();
            } else if (valueClass == Long.class) {
                return new CharLongHashMap();
            } else if (valueClass == Float.class) {
                return new CharFloatHashMap();
            } else if (valueClass == Double.class) {
                return new CharDoubleHashMap();
            } else if (valueClass == Character.class) {
                return new CharCharHashMap();
            } else {
                return new CharObjectHashMap();
            }
        } else {
            // Reached for any other key class, including null, Boolean, String or a primitive
            // literal, which selects the Object-keyed variants.
            if (valueClass == Byte.class) {
                return new ObjectByteHashMap();
            } else if (valueClass == Short.class) {
                return new ObjectShortHashMap();
            } else if (valueClass == Integer.class) {
                return new ObjectIntHashMap();
            } else if (valueClass == Long.class) {
                return new ObjectLongHashMap();
            } else if (valueClass == Float.class) {
                return new ObjectFloatHashMap();
            } else if (valueClass == Double.class) {
                return new ObjectDoubleHashMap();
            } else if (valueClass == Character.class) {
                return new ObjectCharHashMap();
            } else {
                // The fully general case: both classes fall outside the seven wrapper types, for
                // example newMap(String.class, String.class).
                return new ObjectObjectHashMap();
            }
        }
    }
}
