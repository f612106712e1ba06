/*
 * Supplies per-partition byte writers that write to files under one base output path, held in
 * outputFile. The base must be set through set or setPath before any writer begins, because begin
 * reads its path. Each Writer opens "<base>.partNNNN" lazily on begin and writes through a channel
 * wrapped around the stream. close flushes and closes the stream and resets both fields, so a
 * later begin opens the file again.
 */
package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.RecordWriter;
import cn.com.nordeno.yita.resource.bytes.ByteRecordWriter;
import cn.com.nordeno.yita.resource.bytes.ByteWriter;
import cn.com.nordeno.yita.resource.bytes.ByteWriterProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide an interface to Hadoop, under Hdfs.
 * 
 * <p>
 * All output files will be suffixed by a '.partNNNN' extension.
 * </p>
 * 
 * @param <K> type of object key
 * @param <V> type of object value
 */
@InterfaceAudience.Public
public class HdfsWriterProvider<K,V> extends HdfsProvider implements ByteWriterProvider<K,V> {
  static final Logger LOG = LoggerFactory.getLogger(HdfsWriterProvider.class);
	   
	//////////////////////////////
	// Constructor
	
	public HdfsWriterProvider() { 
	  super();
	  outputFile = null;
	}
	
	public HdfsWriterProvider(String path) throws IOException, IllegalArgumentException {
		super();
		set(path);
	}
	
	public HdfsWriterProvider(Configuration config) {
		super(config);
		outputFile = null;
	}

	public HdfsWriterProvider(Configuration config, String path) throws IOException, IllegalArgumentException {
		super(config);
		set(path);
	}
	
	//////////////////////////////
	// Start: output file manipulation

	HdfsOutputFile outputFile;
	
  @InterfaceAudience.Private
	public HdfsOutputFile setPath(Path path) throws IOException, IllegalArgumentException {
	  if( path == null )
      throw new IllegalArgumentException("Specified a null path");
	  // A null path is rejected before the output file is created. Each call replaces the previous
	  // output file.
	  outputFile = new HdfsOutputFile(path, getConfiguration(), 0);
	  return outputFile;
	}
	
	@InterfaceAudience.Private
	public HdfsOutputFile set(String path) throws IOException, IllegalArgumentException {
		return setPath(new Path(path));
	}
	
	@InterfaceAudience.Private
	public HdfsOutputFile getOutputFile() {
		return outputFile;
	}
	
	//////////////////////////////
  // ByteWriterProvider

  @Override
  @InterfaceAudience.Private
  public Writer newPartitionWriter(Partition partition) {
    return new Writer(partition.getId());
  }

  @Override
  public boolean isCompatibleRecordWriter(
      RecordWriter<ByteBuffer, K, V> recordWriter) {
    // Accepts only byte record writers. A null argument gives false, because instanceof is false
    // for null.
    if( !(recordWriter instanceof ByteRecordWriter<?, ?>) )
      return false;
    return true;
  }

  @InterfaceAudience.Private
  public final class Writer implements ByteWriter<K, V> {
    /**
     * "%04d" pads to at least four digits: partition 7 gives ".part0007", and partition 12345
     * gives ".part12345".
     */
    public static final String EXT_FORMAT = ".part%04d";

    final int partitionId;

    FSDataOutputStream outputStream = null;
    WritableByteChannel channel = null;

    private Writer(int partitionId) {

      // A negative ID is rejected because it would make a malformed part suffix.
      if (partitionId < 0)
        throw new IllegalArgumentException();

      this.partitionId = partitionId;
    }

    @Override
    public void begin() throws IOException {

      // Safe to call more than once: the stream is created only while no channel is open.
      if (channel == null) {
        LOG.trace("{}: partition {}: it begins...", getClass().getSimpleName(), partitionId);

        Path outPathPart = partitionPath(outputFile.getPath(), partitionId);
        
        // Create partition file
        outputStream = outputFile.createStream(outPathPart);

        // Create partition writable channel
        channel = Channels.newChannel(outputStream);
      }
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
      if (channel != null)
        return channel.write(buffer);

      // Returns -1 instead of throwing when begin has not opened a channel.
      return -1;
    }

    @Override
    public void close() throws IOException {
      
      LOG.trace("{}: partition {}: closing...", getClass().getSimpleName(), partitionId);
      
      try {
        if (outputStream != null) {
          // The nested finally closes the stream even when flush fails.
          try {
            outputStream.flush();
          } finally {
            outputStream.close();
          }
        }
        
        if (channel != null)
          channel.close();

      } finally {
        // The fields are reset even if closing throws, so the writer counts as closed and the next
        // begin creates a fresh stream.
        outputStream = null;
        channel = null;
      }
    }

    private Path partitionPath(Path outpathBase, int partitionId) {
      // Appends the suffix to the full base path, so "/out/result" with partition 3 becomes
      // "/out/result.part0003" in the same directory.
      StringBuilder pathFormat = new StringBuilder(outpathBase.toString());

      pathFormat.append(String.format(EXT_FORMAT,
                        partitionId));
      return new Path(pathFormat.toString());
    }
  }

}
