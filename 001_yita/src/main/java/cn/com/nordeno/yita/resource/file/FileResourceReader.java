/*
 * Sets up a file-backed resource reader by pairing a FileReaderProvider with a byte record reader
 * and a file framer, then registering the given paths. By default the record reader is a
 * WhitespaceFileRecordReader and the framer is a FileSplitFramer. The framer type is recorded once
 * in the constructor. After that, the fragment-setting methods only work for the matching framer
 * and throw IllegalArgumentException for any other. initialize() can fill in the split framer's
 * expected fragment count from the workflow before the base initialization runs.
 */
package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.bytes.ByteRecordReader;
import cn.com.nordeno.yita.resource.util.WhitespaceFileRecordReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

@InterfaceAudience.Public
public class FileResourceReader<K, V> extends ResourceReader<K, V>
{
    /**
     * The same object as the base class's provider, held under its concrete type so add() and
     * getFileStatus() can be called.
     */
    private final FileReaderProvider<K, V> provider2;
    /**
     * At most one of splitFramer and sizeFramer is non-null. Both are null for any other framer
     * type.
     */
    private final FileSplitFramer splitFramer;
    private final FileSizeFramer sizeFramer;


    public FileResourceReader()
            throws IOException
    {
        // An empty path array registers no files. Paths can be added later through addInputFiles.
        this(new String[0]);
    }

    public FileResourceReader(String... paths)
            throws IOException
    {
        this((ByteRecordReader<K, V>) new WhitespaceFileRecordReader(), new FileSplitFramer(), paths);
    }

    public FileResourceReader(ByteRecordReader<K, V> recordReader, String... paths)
            throws IOException
    {
        this(recordReader, new FileSplitFramer(), paths);
    }

    public FileResourceReader(ByteRecordReader<K, V> recordReader, AbstractFileFramer fragmenter, String... paths)
            throws IOException
    {
        super("FileReader", new FileReaderProvider<K, V>(), recordReader, fragmenter);
        // The provider is created inside the super call, so it is read back and cast here.
        this.provider2 = (FileReaderProvider<K, V>) getProvider();

        // isAssignableFrom also accepts subclasses, so a subclass of FileSplitFramer is treated as
        // a split framer.
        if (FileSplitFramer.class.isAssignableFrom(fragmenter.getClass())) {
            splitFramer = (FileSplitFramer) fragmenter;
            sizeFramer = null;
        }
        else if (FileSizeFramer.class.isAssignableFrom(fragmenter.getClass())) {
            sizeFramer = (FileSizeFramer) fragmenter;
            splitFramer = null;
        }
        else {
            splitFramer = null;
            sizeFramer = null;
        }

        // Files are added last, after both framer fields are set.
        addInputFiles(paths);
    }

    public Collection<? extends FileStatusProvider.FileStatus> addInputFiles(String... paths)
            throws IOException
    {
        // Paths are added one at a time. If a later path fails, the files added before it stay
        // registered.
        try {
            if (paths == null) throw new IllegalArgumentException("Specified null paths");
            for (String path : paths) {
                provider2.add(path);
            }
        } catch (IllegalArgumentException | FileNotFoundException e) {
            // Both exception types are rethrown as an IOException that carries only the original
            // message.
            throw new IOException(e.getMessage());
        }
        return provider2.getFileStatus();
    }

    public FileReaderProvider<K, V> getFileReaderProvider()
    {
        return provider2;
    }

    @Override
    protected void initialize()
    {
        // The workflow's default partition count is applied only while the split framer still has
        // its default fragment count, so an explicitly set count is kept.
        if ((splitFramer != null) && splitFramer.hasDefaultFragmentCount()) {
            splitFramer.setExpectedFragmentCount(getWorkflow().getDefaultPartitionCount());
        }

        super.initialize();
    }


    @InterfaceAudience.Private
    public Collection<? extends FileStatusProvider.FileStatus> getFileStatus()
    {
        return provider2.getFileStatus();
    }

    public long getFragmentSize()
    {
        if (sizeFramer == null) {
            throw new IllegalArgumentException("Requires use of the FileSizeFramer");
        }
        return sizeFramer.getFragmentSize();
    }

    public void setFragmentSize(long size)
    {
        // The single-size setter needs a FileSizeFramer, while the (min, max) overload below needs
        // a FileSplitFramer.
        if (sizeFramer == null) {
            throw new IllegalArgumentException("Requires use of the FileSizeFramer");
        }
        sizeFramer.setFragmentSize(size);
    }

    public void setFragmentSize(long min, long max)
    {
        if (splitFramer == null) {
            throw new IllegalArgumentException("Requires use of the FileSplitFramer");
        }
        splitFramer.setFragmentSize(min, max);
    }

    public long getExpectedFragmentCount()
    {
        if (splitFramer == null) {
            throw new IllegalArgumentException("Requires use of the FileSplitFramer");
        }
        return splitFramer.getExpectedFragmentCount();
    }

    public void setExpectedFragmentCount(long partitions)
    {
        if (splitFramer == null) {
            throw new IllegalArgumentException("Requires use of the FileSplitFramer");
        }
        splitFramer.setExpectedFragmentCount(partitions);
    }

    public long getMinimumFragmentSize()
    {
        if (splitFramer == null) {
            throw new IllegalArgumentException("Requires use of the FileSplitFramer");
        }
        return splitFramer.getMinimumFragmentSize();
    }

    public long getMaximumFragmentSize()
    {
        if (splitFramer == null) {
            throw new IllegalArgumentException("Requires use of the FileSplitFramer");
        }
        return splitFramer.getMaximumFragmentSize();
    }

    public double getFragmentSlop()
    {
        if ((splitFramer == null) && (sizeFramer == null)) {
            throw new IllegalArgumentException("Requires use of the FileSplitFramer or FileSizeFramer");
        }
        // When both framers could apply, the split framer is checked first, although the
        // constructor never sets both.
        return (splitFramer != null) ? splitFramer.getFragmentSlop() : sizeFramer.getFragmentSlop();
    }

    public void setFragmentSlop(double slop)
    {
        if ((splitFramer == null) && (sizeFramer == null)) {
            throw new IllegalArgumentException("Requires use of the FileSplitFramer or FileSizeFramer");
        }
        if (splitFramer != null) {
            splitFramer.setFragmentSlop(slop);
        }
        else {
            sizeFramer.setFragmentSlop(slop);
        }
    }
}
