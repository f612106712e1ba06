/*
 * Arithmetic for Short values, picked by NumberOps when a value class is Short. Each operation
 * unboxes both operands and computes in int, so results come back as Integer and can lie outside
 * the short range.
 */
package cn.com.nordeno.yita.store.kv.number;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public final class ShortOps extends NumberOps<Short, Integer> {

  public static final Short MAX_VALUE = Short.MAX_VALUE;
  public static final Short MIN_VALUE = Short.MIN_VALUE;

  @Override
  public Integer add(Short left, Short right) {
    return left + right;
  }

  @Override
  public Integer subtract(Short left, Short right) {
    return left - right;
  }

  @Override
  public Integer multiply(Short left, Short right) {
    // The largest product, -32768 * -32768 = 1073741824, still fits in int, so no int overflow
    // happens here.
    return left * right;
  }

  @Override
  public Integer divide(Short left, Short right) {
    return left / right;
  }

  @Override
  public Short getMaxValue() {
    return MAX_VALUE;
  }

  @Override
  public Short getMinValue() {
    return MIN_VALUE;
  }
}
