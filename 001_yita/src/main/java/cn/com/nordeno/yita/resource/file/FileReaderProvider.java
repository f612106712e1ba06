/*
 * Serves byte reads from a list of local files that grows as paths, globs or directories are
 * added, each file getting its list index as its id. allocateFragments deals file fragments
 * round-robin to partitions and gives each one a running global offset across all fragments,
 * stored in fragmentsByOffset. FilePartitionReader streams one fragment through its own
 * FileChannel. getValue uses that global-offset map to turn a key back into a file position. For
 * getValue to find anything, allocateFragments must run before any key lookup.
 */
package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.AbstractProvider;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.PartitionReader;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.bytes.ByteReader;
import cn.com.nordeno.yita.resource.bytes.ByteReaderProvider;
import cn.com.nordeno.yita.resource.bytes.ByteRecordReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public class FileReaderProvider<K, V> extends AbstractProvider implements ByteReaderProvider<K, V>, FileStatusProvider
{
    private final static Logger logger = LoggerFactory.getLogger(FileReaderProvider.class);

    /**
     * Each file's id equals its index here, because every add path assigns the current size as the
     * next id. getFile, readBuffer and the partition reader all look files up by that index.
     */
    private final ArrayList<StandardFile> files = new ArrayList<>();
    /**
     * Filled only by allocateFragments and read by getFragmentForKey, so key lookups find nothing
     * until fragments have been allocated.
     */
    private Map<Long, FileFragmentInfo> fragmentsByOffset = new HashMap<>();


    public FileReaderProvider()
    {
    }

    /**
     * Adds the path through add(), so a glob or directory may register several files at once.
     */
    public FileReaderProvider(String pathname)
            throws IOException
    {
        add(pathname);
    }

    @Override
    public List<StandardFile> add(String path)
            throws IOException
    {
        if (path == null) {
            throw new IllegalArgumentException("Specified a null path");
        }
        StandardFileUtil fileUtil = new StandardFileUtil();
        ArrayList<String> arrayList;
        if (FileUtils.hasGlobs(path)) {
            arrayList = fileUtil.getGlobFiles(path);
        }
        else if (fileUtil.isDirectory(path)) {
            arrayList = fileUtil.getDirectoryFiles(path);
        }
        else {
            // A plain path is registered as given, without checking that it exists.
            arrayList = new ArrayList<>();
            arrayList.add(path);
        }
        if (arrayList.size() < 1) {
            throw new FileNotFoundException(path);
        }
        return addFileList(arrayList);
    }

    public List<StandardFile> addPath(Path filename)
            throws IOException
    {
        if (filename == null) {
            throw new IllegalArgumentException("Specified a null path");
        }

        // Stores the absolute form of the path, with the next free id.
        files.add(new StandardFile(files.size(), filename.toAbsolutePath().toString()));
        return files;
    }

    public List<StandardFile> addGlob(String globname)
            throws IOException
    {
        if (globname == null) {
            throw new IllegalArgumentException("Specified a null glob");
        }
        return addFileList(new StandardFileUtil().getGlobFiles(globname));
    }

    /**
     * Ids continue from the current size. With two files already held and three names passed, the
     * new files get ids 2, 3 and 4. An empty list adds nothing and returns the existing list.
     */
    private List<StandardFile> addFileList(ArrayList<String> names)
            throws IOException
    {
        int size = names.size();
        if (size > 0) {
            int id = files.size();
            for (int i = 0; i < size; ++i) {
                files.add(new StandardFile(i + id, names.get(i)));
            }
        }
        return files;
    }

    public StandardFile getFile(int id)
    {
        // Valid ids run from 0 to size - 1. Anything else throws instead of returning null.
        if (id > -1 && id < files.size()) {
            return files.get(id);
        }
        throw new IndexOutOfBoundsException();
    }


    @Override
    @InterfaceAudience.Private
    public PartitionReader<ByteBuffer, K, V> newPartitionReader(Partition partition)
    {
        // The partition argument is not used. Each call returns a new reader that shares this
        // provider's file list and offset map.
        return new FilePartitionReader();
    }

    @Override
    public boolean isCompatibleRecordReader(RecordReader<ByteBuffer, K, V> recordReader)
    {
        return recordReader instanceof ByteRecordReader;
    }

    @Override
    public boolean isCompatibleFramer(Framer<? super ReaderProvider<ByteBuffer, K, V>> framer)
    {
        if (framer == null) {
            throw new IllegalArgumentException("A framer must be specified");
        }
        // Both tests must pass: the framer's fragment info must be a FileFragmentInfo or a
        // subclass of it, and the framer itself must be an AbstractFileFramer.
        return FileFragmentInfo.class.isAssignableFrom(framer.getFragmentInfoClass())
                && (framer instanceof AbstractFileFramer);
    }

    @Override
    @InterfaceAudience.Private
    public Map<Integer, List<? extends FragmentInfo>> allocateFragments(Collection<? extends FragmentInfo> descriptors, Flowlet flowlet)
    {
        // With no descriptors, listCount is 0 and an empty map is returned.
        Map<Integer, List<? extends FragmentInfo>> allocation = new HashMap<>();

        // One list per partition, but no more lists than there are fragments
        int listCount = Math.min(flowlet.getPartitionCount(), descriptors.size());
        for (int i = 0; i < listCount; i++) {
            allocation.put(i, new ArrayList<FragmentInfo>());
        }
        // Hand out the fragments round-robin, recording each file fragment by its global offset
        int index = 0;
        long globalOffset = 0L;
        // With 3 partitions and 5 fragments, the fragments land in lists 0, 1, 2, 0, 1. Non-file
        // descriptors are still dealt out but get no global offset.
        for (FragmentInfo descriptor : descriptors) {
            ArrayList<FragmentInfo> partitionFragments = (ArrayList<FragmentInfo>) allocation.get(index);

            if (descriptor instanceof FileFragmentInfo) {
                FileFragmentInfo info = (FileFragmentInfo) descriptor;
                // The global offset adds up across all files in iteration order. Fragments of
                // lengths 100, 50 and 70 get offsets 0, 100 and 150.
                info.setGlobalOffset(globalOffset);
                fragmentsByOffset.put(globalOffset, info);
                globalOffset += info.getLength();
            }
            partitionFragments.add(descriptor);
            ++index;
            if (index == listCount) {
                index = 0;
            }
        }

        return allocation;
    }


    @Override
    @InterfaceAudience.Public
    public Collection<? extends FileStatus> getFileStatus()
    {
        return files;
    }

    @Override
    @InterfaceAudience.Private
    public int readBuffer(int sourceId, long offset, ByteBuffer buffer)
            throws IOException
    {
        // Opens and closes a channel on every call and performs a single read at the given file
        // offset. It returns the byte count, which is -1 at end of file.
        if (0 <= sourceId && sourceId < files.size()) {
            int bytesRead = 0;
            FileChannel channel = FileChannel.open(files.get(sourceId).getFile().toPath());
            try {
                channel.position(offset);
                bytesRead = channel.read(buffer);
            } finally {
                channel.close();
            }
            return bytesRead;
        }
        throw new IOException("Invalid source id '" + sourceId + "' specified");
    }


    @InterfaceAudience.Private
    public final class FilePartitionReader
            implements ByteReader<K, V>
    {
        /**
         * Null until begin() opens a fragment, and reset to null by end() or close().
         */
        private FileChannel channel = null;

        private FilePartitionReader()
        {
        }

        //
        // Partition methods
        //

        @Override
        public void begin(FragmentInfo fragment)
                throws IOException, IllegalArgumentException
        {
            // A null fragment leaves the channel null, so read() returns 0 for an empty partition.
            if (fragment == null) {
                // Handle the case where there is no data to read (i.e. empty partition)
                return;
            }
            if (!(fragment instanceof FileFragmentInfo)) {
                throw new IllegalArgumentException();
            }
            FileFragmentInfo partDesc = (FileFragmentInfo) fragment;

            File file = files.get(partDesc.getSourceId()).getFile();

            // The channel starts at the fragment's file offset. read() does not itself stop at the
            // fragment length.
            channel = FileChannel.open(file.toPath());
            channel.position(partDesc.getOffset());

            logger.trace("Opened File: {} ({} bytes) starting at: {} for {} bytes",
                    file.getAbsolutePath(), file.length(), partDesc.getOffset(), partDesc.getLength());
        }

        @Override
        public void end()
                throws IOException
        {
            // end() and close() do the same thing. Setting the field to null in finally happens
            // even if close throws, so a later read returns 0.
            if (channel != null) {
                try {
                    channel.close();
                }
                finally {
                    channel = null;
                }
            }
        }
        @Override
        public void close()
                throws IOException
        {
            if (channel != null) {
                try {
                    channel.close();
                }
                finally {
                    channel = null;
                }
            }
        }

        //
        // ByteReader methods
        //

        @Override
        public int read(ByteBuffer buffer)
                throws IOException
        {
            // Each call reads from the current channel position onward and advances it.
            return (channel == null) ? 0 : channel.read(buffer);
        }

        @Override
        public int getValue(ByteBuffer buffer, K key)
                throws IOException
        {
            // The key is taken as a global offset, so only Long and Integer keys are accepted.
            if (!(key instanceof Long) && !(key instanceof Integer)) {
                throw new IOException("Unsupported key type, unable to use key as a file offset");
            }
            int bytesRead = 0;
            long globalOffset = ((Number) key).longValue();
            final int pos = buffer.position();

            FileFragmentInfo fragment = getFragmentForKey(key);
            if (fragment == null) {
                throw new IOException("Unable to find a file using the key (offset) specified.");
            }

            // Converts the global key into a file position. With a fragment at global offset 100
            // and file offset 4096, key 130 and buffer position 0 give 4096 + 30 = 4126.
            globalOffset -= fragment.getGlobalOffset();
            globalOffset += fragment.getOffset();
            globalOffset += pos;

            File file = files.get(fragment.getSourceId()).getFile();

            // Uses a separate short-lived channel, so the partition's streaming position is left
            // unchanged.
            FileChannel channel = null;
            try {
                channel = FileChannel.open(file.toPath());
                channel.position(globalOffset);
                bytesRead = channel.read(buffer);
            }
            finally {
                if (channel != null) {
                    channel.close();
                }
            }
            return bytesRead;
        }

        @Override
        @InterfaceAudience.Private
        public FileFragmentInfo getFragmentForKey(K key)
        {
            if (fragmentsByOffset == null) {
                throw new RuntimeException("Intialization error, fragment list is null");
            }
            // An exact hit means the key is a fragment's start. Otherwise every fragment is
            // scanned for one whose range contains the offset. An Integer key never equals the
            // Long map keys, so it always goes through the scan.
            FileFragmentInfo fragment = fragmentsByOffset.get(key);
            if (fragment == null) {
                for (FileFragmentInfo pd : fragmentsByOffset.values()) {
                    if (pd.containsGlobalOffset(((Number) key).longValue())) {
                        fragment = pd;
                        break;
                    }
                }
            }
            return fragment;
        }
    }
}
