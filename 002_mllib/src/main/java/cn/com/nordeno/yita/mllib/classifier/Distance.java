/*
 * Computes the Euclidean distance between two points of the same numeric type, using the
 * arithmetic chosen for that type at construction.
 */
package cn.com.nordeno.yita.mllib.classifier;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.kv.number.NumberOps;

@InterfaceAudience.Public
public class Distance<V extends Number> {
    private final NumberOps ops;

    public Distance(Class<V> valueClass) {
        ops = NumberOps.getOperators(valueClass);
    }

    // 返回两个 point 间的距离
    public double distance(V[] pointA, V[] pointB) {
        // An unsupported value class fails only here, when no operators were found, and not in the
        // constructor.
        if (ops == null) {
            throw new IllegalArgumentException();
        }

        // 对应访问 pointA 和 pointB 的值
        // 求 pointA、pointB 的每一项之间相差的平方和
        Double sum = 0d;
        // The loop runs over pointA's length, so pointB needs at least that many entries; for
        // (0,0) and (3,4) the sum is 25 and the result is 5.
        for (int i=0; i<pointA.length; i++) {
            Double diff = ops.subtract(pointA[i], pointB[i]).doubleValue();
            Double mult = diff*diff;
            sum = sum + mult;
        }

        return Math.sqrt(sum);
    }
}
