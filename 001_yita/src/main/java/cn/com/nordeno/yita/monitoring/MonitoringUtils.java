/*
 * Client for a central monitoring server. Configuration supplies its enabled flags, host and port,
 * and each call builds an http URL from them. register and unregister send job lifecycle events as
 * GET query strings. registerHistory POSTs marshalled history stats and returns the URL the server
 * answers with, and the job list calls unmarshal an AppList straight from the server. When the
 * matching enable flag is off, no request is made and the methods return success, true, an empty
 * string or null respectively.
 */
package cn.com.nordeno.yita.monitoring;

import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.conf.Configuration;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoringUtils {
    public static final String PORT_CONFIG = "monitoring.server.port";
    public static final String SERVER_ENABLED = "monitoring.server.enabled";
    public static final String SERVER_HOST = "monitoring.server.address";
    public static final boolean DEFAULT_SERVER_ENABLED = false;
    public static final String DEFAULT_SERVER_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 9999;

    /**
     * Separate switch for registerHistory; the history upload still uses the monitoring host and
     * port keys.
     */
    public static final String HISTORY_SERVER_ENABLED = "history.server.enabled";
    public static final boolean HISTORY_DEFAULT_SERVER_ENABLED = false;

    static final Logger logger = LoggerFactory.getLogger(MonitoringUtils.class);

    public static int getServerPort(Configuration conf) {
        return conf.getInt(PORT_CONFIG, DEFAULT_PORT);
    }

    public static String getServerUrl(Configuration conf) {
        String host = conf.getString(SERVER_HOST, DEFAULT_SERVER_HOST);
        int port = conf.getInt(PORT_CONFIG, DEFAULT_PORT);

        return "http://" + host + ":" + port;
    }

    public static boolean isServerEnabled(Configuration conf) {
        return conf.getBoolean(SERVER_ENABLED, DEFAULT_SERVER_ENABLED);
    }

    /**
     * Reports a job start. When enabled, it sends a GET to /register with the job ID, the current
     * time in milliseconds, the user.name property, host, port, tracking URL and name, and
     * unmarshals the reply as HornRegistrationResponse. When disabled, it returns success without
     * a call. A URL or JAXB failure becomes YitaException.
     */
    public static HornRegistrationResponse register(Configuration conf, String jobid, String appName, String host, int port, String trackingUrl) throws YitaException {
        HornRegistrationResponse response = new HornRegistrationResponse();
        // Starts as failure and is replaced by the server's reply, or switched to success when
        // registration is disabled.
        response.success = false;

        if (conf.getBoolean(SERVER_ENABLED, DEFAULT_SERVER_ENABLED)) {
            String serverHost = conf.getString(SERVER_HOST, DEFAULT_SERVER_HOST);

            int serverPort = conf.getInt(PORT_CONFIG, DEFAULT_PORT);

            StringBuilder sb = new StringBuilder();
            sb.append("/register?");
            sb.append("jobid=");
            sb.append(jobid);
            sb.append("&start=");
            sb.append(System.currentTimeMillis());
            sb.append("&user=");
            sb.append(System.getProperty("user.name"));
            sb.append("&host=");
            sb.append(host);
            sb.append("&port=");
            sb.append(port);
            sb.append("&trackingurl=");
            // Encoded because the tracking URL itself contains characters such as ':' and '/'.
            sb.append(encodeQueryValue(trackingUrl));
            sb.append("&name=");
            sb.append(encodeQueryValue(appName));
            String url = sb.toString();
            try {
                URL callUrl = new URL("http", serverHost, serverPort, url);
                try {
                    JAXBContext jaxbContext = JAXBContext.newInstance(HornRegistrationResponse.class);
                    // JAXB opens the URL itself, so network errors surface here as JAXBException.
                    response = (HornRegistrationResponse) jaxbContext.createUnmarshaller().unmarshal(callUrl);
                } catch (JAXBException e) {
                    throw new YitaException("Could not register with tracker", e);
                }
            } catch (MalformedURLException e) {
                throw new YitaException("Could not register with tracker", e);
            }
        } else {
            response.success = true;
        }
        return response;
    }

    /**
     * Reports a job end with its end time, state in toString form, message and tracking URL. A
     * malformed URL is logged and returns false, while a failed request throws YitaException;
     * disabled or successful calls return true.
     */
    public static boolean unregister(Configuration conf, String jobid, AppState appState, String message, String trackingUrl) throws YitaException {

        if (conf.getBoolean(SERVER_ENABLED, DEFAULT_SERVER_ENABLED)) {
            String serverHost = conf.getString(SERVER_HOST, DEFAULT_SERVER_HOST);

            int serverPort = conf.getInt(PORT_CONFIG, DEFAULT_PORT);
            StringBuilder sb = new StringBuilder();
            sb.append("/unregister?");
            sb.append("jobid=");
            sb.append(jobid);
            sb.append("&end=");
            sb.append(System.currentTimeMillis());
            sb.append("&state=");
            sb.append(appState);
            sb.append("&message=");
            sb.append(encodeQueryValue(message));
            sb.append("&trackingurl=");
            sb.append(encodeQueryValue(trackingUrl));
            String url = sb.toString();
            URL callUrl;
            try {
                callUrl = new URL("http", serverHost, serverPort, url);
            } catch (MalformedURLException e) {
                logger.warn("Could not unregister with tracker", e);
                return false;
            }
            try (InputStream in = (InputStream) callUrl.openConnection().getContent()) {
                // The reply body is read fully and discarded; only the request matters.
                IOUtils.toString(in);
            } catch (IOException e) {
                throw new YitaException("Could not unregister with tracker", e);
            }
        }
        return true;
    }

    /**
     * Uploads history stats as XML by POST to /registerhistory and turns the reply into an
     * absolute URL. Returns "" when disabled or when marshalling, I/O or building the result URL
     * fails, and null only when the request URL itself is malformed.
     */
    public static String registerHistory(Configuration conf, AppHistoryStats stats) {
        String historyUrl = "";
        if (conf.getBoolean(HISTORY_SERVER_ENABLED, HISTORY_DEFAULT_SERVER_ENABLED)) {
            String serverHost = conf.getString(SERVER_HOST, DEFAULT_SERVER_HOST);
            int serverPort = conf.getInt(PORT_CONFIG, DEFAULT_PORT);
            String url = "/registerhistory";
            URL callUrl;
            try {
                callUrl = new URL("http", serverHost, serverPort, url);
            } catch (MalformedURLException e) {
                logger.warn("Could not register with history server", e);
                return null;
            }


            StringWriter sw = new StringWriter();
            try {
                JAXBContext jaxbContext = JAXBContext.newInstance(AppHistoryStats.class);
                jaxbContext.createMarshaller().marshal(stats, sw);

                try {
                    // Content-Length is taken from the UTF-8 bytes rather than the character
                    // count, so it matches what is written.
                    byte[] data = sw.toString().getBytes(Charset.forName("UTF-8"));
                    int length = data.length;
                    HttpURLConnection con = (HttpURLConnection)  callUrl.openConnection();
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "text/xml");
                    con.setRequestProperty( "charset", "utf-8");
                    con.setRequestProperty( "Content-Length", Integer.toString(length));

                    try(DataOutputStream os = new DataOutputStream(con.getOutputStream()) ) {
                        os.write(data);
                        String historyPath;
                        // Read after the write; the reply body is a path on the history server.
                        try (InputStream in = (InputStream) con.getContent()) {
                            historyPath = IOUtils.toString(in);
                        }
                        if (historyPath != null) {
                            try {
                                historyUrl = new URL("http", serverHost, serverPort, historyPath).toString();
                            } catch (MalformedURLException e) {
                                logger.warn("Could not create history URL", e);
                            }
                        }
                    }
                } catch (IOException e) {
                    logger.warn("Could not register with history server", e);
                }
            } catch (JAXBException e) {
                logger.warn("Could not serialize job stats", e);
            }
        }
        return historyUrl;
    }

    /**
     * String.valueOf turns null into the text "null", so a null value is sent as that word. UTF-8
     * is always supported by Java, so the IllegalStateException branch is not reached in practice.
     * Example: "a b/c" becomes "a+b%2Fc".
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<AppInfo> getRunningJobs(Configuration conf) throws YitaException {
        return fetchJobList(conf, "/runningjobs");
    }

    public static List<AppInfo> getCompleteJobs(Configuration conf) throws YitaException {
        return fetchJobList(conf, "/completejobs");
    }

    public static List<AppInfo> getAllJobs(Configuration conf) throws YitaException {
        return fetchJobList(conf, "/alljobs");
    }

    /**
     * Appends the command path to the configured server and unmarshals an AppList. Returns null
     * when the server is disabled or the URL is malformed; a fetch or parse failure throws
     * YitaException.
     */
    private static List<AppInfo> fetchJobList(Configuration conf, String command) throws YitaException {
        List<AppInfo> jobs = null;
        if (conf.getBoolean(SERVER_ENABLED, DEFAULT_SERVER_ENABLED)) {
            String serverHost = conf.getString(SERVER_HOST, DEFAULT_SERVER_HOST);

            int serverPort = conf.getInt(PORT_CONFIG, DEFAULT_PORT);

            StringBuilder sb = new StringBuilder();
            sb.append(command);
            String url = sb.toString();
            URL callUrl;
            try {
                callUrl = new URL("http", serverHost, serverPort, url);
            } catch (MalformedURLException e) {
                logger.warn("Could not retrieve job list from tracker", e);
                return null;
            }
            AppList appList;
            try {
                JAXBContext jaxbContext = JAXBContext.newInstance(AppList.class);
                appList = (AppList) jaxbContext.createUnmarshaller().unmarshal(callUrl);
            } catch (JAXBException e) {
                throw new YitaException("Could not retrieve job list from tracker", e);
            }
            jobs = appList.getApps();
        }
        return jobs;
    }

}
