package cn.com.nordeno.yita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The two command-line tools, each run as its own java process on the test classpath. */
public class ToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs main of the class with the extra classpath entry; returns stdout, then stderr after a NUL. */
    private static String run(File extra, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                extra + File.pathSeparator + System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("tool", ".out", extra.getParentFile());
        File err = File.createTempFile("tool", ".err", extra.getParentFile());
        Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        return Files.readString(out.toPath()) + "\0" + Files.readString(err.toPath());
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void configurationPrintsTheExpandedProperties() throws Exception {
        File dir = tmp.newFolder("conf");
        write(new File(dir, "one.xml"), "<configuration><property name=\"one.key\"><value>1</value></property></configuration>");
        write(new File(dir, "two.xml"), "<configuration><property name=\"two.key\"><value>2</value></property></configuration>");
        String conf = "cn.com.nordeno.yita.conf.Configuration";

        assertTrue(run(dir, conf, "-h").contains("\0Usage: resources [-d default resources] [-x resources]"));

        String all = run(dir, conf, "-d", "two.xml", "-x", "one.xml");
        assertTrue(all.startsWith("[Expanded Properties]"));
        assertTrue(all.contains("Property: one.key\n -- 1\n"));
        assertTrue(all.contains("Property: two.key\n -- 2\n"));
        assertTrue(all.contains("Property: cluster.tmpdir\n"));

        String noDefaults = run(dir, conf, "-!", "-d", "two.xml", "-x", "one.xml");
        assertTrue(noDefaults.contains("Property: one.key"));
        assertFalse(noDefaults.contains("two.key"));
        assertFalse(noDefaults.contains("cluster.tmpdir"));

        // a missing regular resource fails the load; quiet mode leaves out the warning
        String loud = run(dir, conf, "-x", "missing.xml");
        String quiet = run(dir, conf, "-q", "-x", "missing.xml");
        assertTrue(loud.contains("Error parsing missing.xml") && loud.contains("Caught Exception"));
        assertTrue(!quiet.contains("Error parsing") && quiet.contains("Caught Exception"));
    }

    @Test
    public void serviceLoaderListsStartsAndStopsTheProviders() throws Exception {
        File jar = new File(tmp.getRoot(), "services.jar");
        try (JarOutputStream j = new JarOutputStream(new FileOutputStream(jar))) {
            j.putNextEntry(new JarEntry("META-INF/yita/services"));
            j.write(("class=cn.com.nordeno.yita.tcp.TCPConnection\n"
                    + "class=cn.com.nordeno.yita.tcp.completion.TCPCompletionTrackerProvider\n").getBytes(StandardCharsets.UTF_8));
            j.putNextEntry(new JarEntry("META-INF/yita/required-services"));
            j.write("class=cn.com.nordeno.yita.completion.spi.CompletionServicesProvider\n".getBytes(StandardCharsets.UTF_8));
        }
        String out = run(jar, "cn.com.nordeno.yita.spi.YitaServiceLoader");
        assertTrue(out, out.contains("cn.com.nordeno.yita.tcp.completion.TCPCompletionTrackerProvider\n"
                + "    Provider:   [cn.com.nordeno.yita.tcp.completion.TCPCompletionTrackerProvider:started]\n"
                + "    Source:     jar:" + jar.toURI() + "!/META-INF/yita/services:1\n"
                + "    Dependency: [cn.com.nordeno.yita.tcp.TCPConnection resolved: [cn.com.nordeno.yita.tcp.TCPConnection:started]]\n"));
        assertTrue(out.contains("    Dependent:  [cn.com.nordeno.yita.tcp.completion.TCPCompletionTrackerProvider:started]\n"));
        assertTrue(out.contains("Stopping services...\nAll services stopped.\n"));
    }
}
