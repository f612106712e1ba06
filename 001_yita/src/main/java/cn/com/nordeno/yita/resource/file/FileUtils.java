/*
 * Declares the file-system operations used to turn a path into file names (a directory test, a
 * directory listing and glob expansion), plus a static check for glob characters that
 * implementations share.
 */
package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.util.ArrayList;

@InterfaceAudience.Private
public abstract class FileUtils {

    public static final String globTokens = "*?{}[]";
    
    public abstract boolean isDirectory(String filePath) throws IOException;

    public abstract ArrayList<String> getDirectoryFiles(String path) throws IOException;

    public abstract ArrayList<String> getGlobFiles(String path) throws IOException;
    
    public static boolean hasGlobs(String file) {
        if (file.equals("*"))
            return true;
        for (int i = 0; i < globTokens.length(); i++)
            if (file.indexOf(globTokens.charAt(i)) > -1)
                return true;
        return false;
    }

    public enum FileType {
        FILE, DIRECTORY
    }

}
