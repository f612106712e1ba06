package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Supplies the files that FileSplitFramer splits. Each fragment names its file by the FileStatus
 * id, not by path.
 */
@InterfaceAudience.Public
public interface FileStatusProvider {
    /**
     * @return An unordered collection of files accessible by the provider.
     */
    Collection<? extends FileStatus> getFileStatus();

    List<?> add(String url) throws IOException;
    
    /**
     * Describes a named resource accessed by a file system and identified
     * by a numerical id. A default implementation for local file paths is
     * provided (see {@link StandardFile}).
     */
    @InterfaceAudience.Public
    public interface FileStatus {
        /**
         * Fragments and record readers identify the file by this value. StandardFile rejects
         * negative ids.
         */
        int getId();

        long getSize();
        /**
         * @return True if the file is compressed.
         */
        boolean isCompressed();
    }
}
