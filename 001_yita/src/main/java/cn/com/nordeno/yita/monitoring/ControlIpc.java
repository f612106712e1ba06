/*
 * Sends control requests to a running application over plain HTTP at the ipcHost and ipcPort held
 * in its AppInfo. ping, kill and stop each build a URL through buildUrl, open a connection with a
 * 10-second connect and 100-second read timeout, and report success only when the whole response
 * body is exactly result=ok. Network errors are logged and turned into false rather than thrown,
 * and a null job returns false before any request. findRunningJob supplies the AppInfo to pass in,
 * taken from the list of running jobs.
 */
package cn.com.nordeno.yita.monitoring;

import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.conf.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlIpc {
    static final Logger logger = LoggerFactory.getLogger(ControlIpc.class);

    /**
     * ConnectException is caught before the general IOException; it is logged at debug level only
     * when its message is exactly Connection refused, and any other connect failure returns false
     * without logging.
     */
    public static boolean ping(AppInfo job) {
        if(job == null) {
            return false;
        }

        boolean alive = false;

        try {
            URL url = new URL(buildUrl(job, "/heartbeat?jobid=" + job.uid));
            URLConnection uc = url.openConnection();
            uc.setConnectTimeout(10000);
            uc.setUseCaches(false);
            uc.setReadTimeout(100000);

            try (InputStream is = uc.getInputStream()) {
                String result = IOUtils.toString(is);
                if(result.equals("result=ok"))
                    alive = true;
            }

        } catch (ConnectException e) {
            if("Connection refused".equals(e.getMessage())) {
                logger.debug("Ping connection refused", e);
            }
            alive = false;
        } catch (IOException e) {
            logger.debug("Ping failed", e);
            alive = false;
        }

        return alive;
    }

    public static boolean kill(AppInfo job) {
        if(job == null) {
            return false;
        }

        boolean result = false;
        try {
            // The graceful=false parameter is the only difference between this request and the one
            // stop sends.
            URL url = new URL(buildUrl(job, "/kill?graceful=false" +  "&jobid=" + job.uid));
            URLConnection  uc = url.openConnection();
            uc.setConnectTimeout(10000);
            uc.setUseCaches(false);
            uc.setReadTimeout(100000);

            try (InputStream is = uc.getInputStream()) {
                String responseMsg = IOUtils.toString(is);
                if(responseMsg.equals("result=ok")) {
                    result = true;
                }
            }
        } catch (IOException e) {
            logger.warn("Kill failed", e);
        }

        return result;
    }
    /**
     * Sends the same request as kill but with graceful=true, and logs Stop failed on an
     * IOException.
     */
    public static boolean stop(AppInfo job) {
        if(job == null) {
            return false;
        }

        boolean result = false;
        try {
            URL url = new URL(buildUrl(job, "/kill?graceful=true" +  "&jobid=" + job.uid));
            URLConnection uc = url.openConnection();
            uc.setConnectTimeout(10000);
            uc.setUseCaches(false);
            uc.setReadTimeout(100000);
            try (InputStream is = uc.getInputStream()) {
                String responseMsg = IOUtils.toString(is);
                if(responseMsg.equals("result=ok")) {
                    result = true;
                }
            }
        } catch (IOException e) {
            logger.warn("Stop failed", e);
        }
        return result;
    }

    /**
     * Returns the first running job whose id or uid equals jobId, or null when none matches or the
     * running-job list is null.
     */
    public static AppInfo findRunningJob(Configuration conf, String jobId) throws YitaException {
        List<AppInfo> jobs = MonitoringUtils.getRunningJobs(conf);
        if (jobs != null) {
            for (AppInfo job : jobs) {
                if(job.id.equals(jobId) || job.uid.equals(jobId))
                    return job;
            }
        }
        return null;
    }

    private static String buildUrl(AppInfo job, String urlWithoutHostname) {
        StringBuilder s = new StringBuilder();
        s.append("http://");
        s.append(job.ipcHost);
        s.append(":");
        s.append(job.ipcPort);
        s.append(urlWithoutHostname);
        return s.toString();
    }

}
