package cn.com.nordeno.yita.examples;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.InstanceConfiguration;
import cn.com.nordeno.yita.YITA;

/**
 * Counts the words again and again, behind the licence check, into {@code <output file>N} for
 * round N: only a graceful shutdown asked by the client ends it.
 */
public class WordCountUntilStopped {

    public static void main(String[] args) throws Exception {
        BehindLicence.initialize(new InstanceConfiguration());
        try {
            for (int round = 0; ; round++) WordCount.run(args[0], args[1] + round);
        } finally {
            YITA.shutdown();
        }
    }
}
