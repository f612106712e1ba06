/*
 * Turns jar paths into YARN LocalResource records keyed by file name. setupMasterLocalResources
 * describes jars already on the file system. setupClientLocalResources first copies local jars
 * under an application temp directory, then also returns their staged paths as a comma-separated
 * list in the form setupMasterLocalResources accepts. Both build each record through
 * toLocalResource from a FileStatus.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.LocalResourceType;
import org.apache.hadoop.yarn.api.records.LocalResourceVisibility;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.hadoop.yarn.util.Records;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public final class YarnLocalResourceUtil {

    private static final Logger log =
            LoggerFactory.getLogger(YarnLocalResourceUtil.class);
    /*
     * Hadoop local resources
     */
    private static LocalResource toLocalResource(Path path,
                                                 FileStatus fileStatus)
    {
        // Timestamp and size come from the status passed in. YARN compares them with the file when
        // localizing, so the file must not change after this record is made.
        LocalResource localRsrc = Records.newRecord(LocalResource.class);
        localRsrc.setType(LocalResourceType.FILE);
        localRsrc.setVisibility(LocalResourceVisibility.APPLICATION);
        localRsrc.setResource(ConverterUtils.getYarnUrlFromPath(path));
        localRsrc.setTimestamp(fileStatus.getModificationTime());
        localRsrc.setSize(fileStatus.getLen());
        return localRsrc;
    }

    /**
     * Builds local resources, keyed by file name, for the
     * comma-separated jar paths already on the file system.
     */
    public static Map<String, LocalResource>
    setupMasterLocalResources(String cacheJarList,
                              FileSystem fileSystem)
            throws IOException {
        Map<String, LocalResource> localResources = new HashMap<String, LocalResource>();
        // split drops trailing empty elements, so a,b, yields two jars. A blank list yields one
        // empty path, which new Path rejects.
        String[] cachedJars = cacheJarList.split(",");
        for (String localJarPath : cachedJars) {
            String shortJarName = null;
            Path jarResourcePath = new Path(localJarPath);
            shortJarName = FilenameUtils.getName(jarResourcePath.toString());
            FileStatus jarStat
                    = fileSystem.getFileStatus(jarResourcePath);
            log.debug("Adding: " +
                    ConverterUtils.getYarnUrlFromPath(jarResourcePath)
                            .toString());
            // Jars that share a file name collide on the key, and the later one replaces the
            // earlier.
            localResources.put(shortJarName,
                    toLocalResource(jarResourcePath, jarStat));
        }
        log.debug("LocalResources: " + localResources.toString());
        return localResources;
    }

    /**
     * Copies the comma-separated local libjars into the libjars
     * directory under appTmpDirPath and builds local resources for them.
     */
    public static ResourceList
    setupClientLocalResources(String libJars, Path appTmpDirPath, FileSystem fileSystem)
            throws IOException {
        ResourceList resourceList = new ResourceList();
        String[] libJarPaths = libJars.split(",");
        for (String libJarPath : libJarPaths) {
            String shortJarName = null;
            Path libJarResourcePath = new Path(libJarPath);
            shortJarName = FilenameUtils.getName(libJarResourcePath.toString());
            // Each jar is staged under libjars in appTmpDirPath, so /tmp/lib/x.jar goes to
            // appTmpDirPath/libjars/x.jar.
            String destJarPath = "libjars" + File.separator + shortJarName;
            Path stagingJarLocation = new Path(appTmpDirPath, destJarPath);
            log.debug("Adding: " +
                    ConverterUtils.getYarnUrlFromPath(stagingJarLocation)
                            .toString());
            // The local source is kept (first flag false), and an existing staged copy is
            // overwritten (second flag true).
            fileSystem.copyFromLocalFile(false, true,
                    libJarResourcePath,
                    stagingJarLocation);
            // Status is read from the staged copy, so the record's timestamp and size describe
            // that copy rather than the local jar.
            FileStatus jarStat
                    = fileSystem.getFileStatus(stagingJarLocation);
            resourceList.localResources.put(shortJarName,
                    toLocalResource(stagingJarLocation, jarStat));
            // Every path is followed by a comma, and the last comma is trimmed once after the
            // loop. Two jars build p1,p2, and end as p1,p2.
            resourceList.cachedJarList = resourceList.cachedJarList + stagingJarLocation.toString() + ",";
        }
        resourceList.cachedJarList = resourceList.cachedJarList.isEmpty() ? resourceList.cachedJarList : StringUtils.removeEnd(resourceList.cachedJarList, ",");
        log.debug("LocalResources: " + resourceList.localResources.toString());
        log.debug("cachedJarList: " + resourceList.cachedJarList);
        return resourceList;
    }

    /**
     * Mutable holder for the two outputs of setupClientLocalResources. It starts with an empty
     * list string and an empty map, which the loop fills.
     */
    public static class ResourceList {
        public String cachedJarList;
        public Map<String, LocalResource> localResources;
        public ResourceList() {
            cachedJarList = "";
            localResources = new HashMap<String, LocalResource>();
        }
    }
}
