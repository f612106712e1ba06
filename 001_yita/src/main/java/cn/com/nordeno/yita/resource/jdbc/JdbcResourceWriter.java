package cn.com.nordeno.yita.resource.jdbc;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceWriter;
import cn.com.nordeno.yita.resource.util.SimpleTupleRecordWriter;

/**
 * Convenience resourceWriter class for JDBC. Writes records to a database using the provided
 * insert query statement.
 */
@InterfaceAudience.Public
public class JdbcResourceWriter<K,V> extends ResourceWriter<K,V> {

    private final JdbcWriterProvider<K,V> jdbcWriterProvider;

    public JdbcResourceWriter() {
        // All settings start null; connection parameters and the insert statement must be supplied
        // through the setters.
        this(null, null, null, null, (String) null);
    }

    /**
     * Creates the resourceWriter using {@link JdbcWriterProvider} and
     * {@link SimpleTupleRecordWriter} components
     *
     * @param connectUrl the URL to connect to the database
     * @param userName the database user on whose behalf the connection is being
     *                 made
     * @param password password of the associated user
     * @param driverClass JDBC driver class
     * @param insertStatement the SQL insert statement
     */
    public JdbcResourceWriter(String connectUrl, String userName, String password,
                              String driverClass, String insertStatement) {
        // Rows are written by the JDBC writer provider; SimpleTupleRecordWriter converts records
        // to tuples for it.
        super("JDBCWriter", new JdbcWriterProvider<>(connectUrl, userName, password,
                                                     driverClass, insertStatement),
              new SimpleTupleRecordWriter());
        jdbcWriterProvider = (JdbcWriterProvider<K,V>) getProvider();

        // connection pooling is enabled by default
        jdbcWriterProvider.enableConnectionPool(true);
    }

    public void setConnectionUrl(String connectUrl) {
        jdbcWriterProvider.setConnectionUrl(connectUrl);
    }

    public void setDriverClass(String driverClass) {
        jdbcWriterProvider.setDriverClass(driverClass);
    }
    
    public void setUserName(String userName) {
        jdbcWriterProvider.setUserName(userName);
    }
    
    public void setPassword(String password) {
        jdbcWriterProvider.setPassword(password);
    }

    /**
     * Validation is done by the provider, which may throw IllegalArgumentException.
     */
    public void setInsertStatement(String insertStatement) throws IllegalArgumentException {
        jdbcWriterProvider.setInsertStatement(insertStatement);
    }
    
    /**
     * The value is passed to the provider unchanged, and the provider may reject it with
     * IllegalArgumentException.
     */
    public void setBatchInsertSize(int numberRows) throws IllegalArgumentException {
        jdbcWriterProvider.setBatchInsertSize(numberRows);
    }

    public String getTransactionIsolationLevel() { return jdbcWriterProvider.getTransactionIsolationLevel(); }

    public void setTransactionIsolationLevel(String transactionIsolationLevel) { jdbcWriterProvider.setTransactionIsolationLevel(transactionIsolationLevel); }

    public void setAutoCommitMode(boolean autoCommit) { jdbcWriterProvider.setAutoCommitMode(autoCommit); }

    public void enableConnectionPool(boolean enablePool) { jdbcWriterProvider.enableConnectionPool(enablePool); }

    public boolean isConnectionPoolEnabled() { return jdbcWriterProvider.isConnectionPoolEnabled(); }

}
