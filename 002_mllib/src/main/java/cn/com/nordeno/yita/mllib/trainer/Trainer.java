/*
 * Base flowlet for a trainer: it holds push slots for incoming data points and centroids, a push
 * port for outgoing centroids, and the Distance applied to values, and exposes each through an
 * accessor.
 */
package cn.com.nordeno.yita.mllib.trainer;

import cn.com.nordeno.yita.ComponentFlowlet;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.mllib.classifier.Distance;

/**
 * Trainer gets a training data set and outputs center points.
 *
 * 给定样本数据集，训练输出中心点。
 *
 * @param <K> Key type
 * @param <V> Value type
 */
@InterfaceAudience.Public
public class Trainer<K, V extends Number> extends ComponentFlowlet {

    protected final Class<K> keyClass;
    protected final Class<V> valueClass;
    protected final Distance<V> distance;

    /**
     * The slots and the port start null and nothing here assigns them, so their accessors return
     * null until set.
     */
    protected PushSlot<K, V[]> dataIn = null;
    protected PushSlot<K, V[]> centroidIn = null;
    protected PushPort<K, V[]> centroidOut = null;

    public Trainer(Workflow workflow, Distance<V> distance, Class<K> kClass, Class<V> vClass) {
        super(workflow);

        this.keyClass = kClass;
        this.valueClass = vClass;
        // A null argument falls back to a new Distance built from the value class, so getDistance
        // never returns null.
        this.distance = distance == null ? new Distance<V>(vClass) : distance;
    }

    public PushSlot<K, V[]> dataIn() {
        return dataIn;
    }

    public PushSlot<K, V[]> centroidIn() {
        return centroidIn;
    }

    public PushPort<K, V[]> centroidOut() {
        return centroidOut;
    }

    public Distance<V> getDistance() {
        return distance;
    }
}
