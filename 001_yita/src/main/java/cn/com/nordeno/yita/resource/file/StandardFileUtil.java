/*
 * Implements the file utilities on the local default file system. Glob expansion splits the
 * pattern at the last '/' before its first glob character, walks the tree from that directory, the
 * root or the working directory, and keeps the absolute paths that match the whole pattern.
 */
package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

@InterfaceAudience.Private
public class StandardFileUtil extends FileUtils {

	@Override
	public boolean isDirectory(String filePath)  {
        return Paths.get(filePath).toFile().isDirectory();
	}

	@Override
	public ArrayList<String> getDirectoryFiles(String path)  {
		// listFiles gives null when the path is not a readable directory, which yields an empty
		// list; subdirectories are left out.
		File[] files = new File(path).listFiles();
		ArrayList<String> paths = new ArrayList<String>();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					paths.add(new String(file.getPath()));
				}
            }
		}
		return paths;
	}

	@Override
	public ArrayList<String> getGlobFiles(String filePath) throws IOException {
        if (filePath.equals("*"))
            return getDirectoryFiles(System.getProperty("user.dir"));
        int first = filePath.length() - 1;
        for (int i = 0; i < globTokens.length(); i++) {
            int n = filePath.indexOf(globTokens.charAt(i), 0);
            if (n > -1)
                first = first < n ? first : n;
        }
        int lastDir = filePath.substring(0, first).lastIndexOf('/');
        if (lastDir == 0) {
            GlobMatch glm = new GlobMatch(filePath, FileSystems.getDefault());
            Files.walkFileTree(Paths.get("/"), glm);
            return glm.getFiles();
        }
        String dirName;
        String fileName;
        if (lastDir > 0) {
            dirName = filePath.substring(0, lastDir);
            fileName = filePath.substring(lastDir);
        }
        else {
            dirName = System.getProperty("user.dir") + "/";
            fileName = filePath;
        }
        Path path = Paths.get(dirName);
        // A relative base directory is resolved against the working directory, because the matcher
        // compares absolute paths.
        if (!path.isAbsolute()) {
            Path relative = Paths.get(System.getProperty("user.dir"));
            path = relative.resolve(dirName);
            dirName = path.toString();
        }
        GlobMatch glm = new GlobMatch(dirName + fileName, FileSystems.getDefault());
        Files.walkFileTree(path, glm);
        return glm.getFiles();
	}

}
