package cn.com.nordeno.yita.hrnia;

import static cn.com.nordeno.yita.examples.WordCountTest.input;
import static cn.com.nordeno.yita.examples.WordCountTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import cn.com.nordeno.yita.examples.WordCountTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client of the distribution (target/yita) under Slurm: master and slaves are srun steps of
 * an allocation that salloc makes on this host's Slurm (.ci/run starts it).
 */
public class SlurmIT {

    private static final File HOME = new File("target/yita");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void slurmIsInstalled() {
        boolean found = false;
        for (String dir : System.getenv("PATH").split(File.pathSeparator))
            found |= new File(dir, "salloc").canExecute();
        assumeTrue("Slurm is not installed", found);
    }

    /**
     * Runs the command with bin/yita's path in front of args, outside any allocation; returns its
     * exit code and leaves its output in log. SLURM_OVERLAP lets the slaves' step share the CPUs of
     * the master's step, as steps did before Slurm 20.11.
     */
    private int run(File log, List<String> prefix, String... args) throws Exception {
        List<String> command = new ArrayList<>(prefix);
        command.add(new File(HOME, "bin/yita").getAbsolutePath());
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(tmp.getRoot())
                .redirectErrorStream(true).redirectOutput(log);
        builder.environment().keySet().removeIf(name -> name.startsWith("SLURM_"));
        builder.environment().put("SLURM_OVERLAP", "1");
        Process process = builder.start();
        if (!process.waitFor(3, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            fail("yita did not end: " + read(log));
        }
        return process.exitValue();
    }

    private static List<String> salloc(int tasks) {
        return Arrays.asList("salloc", "-N1", "-n" + tasks);
    }

    @Test
    public void outsideAnAllocationTheClientStops() throws Exception {
        File log = tmp.newFile("outside.log");
        run(log, Arrays.asList(), "slurm", "cn.com.nordeno.yita.examples.WordCount", input(tmp).getPath(), "out");
        assertTrue(read(log), read(log).contains(
                "IllegalConfigurationException: YITA client (SLURM): SLURM_JOB_ID not set in environment"));
    }

    /** The master stops at the licence check, and the client exits with the master's code. */
    @Test
    public void theStartCommandEndsInTheLicenceCheck() throws Exception {
        File log = tmp.newFile("licence.log");
        int code = run(log, salloc(3), "slurm", "cn.com.nordeno.yita.examples.WordCount", input(tmp).getPath(),
                new File(tmp.getRoot(), "out").getPath());
        assertTrue(read(log), read(log).contains("LicenseException: YITA License File not found"));
        assertTrue(read(log), read(log).contains("master exited with value " + code));
        assertTrue(read(log), code != 0);
    }

    /**
     * Behind the check: WordCount runs in the two slaves that srun starts. A yita-site.xml of its
     * own gives the run TCP ports apart from other runs on this machine.
     */
    @Test
    public void wordCountRunsInTwoSlavesStartedBySrun() throws Exception {
        File site = tmp.newFolder("site");
        Files.write(new File(site, "yita-site.xml").toPath(), ("<configuration><property name=\"tcp.port\">"
                + "<value>47100</value></property></configuration>").getBytes(StandardCharsets.UTF_8));
        File log = tmp.newFile("wordcount.log");
        int code = run(log, salloc(2), "slurm", "-cp", new File("target/test-classes").getAbsolutePath()
                + File.pathSeparator + site, "cn.com.nordeno.yita.examples.WordCountBehindLicence", input(tmp).getPath(),
                new File(tmp.getRoot(), "out").getPath());
        assertEquals(read(log), 0, code);
        WordCountTest.assertCounted(tmp.getRoot());
        assertFalse(read(log), read(log).contains("NullPointerException"));
    }
}
