/*
 * Gives each incoming centroid an integer key by counting down from the constructor's count, and
 * pushes the original key and vector together as a Tuple2 under that key; when the count reaches
 * zero it also pushes false on a second port under key 0.
 */
package cn.com.nordeno.yita.mllib.classifier;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.transform.Transform;
import cn.com.nordeno.yita.util.Tuple2;

import java.io.IOException;

@InterfaceAudience.Private
public final class CentroidDistributor<K, V> extends Transform<K, V[], Integer, Tuple2<K, V[]>> {
    private final PushPort<Integer, Boolean> continueOut;
    /**
     * Decremented before each push. With 3 centroids, arrivals get keys 2, 1 and 0, and the third
     * arrival also triggers the false signal.
     */
    private int centroidCount;

    public CentroidDistributor(int numberOfCentroids) {
        this.centroidCount = numberOfCentroids;
        this.continueOut = add(new PushPort<Integer, Boolean>());
    }

    @Override
    protected void apply(K key, V[] value, Flow flow) throws IOException {
        // key 范围为 numberOfCentroids-1 := 0
        flow.push(--centroidCount, new Tuple2<K, V[]>(key, value));

        if (centroidCount == 0) {
            flow.push(continueOut, 0, false);
        }
    }

    public PushPort<Integer, Boolean> conintueOut() {
        return continueOut;
    }
}
