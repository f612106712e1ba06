package cn.com.nordeno.yita.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Flowlets.Collect;
import cn.com.nordeno.yita.Flowlets.Numbers;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaForMaster;
import cn.com.nordeno.yita.sim.SimulationConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MasterServerTest {

    static HttpURLConnection get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    /** The master's web server answers while the instance runs and is gone after shutdown. */
    @Test
    public void theMasterServerRunsUntilShutdown() throws Exception {
        URL data;
        YitaForMaster master = BehindLicence.initialize(new SimulationConfig(2));
        try {
            Workflow workflow = new Workflow("served");
            Numbers numbers = workflow.add(new Numbers(10, 2));
            Collect sink = workflow.add(new Collect("served", 2));
            numbers.out().bind(sink.<String, Integer>in());
            workflow.execute();

            MasterServer server = master.getServer();
            assertTrue(server.getPort() > 0);
            data = new URL("http://127.0.0.1:" + server.getPort() + "/data");
            HttpURLConnection connection = get(data);
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(xml, xml.contains("served"));
            }
        } finally {
            YITA.shutdown();
        }
        try {
            get(data).getResponseCode();
            fail("still serving after shutdown");
        } catch (ConnectException e) {
        }
    }
}
