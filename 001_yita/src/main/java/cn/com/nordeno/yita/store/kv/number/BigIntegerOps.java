package cn.com.nordeno.yita.store.kv.number;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.math.BigInteger;

@InterfaceAudience.Private
public final class BigIntegerOps extends NumberOps<BigInteger, BigInteger> {

  @Override
  public BigInteger add(BigInteger left, BigInteger right) {
    return left.add(right);
  }

  @Override
  public BigInteger subtract(BigInteger left, BigInteger right) {
    return left.subtract(right);
  }

  @Override
  public BigInteger multiply(BigInteger left, BigInteger right) {
    return left.multiply(right);
  }

  @Override
  public BigInteger divide(BigInteger left, BigInteger right) {
    // Truncates toward zero, and a zero right operand throws ArithmeticException.
    return left.divide(right);
  }

  /**
   * BigInteger is unbounded, so there is no maximum.
   */
  @Override
  public BigInteger getMaxValue() {
    throw new UnsupportedOperationException("BigInteger has no maximum value");
  }

  /**
   * BigInteger is unbounded, so there is no minimum.
   */
  @Override
  public BigInteger getMinValue() {
    throw new UnsupportedOperationException("BigInteger has no minimum value");
  }
}
