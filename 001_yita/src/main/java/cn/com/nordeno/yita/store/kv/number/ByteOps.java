/*
 * Arithmetic for Byte values, picked by NumberOps when a value class is Byte. Each operation
 * unboxes both operands and computes in int, so results come back as Integer and can lie outside
 * the byte range.
 */
package cn.com.nordeno.yita.store.kv.number;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public final class ByteOps extends NumberOps<Byte, Integer> {

  public static final Byte MAX_VALUE = Byte.MAX_VALUE;
  public static final Byte MIN_VALUE = Byte.MIN_VALUE;

  @Override
  public Integer add(Byte left, Byte right) {
    return left + right;
  }

  @Override
  public Integer subtract(Byte left, Byte right) {
    return left - right;
  }

  @Override
  public Integer multiply(Byte left, Byte right) {
    // Even the widest product, -128 * -128 = 16384, fits in int, so no int overflow happens here.
    return left * right;
  }

  @Override
  public Integer divide(Byte left, Byte right) {
    return left / right;
  }

  @Override
  public Byte getMaxValue() {
    return MAX_VALUE;
  }

  @Override
  public Byte getMinValue() {
    return MIN_VALUE;
  }
}
