/*
 * Holds JDBC connection settings and hands out connections in one of two modes. prepare either
 * loads the driver class or builds a Hikari pool sized from the partition and slave counts.
 * getConnection then draws from that pool, or opens a direct DriverManager connection and applies
 * autocommit, read-only and isolation itself. closeConnection releases the result set, statement
 * and connection, and cleanup shuts the pool down. In pooled mode prepare must run before
 * getConnection, and cleanup ends the pool's life.
 */
package cn.com.nordeno.yita.resource.jdbc;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.AbstractProvider;
import cn.com.nordeno.yita.resource.InvalidResourceException;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public abstract class JdbcProvider extends AbstractProvider {
	
	/** Transaction isolation level names: DEFAULT, READ_UNCOMMITTED, ... */
	protected static final String TRANSACTION_DEFAULT = "DEFAULT";
	protected static final String TRANSACTION_READ_UNCOMMITTED = "READ_UNCOMMITTED";
	protected static final String TRANSACTION_READ_COMMITTED = "READ_COMMITTED";
	protected static final String TRANSACTION_REPEATABLE_READ = "REPEATABLE_READ";
	protected static final String TRANSACTION_SERIALIZABLE = "SERIALIZABLE";
	
	protected static final boolean AUTOCOMMIT_DEFAULT = true;
	protected static final boolean READ_ONLY_DEFAULT = true;
	protected static final boolean ENABLE_CONNECTION_POOL_DEFAULT = false;
		
	protected static final boolean WRITER_AUTOCOMMIT_DEFAULT = false;
	protected static final boolean WRITER_READ_ONLY_DEFAULT = false;
		
	/**
	 * This is a floor only: prepare can raise the stored size when there are more partitions per
	 * slave than this.
	 */
	protected static final int DEFAULT_CONNECTION_POOL_SIZE = 2;
	protected static final int DEFAULT_MINIMUM_IDLE_POOL_CONNECTIONS = 0; 

	private static final Logger logger = LoggerFactory.getLogger(JdbcProvider.class);

	/**
	 * Non-null only between a pooled prepare and cleanup; getConnection throws IOException if
	 * pooling is on while this is null.
	 */
	HikariDataSource dataSource = null;

    private String userName = null;
    private String password = null;
    private String connectionUrl = null;    
    private String driverClass = null;
    /**
     * Null means the driver's own default; otherwise it holds one of the java.sql.Connection
     * TRANSACTION_ int constants.
     */
    private Integer transactionIsolation = null;
    private boolean connectionPoolEnabled = ENABLE_CONNECTION_POOL_DEFAULT;
    /**
     * Boxed, so applyDefaults can restore the default when one of these is null.
     */
    private Boolean autoCommit = AUTOCOMMIT_DEFAULT;
    private Boolean readOnly = READ_ONLY_DEFAULT;
    private int maximumPoolSize = DEFAULT_CONNECTION_POOL_SIZE;
    private int minimumIdlePoolConnections = DEFAULT_MINIMUM_IDLE_POOL_CONNECTIONS;
    /**
     * Built in prepare from the flowlet name, id and slave id; cleanup reuses it to find the
     * pool's MBean.
     */
    private String poolName = null;
        
    public JdbcProvider() { }

	public JdbcProvider(String connectUrl, String userName, String password, String driverClass) {
		super();
		this.connectionUrl = connectUrl;
		this.userName = userName;
		this.password = password;
		this.driverClass = driverClass;
	}
    
	public void setConnectionUrl(String connectUrl) {
		this.connectionUrl = connectUrl;
	}
    
	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	@InterfaceAudience.Private
	protected void setMaximumConnectionPoolSize(int connectionPoolSize) {
		// Rejects values below one; prepare may still raise the stored size above the value set
		// here.
		if (connectionPoolSize < 1)
			throw new IllegalArgumentException("Maximum connection pool size can not be less than one");
		this.maximumPoolSize = connectionPoolSize;
	}

	@InterfaceAudience.Private
	protected void setMinimumIdlePoolConnections(int minimumIdleConnections) {
		// Zero is allowed, letting the pool keep no idle connections.
		if (minimumIdleConnections < 0)
			throw new IllegalArgumentException("Minimum connection pool idle connections can not be less than zero");
		this.minimumIdlePoolConnections = minimumIdleConnections;
	}

	@InterfaceAudience.Private
	protected void enableConnectionPool(boolean enable) {
		this.connectionPoolEnabled = enable;
	}

	@InterfaceAudience.Private
	protected boolean isConnectionPoolEnabled() {
		return this.connectionPoolEnabled;
	}

	public String getTransactionIsolationLevel() {
		String level = null;
		// A null level is mapped to -1, which shares the DEFAULT branch with any unrecognised int,
		// so both return DEFAULT.
		switch (this.transactionIsolation == null ? -1 : this.transactionIsolation) {
			default:
			case -1:
				level = TRANSACTION_DEFAULT;
				break;
			case Connection.TRANSACTION_READ_UNCOMMITTED:
				level = TRANSACTION_READ_UNCOMMITTED;
				break;
			case Connection.TRANSACTION_READ_COMMITTED:
				level = TRANSACTION_READ_COMMITTED;
				break;
			case Connection.TRANSACTION_REPEATABLE_READ:
				level = TRANSACTION_REPEATABLE_READ;
				break;
			case Connection.TRANSACTION_SERIALIZABLE:
				level = TRANSACTION_SERIALIZABLE;
				break;
		}
		return level;
	}
	
	public void setTransactionIsolationLevel(String isolationLevel) {
		// Null becomes the text "null" so it reaches the default branch and throws
		// IllegalArgumentException with a readable message, instead of a NullPointerException from
		// toUpperCase.
		if (isolationLevel == null)
			isolationLevel = "null";
		// The match ignores case: "read_committed" stores Connection.TRANSACTION_READ_COMMITTED,
		// and "default" clears the field back to null.
		switch (isolationLevel.toUpperCase()) {
			default:
				throw new IllegalArgumentException("Invalid transaction isolation level specified '" + isolationLevel + "'");
			case TRANSACTION_DEFAULT:
				this.transactionIsolation = null;
				break;
			case TRANSACTION_READ_UNCOMMITTED:
				this.transactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;
				break;
			case TRANSACTION_READ_COMMITTED:
				this.transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
				break;
			case TRANSACTION_REPEATABLE_READ:
				this.transactionIsolation = Connection.TRANSACTION_REPEATABLE_READ;
				break;
			case TRANSACTION_SERIALIZABLE:
				this.transactionIsolation = Connection.TRANSACTION_SERIALIZABLE;
				break;
		}
	}
	
	private String getTransactionIsolationField() {
		String transactionIsolationLevel = getTransactionIsolationLevel();
		String field;
		// Comparing references works because getTransactionIsolationLevel returns the constant
		// instance itself. For SERIALIZABLE the result is "TRANSACTION_SERIALIZABLE", the
		// Connection field name that HikariConfig accepts.
		if (transactionIsolationLevel == TRANSACTION_DEFAULT)
			field = "";
		else
			field = "TRANSACTION_" + transactionIsolationLevel;
		return field;
	}
	
	public void setReadOnly(boolean isReadOnly) {
		this.readOnly = isReadOnly;
	}
	
	public Boolean isReadOnly() {
		return readOnly;
	}
	
	public void setAutoCommitMode(boolean isAutoCommit) {
		this.autoCommit = isAutoCommit;
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	@InterfaceAudience.Private
	@Override
	public void initialize(Flowlet appNode) {	
	}

	@InterfaceAudience.Private
	@Override
	public void prepare(Flowlet appNode, List<Partition> partitions) {
		boolean error = false;
		Exception errorException = null;
		try {
			// In pooled mode Hikari is given the driver class name; the direct mode loads the
			// class itself with Class.forName before DriverManager is used.
			if (connectionPoolEnabled) {
				int poolSize = maximumPoolSize;
				// With null or no partitions, the count is zero and the configured pool size is
				// kept.
				int partitionCount = partitions == null ? 0 : partitions.size();
				int slaveCount = appNode.getCurrentSlave().getSlaveCount();
				poolName = appNode.getName() + "-" + appNode.getId() + "_slave-" + appNode.getCurrentSlave().getID();
				logger.debug("prepare(): {} partitionCount={} slaveCount={} maxPoolSize={}", poolName, partitionCount, slaveCount, poolSize);
				if (partitionCount > 0) {
					// Integer division plus one: 10 partitions on 3 slaves gives 10/3+1 = 4, which
					// replaces the default of 2. 2 partitions on 3 slaves gives 1, so 2 is kept.
					int partitionsPerSlave = (partitionCount / slaveCount + 1);
					if (partitionsPerSlave > poolSize) {
						poolSize = (partitionCount / slaveCount + 1);
						logger.debug("prepare(): {} new maxPoolSize={}", poolName, poolSize);
						// Stored back so that later reads of maximumPoolSize show the enlarged
						// size.
						this.maximumPoolSize = poolSize;
					}
				}
				createConnectionPool(poolName, poolSize);
			} else 
				Class.forName(driverClass);
		}
		catch (ClassNotFoundException e) { error = true; errorException = e;}
		catch (RuntimeException e) {
			// A runtime exception whose direct cause is ClassNotFoundException, such as from pool
			// creation, is treated as a missing driver; any other runtime exception propagates
			// unchanged.
			if (e.getCause() != null && ClassNotFoundException.class.isAssignableFrom(e.getCause().getClass())) {
				error = true; errorException = e;
			} else
				throw e;
		}
		// Both driver-loading failures end in an InvalidResourceException that carries the caught
		// exception as its cause.
		if (error) {
			logger.error("Where is your SQL JDBC Driver '" + driverClass + "'?  Please include it in your library path!");
			throw new InvalidResourceException("JdbcProvider: Unable to load JDBC Driver " + driverClass, errorException);
		}
	}

	@InterfaceAudience.Private
	@Override
	public void cleanup() {
		// Only pooled mode keeps a resource on this object; in direct mode there is nothing to
		// release here.
		if (connectionPoolEnabled) {
			if (dataSource != null) {
				// Statistics are read over JMX only at trace level, the same condition under which
				// createConnectionPool registers the pool's MBeans. A failed lookup is logged and
				// does not stop the shutdown.
				if (logger.isTraceEnabled()) {
					try {
						MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
						ObjectName poolName = new ObjectName("com.zaxxer.hikari:type=Pool (" + this.poolName + ")");
						Integer idle = (Integer)mBeanServer.getAttribute(poolName, "IdleConnections");
						Integer active = (Integer)mBeanServer.getAttribute(poolName, "ActiveConnections");
						Integer total = (Integer)mBeanServer.getAttribute(poolName, "TotalConnections");
						logger.trace("JDBC connection pool {} closed: active:{} idle:{} total:{}", this.poolName, active, idle, total);
					} catch (MalformedObjectNameException  | AttributeNotFoundException | InstanceNotFoundException | MBeanException | ReflectionException e) {
						logger.trace("JDBC connection pool {} closed: unable to retrieve statistics for pool - {}", this.poolName, e.getMessage());
					}
				}
				dataSource.shutdown();
				// Clearing the field makes a second cleanup do nothing and makes pooled
				// getConnection fail until prepare runs again.
				dataSource = null;
			}
		}
	}
	
	protected void applyDefaults() {
		// The URL is checked first, so when both values are missing the URL message is the one
		// thrown.
		if (connectionUrl == null || driverClass == null) {
			if (connectionUrl == null)
				throw new InvalidResourceException("Connection URL not specified");
			if (driverClass == null)
				throw new InvalidResourceException("JDBC driver class not specified");
		}
		if (readOnly == null) readOnly = READ_ONLY_DEFAULT;
		if (autoCommit == null) autoCommit = AUTOCOMMIT_DEFAULT;
	}
	
	/** Create pooled dataSource per cluster node */
    private void createConnectionPool(String poolName, int maximumPoolSize) {
        HikariConfig config = new HikariConfig();
        config.setPoolName(poolName);
        config.setMaximumPoolSize(maximumPoolSize);
        config.setDriverClassName(driverClass);
        config.setJdbcUrl(connectionUrl);
        // Credentials go in as data source properties rather than as pool-level user settings.
        config.addDataSourceProperty("user", userName);
        config.addDataSourceProperty("password", password);
        config.setAutoCommit(autoCommit);
        config.setReadOnly(readOnly);
        // The isolation is set only for an explicit level; otherwise the pool leaves the driver
        // default in place.
        if (transactionIsolation != null)
	        config.setTransactionIsolation(getTransactionIsolationField());
        config.setMinimumIdle(minimumIdlePoolConnections);
        // MBeans are registered only at trace level, which is what lets cleanup read pool
        // statistics.
        if (logger.isTraceEnabled())
        	config.setRegisterMbeans(true);
        dataSource = new HikariDataSource(config);
        logger.debug("JDBC connection pool for {} created: pool size={}",  poolName, maximumPoolSize);
    }
	
	/**
	 * Synchronized, so concurrent callers take turns. In pooled mode each call borrows from
	 * Hikari, which applies the configured autocommit, read-only and isolation. In direct mode
	 * each call opens a new physical connection and applies those settings here.
	 */
	protected synchronized Connection getConnection() 
			throws IOException {
		Connection connection = null;
		try {
			if (connectionPoolEnabled) {
				if (dataSource == null) {
					logger.error("DB Connection failed: Internal error, connection pool is null.");
					throw new IOException("Internal error creating DB Connection");
				}
				logger.trace("Connection pool {}: getting JDBC Connection", poolName);
				connection = dataSource.getConnection();
			} else {
				logger.trace("Getting JDBC Connection");
		        connection = DriverManager.getConnection(connectionUrl, userName, password);
		        connection.setAutoCommit(autoCommit);
		        connection.setReadOnly(readOnly);
		        if (transactionIsolation != null)
		        	connection.setTransactionIsolation(transactionIsolation);
			} 
	        return connection;
		} catch (SQLException e) {
			// If a setter fails after the connection opened, the connection is closed so it is not
			// left open. A failure while closing is only logged, and the original error is still
			// thrown as IOException.
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e2) {
					logger.error("DB Connection Close failed");
				}
			}
    		logger.error("DB Connection failed: check parameters, URL, username, password and make sure DB server is accepting connection (running)");;
    		throw new IOException("SQL Exception on DB Connection ", e);
		}
	}

    protected  PreparedStatement createPreparedStatement(Connection connection, String statementString) 
    		throws IOException {
    	PreparedStatement statement = null;
    	try {
			statement = connection.prepareStatement(statementString);
			return statement;
		} catch (SQLException e) {
    		// The SQLException is wrapped in IOException, and the message includes the statement
    		// text so the failing query is visible.
    		throw new IOException("Error creating statement " + statementString, e);
        }
    }
    
    protected void closeConnection(Connection connection, Statement statement) {
    	// Delegates with a null result set, which the three-argument form skips.
    	closeConnection(connection, statement, null);
    }
    
	/**
	 * Closes the result set, then the statement, then the connection, skipping nulls. A close
	 * that throws does not stop the remaining closes, and its message is logged.
	 */
	protected void closeConnection(Connection connection, Statement statement, ResultSet resultSet) {
    	logger.trace("closeConnection()");
		// Holds the message for the close being attempted, so each catch logs which of the three
		// closes failed.
		String error = null;
		try {
			if (resultSet != null) {
				error = "DB ResultSet Close failed";
				resultSet.close();
			}
		}
		catch (SQLException e1) {
			logger.error(error);
		}
		try {
	    	if (statement != null) {
	    		error = "DB Statement Close failed";
	    		statement.close();
	    	}
		}
		catch (SQLException e1) {
			logger.error(error);
		}
		try {
	    	if (connection != null) {
	    		error = "DB Connection Close failed";
				connection.close();
				// This clears only the local parameter; the caller's reference still points at the
				// closed connection.
				connection = null;
	    	}
		}
		catch (SQLException e1) {
			logger.error(error);
		}
		
	}
}
