/*
 * Classifies one data point per call: it finds the centroid at the smallest distance and pushes
 * the point, still under its own key inside the Tuple2, keyed by that centroid's key.
 */
package cn.com.nordeno.yita.mllib.classifier;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.transform.Transform;
import cn.com.nordeno.yita.util.Tuple2;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

@InterfaceAudience.Private
final class ClassifyTransform<K, V extends Number> extends Transform<K, V[], K, Tuple2<K, V[]>> {
    private final int numberOfCentroids;
    private final Distance<V> distance;
    /**
     * Holds the centroid array pulled on the first call; later calls reuse it and do not see newer
     * store contents.
     */
    private final AtomicReference<Tuple2<K, V[]>[]> centroids = new AtomicReference<Tuple2<K, V[]>[]>();

    ClassifyTransform(int numberOfCentroids, Distance<V> distance) {
        this.numberOfCentroids = numberOfCentroids;
        this.distance = distance;
    }

    @Override
    // 最终目的是确定 value(data point)所属的中心点
    protected void apply(K key, V[] value, Flow flow) throws IOException {
        Tuple2<K, V[]>[] local = this.centroids.get();

        if (local == null) {
            // 获取 centroids
            local = new Tuple2[numberOfCentroids];
            for (int i = 0; i < numberOfCentroids; i++) {
                local[i] = (Tuple2<K, V[]>) flow.pull(i);
            }

            centroids.set(local);
        }

        int match = -1;
        double minDistance = Double.MAX_VALUE;

        // 计算 value 和每个中心点的距离
        for (int i=0; i<numberOfCentroids; i++) {
            // Empty slots and centroids without a vector are skipped. If every slot is skipped,
            // match stays -1 and the point is dropped.
            if (local[i] == null || local[i].t1 == null) {
                continue;
            }

            double dist = distance.distance(value, local[i].t1);

            // Because the test is <=, a later centroid wins ties: distances 2.0, 1.0, 1.0 select
            // index 2.
            if (dist <= minDistance) {
                match = i;
                minDistance = dist;
            }
        }

        if (match != -1) {
            flow.push(local[match].t0, new Tuple2<K, V[]>(key, value));
        }
    }
}
