/*
 * Applies one allocation reply to an HDFS reader partition: a leading int 1 sets the partition's
 * finished flag, otherwise source ID, offset, length and file size are read and added as a new
 * fragment.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.file.FileFragmentInfo;
import cn.com.nordeno.yita.resource.hdfs.HdfsResourceReader;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class HdfsReceiveBlockTask
        extends MessageTask {

    static final Logger LOG = LoggerFactory.getLogger(HdfsReceiveBlockTask.class);

    ByteBuffer payload = null;

    HdfsResourceReader.HdfsResourceReaderPartition readerPartition;

    public HdfsReceiveBlockTask(PartitionRuntime runtime, byte[] data) {
        super("HdfsReceiveBlockTask", runtime);
        if (data == null) {
            throw new NullPointerException("data is null");
        }

        // Fails at construction, not at run time, when the target partition is not an
        // HdfsResourceReaderPartition.
        Partition part = runtime.getPartition();
        if (part instanceof HdfsResourceReader.HdfsResourceReaderPartition) {
            this.readerPartition = (HdfsResourceReader.HdfsResourceReaderPartition) part;
        } else {
            throw new IllegalArgumentException("not HdfsResourceReaderPartition");
        }

        payload = ByteBuffer.wrap(data);
    }

    @Override
    protected int runTask(CommitBatch batch) throws YitaException, InterruptedException {
        // Reads in the order the allocation reply is written: an int flag, an int source ID, then
        // offset, length and file size as longs.
        boolean isFinal = (payload.getInt() == 1) ? true : false;
        if (isFinal) {
            readerPartition.setFinishedFlag(true);
        } else {
            int sourceId = payload.getInt();
            long offset = payload.getLong();
            long length = payload.getLong();
            long fileSize = payload.getLong();

            FileFragmentInfo fragmentInfo = new FileFragmentInfo(sourceId, offset, length, fileSize);
            // The fragment is handed to the reader partition, which takes it up in its own
            // processing.
            readerPartition.addFragment(fragmentInfo);
        }

        return 0;
    }
}
