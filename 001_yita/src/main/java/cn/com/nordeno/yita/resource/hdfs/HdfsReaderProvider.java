/*
 * Gives flowlets byte-level read access to HDFS files. Files are registered through the add
 * methods, which accept a plain path, a glob or a FileStatus, each optionally with a PathFilter,
 * and every file gets an id equal to its position in inputFiles. allocateFragments leaves
 * placement to HdfsPartitionAllocator and then numbers the resulting file fragments with
 * consecutive global offsets, recording them in fragmentsByOffset. Each partition gets a Reader
 * that either streams from a fragment's start after begin, or walks the files in order when begun
 * with null; getValue uses the global-offset map to turn a record key back into a file and
 * position.
 */
package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.bytes.ByteReader;
import cn.com.nordeno.yita.resource.bytes.ByteReaderProvider;
import cn.com.nordeno.yita.resource.bytes.ByteRecordReader;
import cn.com.nordeno.yita.resource.file.FileFragmentInfo;
import cn.com.nordeno.yita.resource.file.FileStatusProvider;
import cn.com.nordeno.yita.resource.file.FileUtils;
import cn.com.nordeno.yita.resource.hdfs.impl.HdfsPartitionAllocator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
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
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public class HdfsReaderProvider<K,V> extends HdfsProvider implements ByteReaderProvider<K, V>, FileStatusProvider {
    static final Logger logger = LoggerFactory.getLogger(HdfsReaderProvider.class);
    
    /**
     * A file's position in this list is its id; getFile, readBuffer and Reader all index it by
     * that id.
     */
    final CopyOnWriteArrayList<HdfsInputFile> inputFiles = new CopyOnWriteArrayList<HdfsInputFile>();
    /**
     * Filled by allocateFragments with each file fragment keyed by the global offset of its first
     * byte; getFragmentForKey reads it.
     */
    private Map<Long, FileFragmentInfo> fragmentsByOffset = new HashMap<Long, FileFragmentInfo>();
    /**
     * Stays -1 until setDefaultBufferSize is called; the value is passed as-is to every openStream
     * call that uses the default.
     */
    private int defaultBufferSize = -1;
    
    public HdfsReaderProvider() {
        super();
    }
    
    public HdfsReaderProvider(String pathPattern) throws IOException {
        super();
        
        add(pathPattern);
    }
    
    public HdfsReaderProvider(Configuration configuration) {
        super(configuration);
    }
    
    public HdfsReaderProvider(Configuration configuration, String pathPattern) throws IOException {
        super(configuration);
        
        add(pathPattern);
    }
    
    /**
     * Threads the next free id through addStatus for each entry; a null array adds nothing and
     * returns fileId unchanged.
     */
    private int addStatuses(List<HdfsInputFile> files, 
            org.apache.hadoop.fs.FileStatus [] statuses, int fileId, PathFilter filter) throws IOException {
        
        if (null != statuses) {
            for (org.apache.hadoop.fs.FileStatus status : statuses) {
                fileId = addStatus(files, status, fileId, filter);
            }
        }
        return fileId;
    }

    /**
     * The filter is checked only against the given status's own path. A directory contributes each
     * entry of its non-recursive listing, and those entries are not checked against the filter.
     * Returns the next free id; for example, starting at 3 with a two-entry directory assigns ids
     * 3 and 4 and returns 5.
     */
    private int addStatus(List<HdfsInputFile> files, 
            org.apache.hadoop.fs.FileStatus status, int fileId, PathFilter filter) throws IOException {
        
        if (null != status && (null == filter || filter.accept(status.getPath()))) {
            if (status.isFile()) {
                files.add(new HdfsInputFile(status, this.getConfiguration(), fileId++));
            } else if (status.isDirectory()) {
                RemoteIterator<LocatedFileStatus> ri = status.getPath().getFileSystem(this.getConfiguration()).listLocatedStatus(status.getPath());
                
                if (null != ri) {
                    while (ri.hasNext()) {
                        LocatedFileStatus lfs = ri.next();
                        files.add(new HdfsInputFile(lfs, this.getConfiguration(), fileId++));
                    }
                }
            } else {
                logger.warn("{}: unsupported file type", status.getPath());
            }
        }
        return fileId;
    }

    /**
     * Appends the batch to inputFiles and returns a read-only view of just this batch; the
     * anonymous list defines no set or add, so modifying it throws UnsupportedOperationException.
     */
    private List<HdfsInputFile> registerFiles(List<HdfsInputFile> files) {
        if (!files.isEmpty() && logger.isDebugEnabled()) {
            for (HdfsInputFile file : files) {
                logger.debug("{}: adding input file: {}", this, file);
            }
        }
        this.inputFiles.addAll(files);
        return new AbstractList<HdfsInputFile>() {
            @Override
            public HdfsInputFile get(int index) {
                return files.get(index);
            }

            @Override
            public int size() {
                return files.size();
            }
        };
    }
    
    /**
     * A missing path always throws FileNotFoundException. An empty result throws only when there
     * is no filter, because a filter may legitimately reject every file.
     */
    @InterfaceAudience.Private
    public List<HdfsInputFile> addPath(Path path, PathFilter filter) throws IOException {
        if (null == path) {
            throw new IllegalArgumentException("Specified null path");
        }
        List<HdfsInputFile> files = new ArrayList<HdfsInputFile>(); 
        FileSystem fs = path.getFileSystem(this.getConfiguration());
        
        if (!fs.exists(path)) {
            throw new FileNotFoundException(path.toString());
        }
        
        // Ids start at the current file count, so after registerFiles appends the batch each id
        // equals its index in inputFiles.
        addStatus(files, fs.getFileStatus(path), getFileCount(), filter);
        if (files.isEmpty()) {
            if (null == filter) {
                throw new FileNotFoundException(path.toString());
            } else {
                logger.debug("{}: no files found for path: {} filter: {}", this, path, filter);
            }
        }
        return registerFiles(files);
    }

    @InterfaceAudience.Private
    public List<HdfsInputFile> addPath(Path path) throws IOException {
        return addPath(path, null);
    }
    
    /**
     * Follows the same empty-result rule as addPath, but skips the existence check because the
     * status is already resolved.
     */
    public List<HdfsInputFile> addFileStatus(org.apache.hadoop.fs.FileStatus status, PathFilter filter) throws IOException {
        if (null == status) {
            throw new IllegalArgumentException("Specified null file");
        }
        List<HdfsInputFile> files = new ArrayList<HdfsInputFile>();
        
        this.addStatus(files, status, getFileCount(), filter);
        
        if (files.isEmpty()) {
            if (null == filter) {
                throw new FileNotFoundException(status.toString());
            } else {
                logger.debug("{}: no files found for status: {} filter: {}", this, status, filter);
            }
        }
        
        return registerFiles(files);
    }
    
    public List<HdfsInputFile> addFileStatus(org.apache.hadoop.fs.FileStatus status) throws IOException {
        return this.addFileStatus(status, null);
    }

    @InterfaceAudience.Private
    public List<HdfsInputFile> addGlobPath(Path path, PathFilter filter) throws IOException {
        if (null == path) {
            throw new IllegalArgumentException("Specified a null glob");
        }
        List<HdfsInputFile> files = new ArrayList<HdfsInputFile>();
        FileSystem fs = path.getFileSystem(this.getConfiguration());
        
        // The filter is applied twice: once by globStatus and again in addStatus on each matched
        // path.
        addStatuses(files, (null != filter ? fs.globStatus(path, filter) : fs.globStatus(path)), getFileCount(), filter);
        if (files.isEmpty()) {
            if (null == filter) {
                throw new FileNotFoundException(path.toString());
            } else {
                logger.debug("{}: no files found for glob: {} filter: {}", this, path, filter);
            }
        }
        return registerFiles(files);
    }
    
    @InterfaceAudience.Private
    public List<HdfsInputFile> addGlobPath(Path path) throws IOException {
        return addGlobPath(path, null);
    }
    
    /**
     * Always treats the string as a literal path, even if it contains glob characters.
     */
    public List<HdfsInputFile> add(String pathPattern, PathFilter filter) throws IOException {
        return addPath(new Path(pathPattern), filter);
    }
    
    /**
     * Strings containing glob characters go to addGlob; anything else goes to addPath with no
     * filter, so a missing or empty location throws FileNotFoundException.
     */
    @Override
    public List<HdfsInputFile> add(String location) throws IOException {
        if (null == location) {
            throw new IllegalArgumentException("Specified a null path");
        }
        if (FileUtils.hasGlobs(location)) {
            return addGlob(location);
        }
        return add(location, null);
    }
            
    @InterfaceAudience.Private
    public List<HdfsInputFile> addGlob(String pathPattern, PathFilter filter) throws IOException {
        return addGlobPath(new Path(pathPattern), filter);
    }
    
    @InterfaceAudience.Private
    public List<HdfsInputFile> addGlob(String pathPattern) throws IOException {
        return addGlob(pathPattern, null);
    }
    
    @Override
    public Collection<HdfsInputFile> getFileStatus() {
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

    public HdfsInputFile getFile(int fileId) {
        return this.inputFiles.get(fileId);
    }
    
    public int getFileCount() {
        return this.inputFiles.size();
    }
    
    public int getDefaultBufferSize() {
        return this.defaultBufferSize;
    }
    
    /**
     * Only zero is rejected; negative values are stored unchanged.
     */
    public void setDefaultBufferSize(int buffersize) {
        if (0 == buffersize) {
            throw new IllegalArgumentException();
        }
        
        this.defaultBufferSize = buffersize;
    }

    @InterfaceAudience.Private
    @Override
    public void initialize(Flowlet flowlet) {
        for (HdfsInputFile inputFile : this.inputFiles) {
            logger.debug("Input: {}", inputFile);
        }
    }
    
    @InterfaceAudience.Private
    @Override
    public final Map<Integer, List<? extends FragmentInfo>> allocateFragments(Collection<? extends FragmentInfo> ranges, Flowlet flowlet) {
        Map<Integer, List<? extends FragmentInfo>> map = HdfsPartitionAllocator.allocateFragments(ranges, flowlet, this.inputFiles);
        long fileOffset = 0;
        
        // assign consecutive global offsets across all file fragments
        for (int i = 0; i < map.size(); i++) {
            for (FragmentInfo bri : map.get(i)) {
                if (bri instanceof FileFragmentInfo ) {
                    FileFragmentInfo fri = (FileFragmentInfo) bri;
                    fri.setGlobalOffset(fileOffset);
                    fragmentsByOffset.put(Long.valueOf(fileOffset), fri);
                    fileOffset += fri.getLength();
                }
            }
        }

        return map;
    }
    
    @InterfaceAudience.Private
    @Override
    public Reader newPartitionReader(Partition partition) {
        return this.new Reader();
    }

    @Override
    public boolean isCompatibleRecordReader(RecordReader<ByteBuffer, K, V> recordReader) {
        return recordReader instanceof ByteRecordReader;
    }

    /**
     * A null framer counts as compatible. Otherwise the framer must produce FileFragmentInfo,
     * because the Reader seeks using fragment source ids and file offsets.
     */
    @Override
    public boolean isCompatibleFramer(Framer<? super ReaderProvider<ByteBuffer, K, V>> framer) {
        return (null == framer || 
                FileFragmentInfo.class.isAssignableFrom(framer.getFragmentInfoClass()));
    }
    
    @InterfaceAudience.Private
    @Override
    public int readBuffer(int fileId, long fileOffset, ByteBuffer buffer) throws IOException {
        if (0 <= fileId && fileId < this.inputFiles.size()) {
            int capacity = 0;
            FSDataInputStream inputStream = this.inputFiles.get(fileId).openStream(this.getDefaultBufferSize());
            try {
                inputStream.seek(fileOffset);
                capacity = inputStream.read(buffer);
            } finally {
                inputStream.close();
            }
            return capacity;
        } else {
            throw new IOException("Invalid source id '" + fileId + "' specified");
        }
    }
    
    @InterfaceAudience.Private
    public final class Reader implements ByteReader<K, V> {
        FSDataInputStream stream = null;
        HdfsInputFile file = null; 
        int index = -1;
        
        private Reader() {}
        
        @Override
        public void begin(FragmentInfo fi) throws IOException {
            if (null == fi) {
                if (index < inputFiles.size()) {
                    openFile(++index);
                }
            } else if (fi instanceof FileFragmentInfo) {  
                FileFragmentInfo ffi = (FileFragmentInfo) fi;
                int fileId = ffi.getSourceId();
                
                if (null == file || file.getId() != fileId) {
                    openFile(ffi.getSourceId());
                }
                
                stream.seek(ffi.getOffset());
            } else {
                throw new IllegalArgumentException();
            }
        }

        @Override
        public int read(ByteBuffer buffer) throws IOException {
            int count = readFromStream(buffer);
            if (count < 0 && index >= 0) {
                begin(null);
                count = readFromStream(buffer);
            }
            return count;
        }

        @Override
        public void end() throws IOException {
            try {
                if (null != stream) {
                    stream.close();
                }
            } finally {
                stream = null;
                file = null;
            }
        }

        @Override
        public void close() throws IOException {}
        
        /**
         * A failure closing the old stream is only logged, so switching to the new file still goes
         * ahead. An out-of-range id leaves both stream and file null.
         */
        private void openFile(int fileId) throws IOException {
            try {
                if (null != stream) {
                    stream.close();
                }
            } catch (IOException e) {
                logger.warn("Exception closing file", e);
            }
            stream = null;
            file = null;
            if (0 <= fileId && fileId < inputFiles.size()) {
                file = inputFiles.get(fileId);
                stream = file.openStream(getDefaultBufferSize());
            }
        }
        
        /**
         * Reports -1 when no file is open, the same value as end of file, so read treats a missing
         * stream as exhausted.
         */
        private int readFromStream(ByteBuffer buffer) throws IOException {
            if (null != stream && null != file) {
                return stream.read(buffer); 
            }

            return -1;
        }
        
        @Override
        public int getValue(ByteBuffer buffer, K key) throws IOException {
            if (!(key instanceof Long || key instanceof Integer)) {
                throw new IOException("Unsupported key type, unable to use key as a file offset");
            }
            
            long offset = ((Number) key).longValue();
            int position = buffer.position();
            HdfsInputFile inputFile = null;
            FSDataInputStream inputStream = null;
            
            FileFragmentInfo ffi = getFragmentForKey(key);
            
            if (null == ffi) {
                throw new IOException("Unable to find a file using the key (offset) specified.");
            }

            inputFile = inputFiles.get(ffi.getSourceId());
            offset = offset - ffi.getGlobalOffset() + ffi.getOffset() + position;

            try {
                inputStream = inputFile.openStream(buffer.capacity());
                inputStream.seek(offset);
                return inputStream.read(buffer);
            } finally {
                try {
                    if (null != inputStream) {
                        inputStream.close();    
                    }
                } catch (Exception e) {
                    logger.trace("Error closing inputStream for pull: {}", e.getMessage());
                }
            }
        }
        
        @Override
        @InterfaceAudience.Private
        public FileFragmentInfo getFragmentForKey(K key) {
            if (null == fragmentsByOffset) {
                throw new RuntimeException("Intialization error, fragment list is null");
            }
            
            FileFragmentInfo ffi = fragmentsByOffset.get(key);

            // no fragment starts at this offset: find the one that contains it
            if (null == ffi) {
                for (FileFragmentInfo tmp : fragmentsByOffset.values()) {
                    if (tmp.containsGlobalOffset(((Number) key).longValue())) {
                        ffi = tmp;
                        break;
                    }
                }
            }
            return ffi;
        }
    }
}
