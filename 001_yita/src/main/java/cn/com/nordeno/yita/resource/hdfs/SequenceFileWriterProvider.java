package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.RecordWriter;
import cn.com.nordeno.yita.resource.tuple.Tuple;
import cn.com.nordeno.yita.resource.tuple.TupleRecordWriter;
import cn.com.nordeno.yita.resource.tuple.TupleWriter;
import cn.com.nordeno.yita.resource.tuple.TupleWriterProvider;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides {@link TupleWriter}'s that write {@link SequenceFile} data to HDFS
 * or POSIX depending on how the provider is configured.
 * <p>
 * To access a POSIX file, call setLocal first.
 * 
 * @see SequenceFile
 * 
 * @param <K> The key type
 * @param <V> The value type
 */
@InterfaceAudience.Public
public class SequenceFileWriterProvider<K, V> 
extends SequenceFileProvider implements TupleWriterProvider<K, V> {
	
	/** Partition number formatter */
	public static final String EXT_FORMAT = ".part%04d";
	
	/** Logger */
	static final Logger logger = LoggerFactory.getLogger(SequenceFileWriterProvider.class);
	
	/** Stores the output file object */
	HdfsOutputFile outputFile;
	
	/** Current compression type to use */
	SequenceFile.CompressionType compressionType = SequenceFile.CompressionType.NONE;
	
	/** Current compression codec to use */
	String compressionCodecName = "deflate";
	
	/**
	 * Default constructor. Use {@link #set(String)} to set a filename.
	 */
	public SequenceFileWriterProvider() {
		// A path must be set through set, setLocal or a path-taking constructor before the first
		// write or close, because both dereference outputFile.
		outputFile = null;
	}
	
	/**
	 * Set the output filename, including the URI scheme (e.g. hdfs://,
	 * file://).
	 * @see #set(String)
	 * @param filename
	 */
	public SequenceFileWriterProvider(String filename) throws IOException, IllegalArgumentException {
		// Uses the provider's isPosixOnly setting to choose between the local filesystem and HDFS.
		setPathString(filename, isPosixOnly);
	}
	
	/**
	 * Set the output filename, including the URI scheme (e.g. hdfs://,
	 * file://).
	 * @param filename
	 * @param isLocal
	 * @throws IllegalArgumentException
	 */
	public SequenceFileWriterProvider(String filename, boolean isLocal) throws IOException, IllegalArgumentException {
		setPathString(filename, isLocal);
	}
	
	/**
	 * Uses the given Hadoop configuration.
	 * @param config
	 */
	public SequenceFileWriterProvider(Configuration config) {
		super(config);
		outputFile = null;
	}
	
	/**
	 * Set the output filename, including the URI scheme (e.g. hdfs://,
	 * file://).
	 * @see #set(String)
	 * @param config
	 * @param filename
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public SequenceFileWriterProvider(Configuration config, String filename, boolean isLocal) throws IOException, IllegalArgumentException {
		super(config);
		setPathString(filename, isLocal);
	}
	
	/**
	 * Set the output filename, including the URI scheme (e.g. hdfs://,
	 * file://).
	 * @see #set(String)
	 * @param filename
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public SequenceFileWriterProvider(Configuration config, String filename) throws IOException, IllegalArgumentException {
		super(config);
		setPathString(filename, isPosixOnly);
	}

	/**
	 * Set the output file path to file. An hdfs:// URI is rejected when
	 * isLocal is true; a file:// URI is rejected when isLocal is false.
	 * 
	 * @param file
	 * @param isLocal
	 * @return an HdfsOutputFile instance pointing to file
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	@InterfaceAudience.Private
	public HdfsOutputFile setPath(Path file, boolean isLocal) throws IOException, IllegalArgumentException {
		if (file == null) {
			throw new IllegalArgumentException("Specified a null path");
		}
		
		String file_uri = file.toUri()==null ? "" : file.toUri().toString();
		if (isLocal) {
			if (file_uri.startsWith("hdfs://")) {
				throw new IllegalArgumentException("HDFS URI can't be specified for POSIX");
			}
		} else {
			if (file_uri.startsWith("file://")) {
				throw new IllegalArgumentException("POSIX URI can't be specified for HDFS");
			}
		}
		// Replaces any earlier output file. Partition writers created after this call write under
		// the new path.
		outputFile = new HdfsOutputFile(file, this.getConfiguration(isLocal), 0);
		return outputFile;
	}

	/** 
	 * Set the output filename, including the URI scheme (e.g. hdfs://,
	 * file://).
	 * @param filename
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	@InterfaceAudience.Private
	public HdfsOutputFile set(String filename) throws IOException, IllegalArgumentException {
		if (filename == null) {
			throw new IllegalArgumentException("Specified a null path");
		}		
		return setPath(new Path(filename), isPosixOnly);
	}
	
	/** 
	 * Set the output filename, including the URI scheme (e.g. hdfs://,
	 * file://).
	 * @param filename
	 * @param mustBePosix True if the filename is a path on the 
	 * local filesystem; false otherwise.
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	private HdfsOutputFile setPathString(String filename, boolean mustBePosix) 
	throws IOException, IllegalArgumentException {
		if (filename == null) {
			throw new IllegalArgumentException("Specified a null path");
		}	
		
		return setPath(new Path(filename), mustBePosix);
	}
	
	/**
	 * Set the output file path on the local (POSIX) filesystem.
	 * 
	 * @param filename
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	@InterfaceAudience.Private
	public HdfsOutputFile setLocal(String filename) throws IOException, IllegalArgumentException {
		return setPathString(filename, true /*mustBePosix*/);
	}
	
	/**
	 * Sets the compression type to use for writing. The default is no
	 * compression. The default codec is DefaultCodec.
	 * @param compressionType
	 */
	public void setCompression(SequenceFile.CompressionType compressionType) {
		// Also resets the codec name to "deflate", discarding any codec chosen earlier.
		setCompression(compressionType, "deflate");
	}
	
	/**
	 * Sets the compression type to use for writing. The default is no
	 * compression. The default codec is DefaultCodec.
	 * @param compressionType
	 */
	public void setCompression(SequenceFile.CompressionType compressionType, String compressionCodecName) {
		// The name is resolved here so that an unknown codec fails at configuration time rather
		// than at the first write. A null name throws NullPointerException from toLowerCase.
		if(codecByName(compressionCodecName) == null) {
			throw new IllegalArgumentException("Unknown compression codec '" + compressionCodecName + "'");
		}
		this.compressionType = compressionType;
		this.compressionCodecName = compressionCodecName;
	}

	/**
	 * Returns a new codec instance on every call. It can return null only through the factory
	 * lookup in the default branch.
	 */
	private CompressionCodec codecByName(String compressionCodecName) {
		CompressionCodec codec = null;
		// Lower-casing makes the built-in aliases case-insensitive, so "GZ" and "gz" both select
		// GzipCodec.
		switch (compressionCodecName.toLowerCase()) {
			case "default":
			case "deflate":
				codec = new org.apache.hadoop.io.compress.DefaultCodec();
				break;
			case "bzip2":
			case "bzip":
			case "bz2":
				codec = new org.apache.hadoop.io.compress.BZip2Codec();
				break;
			case "gzip":
			case "gz":
				codec = new org.apache.hadoop.io.compress.GzipCodec();
				break;
			case "lz4":
				codec = new org.apache.hadoop.io.compress.Lz4Codec();
				break;
			case "snappy":
				codec = new org.apache.hadoop.io.compress.SnappyCodec();
				break;
			default:
				// Any other name is looked up with the provider's Hadoop configuration. The
				// factory returns null when no codec matches.
				codec = new CompressionCodecFactory(hadoopConf).getCodecByName(compressionCodecName);
				break;
		}
		return codec;
	}

	/**
	 * Returns the file currently set for output
	 */
	@InterfaceAudience.Private
	public HdfsOutputFile getOutputFile() {
		return outputFile;
	}

	@Override
	@InterfaceAudience.Private
	public SequenceFileWriterProvider<K,V>.Writer newPartitionWriter(Partition partition) {
		// Each partition gets its own Writer and its own output file. A negative partition id is
		// rejected by the Writer constructor.
		return new Writer(partition.getId());
	}

	/**
	 * Returns true if the recordWriter is a {@link TupleRecordWriter}.
	 * @param recordWriter The RecordWriter from a Flowlet that is writing to SequenceFile
	 * 
	 * @see cn.com.nordeno.yita.resource.tuple.TupleRecordWriter 
	 */
	@Override
	public boolean isCompatibleRecordWriter(RecordWriter<Tuple, K, V> recordWriter) {
		return recordWriter instanceof TupleRecordWriter;
	}

	/**
	 * Provides a partition-specific implementation of {@link TupleWriter<K, V>}.
	 */
	@InterfaceAudience.Private
	public final class Writer implements TupleWriter<K, V> {
		
		/** Partition */
		final int partitionId;
		
		/** Stores the SequenceFile.Writer instance for use */
		SequenceFile.Writer writer = null;
		
		/** Compression codec; not assigned by this class */
		CompressionCodec codec = null;
		
		/** Key type; not assigned by this class */
		Class<?> keyClass = null;
		
		/** Value type; not assigned by this class */
		Class<?> valueClass = null;
		
		private Writer(int partitionId) {
			if(partitionId < 0) throw new IllegalArgumentException();
			this.partitionId = partitionId;
		}
		
		/**
		 * Writer creation is deferred until the first write.
		 */
		@Override
		public void begin() throws IOException {
			// Nothing is opened here, because the key and value classes are only known from the
			// first tuple.
			if(writer == null) {
				logger.trace("partition {}: Deferring writer creation...", partitionId);
			}
		}
		
		/**
		 * Writes a single Tuple&lt;K, V&gt; to the SequenceFile that has been
		 * initialized using the configuration options stored locally to this
		 * OutputProvider (the URI, the compression type, and so on). 
		 *  
		 * @param tuple
		 * @throws IOException
		 */
		@Override
		public int write(Tuple tuple) throws IOException {
			
			// The first tuple fixes the key and value classes for this partition file.
			// SequenceFile.Writer.append throws IOException for a later tuple whose key or value
			// class differs.
			if(writer == null) createWriter(tuple.getClass(0), tuple.getClass(1));
			writer.append(tuple.get(0), tuple.get(1));
			return 1;
		}
		
		/**
		 * Closes the writer stream and releases the file. An error while
		 * syncing or closing is thrown to the caller.
		 */
		@Override
		public void close() throws IOException {
			// outputFile must be set even when nothing was written, since the log line reads its
			// path.
			logger.trace("partition {}: Closing writer for file {}", partitionId, this.partitionFileName(outputFile.getPath(), partitionId));
			try {
				if(writer != null) {
					// hsync before close pushes the written data to durable storage. Errors from
					// either call are thrown.
					try {
						writer.hsync();
					} finally {
						writer.close();
					}
				}
			} finally {
				// Clearing the writer means a write after close opens a new writer on the same
				// partition file.
				writer = null;
			}
		}
		
		/**
		 * Returns a path to a partition file.
		 * @param file
		 * @param partition
		 */
		private Path partitionFileName(Path file, int partition) {
			StringBuilder sb = new StringBuilder(file.toString());
			sb.append(String.format(EXT_FORMAT, partition));
			return new Path(sb.toString());
		}
		
		/**
		 * Creates a writer to a {@link SequenceFile} writer compressed using
		 * the specified compression type, codec name, and file path.
		 * 
		 * @param keyClass
		 * @param valueClass
		 * @throws IOException
		 */
		private void createWriter(Class<?> keyClass, Class<?> valueClass) 
		throws IOException {
			// The path is read at first write, so changing the output file affects only partitions
			// that have not written yet.
			Path file = this.partitionFileName(outputFile.getPath(), partitionId);
			
			// With CompressionType.NONE, SequenceFile ignores the codec, but it is still resolved
			// here.
			CompressionCodec codec = codecByName(compressionCodecName);
			
			logger.trace("partition {}: Creating writer for file {}", partitionId, file);
			try {
				writer = SequenceFile.createWriter(
					outputFile.getFileSystem(),
					outputFile.getConfiguration(),
					file,
					keyClass, valueClass,
					compressionType, codec
				);
			} catch(IOException ex) {
				// The writer stays null after a failure, so the next write tries to create it
				// again.
				logger.error("partition {}: Exception creating writer for file {}: {}", partitionId, file, ex.getMessage());
				throw ex;
			}
		}
	}

}
