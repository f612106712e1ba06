/*
 * Assigns each incoming vector to its nearest centroid and pushes the vector under that centroid's
 * index. On the first call it pulls one centroid per index from the flow and caches them for every
 * later call. The distance measure given at construction compares the vector with each cached
 * centroid.
 */
package cn.com.nordeno.yita.mllib.kmeans;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.mllib.classifier.Distance;
import cn.com.nordeno.yita.transform.Transform;
import cn.com.nordeno.yita.util.Tuple2;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

@InterfaceAudience.Private
final class Classification<K, V extends Number> extends Transform<K, V[], Integer, V[]> {
    private final int                         numberOfCentriods;
    private final Distance                    distance;
    /**
     * The first apply call fills this; later calls reuse it, so centroids that change after that
     * are not seen here.
     */
    private final AtomicReference<Tuple2<K, V[]>[]> centroids = new AtomicReference<Tuple2<K, V[]>[]>();

    Classification(int numberOfCentroids, Distance<V> distance) {
        this.numberOfCentriods = numberOfCentroids;
        this.distance = distance;
    }


    @Override
    protected void apply(K key, V[] value, Flow flow) throws IOException {
        Tuple2<K,V[]>[] local = centroids.get();
        if (null == local) {
            local = (Tuple2<K, V[]>[]) new Tuple2[numberOfCentriods];
            for (int i = 0; i < numberOfCentriods; ++i) {
                local[i] = (Tuple2<K, V[]>) flow.pull(i);
            }
            centroids.set(local);
        }

        int classid = -1;
        double classdistance = Double.MAX_VALUE;

            for (int i = 0; i < numberOfCentriods; ++i) {
                if (local[i] != null && local[i].t1 != null) {
                    double dist = distance.distance(value, local[i].t1);
                    // Using <= lets a later centroid win ties: distances 2.0, 1.5, 1.5 give
                    // classid 2.
                    if (dist <= classdistance) {
                        classdistance = dist;
                        classid = i;
                    }
                }
            }

            // classid stays -1 when every slot or its vector is null, and the record is then
            // dropped.
            if (classid != -1) {
                flow.push(classid, value);
            }

    }
}
