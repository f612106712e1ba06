package stubs.tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the job tracker and history server that the master calls when
 * monitoring.server.enabled / history.server.enabled are set (monitoring/MonitoringUtils,
 * monitoring/ControlIpc). It keeps what it is told in memory and answers the calls those classes
 * make: /register, /unregister, /registerhistory (POST), /runningjobs, /completejobs, /alljobs,
 * and the pages a user is sent to: /jobs and the history paths it hands out.
 * <p>
 * Run: {@code java -cp yita-tracker-stub.jar stubs.tracker.Tracker [port [address]]}
 * (default 9999 on 127.0.0.1, the master's defaults for monitoring.server.port/address).
 */
public final class Tracker {

    private final HttpServer server;
    /** uid (the YITA instance id) to the fields of the job's app element. */
    private final Map<String, Map<String, String>> jobs = new LinkedHashMap<>();
    private final List<String> histories = new ArrayList<>();

    public Tracker(String address, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String type = "text/xml";
        String body;
        if (path.equals("/register")) {
            Map<String, String> job = new LinkedHashMap<>();
            job.put("name", q.get("name"));
            job.put("id", "job_" + (jobs.size() + 1));
            job.put("uid", q.get("jobid"));
            job.put("status", "RUNNING");
            job.put("url", q.get("trackingurl"));
            job.put("startTimeEpoch", q.get("start"));
            job.put("ipcHost", q.get("host"));
            job.put("ipcPort", q.get("port"));
            jobs.put(q.get("jobid"), job);
            body = "<hornRegistrationResponse><appId>" + job.get("id") + "</appId><success>true</success></hornRegistrationResponse>";
        } else if (path.equals("/unregister")) {
            Map<String, String> job = jobs.get(q.get("jobid"));
            if (job != null) {
                job.put("status", q.get("state"));
                job.put("message", q.get("message"));
                job.put("endTimeEpoch", q.get("end"));
                if (q.get("trackingurl") != null && !q.get("trackingurl").isEmpty() && !"null".equals(q.get("trackingurl")))
                    job.put("url", q.get("trackingurl"));
            }
            type = "text/plain";
            body = job != null ? "ok" : "unknown job";
        } else if (path.equals("/registerhistory")) {
            try (InputStream in = x.getRequestBody()) {
                histories.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            type = "text/plain";
            body = "/history/" + histories.size();
        } else if (path.startsWith("/history/")) {
            body = histories.get(Integer.parseInt(path.substring("/history/".length())) - 1);
        } else if (path.equals("/runningjobs") || path.equals("/completejobs") || path.equals("/alljobs")) {
            StringBuilder sb = new StringBuilder("<appList>");
            for (Map<String, String> job : jobs.values()) {
                boolean running = "RUNNING".equals(job.get("status"));
                if (path.equals("/alljobs") || running == path.equals("/runningjobs")) {
                    sb.append("<app>");
                    for (Map.Entry<String, String> e : job.entrySet())
                        if (e.getValue() != null)
                            sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                                    .append("</").append(e.getKey()).append('>');
                    sb.append("</app>");
                }
            }
            body = sb.append("</appList>").toString();
        } else if (path.equals("/jobs")) {
            type = "text/html";
            StringBuilder sb = new StringBuilder("<html><body><h1>Jobs</h1><table>");
            for (Map<String, String> job : jobs.values())
                sb.append("<tr><td>").append(escape(job.get("id"))).append("</td><td><a href=\"")
                        .append(escape(String.valueOf(job.get("url")))).append("\">").append(escape(String.valueOf(job.get("name"))))
                        .append("</a></td><td>").append(escape(job.get("status"))).append("</td></tr>");
            body = sb.append("</table></body></html>").toString();
        } else {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        Tracker tracker = new Tracker(args.length > 1 ? args[1] : "127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 9999);
        System.out.println("tracker listening on port " + tracker.getPort());
    }
}
