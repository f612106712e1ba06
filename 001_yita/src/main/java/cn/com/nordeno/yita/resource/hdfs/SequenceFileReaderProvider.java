package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.file.FileFragmentInfo;
import cn.com.nordeno.yita.resource.file.FileStatusProvider;
import cn.com.nordeno.yita.resource.file.FileUtils;
import cn.com.nordeno.yita.resource.hdfs.impl.HdfsPartitionAllocator;
import cn.com.nordeno.yita.resource.tuple.Tuple;
import cn.com.nordeno.yita.resource.tuple.TupleReader;
import cn.com.nordeno.yita.resource.tuple.TupleReaderProvider;
import cn.com.nordeno.yita.resource.tuple.TupleRecordReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TupleReaderProvider} for key/value Hadoop-format sequence
 * files.
 * <p>
 * This class allows for the processing of compressed and uncompressed Hadoop
 * sequence files (with one key and value per sequence element).  Many input
 * locations including file/directory specifications, file statuses, and
 * file globs are supported.  Finding record boundaries is only possible on
 * uncompressed input.
 *
 * @param <K> key type
 * @param <V> value type
 */
@InterfaceAudience.Public
public class SequenceFileReaderProvider<K,V>
    extends SequenceFileProvider
    implements FileStatusProvider, TupleReaderProvider<K,V> {

    final static Logger log = LoggerFactory.getLogger(SequenceFileReaderProvider.class);

    final CopyOnWriteArrayList<HdfsInputFile> inputFiles = new CopyOnWriteArrayList<HdfsInputFile>();
    private Map<Long, FileFragmentInfo> fragmentsByOffset = new HashMap<Long, FileFragmentInfo>();
    private int defaultBufferSize = -1;

    /**
     * Creates an unopened sequence reader provider. Input locations must be
     * specified.
     */
    public SequenceFileReaderProvider() {
        super();
    }

    /**
     * Creates a file sequence reader on the default file system with a single
     * input location.  The input must exist.
     *
     * @param path File system path to sequence file
     * @throws IOException Initialization failure
     */
    public SequenceFileReaderProvider(String path) throws IOException {
        super();
        add(path);
    }

    /**
     * Creates an unopened sequence reader provider. Input locations must be
     * specified.
     *
     * @param config HDFS configuration information
     */
    public SequenceFileReaderProvider(Configuration config) {
        super(config);
    }

    /**
     * Creates a file sequence reader on a specific file system with a single
     * input location. The input must exist.
     *
     * @param config HDFS configuration information
     * @param path File system path to sequence file
     * @throws IOException Initialization failure
     */
    public SequenceFileReaderProvider(Configuration config, String path)
        throws IOException {
        super(config);
        add(path);
    }

    /* Adds new file statuses. @return modified sourceid. */
    private int addStatuses(List<HdfsInputFile> list, org.apache.hadoop.fs.FileStatus[] statuses, int sourceid, PathFilter filter) throws IOException {

        if (statuses != null) {
            for (org.apache.hadoop.fs.FileStatus status : statuses) {
                sourceid = addStatus(list, status, sourceid, filter);
            }
        }
        return sourceid;
    }

    /* Adds a new file status, expanding directories. @return modified sourceid */
    private int addStatus(List<HdfsInputFile> list, org.apache.hadoop.fs.FileStatus status, int sourceid, PathFilter filter) throws IOException {

        // A rejected or null status leaves sourceid unchanged, so ids stay contiguous over the
        // files actually added.
        if (status == null || (filter != null && !filter.accept(status.getPath()))) {
            return sourceid;
        }
        if (status.isFile()) {
            // The post-increment gives this file the current id and hands the next one back to the
            // caller.
            list.add(new HdfsInputFile(status, getConfiguration(), sourceid++));
        } else if (status.isDirectory()) {
            // A directory is listed one level deep. Its entries are added as listed and are not
            // passed through the filter.
            FileSystem fs = status.getPath().getFileSystem(getConfiguration());
            RemoteIterator<LocatedFileStatus> iter = fs.listLocatedStatus(status.getPath());
            if (iter != null) {
                while (iter.hasNext()) {
                    LocatedFileStatus entry = iter.next();
                    list.add(new HdfsInputFile(entry, getConfiguration(), sourceid++));
                }
            }
        } else {
            log.warn("{}: unsupported file type", status.getPath());
        }
        return sourceid;
    }

    /* Registers files and returns a list of the newly added ones. */
    private List<HdfsInputFile> registerFiles(final List<HdfsInputFile> files) {
        if (!files.isEmpty() && log.isDebugEnabled()) {
            for (HdfsInputFile file : files) {
                log.debug("{}: adding input file: {}", this, file);
            }
        }
        inputFiles.addAll(files);
        // The returned list is a view over the newly added files only, not over all inputs.
        return new AbstractList<HdfsInputFile>() {
            public HdfsInputFile fileAt(int n) {
                return files.get(n);
            }
            @Override
            public int size() {
                return files.size();
            }
            @Override
            public HdfsInputFile get(int n) {
                return fileAt(n);
            }
        };
    }

    /**
     * Adds an input path from this provider's file system that is optionally
     * filtered.  If the path is a directory, it will be searched for
     * individual files.
     *
     * @param path _path_ to file or directory
     * @param filter optional file filter, only accepted files are added; null
     *      for no filter
     * @return List of added files
     * @throws IOException Initialization failure
     */
    public List<HdfsInputFile> addPath(Path path, PathFilter filter) throws IOException {
        if (path == null) throw new IllegalArgumentException("Specified null path");
        return addPathFiles(path, filter, isPosixOnly);
    }
    private List<HdfsInputFile> addPathFiles(Path path, PathFilter filter, boolean isLocal) throws IOException {
        if (path == null) throw new IllegalArgumentException("Specified null path");
        String pathStr = (path.toUri() == null) ? "" : path.toUri().toString();
        // Only the scheme prefix is checked, so a path with no scheme passes on either side and
        // resolves against the chosen configuration's default file system.
        if (isLocal) {
            if (pathStr.startsWith("hdfs://")) {
                throw new IllegalArgumentException("HDFS URI can't be specified for POSIX");
            }
        }
        else if (pathStr.startsWith("file://")) {
            throw new IllegalArgumentException("POSIX URI can't be specified for HDFS");
        }
        List<HdfsInputFile> files = new ArrayList<HdfsInputFile>();
        FileSystem fs = path.getFileSystem(getConfiguration(isLocal));

        if (!fs.exists(path)) {
            throw new FileNotFoundException(path.toString());
        }
        // New ids start at the current file count. registerFiles appends in the same order, so
        // each file's id equals its index in inputFiles, which getFile and the readers rely on.
        addStatus(files, fs.getFileStatus(path), getFileCount(), filter);

        // With no filter, an empty result is an error. With a filter, matching nothing is allowed
        // and only logged.
        if (files.isEmpty()) {
            if (filter == null) {
                throw new FileNotFoundException(path.toString());
            } else {
                log.debug("{}: no files found for path: {} filter: {}", this, path, filter);
            }
        }
        return registerFiles(files);
    }

    /**
     * Adds an input path that is a directory or a file.  If the path is a
     * directory, it will be searched for individual files.
     *
     * @param path _path_ to file or directory
     * @return List of added files
     * @throws IOException Initialization failure
     */
    public List<HdfsInputFile> addPath(Path path) throws IOException {
        return addPath(path, null);
    }

    /**
     * Adds an input from a supplied {@link org.apache.hadoop.fs.FileStatus}
     * that is filtered by an optional {@link PathFilter}.  If the status is a
     * directory, it will be searched for individual files.
     *
     * @param status File or directory status
     * @param filter optional file filter, only accepted files are added; null
     *      for no filter
     * @return List of added files 
     * @throws IOException Initialization failure
     */
    public List<HdfsInputFile> addFileStatus(org.apache.hadoop.fs.FileStatus status, PathFilter filter) throws IOException {
        if (status == null) throw new IllegalArgumentException("Specified null file");

        List<HdfsInputFile> files = new ArrayList<HdfsInputFile>();
        addStatus(files, status, getFileCount(), filter);
        if (files.isEmpty()) {
            if (filter == null) {
                throw new FileNotFoundException(status.toString());
            } else {
                log.debug("{}: no files found for status: {} filter: {}", this, status, filter);
            }
        }
        return registerFiles(files);
    }

    /**
     * Adds an input from a supplied {@link org.apache.hadoop.fs.FileStatus}.
     * If the status is a directory, it will be searched for individual files.
     *
     * @param status File or directory status
     * @return List of added files
     * @throws IOException Initialization failure
     */
    public List<HdfsInputFile> addFileStatus(org.apache.hadoop.fs.FileStatus status) throws IOException {
        return addFileStatus(status, null);
    }

    /**
     * Adds a glob expression to be expanded on the provider's file system that
     * is optionally filtered.  If the expansion results in paths to
     * directories, all files in the directory will be added (and directories
     * won't be further expanded!).
     *
     * @param glob expression to be expanded to matching inputs
     * @param filter optional file filter, only accepted files are added; null
     *      for no filter
     * @throws IOException Initialization failure
     */
    public List<HdfsInputFile> addGlobPath(Path glob, PathFilter filter) throws IOException {
        if (glob == null) throw new IllegalArgumentException("Specified a null glob");
        return addGlobFiles(glob, filter, isPosixOnly);
    }
    private List<HdfsInputFile> addGlobFiles(Path path, PathFilter filter, boolean isLocal) throws IOException {
        if (path == null) throw new IllegalArgumentException("Specified a null glob");
        String pathStr = (path.toUri() == null) ? "" : path.toUri().toString();
        if (isLocal) {
            if (pathStr.startsWith("hdfs://")) {
                throw new IllegalArgumentException("HDFS URI can't be specified for POSIX");
            } 
        } else if (pathStr.startsWith("file://")) {
            throw new IllegalArgumentException("POSIX URI can't be specified for HDFS");
        }

        List<HdfsInputFile> files = new ArrayList<HdfsInputFile>();
        org.apache.hadoop.fs.FileStatus[] stats = null;
        FileSystem fs = path.getFileSystem(getConfiguration(isLocal));
        // The filter is applied here and again in addStatus, so a matched directory must also be
        // accepted by it. globStatus can return null, which addStatuses treats as no matches.
        stats = (filter != null) ? fs.globStatus(path, filter) : fs.globStatus(path);
        
        addStatuses(files, stats, getFileCount(), filter);
        if (files.isEmpty()) {
            if (filter == null) {
                throw new FileNotFoundException(path.toString());
            } else {
                log.debug("{}: no files found for glob: {} filter: {}", this, path, filter);
            }
        }
        return registerFiles(files);
    }

    /**
     * Adds a glob expression to be expanded on the provider's file system.
     * If the expansion results in paths to directories, all files in the
     * directory will be added (and directories won't be further expanded!).
     *
     * @param glob expression to be expanded to matching inputs
     * @throws IOException Initialization failure
     */
    public List<HdfsInputFile> addGlobPath(Path glob) throws IOException {
       return addGlobPath(glob, null);
    }

    /**
     * Adds a file or directory path that is optionally filtered.  A directory
     * is searched for individual files.
     *
     * @param location a file or directory path
     * @param filter optional file filter, only accepted files are added; null
     *      for no filter
     * @throws IOException Initialization failure
     */
    public List<HdfsInputFile> add(String location, PathFilter filter) throws IOException {
        return addPath(new Path(location), filter);
    }

    /**
     * Adds a location to be expanded on the provider's file system.  The
     * location may be a glob; directories are searched for individual files.
     *
     * @param location a file path, directory path, or glob expression
     * @throws IOException Initialization failure
     */
    @Override
    public List<HdfsInputFile> add(String location) throws IOException {
        if (location == null) throw new IllegalArgumentException("Specified a null path");
        return add(location, isPosixOnly);
    }
    
    /**
     * Adds a location to be expanded on either the HDFS or local file system.
     * The location may be a glob; directories are searched for individual
     * files.
     *
     * @param location a file path, directory path, or glob expression
     * @param isLocal true if this is a local path 
     * @throws IOException Initialization failure
     */
    public List<HdfsInputFile> add(String location, boolean isLocal) throws IOException {
        if (location == null) throw new IllegalArgumentException("Specified a null path");
        // The presence of glob characters decides between glob expansion and a plain file or
        // directory lookup.
        if (FileUtils.hasGlobs(location)) {
            return addGlobFiles(new Path(location), null, isLocal);
        } else {
            return addPathFiles(new Path(location), null, isLocal);
        }
    }

    /**
     * Adds a location to be expanded on the local file system.
     * The location may be a glob; directories are searched for individual
     * files.
     *
     * @param location a file path, directory path, or glob expression
     * @throws IOException Initialization failure
     */
    public List<HdfsInputFile> addLocal(String location) throws IOException {
        if (location == null) throw new IllegalArgumentException("Specified a null path");
        if (FileUtils.hasGlobs(location)) {
            return addGlobFiles(new Path(location), null, true);
        } else {
            return addPathFiles(new Path(location), null, true);
        }
    }
    
    /**
     * Adds a file or directory path that is optionally filtered.  A directory
     * is searched for individual files.
     *
     * @param location a file or directory path
     * @param filter optional file filter, only accepted files are added; null
     *      for no filter
     * @throws IOException Initialization failure
     */
    public List<HdfsInputFile> addLocal(String location, PathFilter filter) throws IOException {
        return addPathFiles(new Path(location), filter, true);
    }

    /**
     * Adds a glob expression to be expanded on the provider's file system that
     * is optionally filtered.  Globs that specify directories as a prefix are
     * valid and an input will be generated for each file.
     *
     * @param glob expression to be expanded to matching inputs
     * @param filter optional file filter, only accepted files are added; null
     *      for no filter
     * @throws IOException Initialization failure
     */
    public List<HdfsInputFile> addGlob(String glob, PathFilter filter) throws IOException {
        return addGlobPath(new Path(glob), filter);
    }

    /**
     * Adds a glob expression to be expanded on the provider's file system.
     * Globs that specify directories as a prefix are valid and an input will
     * be generated for each file.
     *
     * @param glob expression to be expanded to matching inputs
     * @throws IOException Initialization failure
     */
    public List<HdfsInputFile> addGlob(String glob) throws IOException {
        return addGlob(glob, null);
    }

    @Override
    public Collection<HdfsInputFile> getFileStatus() {
        // This is a live view: size and iteration reflect files added later. Each iterator works
        // on a snapshot of the copy-on-write list.
        return new AbstractCollection<HdfsInputFile>() {
            @Override
            public Iterator<HdfsInputFile> iterator() {
                return inputFiles.iterator();
            }
            @Override
            public int size() {
                return inputFiles.size();
            }
        };
    }

    /**
     * Retrieves the {@link HdfsInputFile} that represents the file designated
     * by the supplied input accessor.
     *
     * @param sourceId accessor of file to be retrieved
     * @return file representation
     */
    public HdfsInputFile getFile(int sourceId) {
        // sourceId is an index into inputFiles. An id outside 0 to getFileCount minus 1 throws
        // IndexOutOfBoundsException.
        return inputFiles.get(sourceId);
    }

    public int getFileCount() {
        return inputFiles.size();
    }


    public int getDefaultBufferSize() {
        return defaultBufferSize;
    }

    /** Set the buffer size for accessing the data. Zero is not allowed. */
    public void setDefaultBufferSize(int bufSize) {
        // Zero is rejected. Any other value, including negatives, is stored as given, and -1 is
        // the initial value.
        if(bufSize == 0) throw new IllegalArgumentException();
        defaultBufferSize = bufSize;
    }

    @Override
    @InterfaceAudience.Private
    public void initialize(Flowlet flowlet) {
        for (HdfsInputFile file : inputFiles) {
            // An unreadable file is only logged here and stays marked as uncompressed.
            detectCompression(file);
            log.debug("Input: {}", file);
        }
    }

    @Override
    @InterfaceAudience.Private
    public final Map<Integer, List<? extends FragmentInfo>> allocateFragments(
            Collection<? extends FragmentInfo> fragments, Flowlet flowlet) {

        // The allocator returns partitions keyed 0 to size minus 1, which the loop below indexes
        // by position.
        Map<Integer, List<? extends FragmentInfo>> map =
            HdfsPartitionAllocator.allocateFragments(fragments, flowlet, inputFiles);

        // Global offsets run across all partitions in partition order. For example, fragments of
        // lengths 100 and 50 in partition 0 and 30 in partition 1 get offsets 0, 100 and 150.
        long offset = 0L;
        for (int p = 0; p < map.size(); p++) {
            List<? extends FragmentInfo> list = map.get(p);
            for (FragmentInfo fragment : list) {
                if (fragment instanceof FileFragmentInfo) {
                    FileFragmentInfo finfo = (FileFragmentInfo)fragment;
                    finfo.setGlobalOffset(offset);
                    // Entries accumulate across calls and are never cleared, so getFragmentForKey
                    // sees every fragment allocated so far.
                    fragmentsByOffset.put(offset, finfo);
                    offset += finfo.getLength();
                }
            }
        }

        return map;
    }

    @Override
    @InterfaceAudience.Private
    public SequenceReader newPartitionReader(Partition partition) {
        return new SequenceReader();
    }

    @Override
    public boolean isCompatibleRecordReader(RecordReader<Tuple,K,V> recordReader) {
        return recordReader instanceof TupleRecordReader;
    }

    @Override
    public boolean isCompatibleFramer(Framer<? super ReaderProvider<Tuple,K,V>> framer) {
        // A null framer is accepted. Otherwise the framer must work with FileFragmentInfo, since
        // begin rejects any other fragment type.
        return (framer == null || FileFragmentInfo.class.isAssignableFrom(framer.getFragmentInfoClass()));
    }

    private void detectCompression(HdfsInputFile input) {
        SequenceFile.Reader file = null;
        try {
            file = new SequenceFile.Reader(input.fileSystem, input.getPath(), hadoopConf);
            if ( file.isCompressed() ) {
                input.setCompressed();
            }
        } catch (IOException ioEx) {
            StringBuffer msg = new StringBuffer();
            msg.append("File '").append(input.path.getName());
            msg.append("' - Unable to open file: ").append(ioEx.getMessage());
            log.warn(msg.toString());
        } finally {
            try { if (file != null) { file.close(); } } catch (IOException ioEx) { ;/*Ignore*/ }
        }
    }

    @InterfaceAudience.Private
    public boolean hasRemoteFile() {
        for (HdfsInputFile file : inputFiles) {
            Path loc = file.path;
            String pathStr = (loc.toUri() == null) ? "" : loc.toUri().toString();
            if (!pathStr.startsWith("file://")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the position of the next sync point at or after the offset in an
     * uncompressed file; otherwise the offset is returned unchanged.
     */
    public long getNextRecordEnd(int sourceId, long offset) {
        long record_offset = offset;
        HdfsInputFile inputFile = inputFiles.get(sourceId);
        SequenceFile.Reader file = null;
        try {
            file = new SequenceFile.Reader(inputFile.fileSystem, inputFile.getPath(), hadoopConf);
            // For a compressed file, and also when opening fails, the offset comes back unchanged.
            if (file.isCompressed()) {
                // TODO - can't do this compressed
            } else {
                // sync moves the reader to the first sync marker at or after the offset, so the
                // returned position is a record boundary.
                file.sync(offset);
                record_offset = file.getPosition();
            }
        } catch (IOException ioEx) {
            StringBuffer msg = new StringBuffer();
            msg.append("File '").append(inputFile.path.getName());
            msg.append("' - Unable to find end of next record: ").append(ioEx.getMessage());
            log.warn(msg.toString());
        } finally {
            try { if (file != null) { file.close(); } } catch (IOException ioEx) { ;/*Ignore*/ }
        }
        return record_offset;
    }

    /**
     * <i>Instantiated by the flowlet, not user code</i>
     * <p>
     * Reader for the internal java sequence file which is capable of seeking
     * to the supplied {@link FileFragmentInfo} and reading that fragment.
     */
    @SuppressWarnings("javadoc")
    @InterfaceAudience.Private
    public final class SequenceReader implements TupleReader<K,V> {

        SequenceFile.Reader reader = null;
        Class<?> keyClass = null;
        Class<?> valueClass = null;
        FileFragmentInfo fragment = null;
        HdfsInputFile file = null;
        long fragmentEnd = 0L;

        private SequenceReader() {
        }

        @Override
        public void begin(FragmentInfo fragmentInfo) throws IOException {
            if (fragmentInfo != null && fragmentInfo instanceof FileFragmentInfo) {
                FileFragmentInfo finfo = (FileFragmentInfo)fragmentInfo;
                // fragmentEnd uses the file-local offset, matching reader.getPosition, not the
                // global offset set in allocateFragments.
                fragmentEnd = finfo.getOffset() + finfo.getLength();
                // The open reader is reused while consecutive fragments come from the same file.
                // It is reopened only when the source id changes or after close.
                if (file == null || file.getId() != finfo.getSourceId()) {
                    openFragment(finfo);
                }
                // This skips to the first sync point at or after the fragment start, so a fragment
                // that begins mid-record does not emit a partial record.
                if (reader != null) {
                    reader.sync(finfo.getOffset());
                }
            } else {
                // Null and non-file fragments are rejected.
                throw new IllegalArgumentException();
            }
        }

        @Override
        public int read(Tuple tuple) throws IOException {
            int rc = -1;
            if (reader != null) {
                try {
                    // A fresh key and value are created for every record because the tuple keeps
                    // references to them. Both classes need an accessible no-argument constructor.
                    Writable key = (Writable)reader.getKeyClass().newInstance();
                    Writable value = (Writable)reader.getValueClass().newInstance();
                    // The position is taken before the read, so the test below looks at where this
                    // record started.
                    long pos = reader.getPosition();
                    if (reader.next(key)) {
                        reader.getCurrentValue(value);
                        rc = 1;
                        tuple.put(0, key);
                        tuple.put(1, value);
                    }
                    //Check for fragment end
                    if (pos >= fragmentEnd && reader.syncSeen()) {
                        rc = -1;
                    }
                } catch (InstantiationException | IllegalAccessException ex) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("File '").append(file.path.getName());
                    msg.append("' - Unable to read key/value: ").append(ex.getMessage());
                    throw new IOException(msg.toString(), ex);
                }
            }
            // This returns 1 for each record and -1 at the fragment end, at the end of the file,
            // or when no reader is open.
            return rc;
        }

        @Override
        public void end() throws IOException {
            /* NOP for file */
        }

        @Override
        public void close() throws IOException {
            // The fields are cleared even if close throws, so the next begin always reopens the
            // file.
            try {
                if (reader != null) {
                    reader.close();
                }
            } finally {
                reader = null;
                file = null;
                fragment = null;
            }
        }

        @Override
        public int getValue(Tuple tuple, K key) throws IOException {
            // Keyed lookup is not offered by this reader, which always reports -1.
            return -1;
        }

        @Override
        @InterfaceAudience.Private
        public FileFragmentInfo getFragmentForKey(K key) {
            if (fragmentsByOffset == null) {
                throw new RuntimeException("Intialization error, fragment list is null");
            }
            // The key is used as a global offset and must be a Long. An exact fragment start is
            // found directly. Otherwise every fragment is scanned for one that contains the
            // offset, and null is returned if none does.
            FileFragmentInfo finfo = fragmentsByOffset.get(key);
            if (finfo == null) {
                for (FileFragmentInfo candidate : fragmentsByOffset.values()) {
                    if (candidate.containsGlobalOffset((Long)key)) { finfo = candidate; break; }
                }
            }
            return finfo;
        }

        private void openFragment(FileFragmentInfo finfo) throws IOException {

            // A failure closing the previous file is only logged, so the new fragment can still be
            // opened.
            try {
                if (reader != null) {
                    reader.close();
                }
            }catch(IOException ex) {
                log.warn("Exception closing file", ex);
            } finally {
                reader = null;
                file = null;
            }

            int sourceId = finfo.getSourceId();
            fragment = finfo;
            // An out-of-range id leaves reader and file null and is only logged.
            if(0 <= sourceId && sourceId < inputFiles.size()) {
                HdfsInputFile next = inputFiles.get(sourceId);

                reader = new SequenceFile.Reader(next.fileSystem, next.getPath(), hadoopConf);
                file = next;
                keyClass = reader.getKeyClass();
                valueClass = reader.getValueClass();
            }else{
                log.warn("Unable to open sequence file due to invalid id, ignoring this FileFragmentInfo");
            }

        }

    }

}
