package cn.com.nordeno.yita.store.kv.number;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public final class FloatOps extends NumberOps<Float, Float> {

  public static final Float MAX_VALUE = Float.MAX_VALUE;
  // The lowest finite value; Float.MIN_VALUE is the smallest positive one.
  public static final Float MIN_VALUE = -Float.MAX_VALUE;

  @Override
  public Float add(Float left, Float right) {
    return left + right;
  }

  @Override
  public Float subtract(Float left, Float right) {
    return left - right;
  }

  @Override
  public Float multiply(Float left, Float right) {
    return left * right;
  }

  @Override
  public Float divide(Float left, Float right) {
    // A zero right operand gives an infinity or NaN rather than throwing.
    return left / right;
  }

  @Override
  public Float getMaxValue() {
    return MAX_VALUE;
  }

  @Override
  public Float getMinValue() {
    return MIN_VALUE;
  }
}
