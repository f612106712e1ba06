package cn.com.nordeno.yita.examples;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.InstanceConfiguration;
import cn.com.nordeno.yita.YITA;

/**
 * WordCount's main behind the licence check, for a master that the client starts: the harness
 * gets the instance configuration that WordCount.main's YITA.initialize() builds in that process.
 */
public class WordCountBehindLicence {

    public static void main(String[] args) throws Exception {
        BehindLicence.initialize(new InstanceConfiguration());
        try {
            WordCount.run(args[0], args[1]);
        } finally {
            YITA.shutdown();
        }
    }
}
