/*
 * Sets up a resource writer that sends records to one named file through a FileWriterProvider and
 * a byte record writer. The default writer is a FormatRecordWriter, built from a format string and
 * a charset. The format and charset accessors only work when the record writer is a
 * FormatRecordWriter; otherwise they throw IllegalArgumentException.
 */
package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceWriter;
import cn.com.nordeno.yita.resource.bytes.ByteRecordWriter;
import cn.com.nordeno.yita.resource.util.FormatRecordWriter;

import java.nio.charset.Charset;

@InterfaceAudience.Public
public class FileResourceWriter<K, V> extends ResourceWriter<K, V>
{
    private final FormatRecordWriter<K, V> formatWriter;
    private final FileWriterProvider<K, V> provider;

    public FileResourceWriter(String filename)
    {
        // The default format prints two positional arguments separated by a space and ends each
        // record with a newline.
        this(filename, "%1$s %2$s\n");
    }

    public FileResourceWriter(String filename, String format)
    {
        // Falls back to the platform default charset.
        this(filename, format, Charset.defaultCharset());
    }

    public FileResourceWriter(String filename, String format, Charset charset)
    {
        this(filename, new FormatRecordWriter(charset, format));
    }

    public FileResourceWriter(String filename, ByteRecordWriter<K, V> recordWriter)
    {
        super("FileWriter", new FileWriterProvider<K, V>(filename), recordWriter);
        // The provider is created inside the super call, so it is read back here under its
        // concrete type.
        this.provider = (FileWriterProvider<K, V>) getProvider();

        // The record writer is recorded as a FormatRecordWriter only if it is one or a subclass of
        // one. Otherwise formatWriter stays null and the format accessors throw.
        if (FormatRecordWriter.class.isAssignableFrom(recordWriter.getClass())) {
            formatWriter = (FormatRecordWriter<K, V>) recordWriter;
        }
        else {
            formatWriter = null;
        }
    }

    public FileWriterProvider<K, V> getFileWriterProvider()
    {
        return provider;
    }


    //
    // Format maintenance
    //

    public String getFormat()
    {
        if (formatWriter == null) {
            throw new IllegalArgumentException("Requires use of the FormatRecordWriter");
        }
        return formatWriter.getFormat();
    }

    public void setFormat(String format)
    {
        if (formatWriter == null) {
            throw new IllegalArgumentException("Requires use of the FormatRecordWriter");
        }
        formatWriter.setFormat(format);
    }

    public Charset getCharset()
    {
        if (formatWriter == null) {
            throw new IllegalArgumentException("Requires use of the FormatRecordWriter");
        }
        return formatWriter.getCharset();
    }

    public void setCharset(Charset charset)
    {
        if (formatWriter == null) {
            throw new IllegalArgumentException("Requires use of the FormatRecordWriter");
        }
        formatWriter.setCharset(charset);
    }
}
