/*
 * Builds the java command line used to launch the master and slaves on the cluster.
 * processYitaConfig resolves the java executable and derives the cluster's YITA home from the
 * YITA_CLIENT_JAR path. It also merges configured and command-line JVM arguments into javaArgs,
 * with a single -cp pair placed where the user's -cp appeared. exportSlaveCommands then turns that
 * command into numbered environment entries, so it depends on processYitaConfig having run first.
 * printUsageNotes supplies the subcommand help text that Client prints.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YitaForAny;
import cn.com.nordeno.yita.YitaForClient;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.conf.Value;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;
import java.util.Map;

import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public abstract class ClientCallingJava extends Client {
	public static final String YITA_CLIENT_JAR_ENV = "YITA_CLIENT_JAR";

	public static final String YITA_CLUSTER_HOME_ENV = "YITA_CLUSTER_HOME";
	public static final String YITA_CLUSTER_HOME_CFG = "cluster.home";
	public static final String YITA_CLUSTER_CLASSPATH_CFG = "cluster.classpath";
	public static final String YITA_CLUSTER_JAVA_CFG = "cluster.java";
	public static final String YITA_CLUSTER_JAVA_ARG_CFG = "cluster.javaArg";

	/**
	 * exportSlaveCommands writes the command as YITA_SLAVE_CMD_0, _1 and so on, and writes the
	 * count under this name, using the same literal strings.
	 */
	public static final String YITA_SLAVE_NUM_CMDS_ENV = "YITA_SLAVE_NUM_CMDS";
	public static final String YITA_SLAVE_CMD_ENV_PREFIX = "YITA_SLAVE_CMD_";
	static final Logger log2 = LoggerFactory.getLogger(ClientCallingJava.class);

	@Option(name = "-java", metaVar = "javaCmd", usage = "use javaCmd as the java command for master and slaves")
	String javaCmd = null;
	@Option(name = "-j", metaVar = "javaArg", usage = "pass javaArg to the java command for master and slaves")
	ArrayList<String> javaArgs = new ArrayList<>();
	private String commandPrefix;
	private String commandArgs;

	private String clusterHome;
	/**
	 * Defaults to cluster.default-gc; when false, exportSlaveCommands adds -XX:+UseG1GC to the
	 * slave command.
	 */
	@Option(name = "-default-gc", usage = "flag whether use default garbage collector in slaves or not. "
			+ "Default value is false, which means that slaves use G1 garbage collector instead of default one.")
	private boolean defaultGC = YitaForClient.getInstance().getConfig()
			.getBoolean("cluster.default-gc", false);
	private String classPath = null;
	/**
	 * Position in javaArgs where the -cp pair is inserted; it stays -1 until a class path exists.
	 */
	private int classPathIndex = -1;
	/**
	 * Holds zero or more entries, each led by a path separator, so it can be appended directly
	 * after the YITA jar.
	 */
	private String extraClassPath = "";

	/**
	 * The prefix and arguments appear only in the usage examples; each gets a joining space when
	 * present.
	 */
	ClientCallingJava(String cmdLinePrefix, String cmdLineArgs) {
		this.commandPrefix = (cmdLinePrefix == null ? "" : cmdLinePrefix + " ");
		this.commandArgs = (cmdLineArgs == null ? "" : " " + cmdLineArgs);
	}

	@Option(name = "-cp", aliases = { "-classpath" }, metaVar = "classPath", usage = "for the java command for master and slaves, specify classPath plus the class path from the YITA configuration")
	private void addClassPath(String cp) {
		this.classPath = cp;
		this.classPathIndex = this.javaArgs.size();
	}

	/**
	 * Only entries appended before processYitaConfig runs reach the final -cp value.
	 */
	void appendExtraClassPath(String jar) {
		this.extraClassPath = this.extraClassPath
				+ System.getProperty("path.separator") + jar;
	}

	protected void processYitaConfig() throws Client.YitaCmdLineException {
		super.processYitaConfig();

		Configuration config = YitaForClient.getInstance().getConfig();

		String fileSeparator = System.getProperty("file.separator");
		String pathSeparator = System.getProperty("path.separator");

		// Precedence: the -java option, then cluster.java, then the running JVM's bin/java.
		if (this.javaCmd == null) {
			this.javaCmd = config.getString("cluster.java");
			if (this.javaCmd == null) {
				this.javaCmd = (System.getProperty("java.home") + "/bin/java");
			}
		}

		String clientJar = YitaForAny.getenvStr("YITA_CLIENT_JAR", log2, "YITA client");
		// Example: for /opt/yita/lib/yita.jar, slash falls before yita.jar and slash2 before lib.
		// The text between them must be lib, otherwise configuration stops with
		// IllegalStateException.
		int slash = clientJar.lastIndexOf(fileSeparator);
		int slash2 = clientJar.lastIndexOf(fileSeparator, slash - 1);

		if ((slash == -1)
				|| (slash2 == -1)
				|| (!clientJar.substring(slash2 + 1, slash).equals("lib"))) {
			String message = "YITA client: YITA_CLIENT_JAR does not specify a jar file in a lib directory: "
					+ clientJar;

			log2.error(message);
			throw new IllegalStateException(message);
		}
		this.clusterHome = config.getString("cluster.home");
		if (this.clusterHome == null) {
			// Without cluster.home, the cluster is assumed to mirror the local layout, so the home
			// in that example is /opt/yita.
			this.clusterHome = clientJar.substring(0, slash2);
		}

		// Keeps the lib/jar tail of the local path under the cluster home, giving for example
		// /cluster/yita/lib/yita.jar when cluster.home is /cluster/yita.
		String clusterJar = this.clusterHome
				+ clientJar.substring(slash2);
		int i = 0;

		// Configured JVM arguments go in front of command-line ones, in configured order, and
		// shift a recorded -cp position by one each. For -j -Xmx1g -cp a -j -ea plus one
		// configured argument X, javaArgs ends as X, -Xmx1g, -cp, the jar followed by a, then -ea.
		for (Value m : config.getValues("cluster.javaArg")) {
			this.javaArgs.add(i++, m.get());
			if (this.classPath != null)
				this.classPathIndex += 1;
		}
		// Configured class path entries come after the command-line -cp value; with no -cp they
		// start the class path at index 0, ahead of all javaArgs.
		for (Value m : config.getValues("cluster.classpath")) {
			if (this.classPath == null) {
				this.classPathIndex = 0;
				this.classPath = m.get();
			} else {
				this.classPath += pathSeparator + m;
			}
		}

		// HADOOP_CONF_DIR, when set, becomes the last class path entry.
		String hadoopConfDir = System.getenv("HADOOP_CONF_DIR");
		if (hadoopConfDir != null) {
			if (this.classPath == null) {
				this.classPathIndex = 0;
				this.classPath = hadoopConfDir;

			} else {
				this.classPath += pathSeparator + hadoopConfDir;
			}
			log2.info("add HADOOP_CONF_DIR into Master/Slave's classpath");
		}

		// The YITA jar and extra jars lead the class path in both branches, so their classes take
		// precedence over user entries.
		if (this.classPath == null) {
			this.javaArgs.add(0, "-cp");
			this.javaArgs.add(1, clusterJar + this.extraClassPath);
		} else {
			this.javaArgs.add(this.classPathIndex, "-cp");
			this.javaArgs.add(this.classPathIndex + 1, clusterJar
					+ this.extraClassPath + pathSeparator + this.classPath);
		}
	}

	final String getClusterHome() {
		return this.clusterHome;
	}

	/**
	 * Writes the launch command as numbered entries: the java command, then proc, then G1 unless
	 * defaultGC is set, then javaArgs. With null proc, defaultGC false and javaArgs of -cp and the
	 * jar, this gives entries 0 to 3 and YITA_SLAVE_NUM_CMDS of 4.
	 */
	final void exportSlaveCommands(Map<String, String> environment,
			String[] proc) {
		int i = 0;

		environment.put("YITA_SLAVE_CMD_" + i++, this.javaCmd);
		if (proc != null) {
			for (String args : proc) {
				environment.put("YITA_SLAVE_CMD_" + i++, args);
			}
		}

		if (!this.defaultGC) {
			environment.put("YITA_SLAVE_CMD_" + i++, "-XX:+UseG1GC");
		}
		for (String args : this.javaArgs) {
			environment.put("YITA_SLAVE_CMD_" + i++, args);
		}
		environment.put("YITA_SLAVE_NUM_CMDS", "" + i);
	}

	/**
	 * The examples put this subclass's prefix, lower-cased rnType and fixed arguments around the
	 * yita command.
	 */
	protected void printUsageNotes() {
		System.out.println();
		System.out.println("EXAMPLES");
		System.out.println();
		System.out
				.println("To have master run MyClass's main method with arguments \"myArg1\" and \"myArg2\":");
		System.out.println();
		System.out.println("  " + this.commandPrefix + "yita "
				+ getRNKind().toLowerCase() + this.commandArgs
				+ " MyClass myArg1 myArg2");
		System.out.println();
		System.out
				.println("In that case, the class path used to launch master and slaves on the cluster");

		System.out
				.println("is the location of the YITA jar file plus any class paths specified in the YITA");

		System.out.println("configuration (using \"cluster.classpath\").  Unless overridden in");
		System.out
				.println("the YITA configuration (using \"cluster.home\"), YITA assumes the YITA");

		System.out
				.println("jar file is in the same location on the cluster as on the local (client) host.");

		System.out.println("The CLASSPATH environment variable is never used.");
		System.out.println();
		System.out
				.println("To add other locations to the class path from the command line, use the -cp");

		System.out
				.println("option.  These have higher precedence than those from the YITA configuration");

		System.out
				.println("but lower precedence than the YITA jar file.  For example:");
		System.out.println();
		System.out.println("  " + this.commandPrefix + "yita "
				+ getRNKind().toLowerCase() + this.commandArgs
				+ " -cp .:/home/jdoe/java MyClass myArg1 myArg2");
		System.out.println();
		System.out
				.println("In that case, the class path also contains the current directory and");
		System.out.println("/home/jdoe/java.");
		System.out.println();
		System.out
				.println("To override the java command and to add other arguments to it for master and");
		System.out.println("slaves:");
		System.out.println();
		System.out.println("  " + this.commandPrefix + "yita "
				+ getRNKind().toLowerCase() + this.commandArgs
				+ " -java /bin/java -j -cp -j yita.jar:/home/jdoe/java"
				+ " MyClass myArg1 myArg2");
		System.out.println();
		System.out
				.println("YITA then uses something like the following command to launch master:");
		System.out.println();
		System.out
				.println("  /bin/java -cp yita.jar:/home/jdoe/java MyClass myArg1 myArg2");
		System.out.println();
		System.out
				.println("YITA adds options specified by -cp and -j to the java command line in the order");

		System.out
				.println("they are specified.  If multiple -cp options are generated as a result, java");

		System.out
				.println("lets later occurrences completely override earlier occurrences.  The class path");

		System.out
				.println("that results must include the YITA jar file or master will fail to execute.");
	}
}
