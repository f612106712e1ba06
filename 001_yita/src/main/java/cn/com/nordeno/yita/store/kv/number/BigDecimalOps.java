package cn.com.nordeno.yita.store.kv.number;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.math.BigDecimal;

@InterfaceAudience.Private
public final class BigDecimalOps extends NumberOps<BigDecimal, BigDecimal> {

  @Override
  public BigDecimal add(BigDecimal left, BigDecimal right) {
    return left.add(right);
  }

  @Override
  public BigDecimal subtract(BigDecimal left, BigDecimal right) {
    return left.subtract(right);
  }

  @Override
  public BigDecimal multiply(BigDecimal left, BigDecimal right) {
    return left.multiply(right);
  }

  @Override
  public BigDecimal divide(BigDecimal left, BigDecimal right) {
    // Exact quotient: a zero right operand, or a quotient with no finite decimal expansion such as
    // 1 / 3, throws ArithmeticException.
    return left.divide(right);
  }

  /**
   * BigDecimal is unbounded, so there is no maximum.
   */
  @Override
  public BigDecimal getMaxValue() {
    throw new UnsupportedOperationException("BigDecimal has no maximum value");
  }

  /**
   * BigDecimal is unbounded, so there is no minimum.
   */
  @Override
  public BigDecimal getMinValue() {
    throw new UnsupportedOperationException("BigDecimal has no minimum value");
  }
}
