/*
 * Wires a component that assigns each data point to the nearest of a fixed number of centroids.
 * Centroids arriving at centroidIn pass through a single-partition CentroidDistributor, which
 * numbers them and pushes them into a persistent store. For each point at dataIn,
 * ClassifyTransform pulls those entries by index and emits the point on dataOut under the winning
 * centroid's original key. The transform caches what it pulls on its first point, so centroids
 * stored after that are not seen by that transform instance.
 */
package cn.com.nordeno.yita.mllib.classifier;

import cn.com.nordeno.yita.ComponentFlowlet;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.mllib.trainer.Trainer;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.kv.KeyValueStore;
import cn.com.nordeno.yita.util.Tuple2;

@InterfaceAudience.Public
public final class Classifier<K, V extends Number> extends ComponentFlowlet {
    private final PushSlot<K, V[]> dataIn;
    private final PushPort<K, Tuple2<K, V[]>> dataOut;

    private final CentroidDistributor<K, V> centroidDistributor;
    private final KeyValueStore<Integer, Tuple2> centroidStore;
    private final ClassifyTransform<K, V> classifyTransform;

    Trainer<K, V> trainer = null;

    private PushSlot<K, V[]> centroidIn = null;

    // 要分的类别
    public Classifier(Workflow workflow, int numberOfCentroids, Distance<V> distance, Class<K> keyClass, Class<V> valueClass) {
        super(workflow);

        centroidDistributor = new CentroidDistributor<K, V>(numberOfCentroids);
        // 1 个分区，依次 push key numberOfCentroids-1 到 0
        centroidDistributor.setPartitionCount(1);
        centroidIn = expose(centroidDistributor.in());
        centroidStore = new KeyValueStore<Integer, Tuple2>(Container.Type.PERSISTENT, Integer.class, Tuple2.class);
        classifyTransform = new ClassifyTransform<K, V>(numberOfCentroids, distance);
        dataIn = expose(classifyTransform.in());
        dataOut = expose(classifyTransform.out());

        workflow.add(centroidDistributor, centroidStore, new Flowlet[]{classifyTransform});
        // centroidStore 中 key 范围为 numberOfCentroids-1 := 0
        centroidDistributor.bindPush(centroidStore).broadcast();
        // This pull binding is what lets flow.pull(i) in ClassifyTransform read the centroid
        // entries the distributor stored under indexes 0 to numberOfCentroids-1.
        classifyTransform.bindPull(centroidStore);
    }

    // 使用默认的欧氏距离
    public Classifier(Workflow workflow, int numberOfCentroids, Class<K> keyClass, Class<V> valueClass) {
        this(workflow, numberOfCentroids, new Distance<V>(valueClass), keyClass, valueClass);
    }

    // 把 trainer 的数据汇集到 classifier 中
    public Classifier(Workflow workflow, int numberOfCentroids, Trainer<K, V> trainer,
                      Class<K> keyClass, Class<V> valueClass) {
        // Takes the trainer's distance measure, so centroids are ranked here the same way training
        // compared them; the trainer's centroid output is then bound straight into the
        // distributor.
        this(workflow, numberOfCentroids, trainer.getDistance(), keyClass, valueClass);
        // 把 Trainer 的 centroidOut 和 centroidDistributor 连接
        trainer.centroidOut().bind(centroidDistributor);
    }

    public PushSlot<K, V[]> centroidIn() {
        return centroidIn;
    }

    public PushSlot<K, V[]> dataIn() {
        return dataIn;
    }

    public PushPort<K, Tuple2<K, V[]>> dataOut() {
        return dataOut;
    }
}
