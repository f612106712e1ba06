package cn.com.nordeno.yita.hrnia;

import static cn.com.nordeno.yita.examples.WordCountTest.input;
import static cn.com.nordeno.yita.examples.WordCountTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.nordeno.yita.examples.WordCountTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMApp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client as a user runs it from the distribution (target/yita) against a MiniYARNCluster: the
 * master runs as the application master, the slaves in containers of its one node manager.
 */
public class YarnIT {

    private static final File HOME = new File("target/yita");
    private static final String TEST_CLASSES = new File("target/test-classes").getAbsolutePath();
    /** The test classes as the build packs them, for -libjars. */
    private static final String TEST_JAR = new File("target/yita-1.0.0-tests.jar").getAbsolutePath();

    @ClassRule
    public static TemporaryFolder dirs = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static MiniYARNCluster yarn;
    /** HADOOP_CONF_DIR: yarn-site.xml, and yita-site.xml with rn.yarn.tmpdir. */
    private static File conf;
    /** HADOOP_CONF_DIR with yarn-site.xml only. */
    private static File bareConf;

    @BeforeClass
    public static void startYarn() throws Exception {
        YarnConfiguration c = new YarnConfiguration();
        // JDK 17 JVMs reserve more virtual memory than YARN's default ratio allows
        c.setBoolean(YarnConfiguration.NM_VMEM_CHECK_ENABLED, false);
        c.setInt(YarnConfiguration.RM_SCHEDULER_MINIMUM_ALLOCATION_MB, 256);
        yarn = new MiniYARNCluster("YarnIT", 1, 1, 1);
        yarn.init(c);
        yarn.start();
        conf = dirs.newFolder("conf");
        bareConf = dirs.newFolder("bare-conf");
        for (File dir : new File[] {conf, bareConf}) {
            try (OutputStream out = new FileOutputStream(new File(dir, "yarn-site.xml"))) {
                yarn.getConfig().writeXml(out);
            }
        }
        Files.write(new File(conf, "yita-site.xml").toPath(), ("<configuration>\n"
                + "  <property name=\"rn.yarn.tmpdir\"><value>" + dirs.newFolder("yarn-tmpdir").toURI() + "</value></property>\n"
                + "  <property name=\"tcp.port\"><value>" + freePorts(3) + "</value></property>\n"
                + "</configuration>\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The first of n free consecutive ports on loopback, for the TCP transport of master and slaves. */
    private static int freePorts(int n) {
        for (int base = 47100; ; base += n) {
            try {
                for (int i = 0; i < n; i++) new ServerSocket(base + i, 1, InetAddress.getLoopbackAddress()).close();
                return base;
            } catch (IOException busy) {
                // try the next ones
            }
        }
    }

    @AfterClass
    public static void stopYarn() {
        // The node manager cannot stop a container here: Debian 12's kill (procps-ng 4.0.2) takes the
        // negative pid of its process group for an option. What the tests left running ends here.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
        if (yarn != null) yarn.stop();
    }

    /** Starts bin/yita with HADOOP_CONF_DIR=confDir, its output going to log. */
    private Process start(File confDir, File log, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(HOME, "bin/yita").getAbsolutePath());
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(tmp.getRoot())
                .redirectErrorStream(true).redirectOutput(log);
        builder.environment().put("HADOOP_CONF_DIR", confDir.getAbsolutePath());
        // as on a Hadoop client machine; the client hands it on to the master's container
        builder.environment().put("HADOOP_HOME", HOME.getAbsolutePath());
        return builder.start();
    }

    /** Waits for the client to end; returns its exit code. */
    private static int end(Process process, File log) throws Exception {
        if (!process.waitFor(3, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            fail("yita did not end: " + read(log));
        }
        return process.exitValue();
    }

    /** The last application of that name in the resource manager. */
    private static RMApp app(String name) {
        RMApp last = null;
        for (RMApp app : yarn.getResourceManager().getRMContext().getRMApps().values()) {
            if (app.getName().equals(name) && (last == null || app.getApplicationId().compareTo(last.getApplicationId()) > 0)) last = app;
        }
        return last;
    }

    /** A log file of the application master's container, in the node manager's log folder. */
    private static File masterLog(RMApp app, String name) {
        String appId = app.getApplicationId().toString();
        File appLogs = new File(yarn.getNodeManager(0).getConfig().get(YarnConfiguration.NM_LOG_DIRS).split(",")[0], appId);
        return new File(appLogs, appId.replace("application_", "container_") + "_01_000001/" + name);
    }

    /** The core example as users start it: the master stops at the licence check, the application fails. */
    @Test
    public void theCoreExampleEndsInTheLicenceCheck() throws Exception {
        File in = input(tmp);
        File log = tmp.newFile("licence.log");
        int code = end(start(conf, log, "yarn", "-n", "2", "-master-mem", "512", "-slave-mem", "512",
                "cn.com.nordeno.yita.examples.WordCount", in.getPath(), new File(tmp.getRoot(), "out").getPath()), log);
        assertEquals(read(log), 255, code);
        assertTrue(read(log), read(log).contains("master failed"));
        RMApp app = app("WordCount");
        assertEquals(FinalApplicationStatus.FAILED, app.getFinalApplicationStatus());
        String stderr = read(masterLog(app, "master.stderr"));
        assertTrue(stderr, stderr.contains("LicenseException: YITA License File not found"));
    }

    /**
     * Behind the check the word count runs in two slave containers, its classes shipped to them with
     * -libjars; what the master prints reaches the client through master.stdout in rn.yarn.tmpdir.
     */
    @Test
    public void wordCountRunsInTwoSlaveContainersBehindTheLicence() throws Exception {
        File in = input(tmp);
        File log = tmp.newFile("wordcount.log");
        int code = end(start(conf, log, "yarn", "-n", "2", "-master-mem", "512", "-slave-mem", "512", "-libjars", TEST_JAR,
                "cn.com.nordeno.yita.examples.WordCountBehindLicence", in.getPath(), new File(tmp.getRoot(), "out").getPath()), log);
        assertEquals(read(log), 0, code);
        assertTrue(read(log), read(log).contains("WordCount: counted the words of " + in.getPath()));
        WordCountTest.assertCounted(tmp.getRoot());
    }

    /**
     * A stopped client writes the graceful-shutdown file into rn.yarn.tmpdir; the master aborts the
     * running job, stops and reports the application as killed.
     */
    @Test
    public void aStoppedClientStopsTheMasterGracefully() throws Exception {
        File in = input(tmp);
        File log = tmp.newFile("graceful.log");
        Process client = start(conf, log, "yarn", "-n", "2", "-master-mem", "512", "-slave-mem", "512", "-cp", TEST_CLASSES,
                "cn.com.nordeno.yita.examples.WordCountUntilStopped", in.getPath(), new File(tmp.getRoot(), "out").getPath());
        File firstRound = new File(tmp.getRoot(), "out0.part0000");
        for (long end = System.currentTimeMillis() + 120000; !firstRound.exists(); Thread.sleep(200)) {
            if (System.currentTimeMillis() > end || !client.isAlive()) fail("no round ran: " + read(log));
        }
        client.destroy();
        end(client, log);
        assertTrue(read(log), read(log).contains("YITA client: requesting graceful shutdown..."));
        // the master's own report of a stop the client asked for, not the resource manager's kill
        RMApp app = app("WordCountUntilStopped");
        assertEquals(read(log), FinalApplicationStatus.KILLED, app.getFinalApplicationStatus());
        assertEquals("Killed", app.getDiagnostics().toString());
    }

    /** rn.yarn.tmpdir is required: without it the client submits nothing. */
    @Test
    public void theClientRefusesToStartWithoutTheYarnTmpdir() throws Exception {
        File log = tmp.newFile("notmpdir.log");
        int code = end(start(bareConf, log, "yarn", "cn.com.nordeno.yita.examples.WordCount", "in", "out"), log);
        assertEquals(read(log), 1, code);
        assertTrue(read(log), read(log).contains("rn.yarn.tmpdir not set in YITA configuration"));
    }
}
