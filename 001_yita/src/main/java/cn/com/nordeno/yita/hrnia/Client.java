/*
 * Command-line entry point: it picks a resource-negotiator subclass from the first argument, lets
 * it connect, launches the master, waits for it to finish and retries failed runs. main drives a
 * fixed order: initialize, parseArguments, processYitaConfig, connect, then startMaster and poll
 * in a loop. On the way out it calls disconnect and YitaForClient.shutdown, then exits via
 * System.exit with the master's exit code. While the master runs, a JVM shutdown hook asks it to
 * stop gracefully and lets the user force a stop with Enter; the hook and main share the finished
 * flag to know when waiting can end.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.YitaForClient;
import cn.com.nordeno.yita.YitaLoggedException;
import cn.com.nordeno.yita.args4j.SubCommandHandler;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.RestOfArgumentsHandler;
import org.kohsuke.args4j.spi.SubCommand;
import org.kohsuke.args4j.spi.SubCommands;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public abstract class Client {
	/**
	 * Master exit codes: -2 (killed) ends the run just like 0, and -1 (failed) is retried up to
	 * maxRetries times; any other code is logged and also retried.
	 */
	protected static final int MASTER_KILLED_EXIT_CODE = -2;
	protected static final int MASTER_FAILED_EXIT_CODE = -1;
	static final Logger log;
	/**
	 * Holds the first command-line error found during parsing; later errors are dropped so the
	 * user sees the earliest one.
	 */
	private static String startupError;

	static {
		log = LoggerFactory.getLogger(Client.class);
		startupError = null;
	}

	@Option(name = "-help")
	private boolean help;

	/**
	 * Read when args4j instantiates the subclass inside parseArguments, which is why main
	 * initializes YitaForClient first; the -max-retries option can then override it.
	 */
	private int maxRetries = YitaForClient.getInstance().getConfig()
	        .getInt("client.max-retries", 0);
	
	/**
	 * Stays null unless -service-provider passes validation; a set value is passed to the master
	 * through the environment.
	 */
	private String serviceProvider = null;
	
	/**
	 * Everything after the class name is kept as given, including arguments that look like
	 * options, and is handed to startMaster.
	 */
	@Argument(metaVar = "mainClass", required = true, handler = RestOfArgumentsHandler.class)
	private String[] mainAndArgs;

	static void recordStartupError(String confErrorString) {
		if (startupError == null) {
			startupError = confErrorString;
		}
	}

	public static void main(String[] args) {
		try {
			// If this fails, the client exits with -1 before any argument is looked at.
			YitaForClient.initialize();
		} catch (YitaException e) {
			printError(e.getMessage());
			System.exit(-1);
		}

		MasterStatus masterStatus = null;
		Client client = parseArguments(args);
		boolean exception = false;

		// Shared with the shutdown hook: it is set once main is done, so a pending
		// graceful-shutdown wait returns instead of waiting for Enter.
		AtomicBoolean finished = new AtomicBoolean(false);

		try {
			try {
				client.processYitaConfig();

				log.debug("YITA client: setting up " + client.getRNKind()
				        + " connections...");
				client.connect();

				try {
					log.debug("YITA client: spawning master...");
					// The returned copy is extended with the service provider choice and becomes
					// the master's environment.
					Map environment = YITA.copyClusterEnvConfig();
					
					if(client.serviceProvider != null){
						environment.put("YITA_SERVICE_PROVIDER_ENV", client.serviceProvider);
					}
					
					// The hook is registered only after connect succeeds and is removed in the
					// finally below, so Ctrl-C outside that window gets no graceful-shutdown
					// handling.
					Thread shutdownHook = new ShutdownHook(
							client, finished);
					Runtime.getRuntime().addShutdownHook(shutdownHook);
					try {
						// Total attempts are maxRetries + 1. With maxRetries 2, the log reports 0,
						// 1 and 2 restarts after the first, second and third failure, because it
						// prints maxRetries - retries after the post-decrement.
						int retries = client.maxRetries + 1;
						while (retries-- > 0) {
							// Each attempt gets a fresh id built from user, host and current time.
							String masterId = newMasterId();
							client.startMaster(environment, masterId,
									client.mainAndArgs);

							log.debug("YITA client: waiting for master termination...");
							// Polls every 500 ms until poll returns a status whose isRunning is
							// false.
							while ((masterStatus = client.poll()).isRunning()) {
								Thread.sleep(500L);
							}

							if ((masterStatus.getExitValue() == MASTER_KILLED_EXIT_CODE)
									|| (masterStatus.getExitValue() == 0)) {
								log.debug("YITA client: master complete...");
								break;
							}
							if (masterStatus.getExitValue() == MASTER_FAILED_EXIT_CODE) {
								if (client.maxRetries != 0) {
									log.error(
											"YITA client: application failed, attempt restart. Already restart {} time(s), maxRetries={}",
											client.maxRetries - retries,
											client.maxRetries);
								}
							} else {
								log.error("unknown master exit code: {}",
										masterStatus.getExitValue());
							}
						}

						// After the loop, a nonzero, non-killed last code means every attempt
						// failed; this message is logged only when retries were enabled.
						if ((masterStatus.getExitValue() != 0)
								&& (masterStatus.getExitValue() != MASTER_KILLED_EXIT_CODE)
								&& (client.maxRetries != 0))
							log.error("YITA client: application failed but reach max restart times...");
					} catch (InterruptedException e) {
						exception = true;
						new YitaLoggedException(log,
								"interrupted while waiting for master to complete",
								e)
								.userError();
					} finally {
						try {
							// removeShutdownHook throws IllegalStateException when the JVM is
							// already shutting down; in that case the hook is running and is left
							// alone.
							Runtime.getRuntime().removeShutdownHook(shutdownHook);
						} catch (IllegalStateException e) {
						}
					}
				} finally {
					log.debug("YITA client: removing " + client.getRNKind()
					        + " connections...");
					client.disconnect();
				}
			} catch (YitaCmdLineException e) {
				exception = true;
				printErrorWithHint(e.getMessage());
			} catch (ClientRNException | ClientChildIPCException e) {
				exception = true;
				e.userError();
			} finally {
				YitaForClient.shutdown();
			}
		} finally {
			// Notify and set happen under the same monitor the hook waits on, so the woken hook
			// cannot re-check the flag until it already reads true.
			synchronized (finished) {
				finished.notify();
				finished.set(true);
			}

			log.debug("YITA client: terminating...");
			// The master's exit code becomes the client's exit code; -1 is used only when no
			// status was obtained and an error was caught.
			if (masterStatus != null) {
				System.exit(masterStatus.getExitValue());
			}
			if (exception)
				System.exit(-1);
		}
	}

	/**
	 * Errors from args4j are recorded rather than thrown, so -help still works on an otherwise bad
	 * command line. The first letter is lower-cased to fit the "yita: error: " prefix.
	 */
	static Client parseArguments(String[] args) {
		CommandLineOptions options = new CommandLineOptions();
		CmdLineParser parser = new CmdLineParser(options);
		parser.setUsageWidth(80);
		try {
			parser.parseArgument(args);
		} catch (CmdLineException e) {
			String msg = e.getMessage();
			recordStartupError(Character.toLowerCase(msg.charAt(0))
			        + msg.substring(1));
		}

		if (options.help) {
			System.out.println("Usage: yita rnType [rnArg]... mainClass [mainArg]...");
			System.out.println("       yita rnType -help");
			System.out.println("       yita -help");
			System.out.println();
			System.out.print("Where rnType is one of: ");
			SubCommands subCommands = null;
			try {
				// Reads the rnType names from the @SubCommands annotation on field b, so the
				// printed list follows the accepted subcommands.
				subCommands = CommandLineOptions.class.getDeclaredField("b")
				        .getAnnotation(SubCommands.class);
			} catch (NoSuchFieldException nse) {
				System.out
				        .println("yita: internal error: could not find resource negotiator list: "
				                + nse.getMessage());

				System.exit(1);
			}
			for (int i = 0; i < subCommands.value().length; ++i) {
				if (i > 0)
					System.out.print(", ");
				System.out.print(subCommands.value()[i].name());
			}
			System.out.println();
			System.exit(0);
		}

		// Per-subcommand help prints that subclass's options through a parser bound to it, then
		// its usage notes.
		if ((options.b != null) && (options.b.help)) {
			System.out.println("Usage: yita "
			        + options.b.getRNKind().toLowerCase()
			        + " [rnArg]... mainClass [mainArg]...");

			System.out.println("       yita "
			        + options.b.getRNKind().toLowerCase() + " -help");
			System.out.println();
			System.out
			        .println("\"mainClass [mainArg]...\" is the main method to run.");
			System.out.println();
			System.out.println("rnArg is one of:");
			System.out.println();
			parser = new CmdLineParser(options.b);
			parser.printUsage(System.out);

			options.b.printUsageNotes();

			System.exit(0);
		}

		// Checked after help handling, so a recorded parse error exits with status 1 and a hint
		// only when no help was requested.
		if (startupError != null) {
			printErrorWithHint(startupError);
			System.exit(1);
		}
		return options.b;
	}

	private static void printError(String s) {
		System.err.println("yita: error: " + s);
	}

	private static void printErrorWithHint(String s) {
		printError(s);
		System.err.println("yita: try: yita -help");
	}

	/**
	 * Builds "user.host.date." with spaces in the date turned into dashes and every colon into an
	 * underscore, so a time part such as 12:30:05 becomes 12_30_05. An unresolvable host becomes
	 * unknown-host.
	 */
	private static String newMasterId() {
		String masterId = System.getProperty("user.name") + ".";
		try {
			masterId = masterId
			        + InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			log.warn("YITA client: unable to determine local host name:"
			        + e.getMessage());
			masterId = masterId + "unknown-host";
		}

		masterId = masterId + "." + new Date().toString().replace(' ', '-')
		        + ".";

		return masterId.replace(":", "_");
	}

	@Option(name = "-max-retries", usage = "max retries to recover job from unexpected failure (default=0)")
	private void setMaxRetries(int maxRetries) {
		// A negative value is recorded as a startup error, and the configured default is kept.
		if (maxRetries < 0) {
			recordStartupError("\"-max-retries\" must specify a value greater than or equal to 0");

			return;
		}

		this.maxRetries = maxRetries;
	}

	@Option(name = "-service-provider", usage = "choose a kind of service provider: tcp/rabbitmq (default is unset)")
	private void setServiceProvider(String sp) {
		// Only tcp and rabbitmq are accepted; anything else becomes a startup error and leaves the
		// provider unset.
		if(!(sp.equals("tcp") || sp.equals("rabbitmq"))){
			recordStartupError("\"-service-provider\" must be \"tcp\" or \"rabbitmq\"");
			return;
		}
		
		this.serviceProvider = sp;
	}
	
	public abstract String getRNKind();

	/**
	 * Hook that main runs before connect; a subclass throws YitaCmdLineException to have main
	 * print the message with a usage hint and exit with -1.
	 */
	protected void processYitaConfig() throws Client.YitaCmdLineException {
	}

	protected void printUsageNotes() {
	}

	public abstract void connect();

	public abstract void disconnect() throws ClientRNException;

	public abstract void startMaster(Map<String, String> environment,
	        String masterId, String[] mainAndArgs)
	        throws ClientRNException, ClientChildIPCException;

	public abstract MasterStatus poll() throws ClientRNException,
	        InterruptedException;

	public abstract void requestGracefulShutdown() throws ClientRNException,
	        ClientChildIPCException, InterruptedException;

	public abstract void onForcefulShutdown() throws ClientRNException,
	        InterruptedException;

	private static class CommandLineOptions {
		@Option(name = "-help")
		boolean help = false;

		// Looked up by its name "b" in parseArguments to list the subcommands.
		@Argument(metaVar = "rnType", handler = SubCommandHandler.class, required = true)
		@SubCommands({
		        // The name typed as rnType selects which Client subclass fills b; the top-level
		        // help lists these same names.
		        @SubCommand(name = "horn", impl = HornClient.class),
		        @SubCommand(name = "yarn", impl = YarnClient.class),
		        @SubCommand(name = "slurm", impl = SlurmClient.class)
		})
		Client b;
	}

	/**
	 * The no-argument constructor gives a running status; the int constructor gives an exited
	 * status whose value main uses as its own exit code.
	 */
	public static class MasterStatus {
		private boolean running;
		private int exitValue;

		public MasterStatus() {
			this.running = true;
		}

		public MasterStatus(int exitValue) {
			this.running = false;
			this.exitValue = exitValue;
		}

		boolean isRunning() {
			return this.running;
		}

		int getExitValue() {
			return this.exitValue;
		}
	}

	private static class ShutdownHook extends Thread {
		private final Client client;
		private final AtomicBoolean finished;

		public ShutdownHook(Client client, AtomicBoolean finished) {
			this.client = client;
			this.finished = finished;
		}

		@Override
		public void run() {
			System.out.println();

			System.out.println("YITA client: requesting graceful shutdown...");
			System.out.println("YITA client: (press enter to force shut down)");
			try {
				Client.log.debug("YITA client: writing graceful shutdown request to master...");
				this.client.requestGracefulShutdown();

				Client.log.debug("YITA client: resuming wait for master termination...");
				do {
					if (this.finished.get())
						return;
					synchronized (this.finished) {
						this.finished.wait(500L);
					}

				} while (System.in.available() <= 0);

				System.in.read();
				System.out.println("YITA client: forcing shutdown...");
				this.client.onForcefulShutdown();
			} catch (IOException e) {
				new ClientParentIPCException(Client.log,
						"failure checking stdin for a forceful shutdown request", e)
						.userError();
				Runtime.getRuntime().halt(-1);
			} catch (ClientRNException | ClientChildIPCException e) {
				e.userError();
				Runtime.getRuntime().halt(-1);
			} catch (InterruptedException e) {
				new YitaLoggedException(Client.log,
						"interrupted during graceful/forceful shutdown", e)
						.userError();
				Runtime.getRuntime().halt(-1);
			} catch (RuntimeException | Error e) {
				e.printStackTrace();
				Runtime.getRuntime().halt(-1);
			}
		}
	}

	/**
	 * Thrown from processYitaConfig for bad configuration; main prints it with the "try: yita
	 * -help" hint.
	 */
	protected static class YitaCmdLineException extends Exception {
		public YitaCmdLineException(String msg) {
			super(msg);
		}

		public YitaCmdLineException(Throwable t) {
			super(t);
		}

		public YitaCmdLineException(String msg, Throwable t) {
			super(msg, t);
		}
	}
}
