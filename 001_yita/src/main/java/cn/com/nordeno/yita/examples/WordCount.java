/*
 * Example program that builds a four-stage YITA workflow: a file reader feeds a transform that
 * emits each value with a count of 1, a reducer turns each key's group of ones into its size, and
 * a file writer stores the result. main checks the arguments, then runs the workflow between
 * YITA.initialize and YITA.shutdown. run adds every stage to the workflow before binding each
 * stage's output to the next stage's input, and calls execute last.
 */
package cn.com.nordeno.yita.examples;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.reducer.Reducer;
import cn.com.nordeno.yita.resource.file.FileResourceReader;
import cn.com.nordeno.yita.resource.file.FileResourceWriter;
import cn.com.nordeno.yita.transform.Transform;

import java.io.IOException;
import java.util.List;

/**
 * Counts the words of a text file: {@code WordCount <input file> <output file>}. The output is
 * written as {@code <output file>.partNNNN}, one "word count" line per word.
 */
@InterfaceAudience.Public
public final class WordCount {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: WordCount <input file> <output file>");
            // Exit code 2 ends the JVM here, so run is never reached with a wrong argument count.
            System.exit(2);
        }
        YITA.initialize();
        try {
            run(args[0], args[1]);
        } finally {
            // Placed in finally so the runtime is shut down even when the workflow throws.
            YITA.shutdown();
        }
    }

    /** Builds and executes the word count workflow on the running YITA instance. */
    public static void run(String input, String output) throws IOException, YitaException, InterruptedException {
        Workflow workflow = new Workflow("WordCount");
        FileResourceReader<Long, String> reader = workflow.add(new FileResourceReader<Long, String>(input));
        Transform<Long, String, String, Integer> split = workflow.add(new Transform<Long, String, String, Integer>() {
            @Override
            protected void apply(Long offset, String word, Flow flow) throws IOException {
                flow.push(word, 1);
            }
        });
        Reducer<String, Integer, String, Integer> count = workflow.add(new Reducer<String, Integer, String, Integer>(false) {
            @Override
            public void reduce(String word, List<Integer> ones, DedicatedFlow<String, Integer> flow) throws IOException {
                // The group size is the count: values a, b, a arrive here as a with [1, 1] and b
                // with [1], giving a 2 and b 1.
                flow.push(word, ones.size());
            }
        });
        FileResourceWriter<String, Integer> writer = workflow.add(new FileResourceWriter<String, Integer>(output));
        reader.out().bind(split.in());
        split.out().bind(count.in());
        count.out().bind(writer.in());
        workflow.execute();
    }
}
