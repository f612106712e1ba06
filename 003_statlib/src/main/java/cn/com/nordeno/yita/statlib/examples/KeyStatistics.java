/*
 * Command-line example that computes the per-key mean, variance, maximum and minimum of a "key
 * value" text file on YITA. main checks the argument count, initializes YITA, calls run and shuts
 * YITA down even when run throws. run reads the file line by line, parses each line into a String
 * key and a Double value, and feeds one key-based statistics operator. It then binds each of that
 * operator's four outputs to its own file writer and executes the workflow.
 */
package cn.com.nordeno.yita.statlib.examples;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.file.FileResourceReader;
import cn.com.nordeno.yita.resource.file.FileResourceWriter;
import cn.com.nordeno.yita.resource.util.NewLineFileRecordReader;
import cn.com.nordeno.yita.statlib.SummaryStatistics;
import cn.com.nordeno.yita.transform.Transform;

import java.io.IOException;

/**
 * Mean, sample variance, maximum and minimum per key of a text file of "key value" lines:
 * {@code KeyStatistics <input file> <output file> [combiner]}. Each statistic is written as
 * {@code <output file>.<mean|variance|max|min>.partNNNN}, one "key value" line per key.
 */
@InterfaceAudience.Public
public final class KeyStatistics {

    /**
     * The suffix order matches the writers in run; tests index their expected values by this
     * order.
     */
    public static final String[] OUTPUTS = {"mean", "variance", "max", "min"};

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 3) {
            System.err.println("usage: KeyStatistics <input file> <output file> [combiner]");
            System.exit(2);
        }
        YITA.initialize();
        try {
            // Only the exact word "combiner" turns the combiner on; any other third argument runs
            // without it.
            run(args[0], args[1], args.length == 3 && args[2].equals("combiner"));
        } finally {
            YITA.shutdown();
        }
    }

    /** "key value" lines to (key, value). */
    public static final class ParseKeyValue extends Transform<Long, String, String, Double> {
        @Override
        protected void apply(Long offset, String line, Flow flow) throws IOException {
            // Fields may be split by any run of whitespace; a line with one field throws
            // ArrayIndexOutOfBoundsException and a non-numeric value throws NumberFormatException.
            String[] kv = line.trim().split("\\s+");
            flow.push(kv[0], Double.valueOf(kv[1]));
        }
    }

    /** Builds and executes the statistics workflow on the running YITA instance. */
    public static void run(String input, String output, boolean combiner)
            throws IOException, YitaException, InterruptedException {
        Workflow workflow = new Workflow("KeyStatistics");
        FileResourceReader<Long, String> reader = workflow.add(
                new FileResourceReader<Long, String>(new NewLineFileRecordReader(), input));
        ParseKeyValue parse = workflow.add(new ParseKeyValue());
        // All four ops are requested, so every output port bound below exists; ops left out give
        // null ports, as varianceWithoutMean shows.
        SummaryStatistics.KeyBasedStatistics<String, Double> stats = SummaryStatistics.newKeyBasedStatistics(
                workflow, String.class, Double.class, combiner, SummaryStatistics.Ops.MEAN,
                SummaryStatistics.Ops.VAR, SummaryStatistics.Ops.MAX, SummaryStatistics.Ops.MIN);
        reader.out().bind(parse.in());
        parse.out().bind(stats.in());
        stats.mean().bind(workflow.add(new FileResourceWriter<String, Double>(output + ".mean")).in());
        stats.variance().bind(workflow.add(new FileResourceWriter<String, Double>(output + ".variance")).in());
        stats.max().bind(workflow.add(new FileResourceWriter<String, Double>(output + ".max")).in());
        stats.min().bind(workflow.add(new FileResourceWriter<String, Double>(output + ".min")).in());
        workflow.execute();
    }
}
