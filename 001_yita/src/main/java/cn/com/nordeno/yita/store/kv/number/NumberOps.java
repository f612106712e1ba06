/*
 * Generic arithmetic over a boxed number type T with result type R, plus the type's bounds, and a
 * factory that picks the implementation for a value class. Callers such as NumberStore look the
 * operators up once and then call add or multiply on stored values; R can be wider than T, as with
 * ByteOps and ShortOps returning Integer.
 */
package cn.com.nordeno.yita.store.kv.number;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.math.BigDecimal;
import java.math.BigInteger;

@InterfaceAudience.Private
public abstract class NumberOps<T extends Number, R extends Number> {

  public abstract R add(T left, T right);

  public abstract R subtract(T left, T right);

  public abstract R multiply(T left, T right);

  public abstract R divide(T left, T right);

  public abstract T getMaxValue();

  public abstract T getMinValue();

  /**
   * Matches by exact Class identity, so subclasses and primitive classes such as int.class fall
   * through to the IllegalArgumentException; each call returns a new instance.
   */
  public static NumberOps<?, ?> getOperators(Class<?> numberClass) {
    //noinspection ObjectEquality
    if (numberClass == Byte.class) {
      return new ByteOps();
    } else if (numberClass == Short.class) {
      return new ShortOps();
    } else if (numberClass == Integer.class) {
      return new IntegerOps();
    } else if (numberClass == Long.class) {
      return new LongOps();
    } else if (numberClass == Float.class) {
      return new FloatOps();
    } else if (numberClass == Double.class) {
      return new DoubleOps();
    } else if (numberClass == BigDecimal.class) {
      return new BigDecimalOps();
    } else if (numberClass == BigInteger.class) {
      return new BigIntegerOps();
    }

    throw new IllegalArgumentException();
  }
}
