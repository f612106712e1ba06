/*
 * Compares one round's centroids with the previous round's and decides whether iteration ends.
 * Each apply call takes a new centroid under its index, pulls the old centroids on the first call,
 * counts the centroid as changed if any coordinate differs, and records it with the old centroid's
 * key. Three producer ports then read the shared changed and count fields. The end flag goes to
 * continueOut, and the full new centroid list goes to centroidOut when iteration ends, or to
 * centroidContinue when it goes on.
 */
package cn.com.nordeno.yita.mllib.kmeans;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.KeyValueProducer;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.transform.Transform;
import cn.com.nordeno.yita.util.Tuple2;

import java.io.IOException;

@InterfaceAudience.Private
final class CheckCentroids<K, V extends Number> extends Transform<Integer, V[], Integer, Tuple2<K, V[]>> {
    private final ProducerPushPort<Integer, Tuple2<K, V[]>> centroidOut = add(
            new ProducerPushPort<Integer, Tuple2<K, V[]>>() {
                public KeyValueProducer<Integer, Tuple2<K, V[]>> newProducer(Partition partition) {
                    return new Producer(false);
                }
            });

    private final ProducerPushPort<Integer, Tuple2<K, V[]>> centroidContinue = add(
            new ProducerPushPort<Integer, Tuple2<K, V[]>>() {
                public KeyValueProducer<Integer, Tuple2<K, V[]>> newProducer(Partition partition) {
                    return new Producer(true);
                }
            });

    private final int numberOfCentroids;
    private final boolean lastIteration;

    private final Tuple2<K, V[]>[] newCentroids;

    // count 被初始化成 0
    private int count = 0;
    /**
     * Counts centroids with at least one changed coordinate; the inner loop breaks at the first
     * difference, so each centroid counts at most once.
     */
    private int changed = 0;
    private double delta = 0d;

    // delta、changed、count 一起决定 conintueOut 值(迭代是否继续)
    private final ProducerPushPort<Integer, Boolean> continueOut = add(new ProducerPushPort<Integer, Boolean>() {
        public KeyValueProducer<Integer, Boolean> newProducer(Partition partition) {
            return new KeyValueProducer<Integer, Boolean>() {
                public boolean prepare(ITask task) {
                    return count > 0;
                }

                public State produce(DedicatedFlow<Integer, Boolean> flow) throws IOException {
                    // With changed 1, count 3 and delta 0.5, the average is 0.33, so true is
                    // pushed; prepare already rules out count 0.
                    double average = (double) changed / count;

                    // conintueOut 值
                    flow.push(0, lastIteration ||
                            average <= delta);

                    return State.DONE;
                }
            };
        }
    });

    /**
     * Filled by pulling indexes 0 to numberOfCentroids-1 on the first apply, then reused by later
     * calls and by the producers.
     */
    private Tuple2<K, V[]>[] oldCentroids;

    CheckCentroids(int numberOfCentroids, double delta, boolean lastIteration) {
        this.numberOfCentroids = numberOfCentroids;
        this.delta = delta;
        this.lastIteration = lastIteration;

        newCentroids = new Tuple2[numberOfCentroids];
    }

    @Override
    // 判断 centroid 位置是否变化,变化则 changed++
    protected void apply(Integer key, V[] value, Flow flow) throws IOException {
        if (oldCentroids == null) {
            oldCentroids = new Tuple2[numberOfCentroids];

            // pull oldCentroids
            for (int i = 0; i < numberOfCentroids; i++) {
                oldCentroids[i] = (Tuple2<K, V[]>) flow.pull(i);
            }
        }

        // The incoming key must be an index below numberOfCentroids.
        Tuple2<K, V[]> record = oldCentroids[key];

        // A null vector is not counted as changed but is still recorded under the old key.
        if (value != null) {
            // check if any of the centroids have changed
            for (int i = 0; i < value.length; i++) {
                if (!value[i].equals(record.t1[i])) {
                    changed++;
                    break;
                }
            }
        }

        newCentroids[key] = new Tuple2<K, V[]>(record.t0, value);

        count++;
    }

    PushPort<Integer, Boolean> conintueOut() {
        return continueOut;
    }

    PushPort<Integer, Tuple2<K, V[]>> centroidOut() {
        return centroidOut;
    }

    PushPort<Integer, Tuple2<K, V[]>> centroidContinue() {
        return centroidContinue;
    }

    private final class Producer extends KeyValueProducer<Integer, Tuple2<K, V[]>> {
        private final boolean onLastIteration;
        int index;

        Producer(boolean onLastIteration) {
            this.onLastIteration = onLastIteration;
        }

        public boolean prepare(ITask task) {
            index = 0;

            // If count is 0, this double division gives NaN instead of throwing, and the count > 0
            // check below then returns false.
            double average = (double) changed / count;

            boolean end = lastIteration || average <= delta;

            // With false (centroidOut), the port fires exactly when iteration ends; with true
            // (centroidContinue), the inequality inverts the flag, so it fires when iteration
            // continues.
            end = onLastIteration != end;

            return count > 0 && end;
        }

        public State produce(DedicatedFlow<Integer, Tuple2<K, V[]>> flow) throws IOException {
            if (index < numberOfCentroids) {
                // Indexes that never arrived in apply are filled with the old key and a null
                // vector, so every index from 0 to numberOfCentroids-1 is pushed once.
                if (newCentroids[index] == null) {
                    newCentroids[index] = new Tuple2<K, V[]>(oldCentroids[index].t0, null);
                }

                flow.push(index, newCentroids[index]);

                index++;

                return State.CONTINUE;
            } else {
                return State.DONE;
            }
        }
    }
}
