/*
 * Starts a simulation instance once for the class and runs a workflow whose transform blocks on a
 * latch, so the web UI can be fetched while the run is still in progress. The pages fetched at
 * that point are kept in during, and the latch is then released. The tests compare those pages,
 * and pages fetched after the run, with HTML and XML fragments. They also check the 400 error
 * bodies for unknown ids and the heartbeat and kill routes. The static fields port, w, during and
 * the latches are shared between setup and the tests, and the class teardown checks that the
 * server stops when the instance shuts down.
 */
package cn.com.nordeno.yita.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaForMaster;
import cn.com.nordeno.yita.resource.file.FileResourceReader;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.transform.Transform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The master's web UI, behind the licence, during and after a simulation run. */
public class MasterServerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * entered opens once the first record is inside apply. release is counted down once, and from
     * then on every apply returns at once.
     */
    static final CountDownLatch entered = new CountDownLatch(1);
    static final CountDownLatch release = new CountDownLatch(1);
    /**
     * This is read from ServerUtils after initialize, because the server belongs to the instance.
     */
    static int port;
    /**
     * This is the "/workflows/<id>" prefix of the monitored workflow, which every per-workflow
     * route is built on.
     */
    static String w;
    /** Pages fetched while the workflow ran. */
    static final Map<String, String> during = new HashMap<>();

    /** Runs a workflow whose transform holds its records until the pages of the run are fetched. */
    @BeforeClass
    public static void runWorkflow() throws Exception {
        File in = tmp.newFile("in.txt");
        Files.write(in.toPath(), "a b c\n".getBytes(StandardCharsets.UTF_8));
        BehindLicence.initialize(new SimulationConfig(2));
        port = ServerUtils.getPort();
        final Workflow workflow = new Workflow("Monitored");
        FileResourceReader<Long, String> reader = workflow.add(new FileResourceReader<Long, String>(in.getPath()));
        Transform<Long, String, String, Integer> hold = workflow.add(new Transform<Long, String, String, Integer>() {
            @Override
            protected void apply(Long offset, String word, Flow flow) throws IOException {
                entered.countDown();
                try {
                    // The result of await is ignored, so if release never comes each apply still
                    // returns after 30 seconds.
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });
        reader.out().bind(hold.in());
        w = "/workflows/" + workflow.getId();
        // A one-element array carries the exception out of the lambda, which can only capture
        // effectively final locals; it is rethrown after the join.
        final Exception[] failure = new Exception[1];
        Thread run = new Thread(() -> {
            try {
                workflow.execute();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        run.start();
        try {
            // Waiting for entered proves the workflow is running before any page is fetched, and
            // the assertion fails if no record arrives within 30 seconds.
            assertTrue(entered.await(30, TimeUnit.SECONDS));
            // Each call to get also asserts status 200, so a page that fails during the run makes
            // the whole class setup fail.
            for (String path : new String[] {"/", "/data", "/workflows/current/metric", w + "/view", w + "/flowlets/1/view"})
                during.put(path, get(path, 200));
        } finally {
            // The release is in finally so the transform lets go even when a fetch fails, and the
            // run thread can end.
            release.countDown();
        }
        // The join is bounded at 30 seconds; if the thread is still running, failure[0] is still
        // null and setup goes on.
        run.join(30000);
        if (failure[0] != null) throw failure[0];
    }

    @AfterClass
    public static void shutdown() throws Exception {
        YITA.shutdown();
        // the server stops with the instance
        try {
            // After shutdown the connection attempt must throw ConnectException, which the empty
            // catch takes; any answer at all reaches fail.
            new URL("http://127.0.0.1:" + port + "/data").openConnection().getInputStream().close();
            fail("still serving after shutdown");
        } catch (ConnectException e) {
        }
    }

    static String get(String path, int status) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        assertEquals(path, status, c.getResponseCode());
        // HttpURLConnection's getInputStream throws for status 400 and above, so the body of an
        // error is read from the error stream instead.
        try (InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void viewsRender() throws Exception {
        String id = YITA.getInstance().getYitaInstanceID();
        // The kill link on the home page carries this instance's id as jobid.
        assertTrue(during.get("/").contains("<a href=\"/kill?graceful=true&jobid=" + id + "\">"));
        assertTrue(during.get("/").contains("<a href=\"/data\">"));
        assertTrue(during.get(w + "/view").contains("Monitored</h1>"));
        assertTrue(during.get(w + "/flowlets/1/view").contains("<a href=\"" + w + "/flowlets/1/partitions/metric\">"));
        String workflow = get(w + "/view", 200);
        // Flowlet 0 is the FileReader, and its row links to its own view.
        assertTrue(workflow.contains("<a href=\"" + w + "/flowlets/0/view\">0</a></td>\n    <td>FileReader</td>"));
        // Both flowlets have 8 partitions, numbered 0 to 7, so 7 is the last row; partition 8 is
        // one of the 400 cases below.
        assertTrue(get(w + "/flowlets/0/view", 200).contains("<tr><td>7</td><td>"));
        assertTrue(get("/yita.css", 200).contains("body"));
    }

    @Test
    public void xmlRoutesAnswerDuringAndAfterTheRun() throws Exception {
        // During the run the metric shows finished as false and endTimeEpoch as 0, while the same
        // routes after the run show the finished workflow.
        assertTrue(during.get("/workflows/current/metric").contains("<finished>false</finished>"));
        assertTrue(during.get("/data").contains("<endTimeEpoch>0</endTimeEpoch><duration>"));
        assertTrue(get("/data", 200).contains("<name>Monitored</name>"));
        assertTrue(get(w + "/metric", 200).contains("<finished>true</finished><flowletNum>2</flowletNum>"));
        assertTrue(get(w + "/flowlets/metric", 200).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><flowletMetrics><flowletMetric>"));
        assertTrue(get(w + "/flowlets/1/metric", 200).contains("<id>1</id><partitionNum>8</partitionNum>"));
        assertTrue(get(w + "/flowlets/1/partitions/metric", 200).contains("<partitionMetrics><partitionMetric>"));
        assertTrue(get(w + "/flowlets/1/partitions/7/metric", 200).contains("<id>7</id>"));
        assertTrue(get(w + "/info", 200).contains("<workflowInfo><flowletNum>2</flowletNum>"));
        assertTrue(get(w + "/flowlets/info", 200).contains("<name>FileReader</name><partitionNum>8</partitionNum><pushDependent>1</pushDependent>"));
        assertTrue(get(w + "/flowlets/1/info", 200).contains("<pushDependency>0</pushDependency>"));
        assertTrue(get(w + "/flowlets/1/partitions/info", 200).contains("<partitionInfos><partitionInfo>"));
        assertTrue(get(w + "/flowlets/1/partitions/7/info", 200).contains("<id>7</id></partitionInfo>"));
    }

    @Test
    public void aMissingIdAnswers400WithResponseError() throws Exception {
        // During the run this route answered 200, but once the run has ended there is no current
        // workflow, so it answers 400 with a responseError body.
        assertTrue(get("/workflows/current/metric", 400).endsWith("<responseError><message>No workflow is running</message><statusCode>400</statusCode></responseError>"));
        // Each path names an id out of range: workflow 99, flowlet 9 when only 0 and 1 exist, or
        // partition 8 when only 0 to 7 exist.
        for (String p : new String[] {"/workflows/99/metric", w + "/flowlets/9/metric", w + "/flowlets/1/partitions/8/metric",
                "/workflows/99/flowlets/metric", w + "/flowlets/9/partitions/metric", "/workflows/99/info",
                "/workflows/99/flowlets/info", w + "/flowlets/9/info", w + "/flowlets/9/partitions/info", w + "/flowlets/1/partitions/8/info"})
            assertTrue(p, get(p, 400).contains("<statusCode>400</statusCode></responseError>"));
    }

    @Test
    public void controlRoutes() throws Exception {
        String id = YITA.getInstance().getYitaInstanceID();
        assertEquals(YitaForMaster.getInstance().getServer().getPort(), port);
        assertTrue(get("/headers", 200).contains("Host: 127.0.0.1:" + port + "\n"));
        // Heartbeat and kill answer 200 in both cases, and only the body says whether the jobid
        // matched the instance id.
        assertEquals("result=ok", get("/heartbeat?jobid=" + id, 200));
        assertEquals("result=fail", get("/heartbeat?jobid=other", 200));
        assertEquals("result=fail", get("/kill?graceful=true&jobid=other", 200));
        assertEquals("result=ok", get("/kill?graceful=true&jobid=" + id, 200));
        // A graceful kill with the matching id sets the server's shutdown flag.
        assertTrue(YitaForMaster.getInstance().getServer().shouldShutdown());
    }

    @Test
    public void infoOfAnUnwatchedWorkflowHoldsItsDurations() throws Exception {
        File in = tmp.newFile("quiet.txt");
        Files.write(in.toPath(), "a b c\n".getBytes(StandardCharsets.UTF_8));
        // A second workflow on the same instance, whose pages are fetched only after execute
        // returns.
        Workflow quiet = new Workflow("Quiet");
        FileResourceReader<Long, String> reader = quiet.add(new FileResourceReader<Long, String>(in.getPath()));
        Transform<Long, String, String, Integer> pass = quiet.add(new Transform<Long, String, String, Integer>() {
            @Override
            protected void apply(Long offset, String word, Flow flow) {
            }
        });
        reader.out().bind(pass.in());
        // nothing asks for the metrics while it runs
        quiet.execute();
        String info = get("/workflows/" + quiet.getId() + "/flowlets/info", 200);
        assertTrue(info.contains("<name>FileReader</name>"));
        // Durations must be recorded even when no one fetched metrics during the run, so no
        // flowlet may report -1.
        assertFalse(info, info.contains("<durationMillis>-1</durationMillis>"));
    }
}
