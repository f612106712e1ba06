/*
 * Submits and watches a YARN application whose application master runs a Java main class. Sizing,
 * queue, priority and proxy user come from the client configuration and can be overridden by
 * args4j options. connect starts a Hadoop YARN client, startMaster creates the application, an
 * HDFS temporary directory and the master's launch command, and poll reads application reports and
 * copies the master's stdout from that directory to this process. Shutdown either creates a
 * graceful-shutdown file in the directory or kills the application, and every public operation
 * runs inside the proxy user's doAs when one was configured.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaForClient;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.conf.IllegalConfigurationException;
import cn.com.nordeno.yita.conf.Value;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClientApplication;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.util.Records;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Field initializers read the configuration once, at construction; the args4j setters can then
 * replace those defaults. Calls are expected in the order processYitaConfig, connect, startMaster,
 * repeated poll, then a shutdown request and disconnect. The volatile fields let a shutdown thread
 * see progress made by the thread running startMaster.
 */
@InterfaceAudience.Private
public final class YarnClient extends ClientCallingJava {
  /**
   * Environment variable storing {@link #getSlaveCount slaveCount}.
   */
  public static final String YARN_NUM_SLAVES_ENV = "YITA_RN_YARN_NUM_SLAVES";
  /**
   * Environment variable storing {@link #getSlaveMemory slaveMemory}.
   */
  public static final String YARN_SLAVE_MEM_ENV = "YITA_RN_YARN_SLAVE_MEM";
  /**
   * Environment variable storing {@link #getSlaveVcores slaveVcores}.
   */
  public static final String YARN_SLAVE_VCORES_ENV = "YITA_RN_YARN_SLAVE_VCORES";
  /**
   * Environment variable storing {@link #getPriority priority}.
   */
  public static final String YARN_SLAVE_PRIORITY_ENV =
          "YITA_RN_YARN_SLAVE_PRIORITY";
  /**
   * YITA configuration key storing the base of the YARN temporary directory.
   */
  public static final String YARN_TMPDIR_CFG = "rn.yarn.tmpdir";
  /**
   * Environment variable storing the HDFS path of the
   * {@linkplain #requestGracefulShutdownFile graceful shutdown file}.
   */
  public static final String YARN_GRACEFUL_SHUTDOWN_HDFS_FILE_ENV =
          "YITA_RN_YARN_GRACEFUL_SHUTDOWN_HDFS_FILE";
  /**
   * Environment variable storing the YARN temporary directory.
   */
  public static final String YARN_TMPDIR_ENV = "YITA_RN_YARN_TMPDIR";
  /**
   * Environment variable with the cached jar list built from -libjars; submitMaster sets it to an
   * empty string when no jars were given.
   */
  public static final String YARN_CACHE_FILE_LIST_ENV =
          "YITA_RN_YARN_CACHE_FILE_LIST";
  /**
   * Environment variable storing the cluster timestamp of the YARN
   * application id.
   */
  public static final String YARN_CLUSTER_TIMESTAMP =
          "YITA_RN_YARN_CLUSTER_TIMESTAMP";
  /**
   * Environment variable storing the numeric id of the YARN application id.
   */
  public static final String YARN_ID =
          "YITA_RN_YARN_ID";
  /**
   * Used as the YARN application type, and as the application name when the main class name
   * contains no dot.
   */
  public static final String YITA_APPLICATION_TYPE = "YITA";
  /**
   * Environment variable storing {@link #yarnUser}.
   */
  public static final String YARN_USER_ENV = "YITA_RN_YARN_USER";
  private static final Logger logger = LoggerFactory.getLogger
          (YarnClient.class);
  /**
   * Supplies the default container classpath in the constructor and hadoop.home.dir for the
   * master's HADOOP_HOME, and initializes the YARN client in startYarnClient.
   */
  private final YarnConfiguration yarnConf =
          new YarnConfiguration();
  /**
   * The "client" instance of HDFS configuration, used for the temporary
   * directory of client-master communications.
   */
  private final HdfsConfiguration hdfsConf = new HdfsConfiguration();
  /**
   * Declared before the fields whose initializers call config, because Java runs field
   * initializers in textual order and config would still be null for any field declared above it.
   */
  private final Configuration config =
          YitaForClient.getInstance().getConfig();
  /**
   * Null until connect runs; submitMaster, pollStatus and killApplication dereference it, so
   * connect must come first.
   */
  private org.apache.hadoop.yarn.client.api.YarnClient yarnClient;
  /**
   * Set only in processYitaConfig when a proxy user is named; when it is non-null, each public
   * operation below runs through its doAs.
   */
  private UserGroupInformation userGroupInfo;
  /**
   * Assigned in submitMaster right after the application is created; pollStatus throws while it is
   * null, and killApplication waits for it.
   */
  private ApplicationId applicationId = null;
  /**
   * Last attempt id seen by pollStatus; a different id marks a new attempt.
   */
  private ApplicationAttemptId attemptId = null;
  /**
   * Count of attempts seen by pollStatus; the stdout file of the current attempt carries the
   * suffix attemptCount - 1.
   */
  private int attemptCount = 0;
  /**
   * File system of the temporary directory, opened in submitMaster and closed by stopYarnClient or
   * killApplication.
   */
  private FileSystem fileSystem;
  /**
   * Path of the graceful shutdown file in the temporary directory for
   * client-master communications. This field is assigned in
   * {@link #submitMaster}; {@link #requestGracefulShutdown} waits for it.
   */
  private volatile Path gracefulShutdownPath = null;
  /**
   * Base path only; pollStatus appends "." and the attempt index to get the file it reads.
   */
  private String masterStdoutPath;
  /**
   * Keep track of where we are in a log file when tailing the file.
   */
  private long stdoutOffset;
  /**
   * Starts at -1 so that the first poll, which always sees a count of 0 or more, counts as a
   * change.
   */
  private int usedContainers = -1;
  /**
   * Set only when the setup block of submitMaster throws; it lets the waiting loops of the
   * shutdown methods return.
   */
  private volatile boolean masterTerminated = false;
  /**
   * True until a YARN application has been created. While true,
   * {@link #requestGracefulShutdown()} and {@link #onForcefulShutdown()}
   * return without doing anything.
   */
  private volatile boolean applicationNotSubmitted = true;
  /**
   * Container count logged most recently; it decides whether a change is reported as allocation or
   * completion, and it is reset to 0 when a new attempt appears.
   */
  private int reportedContainers = 0;
  /**
   * Default from configuration; setPriority accepts 0 or more.
   */
  private int priority = config.getInt("rn.yarn.priority", 0);
  
  @Option(name = "-queue",
          metaVar = "name",
          usage = "queue in which to run this application (default=default)")
  private String queue = config.getString("rn.yarn.queue", "default");
  /**
   * The setters below replace these defaults only with values greater than 0; a rejected value
   * records a startup error and keeps the default.
   */
  private int masterMemory = config.getInt("rn.yarn.master.memory-mb", 2048);
  private int masterVcores = config.getInt("rn.yarn.master.vcores", 1);
  private int slaveCount = config.getInt("rn.yarn.slave.count", 1);
  private int slaveMemory = config.getInt("rn.yarn.slave.memory-mb", 1024);
  private int slaveVcores = config.getInt("rn.yarn.slave.vcores", 1);
  /**
   * When this is non-null after option parsing, processYitaConfig builds a proxy user for it.
   */
  @Option(name = "-yarn-user",
          metaVar = "username",
          usage = "YARN proxy username (optional)")
  private String yarnUser = config.getString("rn.yarn.proxy.user");
  /**
   * Holds the comma-separated string exactly as given on the command line; submitMaster uploads
   * these jars to the temporary directory.
   */
  private String libJars = null;
  
  /**
   * The superclass receives nulls. Classpath entries are appended in order: the container's local
   * directories, the working directory, then the YARN application classpath.
   */
  public YarnClient() {
    super(null, null);
    // classpath entries of the YARN containers
    appendExtraClassPath("$LOCAL_DIRS/$CONTAINER_ID/*:$LOCAL_DIRS/$CONTAINER_ID/");
    appendExtraClassPath("\\$PWD/*:\\$PWD/");
    
    // Reads yarn.application.classpath, falling back to YARN's built-in default list, and appends
    // each entry in turn.
    String[] yarnDefaultCp =
            yarnConf.getStrings(YarnConfiguration.YARN_APPLICATION_CLASSPATH,
                    YarnConfiguration.DEFAULT_YARN_APPLICATION_CLASSPATH);
    for (String piece : yarnDefaultCp) {
      appendExtraClassPath(piece);
    }
  }
  
  /**
   * qualifyPaths runs for its existence checks, so a missing jar fails during option parsing; its
   * qualified result is not stored, and libJars keeps the raw string.
   */
  @Option(name = "-libjars",
          metaVar = "libjars",
          usage = "Comma-separated list of local jar files to be made available to tasks")
  private void setLibJars(String libjars) throws IOException {
    libJars = libjars;
    qualifyPaths(libjars, hdfsConf);
  }
  
  /**
   * Qualifies each of the comma-separated paths and checks that it exists.
   * Paths without a scheme are resolved against the local file system.
   *
   * @param paths comma-separated paths
   * @param conf configuration used to look up the file systems
   * @return a string of qualified URIs separated by comma
   * @throws IOException Thrown when cannot access the path.
   */
  private String qualifyPaths(String paths, HdfsConfiguration conf)
          throws IOException {
    // A null list, meaning no -libjars option, passes through as null.
    if (paths == null) {
      return null;
    }
    
    // String.split drops trailing empty strings, so "a.jar,b.jar," yields two entries.
    String[] files = paths.split(",");
    String[] finalPaths = new String[files.length];
    
    for (int i = 0; i < files.length; i++) {
      String file = files[i];
      
      URI nameURI;
      try {
        // Text that is not valid URI syntax becomes an IllegalArgumentException rather than an
        // IOException.
        nameURI = new URI(file);
      } catch (URISyntaxException e) {
        throw new IllegalArgumentException(e);
      }
      
      Path pathURI = new Path(nameURI);
      
      // The local file system is looked up for every entry, including entries that carry a scheme.
      FileSystem localFs = FileSystem.getLocal(conf);
      
      // no scheme: the path is a local file
      if (nameURI.getScheme() == null) {
        if (!localFs.exists(pathURI)) {
          throw new FileNotFoundException("File " + file + " does not exist.");
        }
        finalPaths[i] = pathURI.makeQualified(localFs).toString();
      } else {
        FileSystem fs = pathURI.getFileSystem(conf);
        if (fs.exists(pathURI)) {
          finalPaths[i] = pathURI.makeQualified(fs).toString();
        } else {
          throw new FileNotFoundException("File " + file + " does not exist.");
        }
      }
    }
    
    // Joins the qualified URIs with commas, in input order.
    return StringUtils.arrayToString(finalPaths);
  }
  
  /**
   * Provides visibility to {@link #priority} for the YARN-based
   * HRNIA client implementation.
   *
   * @return priority
   */
  int getPriority() {
    return priority;
  }
  
  /**
   * A negative value records a startup error and leaves the configured priority in place; 0 is
   * accepted.
   */
  @Option(name = "-priority",
          metaVar = "priority",
          usage = "application priority (default=0)")
  private void setPriority(int priority) {
    if (priority < 0) {
      recordStartupError("\"-priority\" must specify a value greater than " +
              "or equal to 0");
      return;
    }
    this.priority = priority;
  }
  
  /**
   * Provides visibility to {@link #queue} for the YARN-based
   * HRNIA client implementation.
   *
   * @return queue
   */
  String getQueue() {
    return queue;
  }
  
  /**
   * Provides visibility to {@link #masterMemory} for the YARN-based
   * HRNIA client implementation.
   *
   * @return master memory
   */
  int getMasterMemory() {
    return masterMemory;
  }
  
  @Option(name = "-master-mem",
          metaVar = "mem",
          usage = "memory required for master in MB (default=2048)")
  private void setMasterMem(int mb) {
    if (mb <= 0) {
      recordStartupError("\"-master-mem\" must specify a value greater than 0");
      return;
    }
    this.masterMemory = mb;
  }
  
  /**
   * Provides visibility to {@link #masterVcores} for the YARN-based
   * HRNIA client implementation.
   *
   * @return master vcore count
   */
  int getMasterVcores() {
    return masterVcores;
  }
  
  @Option(name = "-master-vcores",
          metaVar = "vcores",
          usage = "virtual cores required for master (default=1)")
  private void setMasterVcores(int n) {
    if (n <= 0) {
      recordStartupError("\"-master-vcores\" must specify a value greater " +
              "than 0");
      return;
    }
    this.masterVcores = n;
  }
  
  /**
   * Provides visibility to {@link #slaveCount} for the YARN-based
   * HRNIA client implementation.
   *
   * @return slave count
   */
  int getSlaveCount() {
    return slaveCount;
  }
  
  /**
   * The slave count also sets the total that pollStatus compares container usage against, which is
   * 1 + slaveCount.
   */
  @Option(name = "-n",
          metaVar = "numSlaves",
          usage = "number of slaves (default=1)")
  private void setNumSlaves(int n) {
    if (n <= 0) {
      recordStartupError("\"-n\" must specify a value greater than 0");
      return;
    }
    this.slaveCount = n;
  }
  
  /**
   * Provides visibility to {@link #slaveMemory} for the YARN-based
   * HRNIA client implementation.
   *
   * @return slave memory
   */
  int getSlaveMemory() {
    return slaveMemory;
  }
  
  @Option(name = "-slave-mem",
          metaVar = "mem",
          usage = "memory required per slave in MB (default=1024)")
  private void setSlaveMem(int mb) {
    if (mb <= 0) {
      recordStartupError("\"-slave-mem\" must specify a value greater than 0");
      return;
    }
    this.slaveMemory = mb;
  }
  
  /**
   * Provides visibility to {@link #slaveVcores} for the YARN-based
   * HRNIA client implementation.
   *
   * @return vcores for each slave
   */
  int getSlaveVcores() {
    return slaveVcores;
  }
  
  @Option(name = "-slave-vcores",
          metaVar = "vcores",
          usage = "virtual cores required per slave (default=1)")
  private void setSlaveVcores(int n) {
    if (n <= 0) {
      recordStartupError("\"-slave-vcores\" must specify a value greater " +
              "than 0");
      return;
    }
    logger.info("slaveVcores: {}", n);
    this.slaveVcores = n;
  }
  
  /**
   * Provides visibility to {@link #yarnUser} for the YARN-based HRNIA
   * client implementation.
   *
   * @return YARN proxy user
   */
  String getYarnUser() {
    return yarnUser;
  }
  
  @Override
  public String getRNKind() {
    return "YARN";
  }
  
  /**
   * After the superclass has processed the configuration, a proxy user is built on top of the
   * login user; any failure is rethrown as a command-line exception, so startup stops there.
   */
  @Override
  public void processYitaConfig() throws Client.YitaCmdLineException {
    super.processYitaConfig();
    if (yarnUser != null) {
      try {
        logger.debug("YITA client (YARN): creating proxy user '{}'...",
                yarnUser);
        userGroupInfo = UserGroupInformation.createProxyUser(yarnUser,
                UserGroupInformation.getLoginUser());
      } catch (Exception e) {
        throw new Client.YitaCmdLineException(e);
      }
    }
  }
  
  @Override
  public void printUsageNotes() {
    super.printUsageNotes();
  }
  
  /**
   * The YARN client is created inside doAs so that its connection to the resource manager uses the
   * proxy user's identity.
   */
  @Override
  public void connect() {
    if (userGroupInfo != null) {
      userGroupInfo.doAs(new PrivilegedAction<Void>() {
        @Override
        public Void run() {
          startYarnClient();
          return null;
        }
      });
    } else {
      startYarnClient();
    }
  }
  
  /**
   * Hadoop services must be initialized with a configuration before start, so init always precedes
   * start.
   */
  private void startYarnClient() {
    logger.debug("YITA client (YARN): creating and starting YARN client...");
    yarnClient = org.apache.hadoop.yarn.client.api.YarnClient.createYarnClient();
    yarnClient.init(yarnConf);
    yarnClient.start();
  }
  
  /**
   * A checked exception thrown inside run that doAs does not declare reaches this method wrapped
   * in UndeclaredThrowableException; a ClientRNException is unwrapped, runtime exceptions pass
   * through, and anything else is wrapped.
   */
  @Override
  public void disconnect() throws ClientRNException {
    if (userGroupInfo != null) {
      try {
        userGroupInfo.doAs(new PrivilegedExceptionAction<Void>() {
          @Override
          public Void run() throws Exception {
            stopYarnClient();
            return null;
          }
        });
      } catch (UndeclaredThrowableException e) {
        if (e.getCause() instanceof ClientRNException) {
          throw (ClientRNException) e.getCause();
        } else {
          throw new ClientRNException(logger, "disconnect exception", e);
        }
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new ClientRNException(logger, "disconnect exception", e);
      }
    } else {
      stopYarnClient();
    }
  }
  
  /**
   * Either field may still be null if connect or startMaster never ran. Closing the file system
   * also deletes the temporary directory that submitMaster marked with deleteOnExit.
   */
  private void stopYarnClient() throws ClientRNException {
    if (yarnClient != null) {
      yarnClient.stop();
    }
    if (fileSystem != null) {
      try {
        fileSystem.close();
      } catch (IOException e) {
        throw new ClientRNException(logger,
                "failure closing the YARN tmpdir", e);
      }
    }
  }
  
  /**
   * Uses the same exception unwrapping as disconnect around submitMaster.
   */
  @Override
  public void startMaster(final Map<String, String> env,
                          final String yitaInstanceIdPrefix,
                          final String[] mainAndArgs)
          throws ClientRNException {
    logger.info("YarnClient: Starting master: " + Arrays.toString(mainAndArgs));
    if (userGroupInfo != null) {
      try {
        userGroupInfo.doAs(new PrivilegedExceptionAction<Void>() {
          @Override
          public Void run() throws Exception {
            submitMaster(env, yitaInstanceIdPrefix, mainAndArgs);
            return null;
          }
        });
      } catch (UndeclaredThrowableException e) {
        if (e.getCause() instanceof ClientRNException) {
          throw (ClientRNException) e.getCause();
        } else {
          throw new ClientRNException(logger,
                  "unexpected master startup exception", e);
        }
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new ClientRNException(logger, "master startup exception", e);
      }
    } else {
      submitMaster(env, yitaInstanceIdPrefix, mainAndArgs);
    }
  }
  
  /**
   * Builds the application in two phases. The first phase creates the application, names it and
   * creates the HDFS temporary directory; the second builds the environment and command line for
   * the master container and submits it. Only a failure in the first phase sets masterTerminated.
   */
  private void submitMaster(final Map<String, String> env,
                            final String yitaInstanceIdPrefix,
                            final String[] mainAndArgs)
          throws ClientRNException {
    // Logs each configured value next to the value actually used, which differs when a
    // command-line option overrode it.
    if (logger.isDebugEnabled()) {
      logger.debug("rn.yarn.master.memory-mb: {}, actual value: {}",
              config.getInt("rn.yarn.master.memory-mb"), getMasterMemory());
      logger.debug("rn.yarn.master.vcores: {}, actual value: {}",
              config.getInt("rn.yarn.master.vcores"), getMasterVcores());
      logger.debug("rn.yarn.slave.count: {}, actual value: {}",
              config.getInt("rn.yarn.slave.count"), getSlaveCount());
      logger.debug("rn.yarn.slave.memory-mb: {}, actual value: {}",
              config.getInt("rn.yarn.slave.memory-mb"), getSlaveMemory());
      logger.debug("rn.yarn.slave.vcores: {}, actual value: {}",
              config.getInt("rn.yarn.slave.vcores"), getSlaveVcores());
      logger.debug("rn.yarn.priority: {}, actual value: {}",
              config.getInt("rn.yarn.priority"), getPriority());
      logger.debug("rn.yarn.queue: {}, actual value: {}",
              config.getString("rn.yarn.queue"), getQueue());
      logger.debug("rn.yarn.proxy.user: {}, actual value: {}",
              config.getString("rn.yarn.proxy.user"), getYarnUser());
    }
    logger.debug("YITA client (YARN): creating application master...");
    final ApplicationSubmissionContext appContext;
    final String yitaInstanceId;
    final String yitaInstanceName;
    Path qualifiedTmpDir;
    try {
      YarnClientApplication app;
      try {
        // applicationNotSubmitted is cleared as soon as the application exists, before it is
        // submitted, so from then on the shutdown methods wait instead of returning at once.
        app = yarnClient.createApplication();
        applicationNotSubmitted = false;
      } catch (YarnException | IOException e) {
        throw new ClientRNException(logger,
                "failure creating a new YARN application", e);
      }
      appContext = app.getApplicationSubmissionContext();
      applicationId = appContext.getApplicationId();
      // the application name is the simple name of the main class, if any
      int lastDot = -1;
      if (mainAndArgs.length >= 1 && mainAndArgs[0] != null) {
        lastDot = mainAndArgs[0].lastIndexOf('.');
      }
      String appName;
      // For example, a main class "org.example.Main" gives the name "Main", while "Main" with no
      // dot gives "YITA".
      if (lastDot != -1) {
        appName = mainAndArgs[0].substring(lastDot + 1);
      } else {
        appName = YITA_APPLICATION_TYPE;
      }
      appContext.setApplicationName(appName);
      // A single attempt is allowed, so a failed master is not restarted by YARN.
      appContext.setMaxAppAttempts(1);
      appContext.setApplicationType(YITA_APPLICATION_TYPE);
      yitaInstanceId = yitaInstanceIdPrefix + "YARN".toLowerCase() + "." +
              applicationId;
      yitaInstanceName = appName;
      logger.info("YITA Instance ID: {}", yitaInstanceId);
      logger.debug("YITA client (YARN): computing temporary directory for " +
              "client-master communications...");
      // Disables Hadoop's automatic FileSystem close at JVM exit, so the file system stays open
      // until stopYarnClient or killApplication closes it explicitly.
      hdfsConf.setBoolean("fs.automatic.close", false);
      // A missing key throws inside the try block, so masterTerminated is set before the exception
      // leaves.
      Value tmpdirCfg = config.getValue(YARN_TMPDIR_CFG);
      if (tmpdirCfg == null) {
        throw new IllegalConfigurationException("YITA client (YARN): " +
                YARN_TMPDIR_CFG + " not set in YITA configuration");
      }
      // Colons are escaped because the instance id, which contains the application id, is used as
      // a child path name; a colon there would be read as a URI scheme separator.
      Path tmpDir = new Path(tmpdirCfg.get(),
              yitaInstanceId.replace(":", "%3A"));
      try {
        fileSystem = tmpDir.getFileSystem(hdfsConf);
      } catch (IOException e) {
        throw new ClientRNException(logger,
                "failure connecting to the YARN tmpdir", e);
      }
      qualifiedTmpDir = tmpDir.makeQualified(fileSystem);
      logger.debug("YITA client (YARN): creating temporary directory for " +
        "client-master communications: {}", qualifiedTmpDir);
      try {
        // deleteOnExit removes the directory when this FileSystem instance is closed, which
        // happens in stopYarnClient or killApplication.
        fileSystem.mkdirs(qualifiedTmpDir);
        fileSystem.deleteOnExit(qualifiedTmpDir);
      } catch (IOException e) {
        throw new ClientRNException(logger,
                "failure creating the YARN tmpdir", e);
      }
      // requestGracefulShutdownFile() waits until this path is assigned
      gracefulShutdownPath = new Path(qualifiedTmpDir, "graceful-shutdown");
      // The appender launched in the master container writes here, and pollStatus reads it back
      // with the attempt suffix added.
      masterStdoutPath = new Path(qualifiedTmpDir, "master.stdout").toString();
      // Reset so that the first attempt pollStatus sees gets index 0, that is, the file
      // master.stdout.0.
      attemptCount = 0;
    } catch (Throwable e) {
      // startup failed: shutdown requests must not wait for it
      masterTerminated = true;
      // Java's precise rethrow lets a caught Throwable be rethrown here, since the try block can
      // only throw ClientRNException or unchecked exceptions.
      throw e;
    }
    // YARN priority, queue and the master's container size are all taken from the fields after
    // option parsing.
    Priority prio = Records.newRecord(Priority.class);
    prio.setPriority(priority);
    appContext.setPriority(prio);
    appContext.setQueue(queue);
    final Resource masterRsrc = Records.newRecord(Resource.class);
    masterRsrc.setMemory(masterMemory);
    masterRsrc.setVirtualCores(masterVcores);
    appContext.setResource(masterRsrc);
    // Copies the caller's map, so the entries added below do not change it.
    final Map<String, String> launchEnv = new HashMap<>(env);
    // Uses hadoop.home.dir from the YARN configuration, falling back to this process's HADOOP_HOME
    // environment variable.
    launchEnv.put("HADOOP_HOME",
            yarnConf.get("hadoop.home.dir", System.getenv("HADOOP_HOME")));
    launchEnv.put("YITA_INSTANCE_ID", yitaInstanceId);
    launchEnv.put("YITA_INSTANCE_NAME", yitaInstanceName);
    launchEnv.put("YITA_RESOURCE_NEGOTIATOR",
            "YARN".toLowerCase());
    // Passes the slave sizing, the shutdown-file path, the temporary directory and both parts of
    // the application id to the master through its environment.
    launchEnv.put(YARN_NUM_SLAVES_ENV, Integer.toString(slaveCount));
    launchEnv.put(YARN_SLAVE_MEM_ENV, Integer.toString(slaveMemory));
    launchEnv.put(YARN_SLAVE_VCORES_ENV, Integer.toString(slaveVcores));
    launchEnv.put(YARN_SLAVE_PRIORITY_ENV, Integer.toString(priority));
    launchEnv.put(YarnClient.YARN_GRACEFUL_SHUTDOWN_HDFS_FILE_ENV,
            gracefulShutdownPath.toString());
    launchEnv.put(YARN_TMPDIR_ENV, qualifiedTmpDir.toString());
    if (yarnUser != null) {
      launchEnv.put(YARN_USER_ENV, yarnUser);
    }
    launchEnv.put(YARN_CLUSTER_TIMESTAMP,
            Long.toString(applicationId.getClusterTimestamp()));
    launchEnv.put(YARN_ID,
            Integer.toString(applicationId.getId()));
    logger.debug("YITA client (YARN): slave JVM heap size is {} MB",
            slaveMemory);
    // The slave heap is 85% of the slave container memory, truncated: 1024 MB gives 870 MB.
    int slaveXmx = (int) (.85 * slaveMemory);
    // Hands the fixed -Xms and -Xmx flags for slave JVMs to the superclass together with the
    // launch environment.
    exportSlaveCommands(launchEnv, new String[]{
        "-Xms" + slaveXmx + "m",
        "-Xmx" + slaveXmx + "m"
    });
    /*
    The master runs YarnMainWrapper; its STDOUT is teed to a local log file
    and piped into YarnMasterHdfsAppender, which writes it to the master
    STDOUT file in HDFS.
    */
    final String masterStdoutLog = "<LOG_DIR>/master.stdout";
    // <LOG_DIR> is YARN's placeholder for the container log directory, which the node manager
    // substitutes when it launches the command.
    final String masterStderrLog = "<LOG_DIR>/master.stderr";
    final String hdfsAppendStdoutLog = "<LOG_DIR>/hdfs-append.stdout";
    final String hdfsAppendStderrLog = "<LOG_DIR>/hdfs-append.stderr";
    List<String> masterCommands = new ArrayList<>();
    // The elements are joined into one shell command line, so tokens such as "2>", "| tee" and "|"
    // act as redirections and pipes; every value from callers goes through Spawn.shQuote.
    masterCommands.add("exec");
    masterCommands.add(Spawn.shQuote(javaCmd));
    logger.debug("YITA client (YARN): master JVM heap size is {} MB",
            masterMemory);
    // leave 64 MB of the container outside the JVM heap
    masterCommands.add("-Xms" + (masterMemory - 64) + "m");
    // With the default 2048 MB master container, the master heap becomes 1984 MB.
    masterCommands.add("-Xmx" + (masterMemory - 64) + "m");
    for (String javaArg : javaArgs) {
      masterCommands.add(Spawn.shQuote(javaArg));
    }
    // The master JVM runs YarnMainWrapper, and the user's main class and its arguments follow as
    // its arguments.
    masterCommands.add(YarnMainWrapper.class.getName());
    for (String arg : mainAndArgs) {
      masterCommands.add(Spawn.shQuote(arg));
    }
    masterCommands.add("2>");
    masterCommands.add(masterStderrLog);
    masterCommands.add("| tee");
    masterCommands.add(masterStdoutLog);
    masterCommands.add("|");
    // The second JVM in the pipeline, with a fixed 64 MB heap, reads the master's stdout and
    // receives the HDFS base path as its argument.
    masterCommands.add(Spawn.shQuote(javaCmd));
    masterCommands.add("-Xms64m");
    masterCommands.add("-Xmx64m");
    for (String javaArg : javaArgs) {
      masterCommands.add(Spawn.shQuote(javaArg));
    }
    masterCommands.add(Spawn.shQuote(YarnMasterHdfsAppender.class.getName()));
    masterCommands.add(Spawn.shQuote(masterStdoutPath));
    masterCommands.add("1>");
    masterCommands.add(hdfsAppendStdoutLog);
    masterCommands.add("2>");
    masterCommands.add(hdfsAppendStderrLog);
    if (logger.isDebugEnabled()) {
      logger.debug("YITA client (YARN): command line for master:");
      for (int i = 0; i < masterCommands.size(); ++i) {
        logger.debug("[" + i + "]=" + masterCommands.get(i));
      }
    }
    // Without -libjars, the container gets no local resources (null) and the cache list variable
    // is set to an empty string.
    Map<String, LocalResource> localResources = null;
    String cacheFileList = "";
    if (libJars != null) {
      try {
        YarnLocalResourceUtil.ResourceList list = YarnLocalResourceUtil.setupClientLocalResources
                (libJars, qualifiedTmpDir, fileSystem);
        cacheFileList = list.cachedJarList;
        localResources = list.localResources;
      } catch (IOException e) {
        throw new ClientRNException(logger,
                "failure copying local resources to " + qualifiedTmpDir, e);
      }
    }
    launchEnv.put(YARN_CACHE_FILE_LIST_ENV, cacheFileList);
    
    // The service data, security tokens and ACLs are left null; only local resources, environment
    // and commands are set.
    final ContainerLaunchContext appMasterContainer =
            ContainerLaunchContext.newInstance(localResources,
                    launchEnv, masterCommands, null, null, null);
    logger.debug("YITA client (YARN): submitting application to the resource" +
      " manager...");
    appContext.setAMContainerSpec(appMasterContainer);
    try {
      // Nothing is removed on failure; the temporary directory is deleted only when the file
      // system is closed.
      yarnClient.submitApplication(appContext);
    } catch (YarnException | IOException e) {
      throw new ClientRNException(logger, "failure submitting application to" +
              " the YARN resource manager", e);
    }
  }
  
  /**
   * Uses the same doAs and unwrapping as startMaster, but lets InterruptedException through
   * unchanged so callers can stop polling.
   */
  @Override
  public Client.MasterStatus poll() throws ClientRNException, InterruptedException {
    if (userGroupInfo != null) {
      try {
        return userGroupInfo.doAs(new PrivilegedExceptionAction<Client.MasterStatus>
                () {
          @Override
          public Client.MasterStatus run() throws Exception {
            return pollStatus();
          }
        });
      } catch (UndeclaredThrowableException e) {
        Throwable cause = e.getCause();
        if (cause instanceof ClientRNException) {
          throw (ClientRNException) cause;
        } else if (cause instanceof InterruptedException) {
          throw (InterruptedException) cause;
        } else {
          throw new ClientRNException(logger,
                  "unexpected polling exception", e);
        }
      } catch (RuntimeException|InterruptedException e) {
        throw e;
      } catch (Exception e) {
        throw new ClientRNException(logger, "polling exception", e);
      }
    } else {
      return pollStatus();
    }
  }
  
  /**
   * @param appReport YARN representation of an application's state.
   * @return proxy to YARN representation, named for YITA usage
   */
  private Client.MasterStatus toMasterStatus(ApplicationReport appReport) {
    YarnApplicationState yarnAppState = appReport.getYarnApplicationState();
    FinalApplicationStatus finalAppStatus =
            appReport.getFinalApplicationStatus();
    String diagnostics = appReport.getDiagnostics();
    // KILLED is tested first, so a KILLED state or a KILLED final status maps to the killed code
    // whatever the other value is. FINISHED with SUCCEEDED gives 0, FINISHED with any other final
    // status gives the failed code, and every other state, such as ACCEPTED or RUNNING, counts as
    // not done.
    if (yarnAppState == YarnApplicationState.KILLED ||
            finalAppStatus == FinalApplicationStatus.KILLED) {
      logger.error("YITA client (YARN): master was killed: diagnostics={}",
              diagnostics);
      return new Client.MasterStatus(MASTER_KILLED_EXIT_CODE);
    } else if (yarnAppState == YarnApplicationState.FAILED ||
            finalAppStatus == FinalApplicationStatus.FAILED) {
      logger.error("YITA client (YARN): master failed: diagnostics={}",
              diagnostics);
      return new Client.MasterStatus(MASTER_FAILED_EXIT_CODE);
    } else if (yarnAppState == YarnApplicationState.FINISHED) {
      if (finalAppStatus == FinalApplicationStatus.SUCCEEDED) {
        logger.info("YITA client (YARN): master terminated successfully");
        return new Client.MasterStatus(0);
      } else {
        logger.error("YITA client (YARN): master terminated in undefined " +
                "state: diagnostics={}", diagnostics);
        return new Client.MasterStatus(MASTER_FAILED_EXIT_CODE);
      }
    }
    return new Client.MasterStatus(); // not done (yet)
  }
  
  /**
   * Each call fetches one application report, logs changes in container usage, follows attempt
   * changes, copies new bytes of the attempt's stdout file to System.out, and returns "not done"
   * while any container is in use.
   */
  private Client.MasterStatus pollStatus() throws ClientRNException,
          InterruptedException {
    // applicationId is set by submitMaster, so polling before startMaster is a programming error
    // and throws an unchecked exception.
    if (applicationId == null) {
      String err = "YITA client (YARN): poll called before startMaster";
      logger.error(err);
      throw new IllegalStateException(err);
    }
    final ApplicationReport appReport;
    try {
      appReport = yarnClient.getApplicationReport(applicationId);
      logger.debug("YITA client (YARN): ApplicationId = {}", applicationId);
    } catch (YarnException | IOException e) {
      throw new ClientRNException(logger,
              "failure getting application report from the YARN resource " +
                "manager", e);
    }
    int oldUsedContainers = usedContainers;
    usedContainers = appReport.getApplicationResourceUsageReport()
            .getNumUsedContainers();
    // A negative count in the report is clamped to 0, so it cannot be confused with the starting
    // value of -1.
    if (usedContainers < 0) {
      usedContainers = 0;
    }
    // With slaveCount 4 the total is 5.
    int totalContainers = 1 + slaveCount; // master + all slaves
    if (usedContainers != oldUsedContainers) {
      // With slaveCount 4, a rise from 0 to 3 used containers logs "3/5 ready"; a later drop to 2
      // logs "3/5 has completed". reportedContainers follows each logged value.
      if (usedContainers - reportedContainers > 0) {
        logger.info("YITA client (YARN): waiting for container allocation: " +
                "{}/{} ready", usedContainers, totalContainers);
        reportedContainers = usedContainers;
      } else if (usedContainers - reportedContainers < 0) {
        logger.info("YITA client (YARN): {}/{} has completed",
                totalContainers - usedContainers, totalContainers);
        reportedContainers = usedContainers;
      }
      // A change from a positive count to 0 is logged as the master's end.
      if (usedContainers == totalContainers) {
        // The active message appears only when the count changes to exactly 1 + slaveCount.
        logger.info("YITA client (YARN): YITA instance is now active...");
      } else if (usedContainers == 0 && oldUsedContainers > 0) {
        // all containers were released: the master has terminated
        logger.info("YITA client (YARN): master has terminated");
      }
    }
    // a new attempt writes its own STDOUT file, which is read from the start
    ApplicationAttemptId newAttemptId =
            appReport.getCurrentApplicationAttemptId();
    // attemptId starts null, so the first poll that sees an attempt enters this branch.
    // attemptCount becomes 1, and the STDOUT file read is masterStdoutPath + ".0".
    if (newAttemptId != null && !newAttemptId.equals(attemptId)) {
      // new attempt sequence
      attemptId = newAttemptId;
      // A new attempt restarts reading at offset 0 of its own file and, from the second attempt
      // on, resets reportedContainers so allocation is logged again.
      attemptCount++;
      stdoutOffset = 0L;
      if (attemptCount > 1) {
        logger.error("YITA client (YARN): master is being attempted again...");
        reportedContainers = 0;
      }
    }
    logger.debug("YITA client (YARN): ApplicationAttemptId = {}", attemptId);
    try {
      Path currentMasterStdoutPath =
              new Path(masterStdoutPath + "." + (attemptCount - 1));
      // The file may not exist yet before the appender first writes, in which case nothing is
      // printed this round.
      if (fileSystem.exists(currentMasterStdoutPath)) {
        long fileLength =
                fileSystem.getFileStatus(currentMasterStdoutPath).getLen();
        if (fileLength > stdoutOffset) {
          // read and spew out any new information in the master log
          int curBytes = (int) (fileLength - stdoutOffset);
          // Only the bytes added since the last poll are read: with offset 100 and length 160, 60
          // bytes are read starting at position 100, and the offset becomes 160.
          byte[] bytes = new byte[curBytes];
          try (FSDataInputStream in = fileSystem.open(currentMasterStdoutPath)) {
            // A positional readFully reads without moving the stream; try-with-resources closes
            // the stream on every poll.
            in.readFully(stdoutOffset, bytes, 0, curBytes);
          }
          stdoutOffset = fileLength;
          // The bytes are decoded as UTF-16 and printed to this process's stdout, then flushed so
          // the output appears immediately.
          String chunk = new String(bytes, "UTF-16");
          System.out.print(chunk);
          System.out.flush();
        }
      }
    } catch (IOException e) {
      throw new ClientRNException(logger,
              "failure reading master's stdout file from the YARN tmpdir", e);
    }
    // An in-use container always means "not done". With no container in use, the final YARN
    // state decides.
    if (usedContainers > 0) {
      // Only when no container is in use does the application report's state decide the result.
      return new Client.MasterStatus();
    }
    return toMasterStatus(appReport);
  }
  
  /**
   * Uses the same doAs and unwrapping as poll around requestGracefulShutdownFile.
   */
  @Override
  public void requestGracefulShutdown()
          throws ClientRNException, InterruptedException {
    if (userGroupInfo != null) {
      try {
        userGroupInfo.doAs(new PrivilegedExceptionAction<Void>() {
          @Override
          public Void run() throws ClientRNException, InterruptedException {
            requestGracefulShutdownFile();
            return null;
          }
        });
      } catch (UndeclaredThrowableException e) {
        Throwable cause = e.getCause();
        if (cause instanceof ClientRNException) {
          throw (ClientRNException) cause;
        } else if (cause instanceof InterruptedException) {
          throw (InterruptedException) cause;
        } else {
          throw new ClientRNException(logger,
                  "unexpected exception requesting graceful shutdown", e);
        }
      } catch (RuntimeException|InterruptedException e) {
        throw e;
      } catch (Exception e) {
        throw new ClientRNException(logger,
                "exception requesting graceful shutdown", e);
      }
    } else {
      requestGracefulShutdownFile();
    }
  }
  
  /**
   * Waits in 100 ms steps for submitMaster to assign the path, and returns without creating
   * anything if no application exists yet or startup failed. createNewFile returns false when the
   * file already exists, so a second request also ends in a ClientRNException.
   */
  private void requestGracefulShutdownFile()
          throws ClientRNException, InterruptedException {
    while (gracefulShutdownPath == null) {
      if (masterTerminated || applicationNotSubmitted) {
        return;
      }
      Thread.sleep(100L);
    }
    try {
      if (!fileSystem.createNewFile(gracefulShutdownPath)) {
        throw new ClientRNException(logger, "failure creating graceful " +
                "shutdown file in YARN tmpdir");
      }
    } catch (IOException e) {
      throw new ClientRNException(logger, "failure creating graceful " +
              "shutdown file in YARN tmpdir", e);
    }
  }
  
  /**
   * Uses the same doAs and unwrapping as requestGracefulShutdown, but kills the application
   * instead of creating the shutdown file.
   */
  @Override
  public void onForcefulShutdown() throws ClientRNException,
          InterruptedException {
    if (userGroupInfo != null) {
      try {
        userGroupInfo.doAs(new PrivilegedExceptionAction<Void>() {
          @Override
          public Void run() throws ClientRNException, InterruptedException {
            killApplication();
            return null;
          }
        });
      } catch (UndeclaredThrowableException e) {
        Throwable cause = e.getCause();
        if (cause instanceof ClientRNException) {
          throw (ClientRNException) cause;
        } else if (cause instanceof InterruptedException) {
          throw (InterruptedException) cause;
        } else {
          throw new ClientRNException(logger,
                  "unexpected exception requesting graceful shutdown", e);
        }
      } catch (RuntimeException|InterruptedException e) {
        throw e;
      } catch (Exception e) {
        throw new ClientRNException(logger,
                "exception requesting graceful shutdown", e);
      }
    } else {
      killApplication();
    }
  }
  
  /**
   * Kills the YARN application once it exists, then closes the file system
   * of the temporary directory.
   *
   * @throws ClientRNException if the shutdown process failed
   */
  private void killApplication() throws ClientRNException, InterruptedException {
    // Waits in 100 ms steps for applicationId, returning without any action while no application
    // exists or after startup failed.
    while (applicationId == null) {
      if (masterTerminated || applicationNotSubmitted) {
        return;
      }
      Thread.sleep(100L);
    }
    try {
      // The kill request is sent first; closing the file system afterwards deletes the temporary
      // directory marked with deleteOnExit.
      yarnClient.killApplication(applicationId);
      if (fileSystem != null) {
        fileSystem.close();
      }
    } catch (YarnException | IOException e) {
      throw new ClientRNException(logger,
              "failure killing application via YARN resource manager", e);
    }
  }
}
