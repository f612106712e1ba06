package cn.com.nordeno.yita.resource.file;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Describes a named local resource. Given a path/file name, this class
 * provides the size of the file and the file itself using the
 * {@linkplain File} class.
 */
public final class StandardFile implements FileStatusProvider.FileStatus {

    private final File file;

    private final int id;

    /**
     * Nothing in this class sets it, so isCompressed always returns false.
     */
    private boolean compressed = false;

    /**
     * Zero is a valid id. Existence is checked only here.
     */
    StandardFile(int id, String file) throws FileNotFoundException {
        if (id < 0) {
            throw new IllegalArgumentException("file id must be positive");
        }
        this.id = id;
        this.file = new File(file);
        if (!this.file.exists()) {
            throw new FileNotFoundException(file + " does not exist.");
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public long getSize() {
        // Read on every call, so it reflects the current size. File.length gives 0 if the file is
        // gone.
        return file.length();
    }

    @Override
    public boolean isCompressed() {
        return compressed;
    }

    public File getFile() {
        return file;
    }

}
