package cn.com.nordeno.yita.rabbitmq;

import static cn.com.nordeno.yita.examples.WordCountTest.input;
import static cn.com.nordeno.yita.examples.WordCountTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.nordeno.yita.examples.WordCountTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client from the distribution with {@code -service-provider rabbitmq}: master and slaves send
 * data and completion messages through the broker that rabbitmq.connection.server names, here one
 * on 127.0.0.1 (.ci/run starts it). The setting comes from a yita-site.xml on the class path.
 */
public class RabbitMQIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs WordCount behind the licence over the broker at the given address; returns the exit code. */
    private int wordCount(String server, File log) throws Exception {
        File conf = tmp.newFolder("conf");
        Files.write(new File(conf, "yita-site.xml").toPath(), ("<configuration><property name=\"rabbitmq.connection.server\"><value>"
                + server + "</value></property></configuration>").getBytes(StandardCharsets.UTF_8));
        File in = input(tmp);
        Process process = new ProcessBuilder(new File("target/yita/bin/yita").getAbsolutePath(), "horn", "-local", "-l", "2",
                "-service-provider", "rabbitmq", "-cp", conf.getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
                "cn.com.nordeno.yita.examples.WordCountBehindLicence", in.getPath(), new File(tmp.getRoot(), "out").getPath())
                .directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            fail("yita did not end: " + read(log));
        }
        return process.exitValue();
    }

    @Test
    public void wordCountRunsOverTheBroker() throws Exception {
        File log = tmp.newFile("run.log");
        assertEquals(read(log), 0, wordCount("127.0.0.1", log));
        WordCountTest.assertCounted(tmp.getRoot());
    }

    /** Nothing listens on port 1: each slave fails to start the job with the refused connection, and the run ends. */
    @Test
    public void anUnreachableBrokerEndsTheRunWithItsException() throws Exception {
        File log = tmp.newFile("refused.log");
        assertEquals(read(log), 255, wordCount("127.0.0.1:1", log));
        assertTrue(read(log), read(log).contains("java.net.ConnectException: Connection refused"));
    }
}
