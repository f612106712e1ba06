/*
 * Waits for a file to appear on a Hadoop file system and then opens it. The path's file system is
 * resolved with a new HDFS configuration. If the file is missing, it is checked again after each
 * sleep until it exists, the deadline passes or the thread is interrupted. If it never shows up, a
 * FileNotFoundException reports the elapsed time; otherwise the caller gets the open stream and
 * must close it.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public final class PollOnInputStream {
    static final Logger LOG = LoggerFactory.getLogger(PollOnInputStream.class);

    /**
     * Package-level defaults, used when a caller passes zero or a negative interval or limit.
     */
    static long defaultIntervalMs = 250;
    static long defaultMaxMs = 60000;

    public static InputStream poll(Path path, long intervalMs, long maxMs) throws FileNotFoundException, IOException {
        FileSystem fs = path.getFileSystem(new HdfsConfiguration());

        long interval = (intervalMs > 0 ? intervalMs : defaultIntervalMs);
        long max = (maxMs > 0 ? maxMs : defaultMaxMs);

        if (!fs.exists(path)) {

            // Timing starts only when the file is missing; a file that already exists is opened at
            // once.
            long startMs = System.currentTimeMillis();
            long deadlineMs = startMs + max;

            LOG.debug("{}: polling file (remaining: {} ms)", path, max);

            // With the defaults the loop sleeps at most about 240 times (60000 / 250) before the
            // deadline.
            while (!fs.exists(path) && System.currentTimeMillis() < deadlineMs) {

                try {
                    Thread.sleep(interval);
                }
                catch (InterruptedException e) {

                    // Restores the interrupt flag and stops waiting; the existence check below
                    // still decides the outcome.
                    LOG.debug("{}: polling interrupted (remaining: {} ms)", path, max - (System.currentTimeMillis() - startMs), e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (!fs.exists(path)) {

                StringBuilder sb = new StringBuilder(path.toString());
                sb.append(": polling timedout after ");
                sb.append(System.currentTimeMillis() - startMs);
                sb.append(" milliseconds");
                String msg = sb.toString();
                throw new FileNotFoundException(msg);
            }
            else {
                LOG.debug("{}: file found (elapsed: {} ms)", path, System.currentTimeMillis() - startMs);
            }
        }
        LOG.debug("Polling found the file: " + path);
        FSDataInputStream fis = fs.open(path);
        LOG.debug("Polling opened the file: " + path);
        return fis;
    }
}
