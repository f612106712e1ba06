/*
 * Starts, stops and queries Spark's embedded web server by reading and writing the framework's
 * private static fields and methods through reflection. start() reads Spark's configured address,
 * port, keystore and static folder settings and creates a SparkServer, which it stores in Spark's
 * server field. It then swaps the SparkServer's Jetty server for one built here on daemon threads
 * and starts that. getPort() follows the same fields to the bound port, and stop() stops that
 * Jetty server and clears Spark's initialized flag so start() can run again. If any private name
 * is absent, getDeclaredField or getDeclaredMethod throws.
 */
package cn.com.nordeno.yita.monitoring;

import cn.com.nordeno.yita.YitaException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Spark;
import spark.route.RouteMatcherFactory;
import spark.webserver.SparkServer;
import spark.webserver.SparkServerFactory;

public class ServerUtils {
	final static Logger logger = LoggerFactory.getLogger(ServerUtils.class);

	/**
	 * Returns -1 when Spark is not initialized or when any reflective step fails. Otherwise it
	 * blocks, polling every 100 ms, until the SparkServer, its Jetty server and a ServerConnector
	 * all exist, then returns that connector's local port.
	 */
	public static int getPort() {
		int port = -1;
		try {
			Field initializedField = Spark.class.getDeclaredField("initialized");
			initializedField.setAccessible(true);
			boolean initialized = initializedField.getBoolean(null);
			if (initialized) {
				Field sparkServerField = Spark.class.getDeclaredField("server");
				sparkServerField.setAccessible(true);
				// Spark's server field is static, so the argument passed to get is ignored.
				SparkServer sparkServer = (SparkServer)sparkServerField.get(Spark.class);
				// wait until the Spark server has been created
				while (sparkServer == null) {
					Thread.sleep(100);
					sparkServer = (SparkServer)sparkServerField.get(Spark.class);
				}
				Field jettyServerField = sparkServer.getClass().getDeclaredField("server");
				jettyServerField.setAccessible(true);
				
				Server server = (Server) jettyServerField.get(sparkServer);
				// wait until the Jetty server has been created
				while (server == null) {
					server = (Server) jettyServerField.get(sparkServer);
					Thread.sleep(100);
				}
				
				port = findLocalPort(server.getConnectors());
				// wait until a Jetty connector is available
				while (port == -1) {
					port = findLocalPort(server.getConnectors());
					Thread.sleep(100);
				}
				
			}
		} catch (Throwable e) {
			logger.warn("Could not get server port", e);
			port = -1;
		}
		
		return port;
	}
	
	/**
	 * Returns the local port of the first ServerConnector, ignoring other connector types, or -1
	 * if there is none, including for an empty array.
	 */
	private static int findLocalPort(Connector[] connectors) {
		for (Connector connector : connectors) {
			if (connector instanceof ServerConnector) {
				return ((ServerConnector) connector).getLocalPort();
			}
		}
		return -1;
	}

	private static ServerConnector createConnector(Server server) {
		return new ServerConnector(server);
	}

	/**
	 * Builds a TLS connector from the keystore path. Each password and the trust store path are
	 * applied only when non-null, so a null leaves the SslContextFactory default for that setting.
	 */
	private static ServerConnector createSslConnector(
			Server server, String keystoreFilePath,
			String keystorePassword, String trustStoreFilePath,
			String trustStorePassword
	) {
		SslContextFactory factory = new SslContextFactory(keystoreFilePath);
		if (keystorePassword != null) {
			factory.setKeyStorePassword(keystorePassword);
		}
		if (trustStoreFilePath != null) {
			factory.setTrustStorePath(trustStoreFilePath);
		}
		if (trustStorePassword != null) {
			factory.setTrustStorePassword(trustStorePassword);
		}
		return new ServerConnector(server, factory);
	}

	/**
	 * Starts a SparkServer on a Jetty server built here. It reads the SparkServer's private route
	 * handler and its two static-folder helpers by reflection, builds the server and connector,
	 * puts the server into the SparkServer and starts it. Any reflective or Jetty failure
	 * propagates to start().
	 */
	private static void startServer(
			SparkServer server, String ipAddress,
			int port, String keystoreFile,
			String keystorePassword, String truststoreFile,
			String truststorePassword, String staticFileFolderPath,
			String externalStaticFileFolderPath) throws Exception {

		Field jettyServerField = server.getClass().getDeclaredField("server");
		jettyServerField.setAccessible(true);

		Field handlerField = server.getClass().getDeclaredField("handler");
		handlerField.setAccessible(true);
		// the handler field is private
		Handler handler = (Handler) handlerField.get(server);

		Method staticFileLocationMethod = server.getClass()
				.getDeclaredMethod("setStaticFileLocationIfPresent", String.class, List.class);
		staticFileLocationMethod.setAccessible(true);

		Method externalStaticFileLocationMethod = server.getClass()
				.getDeclaredMethod("setExternalStaticFileLocationIfPresent", String.class, List.class);
		externalStaticFileLocationMethod.setAccessible(true);


		// Create a new Jetty server backed by a daemon thread pool
		QueuedThreadPool threadPool = new QueuedThreadPool();
		// Daemon threads do not keep the JVM alive, so a running server does not stop the process
		// from exiting.
		threadPool.setDaemon(true);
		Server jettyServer = new Server(threadPool);
		ServerConnector connector;

		// A null keystore path selects a plain connector; any other value selects TLS, whatever
		// the other three arguments hold.
		if (keystoreFile == null) {
			connector = createConnector(jettyServer);
		} else {
			connector = createSslConnector(
					jettyServer, keystoreFile, keystorePassword,
					truststoreFile, truststorePassword
			);
		}

		// One hour converts to 3,600,000 ms of allowed idle time per connection.
		connector.setIdleTimeout(TimeUnit.HOURS.toMillis(1));
		connector.setSoLingerTime(-1);
		connector.setHost(ipAddress);
		connector.setPort(port);

		// The new server goes into the SparkServer's own field, which is where getPort() and
		// stop() look for it later.
		jettyServerField.set(server, jettyServer);

		jettyServer.setConnectors(new Connector[]{connector});

		// When either folder is set, Spark's route handler goes first in the list and both static
		// helpers are called with it, even if only one path is non-null; they are invoked with a
		// null target because they are static. A HandlerList offers each request to its handlers
		// in order until one handles it.
		if (staticFileFolderPath != null || externalStaticFileFolderPath != null) {
			List<Handler> handlers = new ArrayList<>();
			handlers.add(handler);

			staticFileLocationMethod.invoke(null, staticFileFolderPath, handlers);
			externalStaticFileLocationMethod.invoke(null, externalStaticFileFolderPath, handlers);

			HandlerList handlerList = new HandlerList();
			handlerList.setHandlers(handlers.toArray(new Handler[handlers.size()]));
			jettyServer.setHandler(handlerList);
		} else {
			jettyServer.setHandler(handler);
		}

		jettyServer.start();
	}
	
	
	/**
	 * Reads Spark's static configuration and, only when Spark is not initialized, installs a new
	 * route matcher, creates and stores the SparkServer, and starts it through startServer; while
	 * initialized, a call does nothing. The initialized flag is set only after the server has
	 * started, so a failed start leaves it false and a later call tries again. Every exception is
	 * wrapped in a YitaException.
	 */
	public static void start() throws YitaException {
		try {
			
			Field initializedField = Spark.class.getDeclaredField("initialized");
			Field routeMatcherField = Spark.class.getDeclaredField("routeMatcher");
			Field sparkServerField = Spark.class.getDeclaredField("server");
			Field ipAddressField = Spark.class.getDeclaredField("ipAddress");
			Field portField = Spark.class.getDeclaredField("port");
			Field keystoreFileField = Spark.class.getDeclaredField("keystoreFile");
			Field keystorePasswordField = Spark.class.getDeclaredField("keystorePassword");
			Field truststoreFileField = Spark.class.getDeclaredField("truststoreFile");
			Field truststorePasswordField = Spark.class.getDeclaredField("truststorePassword");
			Field staticFileFolderField = Spark.class.getDeclaredField("staticFileFolder");
			Field externalStaticFileFolderField = Spark.class.getDeclaredField("externalStaticFileFolder");
			
			initializedField.setAccessible(true);
			routeMatcherField.setAccessible(true);
			sparkServerField.setAccessible(true);
			ipAddressField.setAccessible(true);
			portField.setAccessible(true);
			keystoreFileField.setAccessible(true);
			keystorePasswordField.setAccessible(true);
			truststoreFileField.setAccessible(true);
			truststorePasswordField.setAccessible(true);
			staticFileFolderField.setAccessible(true);
			externalStaticFileFolderField.setAccessible(true);
			
			String ipAddress = (String) ipAddressField.get(null);
			int port = portField.getInt(null);
			String keystoreFile = (String) keystoreFileField.get(null);
			String keystorePassword = (String) keystorePasswordField.get(null);
			String truststoreFile = (String) truststoreFileField.get(null);
			String truststorePassword = (String) truststorePasswordField.get(null);
			String staticFileFolder = (String) staticFileFolderField.get(null);
			String externalStaticFileFolder = (String) externalStaticFileFolderField.get(null);
			
			Method hasMultipleHandlersMethod = Spark.class.getDeclaredMethod("hasMultipleHandlers");
			hasMultipleHandlersMethod.setAccessible(true);
			boolean initialized = initializedField.getBoolean(null);
			
			if (!initialized) {
				routeMatcherField.set(null, RouteMatcherFactory.get());

				// create SparkServer
				SparkServer sparkServer = SparkServerFactory.create((Boolean) hasMultipleHandlersMethod.invoke(null));
				sparkServerField.set(null, sparkServer);
				
				// start SparkServer
				startServer(
						sparkServer, ipAddress, port,
						keystoreFile, keystorePassword,
						truststoreFile, truststorePassword,
						staticFileFolder, externalStaticFileFolder
				);
				
				initializedField.setBoolean(null, true);
			} 
			
		} catch (Exception e) {
			throw new YitaException("Could not start server", e);
		}
	}
	
	/**
	 * Stops the Jetty server inside the SparkServer, if both exist, and waits in join until it has
	 * ended. It then sets initialized to false, so getPort() returns -1 and start() builds a new
	 * server. The SparkServer itself stays in Spark's server field, and any Throwable is wrapped
	 * in a YitaException.
	 */
	public static void stop() throws YitaException {
		try {
			Field sparkServerField = Spark.class.getDeclaredField("server");
			sparkServerField.setAccessible(true);
			
			SparkServer server = (SparkServer) sparkServerField.get(null);
			if (server != null) {
				Field jettyServerField = server.getClass().getDeclaredField("server");  // jetty server
				jettyServerField.setAccessible(true);
				Server jettyServer = (Server) jettyServerField.get(server);
				if (jettyServer != null) {
					jettyServer.stop();
					jettyServer.join();
				}
			}
			
			Field initializedField = Spark.class.getDeclaredField("initialized");
			initializedField.setAccessible(true);
			initializedField.setBoolean(null, false);
			
		} catch (Throwable e) {
			throw new YitaException("Could not stop server", e);
		}
	}
}
