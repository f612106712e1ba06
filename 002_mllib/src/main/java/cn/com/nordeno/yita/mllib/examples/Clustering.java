package cn.com.nordeno.yita.mllib.examples;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.mllib.classifier.Classifier;
import cn.com.nordeno.yita.mllib.kmeans.Kmeans;
import cn.com.nordeno.yita.resource.file.FileResourceReader;
import cn.com.nordeno.yita.resource.file.FileResourceWriter;
import cn.com.nordeno.yita.resource.util.NewLineFileRecordReader;
import cn.com.nordeno.yita.transform.Transform;
import cn.com.nordeno.yita.util.Tuple2;

import java.io.IOException;

/**
 * Clusters the points of a text file with k-means and labels each point with its nearest final
 * centroid: {@code Clustering <points file> <centroids file> <output file> <dimension> <delta>
 * <max iterations>}. Both files hold "name x1 x2 ..." lines; the centroids file gives the k
 * starting centroids. The output is written as {@code <output file>.partNNNN}, one
 * "point centroid" line per point.
 */
@InterfaceAudience.Public
public final class Clustering {

    public static void main(String[] args) throws Exception {
        if (args.length != 7) {
            System.err.println("usage: Clustering <points file> <centroids file> <output file> <clusters> <dimension> <delta> <max iterations>");
            System.exit(2);
        }
        YITA.initialize();
        try {
            run(args[0], args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]),
                    Double.parseDouble(args[5]), Integer.parseInt(args[6]));
        } finally {
            YITA.shutdown();
        }
    }

    /** "name x1 x2 ..." lines to (name, [x1, x2, ...]). */
    public static final class ParsePoint extends Transform<Long, String, String, Double[]> {
        @Override
        protected void apply(Long offset, String line, Flow flow) throws IOException {
            String[] fields = line.trim().split("\\s+");
            Double[] point = new Double[fields.length - 1];
            for (int i = 0; i < point.length; i++) {
                point[i] = Double.valueOf(fields[i + 1]);
            }
            flow.push(fields[0], point);
        }
    }

    /** (centroid, (point name, point)) to (point name, centroid). */
    public static final class Label extends Transform<String, Tuple2<String, Double[]>, String, String> {
        @Override
        protected void apply(String centroid, Tuple2<String, Double[]> point, Flow flow) throws IOException {
            flow.push(point.t0, centroid);
        }
    }

    /** Reads a file of "name x1 x2 ..." lines into the workflow. */
    public static ParsePoint read(Workflow workflow, String path) throws IOException {
        FileResourceReader<Long, String> reader = workflow.add(
                new FileResourceReader<Long, String>(new NewLineFileRecordReader(), path));
        ParsePoint parse = workflow.add(new ParsePoint());
        reader.out().bind(parse.in());
        return parse;
    }

    /** Builds and executes the clustering workflow on the running YITA instance. */
    public static void run(String points, String centroids, String output, int clusters, int dimension,
                           double delta, int maxIterations) throws IOException, YitaException, InterruptedException {
        Workflow workflow = new Workflow("Clustering");
        Kmeans<String, Double> kmeans = new Kmeans<String, Double>(workflow, clusters, dimension, delta, maxIterations,
                String.class, Double.class);
        Classifier<String, Double> classifier = new Classifier<String, Double>(workflow, clusters, kmeans,
                String.class, Double.class);
        ParsePoint data = read(workflow, points);
        data.out().bind(kmeans.dataIn());
        data.out().bind(classifier.dataIn());
        read(workflow, centroids).out().bind(kmeans.centroidIn());
        Label label = workflow.add(new Label());
        classifier.dataOut().bind(label.in());
        label.out().bind(workflow.add(new FileResourceWriter<String, String>(output)).in());
        workflow.execute();
    }
}
