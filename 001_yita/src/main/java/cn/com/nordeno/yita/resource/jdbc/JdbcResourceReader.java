package cn.com.nordeno.yita.resource.jdbc;

import cn.com.nordeno.yita.Bindable;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.util.TupleFieldRecordReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience resourceReader class for JDBC. Configure it with the queries, JDBC connection
 * parameters, transaction isolation level and number of rows to process.
 * Connection Pooling (enabled by default) can be disabled.
 *
 * @param <K> The key type
 * @param <V> The data object type
 */
@InterfaceAudience.Public
public class JdbcResourceReader<K,V> extends ResourceReader<K,V> {

    private final JdbcReaderProvider<K,V> jdbcReaderProvider;
    private final TupleFieldRecordReader<K,V> tupleFieldRecordReader;

    public JdbcResourceReader() {
        // The String cast selects the single-query constructor over the ArrayList one.
        this(null, null, null, null, (String) null);
    }

    //Creates a reader whose framer separates the given queries
    public JdbcResourceReader(ArrayList<String> queryList) {
        // A null list reaches the constructor below, which rejects it with
        // IllegalArgumentException.
        this(null, null, null, null, queryList);
    }

    /**
     * Creates the resourceReader using {@link JdbcReaderProvider} and
     * {@link TupleFieldRecordReader} components, without a framer.
     *
     * @param connectUrl the URL to connect to the database
     * @param userName the database user on whose behalf the connection is being
     *                 made
     * @param password password of the associated user
     * @param driverClass JDBC driver class
     * @param queryStatement the Select SQL query statement
     */
    public JdbcResourceReader(String connectUrl, String userName, String password, String driverClass, String queryStatement) {
        // The null framer is cast to JdbcFramer to pick the matching base constructor. Each
        // fragment then uses the provider's query statement.
        super("JDBCReader",
                new JdbcReaderProvider<>(connectUrl, userName, password, driverClass, queryStatement),
                new TupleFieldRecordReader<>(), (JdbcFramer) null);
        // These casts hold because this constructor passed exactly these component types to super.
        jdbcReaderProvider = (JdbcReaderProvider<K,V>) getProvider();
        tupleFieldRecordReader = (TupleFieldRecordReader<K,V>) getRecordReader();

        // connection pooling is enabled by default
        jdbcReaderProvider.enableConnectionPool(true);
    }

    /**
     * Creates the resourceReader using {@link JdbcReaderProvider}, {@link TupleFieldRecordReader}
     * and {@link JdbcFramer} components. The framer within
     * this resource is used to separate configured queries across multiple partitions.
     *
     * @param connectUrl the URL to connect to the database
     * @param userName the database user on whose behalf the connection is being
     *                 made
     * @param password password of the associated user
     * @param driverClass JDBC driver class
     * @param queryList the Select SQL query statements
     */
    public JdbcResourceReader(String connectUrl, String userName, String password, String driverClass, ArrayList<String> queryList) {
        super("JDBCReader",
              new JdbcReaderProvider<>(connectUrl, userName, password, driverClass, null),
              new TupleFieldRecordReader<>(), new JdbcFramer(queryList));
        jdbcReaderProvider = (JdbcReaderProvider<K,V>) getProvider();
        tupleFieldRecordReader = (TupleFieldRecordReader<K,V>) getRecordReader();
        // connection pooling is enabled by default
        jdbcReaderProvider.enableConnectionPool(true);

        // The check can only come after the mandatory super call, so the framer has already been
        // built with the null list.
        if(queryList == null) {
            throw new IllegalArgumentException("A list of queries must be specified");
        }
    }

    public JdbcReaderProvider<K,V> getJdbcReaderProvider() {
        return jdbcReaderProvider;
    }

    public TupleFieldRecordReader<K,V> getTupleFieldRecordReader() {
        return tupleFieldRecordReader;
    }

    public void setConnectionUrl(String connectUrl) {
        jdbcReaderProvider.setConnectionUrl(connectUrl);
    }

    public void setDriverClass(String driverClass) {
        jdbcReaderProvider.setDriverClass(driverClass);
    }

    public void setUserName(String userName) {
        jdbcReaderProvider.setUserName(userName);
    }

    public void setPassword(String password) {
        jdbcReaderProvider.setPassword(password);
    }

    public void setQueryStatement(String queryStatement) {
        jdbcReaderProvider.setQueryStatement(queryStatement);
    }

    public void setPullQueryStatement(String... pullQueryStatement) {
        jdbcReaderProvider.setPullQueryStatement(pullQueryStatement);
    }

    public String getTransactionIsolationLevel() { return jdbcReaderProvider.getTransactionIsolationLevel(); }

    public void setTransactionIsolationLevel(String transactionIsolationLevel) { jdbcReaderProvider.setTransactionIsolationLevel(transactionIsolationLevel); }

    public void setProcessingRows(int rowsToProcess) {
        jdbcReaderProvider.setProcessingRows(rowsToProcess);
    }

    public void setProcessingSize(int bytesToProcess) {
        jdbcReaderProvider.setProcessingSize(bytesToProcess);
    }

    public void enableConnectionPool(boolean enablePool) { jdbcReaderProvider.enableConnectionPool(enablePool); }

    public boolean isConnectionPoolEnabled() { return jdbcReaderProvider.isConnectionPoolEnabled(); }

    /**
     * Ensures that the pooled datasource is not closed while this reader is still bound.
     *
     * @param partitions
     */
    @Override
    protected void cleanup(List<Partition> partitions) {

        // Deferral applies only with pooling, since only the pooled DataSource is shared with
        // later pull requests.
        if (isConnectionPoolEnabled()) {
            for (Bindable bindable : bindables()) {
                if (bindable.equals(get()) && bindable.isBound()) {
                    // still bound, so defer cleanup until the dependents are complete
                    jdbcReaderProvider.deferCleanup = true;
                    break;
                }
            }
        }

        super.cleanup(partitions);
    }

    /**
     * Performs the deferred cleanup of the DataSource once the dependents are complete
     *
     * @param partitions
     */
    @Override
    protected void dependentsComplete(List<Partition> partitions) {
        if (isConnectionPoolEnabled()) {
            // The flag is cleared first, because the provider's cleanup does nothing while it is
            // set.
            jdbcReaderProvider.deferCleanup = false;
            jdbcReaderProvider.cleanup();
        }
    }
}
