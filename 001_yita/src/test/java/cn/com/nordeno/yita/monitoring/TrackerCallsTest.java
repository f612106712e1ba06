/*
 * Exercises the monitoring calls end to end against a Tracker started in the test JVM on a free
 * port. A Configuration points MonitoringUtils at that tracker, and a ResourceMonitorClient
 * registers the simulated master. ControlIpc then finds that master, pings it, stops it and is
 * refused by it, using the appId or uid the registration produced. The first test also checks
 * history registration after YITA.shutdown and the completed-job listing once the client
 * unregisters. The second checks that a name and a failure message of several words come back
 * intact. Each test stops its tracker in a finally block, so a failed assertion does not leave the
 * port bound.
 */
package cn.com.nordeno.yita.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaForMaster;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.examples.WordCount;
import cn.com.nordeno.yita.sim.SimulationConfig;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.tracker.Tracker;

/** MonitoringUtils and ControlIpc against the tracker stand-in, with a master behind the licence. */
public class TrackerCallsTest {

    /**
     * A fresh folder per test; the first test writes its WordCount input and output under it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void registersControlsAndRecordsAJob() throws Exception {
        // Port 0 lets the Tracker pick a free port; getPort() reads back the bound one, which the
        // configuration then carries so every MonitoringUtils and ControlIpc call below reaches
        // this tracker.
        Tracker tracker = new Tracker("127.0.0.1", 0);
        Configuration conf = new Configuration();
        conf.set(MonitoringUtils.SERVER_ENABLED, "true");
        conf.set(MonitoringUtils.SERVER_HOST, "127.0.0.1");
        conf.set(MonitoringUtils.PORT_CONFIG, String.valueOf(tracker.getPort()));
        // History must be enabled for YITA.shutdown and registerHistory to produce the history
        // URLs the later assertions fetch.
        conf.set(MonitoringUtils.HISTORY_SERVER_ENABLED, "true");
        File in = tmp.newFile("in.txt");
        Files.write(in.toPath(), "a b a\n".getBytes(StandardCharsets.UTF_8));
        try {
            // The test's configuration goes into the simulation, so the master uses the same
            // tracker settings as the test's own calls; this must come before the YITA and
            // YitaForMaster lookups below.
            BehindLicence.initialize(new SimulationConfig(2).configuration(conf));
            String uid = YITA.getInstance().getYitaInstanceID();
            MasterServer server = YitaForMaster.getInstance().getServer();
            // what HornMaster.register does with the master's server
            ResourceMonitorClient client = new ResourceMonitorClient(conf, uid, "tracked");
            // Registration carries the master's host, server port and tracking URL; the returned
            // appId is the first key findRunningJob is queried with.
            HornRegistrationResponse reg = client.register("127.0.0.1", server.getPort(), server.getTrackingUrl());
            assertTrue(reg.success);
            try {
                WordCount.run(in.getPath(), new File(tmp.getRoot(), "out").getPath());

                // The job is looked up by appId here and by uid below; both must give the same
                // entry, and its ipcPort must be the master server's port for ping, stop and kill
                // to reach this master.
                AppInfo job = ControlIpc.findRunningJob(conf, reg.appId);
                assertEquals(uid, job.uid);
                assertEquals(server.getPort(), job.ipcPort);
                assertEquals(job.id, ControlIpc.findRunningJob(conf, uid).id);
                assertTrue(ControlIpc.ping(job));
                // the master's /jobs sends the browser on to the tracker's list
                String jobs = IOUtils.toString(new URL("http://127.0.0.1:" + server.getPort() + "/jobs"), StandardCharsets.UTF_8);
                assertTrue(jobs.contains("<td>" + reg.appId + "</td>") && jobs.contains(">tracked</a>"));
                // The stop request goes through ControlIpc to the master, which must then report
                // shouldShutdown.
                assertTrue(ControlIpc.stop(job));
                assertTrue(server.shouldShutdown());
                job.uid = "another";   // the master refuses, and stays up
                // Only the uid in the local AppInfo was changed, so the failed ping and kill show
                // the master compares the uid it is sent, not just the port it is reached on.
                assertFalse(ControlIpc.ping(job));
                assertFalse(ControlIpc.kill(job));
            } finally {
                YITA.shutdown();   // registers the run's history
            }
            // registerHistory returns the URL the stats were stored under; fetching it must give
            // XML naming the WordCount job.
            String history = MonitoringUtils.registerHistory(conf, Stats.getInstance().getAppHistoryStats());
            assertTrue(history.endsWith("/history/2"));   // the first came from YITA.shutdown
            assertTrue(IOUtils.toString(new URL(history), StandardCharsets.UTF_8).contains("<name>WordCount</name>"));
            // Unregistering moves the job from running to complete; the checks below expect
            // getRunningJobs to return null rather than an empty list, and the single completed
            // entry to hold FINISHED and this history URL.
            assertTrue(client.unregister(AppState.FINISHED, "SUCCEEDED", history));

            assertNull(MonitoringUtils.getRunningJobs(conf));
            List<AppInfo> complete = MonitoringUtils.getCompleteJobs(conf);
            assertEquals(1, complete.size());
            assertEquals("FINISHED", complete.get(0).status);
            assertEquals(history, complete.get(0).url);
            // getAllJobs must list the same single job.
            assertEquals(complete.get(0).uid, MonitoringUtils.getAllJobs(conf).get(0).uid);
        } finally {
            // Stopped in finally so the tracker's port is released even when an assertion or the
            // simulation fails.
            tracker.stop();
        }
    }

    @Test
    public void unregistersAMessageOfSeveralWords() throws Exception {
        Tracker tracker = new Tracker("127.0.0.1", 0);
        Configuration conf = new Configuration();
        conf.set(MonitoringUtils.SERVER_ENABLED, "true");
        conf.set(MonitoringUtils.SERVER_HOST, "127.0.0.1");
        conf.set(MonitoringUtils.PORT_CONFIG, String.valueOf(tracker.getPort()));
        try {
            // No simulation runs here: the client registers port 1 and a URL nothing serves, so
            // only the tracker's storage of the name and message is tested.
            ResourceMonitorClient client = new ResourceMonitorClient(conf, "uid-1", "word count");
            assertTrue(client.register("127.0.0.1", 1, "http://127.0.0.1:1/").success);
            // The message holds spaces, a colon and an ampersand, and must come back unchanged
            // from getCompleteJobs, as must the name with its space.
            assertTrue(client.unregister(AppState.FAILED, "slave 1 failed: disk full & retried", "http://127.0.0.1:1/"));
            AppInfo job = MonitoringUtils.getCompleteJobs(conf).get(0);
            assertEquals("word count", job.name);
            assertEquals("slave 1 failed: disk full & retried", job.message);
        } finally {
            tracker.stop();
        }
    }
}
