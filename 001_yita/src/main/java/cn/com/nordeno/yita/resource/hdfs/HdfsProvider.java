/*
 * Holds the Hadoop Configuration that HDFS-backed providers read from, built either from defaults
 * plus the HADOOP_HOME configuration directories or by copying a caller's configuration; both
 * constructors turn off Hadoop's hdfs FileSystem cache. Because the configuration field is
 * transient, Java serialization goes through writeReplace, which snapshots the configuration as
 * XML into configBytes, and readResolve, which rebuilds a fresh Configuration from those bytes and
 * then drops them.
 */
package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.AbstractProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.WriteAbortedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public abstract class HdfsProvider extends AbstractProvider {
    static final Logger logger = LoggerFactory.getLogger(HdfsProvider.class);
    
    /**
     * Not serialized directly; readResolve rebuilds it, and subclasses reach it through
     * getConfiguration.
     */
    transient Configuration configuration;
    /**
     * Null except between writeReplace, which fills it with the XML form of the configuration, and
     * readResolve, which consumes it and sets it back to null.
     */
    private byte [] configBytes;
    
    
    @InterfaceAudience.Private
    public HdfsProvider() {
        this.configuration = new HdfsConfiguration();

        // A SecurityException from reading the environment is only logged, leaving the plain
        // HdfsConfiguration in place.
        try {
            String hadoopHome = System.getenv("HADOOP_HOME");
            if (hadoopHome != null && !hadoopHome.isEmpty()) {
                logger.debug("Using {} = [{}]", "HADOOP_HOME", hadoopHome);
                try {
                    // make the Hadoop config directory visible to the configuration's class loader
                    ClassLoader cl = configuration.getClassLoader();
                    // The configuration's current loader is the parent, so by standard delegation
                    // the HADOOP_HOME directories are searched only for resources the parent
                    // cannot find.
                    URLClassLoader ucl = new URLClassLoader(new URL[] {
                                    new URL("file://" + hadoopHome + "/etc/hadoop/"),
                                    new URL("file://" + hadoopHome + "/")
                                    }, cl);
                    configuration.setClassLoader(ucl);
                } catch (MalformedURLException e) {
                    logger.info("{}: specified path malformed or not a directory: <{}>", "HADOOP_HOME", hadoopHome);
                }
            } else {
                logger.info("Unable to use environment variable {}.", "HADOOP_HOME");
            }

        } catch (SecurityException e) {
            logger.info("{}: unable to get environment setting", "HADOOP_HOME");
            logger.debug("Security Exception", e);
        }
        // Asks Hadoop to stop sharing cached hdfs FileSystem instances between callers.
        configuration.setBoolean("fs.hdfs.impl.disable.cache", true);
    }

    @InterfaceAudience.Private
    public HdfsProvider(Configuration configuration) {
        if (null == configuration) {
            throw new IllegalArgumentException("Specified null configuration"); 
        }
        logger.debug("Using custom configuration: {}", configuration);
        // Works on a copy, so setting the cache flag below does not change the caller's object and
        // later changes by the caller do not reach this provider.
        this.configuration = new Configuration(configuration);
        this.configuration.setBoolean("fs.hdfs.impl.disable.cache", true);
    }

    protected Object writeReplace() throws ObjectStreamException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            this.configuration.writeXml(baos);
        } catch (IOException e) {
            throw new WriteAbortedException ("exception while serializing " + this.configuration.getClass().getName(), e);
        }
        this.configBytes = baos.toByteArray();
        // Returns the same object, now carrying the XML bytes, so the default serialization writes
        // configBytes in place of the transient configuration.
        return this;
    }
    
    protected Object readResolve() throws ObjectStreamException {
        // Passing false skips Hadoop's default resources, so the rebuilt configuration holds only
        // the serialized properties and not the class loader set up by the default constructor.
        this.configuration = new Configuration(false);
        this.configuration.addResource(new ByteArrayInputStream(this.configBytes), "HdfsProvider serialized config");
        this.configBytes = null;
        return this;
    }
    
    /**
     * Returns the live configuration, not a copy, so changes made through it affect every later
     * file-system lookup.
     */
    public final Configuration getConfiguration() {
        return this.configuration;
    }
}
