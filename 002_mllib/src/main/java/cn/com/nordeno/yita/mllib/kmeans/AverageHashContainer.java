/*
 * Keeps, per integer key, a running coordinate-wise sum and a count of the vectors put under it,
 * and answers get with their average instead of a stored value. Each partition holds its own sum
 * and count maps: put only accumulates, and get divides on demand. The iterator walks the keys
 * that have sums and averages each one through get. Byte and Short coordinates are summed as
 * Integer, and the result array is built with the exact box type of the value class.
 */
package cn.com.nordeno.yita.mllib.kmeans;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.kv.KeyValueContainer;
import cn.com.nordeno.yita.store.kv.KeyValueContainerPartition;
import cn.com.nordeno.yita.store.kv.KeyValueIterator;
import cn.com.nordeno.yita.store.kv.number.NumberOps;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
final class AverageHashContainer<K, V extends Number> extends KeyValueContainer<Integer, V[]> {
    static final Logger LOG = LoggerFactory.getLogger(AverageHashContainer.class);

    /**
     * Decides how sums are initialised, added and divided throughout the partition; the
     * constructor limits it to Byte, Short, Integer, Long, Float, Double, BigInteger or
     * BigDecimal.
     */
    private final Class valueClass;
    /**
     * Length of every sum and average array; put reads this many entries from each value.
     */
    private final int dimensions;

    private final NumberOps operators;

    /**
     * Starting value of every partition's valid flag, fixed to false here.
     */
    private final boolean initialValid;

    AverageHashContainer(Class keyClass, Class valueClass, int dimensions) {
        super(Container.Type.TRANSIENT, keyClass, valueClass);

        // Rejecting other classes up front lets newArray and newSum assume one of the listed
        // types.
        if (valueClass != Byte.class && valueClass != Short.class && valueClass != Integer.class &&
                valueClass != Long.class && valueClass != Float.class && valueClass != Double.class &&
                valueClass != BigInteger.class && valueClass != BigDecimal.class) {
            throw new IllegalArgumentException();
        }

        this.valueClass = valueClass;
        this.dimensions = dimensions;

        this.operators = NumberOps.getOperators(valueClass);

        initialValid = false;
    }

    @Override
    protected KeyValueContainerPartition<Integer, V[]> newPartition(int partitionId) {
        return new AverageHashContainerPartition(partitionId);
    }

    class AverageHashContainerPartition extends KeyValueContainerPartition<Integer, V[]> {
        /**
         * Number of vectors put per key since the last clear; a key gets its count and its sum
         * together on its first put.
         */
        private HashMap<Integer, Long> counts;
        private HashMap<Integer, Number[]> summation;

        private boolean valid = initialValid;

        AverageHashContainerPartition(int partitionId) {
            super(partitionId);
            summation = new HashMap<Integer, Number[]>();
            counts = new HashMap<Integer, Long>();
        }

        /**
         * Builds an array of the concrete box type, so the unchecked cast in get hands callers,
         * for instance, a real Integer[] rather than a Number[] they could not use as one.
         */
        private Number[] newArray() {
            if (valueClass == Byte.class) {
                return new Byte[dimensions];
            }
            else if (valueClass == Short.class) {
                return new Short[dimensions];
            }
            else if (valueClass == Integer.class) {
                return new Integer[dimensions];
            }
            else if (valueClass == Long.class) {
                return new Long[dimensions];
            }
            else if (valueClass == Float.class) {
                return new Float[dimensions];
            }
            else if (valueClass == Double.class) {
                return new Double[dimensions];
            }
            else if (valueClass == BigDecimal.class) {
                return new BigDecimal[dimensions];
            }
            else if (valueClass == BigInteger.class) {
                return new BigInteger[dimensions];
            }
            return null;
        }

        /**
         * Zero-filled accumulator. For Byte and Short the zero is an int, so those sums grow as
         * Integer and do not wrap at 8 or 16 bits.
         */
        private Number[] newSum() {
            Number[] sum = new Number[dimensions];
            for (int i = 0; i < dimensions; i++) {
                if (valueClass == Integer.class) {
                    sum[i] = 0;
                }
                else if (valueClass == Double.class) {
                    sum[i] = 0d;
                }
                else if (valueClass == Long.class) {
                    sum[i] = 0l;
                }
                else if (valueClass == Float.class) {
                    sum[i] = 0f;
                }
                else if (valueClass == BigDecimal.class) {
                    sum[i] = BigDecimal.valueOf(0);
                }
                else if (valueClass == BigInteger.class) {
                    sum[i] = BigInteger.valueOf(0);
                }
                else if (valueClass == Byte.class) {
                    sum[i] = 0;
                }
                else if (valueClass == Short.class) {
                    sum[i] = 0;
                }
            }
            return sum;
        }

        @Override
        public void clear() {
            // Swapping in new maps drops all sums and counts at once; the next put for any key
            // starts again at count 1.
            counts = new HashMap<Integer, Long>();
            summation = new HashMap<Integer, Number[]>();
        }

        @Override
        // 只要存有任意 key 就返回 true
        public boolean contains(Integer key) {
            return !counts.isEmpty();
        }

        @Override
        public void put(Integer key, V[] value) {
            Number[] sum = summation.get(key);

            // A first put starts from a zero sum with count 1, and later puts raise the count. For
            // example, put(0,[2,4]) then put(0,[4,8]) leaves sum [6,12] and count 2, so get(0)
            // returns [3,6].
            if (sum == null) {
                sum = newSum();
                counts.put(key, 1l);
            }
            else {
                counts.put(key, counts.get(key) + 1l);
            }

            for (int i=0; i<sum.length; i++) {
                // Byte and Short values are added to the Integer accumulator with int arithmetic;
                // the operators are used only for the other types.
                if (valueClass == Byte.class) {
                    sum[i] = (Integer) sum[i] + (Byte) value[i];
                }
                else if (valueClass == Short.class) {
                    sum[i] = (Integer) sum[i] + (Short) value[i];
                }
                else {
                    // 计算所有 point 之间的和, 求平均时才会除以该 key 的点数
                    sum[i] = operators.add(value[i], sum[i]);
                }
            }
            summation.put(key, sum);
        }

        @Override
        public V[] get(Integer key) {
            // 计算平均值
            Long count = counts.get(key);
            // The key must have been put since the last clear. Otherwise count or sum is null, and
            // the unboxing or sum.length throws NullPointerException.
            Number[] sum = summation.get(key);
            Number[] ave = newArray();

            // 求 ave
            for (int i = 0; i < sum.length; i++) {
                if (valueClass == Integer.class) {
                    // An Integer divided by a Long count is long division, so averages truncate
                    // toward zero: a sum of 7 over 2 gives 3.
                    Long temp = (Integer) sum[i] / count;

                    // Only the upper bound is checked, and it only logs a warning; intValue then
                    // keeps the low 32 bits.
                    if (temp > Integer.MAX_VALUE) {
                        LOG.warn("The new centroid does not fit in an Integer");
                    }

                    ave[i] = temp.intValue();
                }
                else if (valueClass == Double.class) {
                    ave[i] = (Double) sum[i] / count;
                }
                else if (valueClass == Long.class) {
                    ave[i] = (Long) sum[i] / count;
                }
                else if (valueClass == Float.class) {
                    ave[i] = (Float) sum[i] / count;
                }
                else if (valueClass == BigDecimal.class) {
                    // 商可能是无限小数，需指定精度
                    ave[i] = ((BigDecimal) sum[i]).divide(BigDecimal.valueOf(count), MathContext.DECIMAL128);
                }
                else if (valueClass == BigInteger.class) {
                    // BigInteger division also truncates toward zero.
                    ave[i] = ((BigInteger) sum[i]).divide(BigInteger.valueOf(count));
                }
                else if (valueClass == Byte.class) {
                    // Byte and Short sums are Integer, so the same long division applies before
                    // narrowing with byteValue or shortValue, which keep only the low 8 or 16
                    // bits.
                    Long temp = (Integer) sum[i] / count;

                    if (temp > Byte.MAX_VALUE) {
                        LOG.warn("The new centroid does not fit in a Byte");
                    }

                    ave[i] = temp.byteValue();
                }
                else if (valueClass == Short.class) {
                    Long temp = (Integer) sum[i] / count;

                    if (temp > Short.MAX_VALUE) {
                        LOG.warn("The new centroid does not fit in a Short");
                    }

                    ave[i] = temp.shortValue();
                }
            }

            return (V[]) ave;
        }

        public KeyValueIterator<Integer, V[]> iterator() {
            return new KeyValueIterator<Integer, V[]>() {
                // Walks the entries of summation in HashMap order, which is unspecified; advance
                // must return true before getKey or getValue is used.
                final Iterator<Map.Entry<Integer, Number[]>> iterator = summation.entrySet().iterator();

                Map.Entry<Integer, Number[]> next = null;

                @Override
                public final boolean advance() {
                    next = iterator.hasNext() ? iterator.next() : null;
                    return (next != null);
                }

                @Override
                public final Integer getKey() {
                    if (next == null) {
                        throw new NoSuchElementException();
                    }
                    return next.getKey();
                }

                @Override
                public final V[] getValue() {
                    if (next == null) {
                        throw new NoSuchElementException();
                    }
                    // Each call recomputes the average through get.
                    return get(next.getKey());
                }
            };
        }

        /**
         * Starts as initialValid, that is false, and changes only through setValid.
         */
        boolean getValid() {
            return valid;
        }

        void setValid(boolean valid) {
            this.valid = valid;
        }
    }
}
