/*
 * Tests the JDBC reader and writer against a URL whose port nothing listens on, all within one
 * SimulationConfig(2) run. The read workflow must finish normally with an empty sink. The write
 * workflow, fed two lines from a temporary file, must throw SlaveThrownException whose cause's
 * cause is an IOException. Connection pooling is turned off on both resources before their
 * workflows execute, and YITA is shut down in finally whatever the outcome.
 */
package cn.com.nordeno.yita.resource.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.SlaveThrownException;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.resource.Collect;
import cn.com.nordeno.yita.resource.file.FileResourceReader;
import cn.com.nordeno.yita.resource.util.NewLineFileRecordReader;
import cn.com.nordeno.yita.sim.SimulationConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A database nothing listens for, reached without a pool (with the default pool each slave fails
 * to prepare and the process ends): a reader that cannot connect ends its fragment with no rows; a
 * writer that cannot connect fails the run.
 */
public class JdbcUnreachableTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsNothingAndFailsToWrite() throws Exception {
        // freePort closes its probe socket before returning, and no server is started on the port,
        // so every connection attempt is refused.
        String down = "jdbc:h2:tcp://127.0.0.1:" + JdbcResourceTest.freePort() + "/mem:none";
        File in = tmp.newFile("in.txt");
        // Two lines give the writer two records to try to insert.
        Files.write(in.toPath(), "a\nb\n".getBytes());
        BehindLicence.initialize(new SimulationConfig(2));
        try {
            Workflow read = new Workflow("jdbc-down-read");
            JdbcResourceReader<Integer, String> reader = read.add(new JdbcResourceReader<Integer, String>(down, "sa", "", JdbcResourceTest.DRIVER, "SELECT id, name FROM people"));
            reader.enableConnectionPool(false);
            reader.out().bind(read.add(new Collect<Integer, String>("down")).in());
            read.execute();
            // The read workflow returns normally even though it cannot connect; only the sink's
            // emptiness shows the failure.
            assertEquals(0, Collect.pairs("down").size());

            Workflow write = new Workflow("jdbc-down-write");
            // The Long key type matches the keys that FileResourceReader emits.
            JdbcResourceWriter<Long, String> writer = new JdbcResourceWriter<>(down, "sa", "", JdbcResourceTest.DRIVER, "INSERT INTO copy (id, name) VALUES (?, ?)");
            writer.enableConnectionPool(false);
            write.add(new FileResourceReader<Long, String>(new NewLineFileRecordReader(), in.getPath())).out().bind(write.add(writer).in());
            try {
                write.execute();
                // Reached only if execute returns, which counts as a test failure.
                fail();
            } catch (SlaveThrownException e) {
                // The assertion message is the cause's text, to help diagnose a failure.
                assertTrue(String.valueOf(e.getCause()), e.getCause().getCause() instanceof IOException);
            }
        } finally {
            YITA.shutdown();
        }
    }
}
