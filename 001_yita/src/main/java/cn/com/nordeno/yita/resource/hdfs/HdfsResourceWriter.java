/*
 * Writes records to a Hadoop-style filesystem through an HdfsWriterProvider. Each constructor ends
 * in the provider-based one, which registers the output path. When the record writer is a
 * FormatRecordWriter, it is also kept under that type, so the format and charset accessors can
 * reach it. With any other writer, those four accessors throw IllegalArgumentException.
 */
package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceWriter;
import cn.com.nordeno.yita.resource.bytes.ByteRecordWriter;
import cn.com.nordeno.yita.resource.util.FormatRecordWriter;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Write to a HDFS-style filesystem.
 * 
 * @see HdfsProvider
 * @see HdfsReaderProvider
 * 
 * @param <K> type of object key
 * @param <V> type of object value
 */
@InterfaceAudience.Public
public class HdfsResourceWriter<K, V> extends ResourceWriter<K, V> {   
	/**
	 * Typed reference to the provider, used by set and setPath to replace the output base path.
	 */
	private final HdfsWriterProvider<K, V> writerProvider2;
  private final FormatRecordWriter<K, V> formatRecordWriter;
  
	public HdfsResourceWriter(String path) throws IOException {
	  this(new HdfsWriterProvider<K, V>(), new FormatRecordWriter<K,V>(), path);
	}
	
	public HdfsResourceWriter(Configuration config, String path) throws IOException {
	  // The default is a positional format: the first argument, a space, the second argument, then
	  // a newline.
	  this(config, path, "%1$s %2$s\n");
	}
	
	public HdfsResourceWriter(Configuration config, String path, String format) throws IOException {
	  this(config, new FormatRecordWriter<K, V>(Charset.defaultCharset(), format), path);
	}
	
	public HdfsResourceWriter(Configuration config, ByteRecordWriter<K, V> recordWriter, String path) 
	    throws IOException {
		this(new HdfsWriterProvider<K, V>(config), recordWriter, path);
	}
	
	@SuppressWarnings("unchecked")
	public HdfsResourceWriter(HdfsWriterProvider<K, V> writerProvider, ByteRecordWriter<K, V> recordWriter, String path) 
      throws IOException {
    super("HDFSWriter", writerProvider, recordWriter);
    writerProvider2 = writerProvider;
    // formatRecordWriter is null unless a FormatRecordWriter was passed in. Each format and
    // charset accessor checks for null first.
    if( recordWriter instanceof FormatRecordWriter<?, ?>)
      formatRecordWriter = (FormatRecordWriter<K,V>)recordWriter;
    else
      formatRecordWriter = null;
    set(path);
  }

	public HdfsWriterProvider<K,V> getHdfsWriterProvider() {
	  return writerProvider2;
	}

	@InterfaceAudience.Private
	public HdfsOutputFile set(String path) throws IOException {
		// Replaces the provider's output file. A partition writer reads that path only when it
		// begins, so writers that begin afterwards use the new base.
		return writerProvider2.set(path);
	}
	
	@InterfaceAudience.Private
	public HdfsOutputFile setPath(Path path) throws IOException {
		return writerProvider2.setPath(path);
	}
	
	//////////////////////////////
	// Getter/Setter of record writer
	
	public String getFormat() {
	  if( formatRecordWriter == null )
      throw new IllegalArgumentException(
          "Requires use of the FormatRecordWriter");
    return formatRecordWriter.getFormat();
	}
	
	public void setFormat(String format) {
	  if( formatRecordWriter == null )
	    throw new IllegalArgumentException(
	        "Requires use of the FormatRecordWriter");
	  formatRecordWriter.setFormat(format);
	}
	
	public Charset getCharset() {
	  if( formatRecordWriter == null )
      throw new IllegalArgumentException(
          "Requires use of the FormatRecordWriter");
    return formatRecordWriter.getCharset();
	}
	
	public void setCharset(Charset charset) {
	  if( formatRecordWriter == null )
      throw new IllegalArgumentException(
          "Requires use of the FormatRecordWriter");
    formatRecordWriter.setCharset(charset);
	}

}
