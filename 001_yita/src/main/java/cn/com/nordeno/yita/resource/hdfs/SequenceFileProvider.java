/*
 * Abstract base for providers that read Hadoop sequence files, holding two Hadoop Configuration
 * objects: one for HDFS access and one for local POSIX files. The default constructor derives both
 * from the HADOOP_HOME environment variable and falls back to local-only mode when it is unset;
 * the other constructor copies a given configuration. Both constructors turn off the HDFS
 * FileSystem cache and register Writable serializations with the global YITA registry. Because the
 * configurations sit in transient fields, Java serialization carries them as XML bytes through
 * writeReplace and readResolve.
 */
package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.YITA;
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
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public abstract class SequenceFileProvider extends AbstractProvider {

    final static Logger log       = LoggerFactory.getLogger(SequenceFileProvider.class);
    /**
     * Set only by the default constructor when HADOOP_HOME is missing or empty; it is not
     * transient, so it survives serialization.
     */
    protected boolean   isPosixOnly = false;

    /**
     * The (private) Hadoop configuration object. This is used to perform HDFS
     * specific operations.
     */
    transient Configuration hadoopConf;

    /** POSIX/PFS-only configuration object. */
    transient Configuration posixConf;

    /**
     * XML forms of the two configurations; writeReplace fills them just before serialization and
     * readResolve clears them after the configurations are rebuilt.
     */
    private byte[]          serializedConf;
    private byte[]          serializedPosixConf;

    public SequenceFileProvider() {
        hadoopConf = new HdfsConfiguration();

        // Use HADOOP_HOME to get paths if available
        try {
            String homeEnv = "HADOOP_HOME";
            String envValue = System.getenv(homeEnv);
            if (envValue == null || envValue.isEmpty()) {
                log.info("Environment variable {} not defined.", homeEnv);
                log.info("Only POSIX files will be supported");
                // In local-only mode both fields refer to the same object, so settings applied to
                // one also appear in the other.
                posixConf = hadoopConf;
                isPosixOnly = true;
            } else {
                log.debug("Using {} = [{}]", homeEnv, envValue);
                try {
                    // Adds HADOOP_HOME/etc/hadoop/ and HADOOP_HOME/ to the class loader the
                    // configuration uses to find its resource files, with the previous loader as
                    // parent.
                    ClassLoader curCL = hadoopConf.getClassLoader();
                    URL[] paths = new URL[]{
                                            new URL("file://" + envValue + "/etc/hadoop/"),
                                            new URL("file://" + envValue + "/")
                    };
                    ClassLoader newCL = new URLClassLoader(paths, curCL);
                    hadoopConf.setClassLoader(newCL);
                    posixConf = new Configuration();
                } catch (MalformedURLException me) {
                    // On a malformed path, posixConf stays null here and the fallback below
                    // creates it, while hadoopConf keeps its previous class loader.
                    log.info("{}: specified path malformed or not a directory: <{}>", homeEnv, envValue);
                }
            }
        } catch (SecurityException se) {
            log.info("{}: unable to get environment setting", "HADOOP_HOME");
            log.debug("Security Exception", se);
        }
        // Fallback for the malformed-path and SecurityException cases; every other path has
        // already set posixConf.
        if (posixConf == null) {
            posixConf = new Configuration();
        }

        // Disable HDFS caching by the HDFS jars
        hadoopConf.setBoolean("fs.hdfs.impl.disable.cache", true);
        posixConf.setBoolean("fs.hdfs.impl.disable.cache", true);

        // Register needed serializations
        registerSerializations();

    }

    public SequenceFileProvider(final Configuration conf) {

        if (conf == null) {
            throw new IllegalArgumentException("Specified null configuration");
        }

        log.debug("Using specified configuration: {}", conf);

        // The given configuration is copied, so later changes to it do not reach this provider;
        // isPosixOnly stays false.
        hadoopConf = new Configuration(conf);
        hadoopConf.setBoolean("fs.hdfs.impl.disable.cache", true);

        posixConf = new Configuration();
        posixConf.setBoolean("fs.hdfs.impl.disable.cache", true);

        // Register needed serializations
        registerSerializations();

    }

    /**
     * Runs before this object is serialized: writes both configurations as XML into the byte-array
     * fields, which are serialized in place of the transient fields, and returns this object
     * itself. An IOException is rethrown as WriteAbortedException, which is an
     * ObjectStreamException.
     */
    protected Object writeReplace() throws ObjectStreamException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ByteArrayOutputStream bufferx = new ByteArrayOutputStream();

        try {
            hadoopConf.writeXml(buffer);
            posixConf.writeXml(bufferx);
        } catch (IOException e) {
            WriteAbortedException ee = new WriteAbortedException("exception while serializing " + hadoopConf.getClass().getName(), e);
            throw ee;
        }

        serializedConf = buffer.toByteArray();
        serializedPosixConf = bufferx.toByteArray();
        return this;
    }

    /**
     * Rebuilds both configurations from the XML bytes after deserialization. Configuration(false)
     * skips the default resource files, so only the serialized settings apply. The result is two
     * separate objects even if one object was shared before, and registerSerializations is not
     * called here.
     */
    protected Object readResolve() throws ObjectStreamException {

        hadoopConf = new Configuration(false);
        ByteArrayInputStream buffer = new ByteArrayInputStream(serializedConf);
        hadoopConf.addResource(buffer, "SequenceFileProvider serialized config");
        serializedConf = null;

        posixConf = new Configuration(false);
        ByteArrayInputStream bufferx = new ByteArrayInputStream(serializedPosixConf);
        posixConf.addResource(bufferx, "SequenceFileProvider serialized posix config");
        serializedPosixConf = null;

        return this;
    }

    /** Gets the (HDFS specific) configuration object. */
    public final Configuration getConfiguration() {
        return this.getConfiguration(false);
    }

    /**
     * isLocal selects the POSIX configuration; otherwise the HDFS one is returned.
     */
    protected final Configuration getConfiguration(final boolean isLocal) {
        Configuration conf = hadoopConf;

        // Handle local (POSIX only) behaviour
        if (isLocal)
            conf = posixConf;

        return conf;
    }

    /**
     * Adds the listed Writable serialization class names under the io.serializations key to the
     * process-wide YITA serialization registry; every constructor call adds them again.
     */
    private void registerSerializations() {
        String[] serializerClasses = new String[]{"cn.com.nordeno.yita.resource.hdfs.impl.BooleanWritableSerialization",
                "cn.com.nordeno.yita.resource.hdfs.impl.ByteWritableSerialization",
                "cn.com.nordeno.yita.resource.hdfs.impl.DoubleWritableSerialization",
                "cn.com.nordeno.yita.resource.hdfs.impl.FloatWritableSerialization",
                "cn.com.nordeno.yita.resource.hdfs.impl.IntWritableSerialization",
                "cn.com.nordeno.yita.resource.hdfs.impl.LongWritableSerialization",
                "cn.com.nordeno.yita.resource.hdfs.impl.NullWritableSerialization",
                "cn.com.nordeno.yita.resource.hdfs.impl.ShortWritableSerialization",
                "cn.com.nordeno.yita.resource.hdfs.impl.TextSerialization"
        };
        cn.com.nordeno.yita.conf.Configuration conf = new cn.com.nordeno.yita.conf.Configuration();
        conf.add("io.serializations", Arrays.asList(serializerClasses));
        YITA.getInstance().getSerializationRegistry().addConfiguration(conf);

    }
}
