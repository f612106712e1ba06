/*
 * Builds a k-means trainer as a workflow graph unrolled into maxNumberOfIterations identical
 * stages. Initial centroids enter through centroidIn into a single-partition distributor that
 * broadcasts them to the first stage, and input vectors enter through dataIn into the first data
 * store. In each stage the stored vectors are classified against that stage's centroids, grouped
 * per cluster index in a SimilarityStore and passed to CheckCentroids. CheckCentroids sends
 * centroids to the shared finalCentroid output and drives the next stage through its continue
 * ports. Each data store copies its vectors forward to the next one.
 */
package cn.com.nordeno.yita.mllib.kmeans;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.FlowType;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.PushEdge;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.mllib.classifier.CentroidDistributor;
import cn.com.nordeno.yita.mllib.classifier.Distance;
import cn.com.nordeno.yita.mllib.trainer.Trainer;
import cn.com.nordeno.yita.partitioner.Partitioner;
import cn.com.nordeno.yita.transform.Transform;
import cn.com.nordeno.yita.util.Tuple2;

import java.io.IOException;

@InterfaceAudience.Public
public class Kmeans<K, V extends Number> extends Trainer {
    private final CentroidDistributor<K, V>          initialCentroid;
    private final DataStore<K, V[]>[]               data;
    private final CentroidStore<K, Tuple2>[]              centroidStore;
    private final Classification<K, V>[]            classification;
    private final SimilarityStore<K, V>[]           similarityStore;
    private final CheckCentroids<K, V>[]            check;
    private final Transform<Integer, Tuple2<K, V[]>, K, V[]> finalCentroid;

    public Kmeans(Workflow workflow, int clusterNum, int dimension, double delta, int maxNumberOfIterations,
                  Distance<V> distance, Class<K> keyClass, Class<V> valueClass) {
        super(workflow, distance, keyClass, valueClass);

        initialCentroid = new CentroidDistributor<K, V>(clusterNum);
        // With one partition, a single distributor instance receives every initial centroid.
        initialCentroid.setPartitionCount(1);
        workflow.add(initialCentroid);
        centroidIn = expose(initialCentroid.in());

        // Each array holds one flowlet per stage; a maxNumberOfIterations of 0 makes the data[0]
        // assignment below throw ArrayIndexOutOfBoundsException.
        data = new DataStore[maxNumberOfIterations];
        centroidStore = new CentroidStore[maxNumberOfIterations];
        classification = new Classification[maxNumberOfIterations];
        similarityStore = new SimilarityStore[maxNumberOfIterations];
        check = new CheckCentroids[maxNumberOfIterations];

        data[0] = new DataStore<K, V[]>(keyClass);
        centroidStore[0] = new CentroidStore<K, Tuple2>();
        classification[0] = new Classification<K, V>(clusterNum, this.distance);
        similarityStore[0] = new SimilarityStore<K, V>(keyClass, valueClass, dimension);
        // Only the last stage's check gets true; with maxNumberOfIterations 1, the first stage is
        // also the last.
        check[0] = new CheckCentroids<K, V>(clusterNum, delta, (maxNumberOfIterations == 1) ? true : false);
        check[0].setPartitionCount(1);
        workflow.add(data[0], centroidStore[0], new Flowlet[]{classification[0], similarityStore[0], check[0]});
        dataIn = expose(data[0].put());

        // Turns (index, (key, vector)) centroid records into (key, vector) on one partition, which
        // becomes the trainer's centroid output.
        finalCentroid = new Transform<Integer, Tuple2<K, V[]>, K, V[]>() {
            @Override
            protected void apply(Integer key, Tuple2<K, V[]> value, Flow flow) throws IOException {
                flow.push(value.t0, value.t1);
            }
        };
        finalCentroid.setPartitionCount(1);
        workflow.add(finalCentroid);
        centroidOut = expose(finalCentroid.out());

        initialCentroid.bindPush(centroidStore[0]).setPartitioner(Partitioner.BROADCAST);
        ((PushEdge) initialCentroid.conintueOut().bind(similarityStore[0].validIn())).setPartitioner(Partitioner.BROADCAST);
        centroidStore[0].dummy().bind(data[0]);
        data[0].bindPush(classification[0]).setFlowType(FlowType.SYNCHRONOUS);
        classification[0].bindPush(similarityStore[0].clusterIn());
        // Classification pulls centroid i by index from this store on its first call.
        classification[0].bindPull(centroidStore[0]);
        similarityStore[0].aveOut().bind(check[0]);
        check[0].bindPull(centroidStore[0].get());
        ((PushEdge) check[0].centroidOut().bind(finalCentroid)).setFlowType(FlowType.SYNCHRONOUS);

        for (int i = 1; i < maxNumberOfIterations; ++i) {
            centroidStore[i] = new CentroidStore<K, Tuple2>();
            data[i] = new DataStore<K, V[]>(keyClass);
            classification[i] = new Classification<K, V>(clusterNum, this.distance);
            similarityStore[i] = new SimilarityStore<K, V>(keyClass, valueClass, dimension);
            check[i] = new CheckCentroids<K, V>(clusterNum, delta, ((maxNumberOfIterations - 1) == i) ? true : false);
            check[i].setPartitionCount(1);
            workflow.add(data[i], centroidStore[i], new Flowlet[]{classification[i], similarityStore[i], check[i]});
            ((PushEdge) check[i - 1].conintueOut().bind(data[i].deleteMap())).setPartitioner(Partitioner.BROADCAST);
            ((PushEdge) check[i - 1].conintueOut().bind(similarityStore[i].validIn())).setPartitioner(Partitioner.BROADCAST);
            ((PushEdge) check[i - 1].centroidContinue().bind(centroidStore[i])).setPartitioner(Partitioner.BROADCAST);
            // Copies vectors from the previous stage's store into this one, where dataIn keeps
            // them only while the partition is still valid.
            data[i - 1].bindPush(data[i].dataIn()).setFlowType(FlowType.SYNCHRONOUS);
            centroidStore[i].dummy().bind(data[i]);
            data[i].bindPush(classification[i]).setFlowType(FlowType.SYNCHRONOUS);
            // KeyPartitioner sends all vectors of one cluster index to one similarityStore
            // partition.
            classification[i].bindPush(similarityStore[i].clusterIn()).setPartitioner(new KeyPartitioner());
            classification[i].bindPull(centroidStore[i]);
            similarityStore[i].aveOut().bind(check[i]);
            check[i].bindPull(centroidStore[i].get());
            ((PushEdge) check[i].centroidOut().bind(finalCentroid)).setFlowType(FlowType.SYNCHRONOUS);
        }
    }

    public Kmeans(Workflow workflow, int clusterNum, int dimension, double delta, int maxNumberOfIterations,
                  Class<K> keyClass, Class<V> valueClass) {
        // Builds the same graph, with the distance passed to Trainer as null.
        this(workflow, clusterNum, dimension, delta, maxNumberOfIterations, null, keyClass, valueClass);
    }
}
