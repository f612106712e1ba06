package cn.com.nordeno.yita.hrnia;

import static cn.com.nordeno.yita.examples.WordCountTest.input;
import static cn.com.nordeno.yita.examples.WordCountTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.nordeno.yita.examples.WordCountTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client as a user runs it from the distribution the build makes (target/yita): master and
 * slaves are processes on this machine, joined over TCP.
 */
public class HornIT {

    private static final File HOME = new File("target/yita");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs bin/yita with the given arguments; returns its exit code and leaves its output in log. */
    private int yita(File log, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(HOME, "bin/yita").getAbsolutePath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(tmp.getRoot())
                .redirectErrorStream(true).redirectOutput(log).start();
        if (!process.waitFor(3, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            fail("yita did not end: " + read(log));
        }
        return process.exitValue();
    }

    @Test
    public void helpPrintsTheUsageOfTheClientAndOfHorn() throws Exception {
        File log = tmp.newFile("help.log");
        assertEquals(0, yita(log, "-help"));
        assertTrue(read(log), read(log).contains("Where rnType is one of: horn, yarn, slurm"));
        assertEquals(0, yita(log, "horn", "-help"));
        assertTrue(read(log), read(log).contains("Usage: yita horn [rnArg]... mainClass [mainArg]..."));
        assertTrue(read(log), read(log).contains("-local "));
    }

    /**
     * The README's start command: the master stops at the licence check, and the client exits
     * with the code it reports for a failed master, -1.
     */
    @Test
    public void theStartCommandEndsInTheLicenceCheck() throws Exception {
        File in = input(tmp);
        File log = tmp.newFile("licence.log");
        int code = yita(log, "horn", "-local", "-l", "2", "cn.com.nordeno.yita.examples.WordCount",
                in.getPath(), new File(tmp.getRoot(), "out").getPath());
        assertTrue(read(log), read(log).contains("LicenseException: YITA License File not found"));
        assertEquals(read(log), 255, code);
    }

    /** The same command behind the check: WordCount runs in the two slave processes. */
    @Test
    public void wordCountRunsInTwoSlaveProcessesBehindTheLicence() throws Exception {
        File in = input(tmp);
        File log = tmp.newFile("wordcount.log");
        int code = yita(log, "horn", "-local", "-l", "2", "-cp", new File("target/test-classes").getAbsolutePath(),
                "cn.com.nordeno.yita.examples.WordCountBehindLicence", in.getPath(), new File(tmp.getRoot(), "out").getPath());
        assertEquals(read(log), 0, code);
        WordCountTest.assertCounted(tmp.getRoot());
        assertTrue(read(log), read(log).contains("Embedded server running at "));
    }

    /** A slave's exception (here, output into a folder that does not exist) ends the master's execute(). */
    @Test
    public void aSlavesExceptionReachesTheMaster() throws Exception {
        File log = tmp.newFile("nodir.log");
        int code = yita(log, "horn", "-local", "-l", "2", "-cp", new File("target/test-classes").getAbsolutePath(),
                "cn.com.nordeno.yita.examples.WordCountBehindLicence", input(tmp).getPath(), new File(tmp.getRoot(), "nodir/out").getPath());
        assertTrue(read(log), read(log).contains("Exception in thread \"main\" cn.com.nordeno.yita.SlaveThrownException"));
        assertTrue(read(log), read(log).contains("Caused by: java.nio.file.NoSuchFileException"));
        assertEquals(read(log), 255, code);
    }
}
