package cn.com.nordeno.yita.store.kv.number;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public final class DoubleOps extends NumberOps<Double, Double> {

  public static final Double MAX_VALUE = Double.MAX_VALUE;
  // The lowest finite value; Double.MIN_VALUE is the smallest positive one.
  public static final Double MIN_VALUE = -Double.MAX_VALUE;

  @Override
  public Double add(Double left, Double right) {
    return left + right;
  }

  @Override
  public Double subtract(Double left, Double right) {
    return left - right;
  }

  @Override
  public Double multiply(Double left, Double right) {
    return left * right;
  }

  @Override
  public Double divide(Double left, Double right) {
    // A zero right operand gives an infinity or NaN rather than throwing.
    return left / right;
  }

  @Override
  public Double getMaxValue() {
    return MAX_VALUE;
  }

  @Override
  public Double getMinValue() {
    return MIN_VALUE;
  }
}
