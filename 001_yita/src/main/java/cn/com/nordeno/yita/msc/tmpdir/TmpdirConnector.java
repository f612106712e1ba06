/*
 * Implements both connector roles on one directory of a Hadoop FileSystem, so master and slaves
 * share state only through files. Setters go through write, and getters first poll in await until
 * the file exists, so a slave may ask before the master has written. Barriers such as ready,
 * sync-<name> and done-<id> go through arriveAndAwait, and job files are placed through job(). The
 * job ID counter lives in memory and is never written to the directory.
 */
package cn.com.nordeno.yita.msc.tmpdir;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.PollingListener;
import cn.com.nordeno.yita.msc.SlaveInstruction;
import cn.com.nordeno.yita.msc.spi.MasterConnector;
import cn.com.nordeno.yita.msc.spi.SlaveConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;

/**
 * Master and slave connector over files. A value is a file written aside and renamed into place;
 * a latch or barrier is a folder in which each arriving party leaves one empty file, and the
 * parties wait until the folder holds as many files as there are parties. Job files live in
 * {@code job-<id>}, which cleanup removes; the end-of-job folder {@code done-<id>} stays, since
 * slaves may still be counting in it when the master moves on.
 */
@InterfaceAudience.Private
public final class TmpdirConnector implements MasterConnector, SlaveConnector {

    /**
     * Prefix of the per-slave host files; getSlaveHosts reads the slave id from the text after it,
     * e.g. slave-host-3 gives 3.
     */
    private static final String SLAVE_HOST = "slave-host-";

    private final Path directory;

    /**
     * Milliseconds slept between checks in every polling loop.
     */
    private final long pollingInterval;

    private final FileSystem fs;

    /** Only the master hands out job IDs. */
    private final AtomicInteger nextJobID = new AtomicInteger(0);

    TmpdirConnector(Path directory, long pollingInterval) throws IOException {
        this.directory = directory;
        this.pollingInterval = pollingInterval;
        // The file system is chosen from the path's scheme, using a configuration that also loads
        // the HDFS resource files.
        this.fs = directory.getFileSystem(new HdfsConfiguration());
    }

    @Override
    public void initialize() throws Exception {
        fs.mkdirs(directory);
    }

    @Override
    public String getMasterHost() throws Exception {
        return read(new Path(directory, "master-host"));
    }

    @Override
    public void setMasterHost(String host) throws Exception {
        write(new Path(directory, "master-host"), host);
    }

    @Override
    public void setSlaveCount(int slaveCount) throws Exception {
        if (slaveCount <= 0)
            throw new IllegalArgumentException("illegal slave count: " + slaveCount);
        write(new Path(directory, "slave-count"), String.valueOf(slaveCount));
    }

    @Override
    public int getSlaveCount(PollingListener listener) throws Exception {
        Path path = new Path(directory, "slave-count");
        // Blocks until the master has written the count, calling the listener on each poll.
        await(path, listener);
        return Integer.parseInt(read(path));
    }

    /**
     * A null host (a slave on the master's machine in local mode) is kept as an empty file and read
     * back as null.
     */
    @Override
    public void setSlaveHost(int slaveId, String host) throws Exception {
        write(new Path(directory, SLAVE_HOST + slaveId), host == null ? "" : host);
    }

    @Override
    public String[] getSlaveHosts() throws Exception {
        // The array is sized by the number of host files and each file's id is used as its index,
        // so ids must run from 0 to n-1 without gaps; slave-host-0 and slave-host-1 give an array
        // of length 2.
        FileStatus[] files = fs.globStatus(new Path(directory, SLAVE_HOST + "*"));
        String[] hosts = new String[files.length];
        for (FileStatus file : files) {
            String host = read(file.getPath());
            hosts[Integer.parseInt(file.getPath().getName().substring(SLAVE_HOST.length()))] = host.isEmpty() ? null : host;
        }
        return hosts;
    }

    @Override
    public int getAndIncrementNextJobID() {
        return nextJobID.getAndIncrement();
    }

    @Override
    public int getNextJobID() {
        return nextJobID.get();
    }

    @Override
    public void waitSlavesReady(int slaveCount, PollingListener listener) throws Exception {
        // Master and every slave leave a file in the same ready folder, hence slaveCount + 1
        // parties: with 3 slaves each caller waits for 4 files.
        arriveAndAwait(new Path(directory, "ready"), slaveCount + 1, listener);
    }

    @Override
    public void notifyMasterAndWaitSlavesReady(int slaveCount, PollingListener listener) throws Exception {
        arriveAndAwait(new Path(directory, "ready"), slaveCount + 1, listener);
    }

    @Override
    public void setAllocationData(int jobID, ByteBuffer payload) throws Exception {
        // duplicate leaves the caller's position and limit untouched while the remaining bytes are
        // copied out.
        ByteBuffer data = payload.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        write(new Path(job(jobID), "allocation"), bytes);
    }

    @Override
    public ByteBuffer getAllocationData(int jobID) throws Exception {
        Path path = new Path(job(jobID), "allocation");
        await(path, PollingListener.NOOP);
        try (InputStream in = fs.open(path)) {
            return ByteBuffer.wrap(IOUtils.toByteArray(in));
        }
    }

    @Override
    public void setSlaveInstruction(int jobID, int slaveCount, SlaveInstruction instruction, PollingListener listener) throws Exception {
        // Stored as the instruction's code text, which getSlaveInstruction turns back through
        // SlaveInstruction.forCode.
        write(new Path(job(jobID), "instruction"), instruction.code());
    }

    @Override
    public SlaveInstruction getSlaveInstruction(int jobID, int slaveCount, PollingListener listener) throws Exception {
        Path path = new Path(job(jobID), "instruction");
        await(path, listener);
        return SlaveInstruction.forCode(read(path));
    }

    /**
     * Only the first caller for a job gets true.
     */
    @Override
    public boolean notifySlaveExceptionThrown(int jobID) throws Exception {
        // createNewFile returns false when the file already exists, so the creation itself decides
        // which caller wins.
        return fs.createNewFile(new Path(job(jobID), "exception"));
    }

    @Override
    public boolean isSlaveExceptionThrown(int jobID) throws Exception {
        return fs.exists(new Path(job(jobID), "exception"));
    }

    @Override
    public void notifyGracefulShutdownRequested(int jobID) throws Exception {
        fs.createNewFile(new Path(job(jobID), "graceful-shutdown"));
    }

    @Override
    public boolean isGracefulShutdownRequested(int jobID) throws Exception {
        return fs.exists(new Path(job(jobID), "graceful-shutdown"));
    }

    @Override
    public void synchronize(int jobID, int participantCount, String name) throws Exception {
        // Each name gets its own folder inside the job folder, so separate sync points never share
        // counts and cleanup(jobID) removes them.
        arriveAndAwait(new Path(job(jobID), "sync-" + name), participantCount, PollingListener.NOOP);
    }

    @Override
    public void waitCurrentJobTermination(int jobID, int participantCount, PollingListener listener) throws Exception {
        arriveAndAwait(new Path(directory, "done-" + jobID), participantCount, listener);
    }

    @Override
    public void cleanup(int jobID) throws Exception {
        fs.delete(job(jobID), true);
    }

    @Override
    public void cleanup() throws Exception {
        // Deletes everything, including the done-<id> folders that cleanup(jobID) leaves in place.
        fs.delete(directory, true);
    }

    private Path job(int jobID) {
        return new Path(directory, "job-" + jobID);
    }

    private void await(Path path, PollingListener listener) throws Exception {
        while (!fs.exists(path)) {
            // The listener runs before each sleep, once for every failed check.
            listener.onPoll();
            Thread.sleep(pollingInterval);
        }
    }

    private void arriveAndAwait(Path folder, int parties, PollingListener listener) throws Exception {
        // A random name makes each arrival a distinct file, so concurrent parties never overwrite
        // each other's marker.
        fs.create(new Path(folder, UUID.randomUUID().toString())).close();
        // Counts every entry in the folder, so the wait ends once at least the given number of
        // files exist.
        while (fs.listStatus(folder).length < parties) {
            listener.onPoll();
            Thread.sleep(pollingInterval);
        }
    }

    private String read(Path path) throws Exception {
        // Every read first waits until a writer has renamed the file into place.
        await(path, PollingListener.NOOP);
        try (InputStream in = fs.open(path)) {
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    private void write(Path path, String value) throws IOException {
        write(path, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Readers see the file only once it is whole. */
    private void write(Path path, byte[] bytes) throws IOException {
        // The leading dot and random suffix keep concurrent writers from sharing a temporary file
        // and keep it out of the slave-host-* glob.
        Path aside = new Path(path.getParent(), "." + path.getName() + "." + UUID.randomUUID());
        try (OutputStream out = fs.create(aside)) {
            out.write(bytes);
        }
        // A rename onto an existing file can return false, so the old file is deleted and the
        // rename is tried once more; a second failure becomes an IOException.
        if (!fs.rename(aside, path)) {
            fs.delete(path, false);
            if (!fs.rename(aside, path))
                throw new IOException("cannot rename " + aside + " to " + path);
        }
    }
}
