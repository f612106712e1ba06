/*
 * Long arithmetic for the number operations of this package: each method unboxes its Long
 * operands, applies Java's long operator and boxes the result, and the bounds are long's own.
 */
package cn.com.nordeno.yita.store.kv.number;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public final class LongOps extends NumberOps<Long, Long> {

  public static final Long MAX_VALUE = Long.MAX_VALUE;
  public static final Long MIN_VALUE = Long.MIN_VALUE;

  @Override
  public Long add(Long left, Long right) {
    // A null operand throws NullPointerException on unboxing, and Long.MAX_VALUE + 1 wraps to
    // Long.MIN_VALUE.
    return left + right;
  }

  @Override
  public Long subtract(Long left, Long right) {
    return left - right;
  }

  @Override
  public Long multiply(Long left, Long right) {
    return left * right;
  }

  @Override
  public Long divide(Long left, Long right) {
    // Truncates toward zero, and a zero right operand throws ArithmeticException; results wrap on overflow.
    return left / right;
  }

  @Override
  public Long getMaxValue() {
    return MAX_VALUE;
  }

  @Override
  public Long getMinValue() {
    return MIN_VALUE;
  }
}
