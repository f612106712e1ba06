/*
 * Collects the absolute paths of visited files that match one glob pattern. An instance is passed
 * to Files.walkFileTree and getFiles is read once the walk returns; files that cannot be visited
 * are skipped.
 */
package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

@InterfaceAudience.Private
public class GlobMatch extends SimpleFileVisitor<Path> {
    private PathMatcher matcher = null;
    private ArrayList<String> files = null;

    GlobMatch(String globPath, FileSystem fs) {
        // The pattern is matched against absolute paths, so callers must pass an absolute glob.
        matcher = fs.getPathMatcher("glob:" + globPath);
        files = new ArrayList<String>();
    }

    public ArrayList<String> getFiles() {
        return files;
    }

    void addIfMatches(Path globPath) {
        Path absolutePath = globPath.toAbsolutePath();
        if (absolutePath != null && matcher.matches(absolutePath)) {
            files.add(new String(absolutePath.toString()));
        }
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        addIfMatches(file);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException ioe) {
        // Returning CONTINUE skips a file whose attributes cannot be read instead of ending the
        // whole walk with the exception.
        return FileVisitResult.CONTINUE;
    }
}
