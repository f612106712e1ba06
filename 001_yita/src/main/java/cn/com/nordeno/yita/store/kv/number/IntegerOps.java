/*
 * Integer arithmetic for the number operations of this package: each method unboxes its Integer
 * operands, applies Java's int operator and boxes the result, and the bounds are int's own.
 */
package cn.com.nordeno.yita.store.kv.number;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public final class IntegerOps extends NumberOps<Integer, Integer> {

  public static final Integer MAX_VALUE = Integer.MAX_VALUE;
  public static final Integer MIN_VALUE = Integer.MIN_VALUE;

  @Override
  public Integer add(Integer left, Integer right) {
    // A null operand throws NullPointerException on unboxing, and Integer.MAX_VALUE + 1 wraps to
    // Integer.MIN_VALUE.
    return left + right;
  }

  @Override
  public Integer subtract(Integer left, Integer right) {
    return left - right;
  }

  @Override
  public Integer multiply(Integer left, Integer right) {
    return left * right;
  }

  @Override
  public Integer divide(Integer left, Integer right) {
    // Truncates toward zero, and a zero right operand throws ArithmeticException; results wrap on overflow.
    return left / right;
  }

  @Override
  public Integer getMaxValue() {
    return MAX_VALUE;
  }

  @Override
  public Integer getMinValue() {
    return MIN_VALUE;
  }
}
