package cn.com.nordeno.yita.resource.jdbc;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.DefaultFragmentAllocator;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.InvalidResourceException;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.tuple.Tuple;
import cn.com.nordeno.yita.resource.tuple.TupleReader;
import cn.com.nordeno.yita.resource.tuple.TupleReaderProvider;
import cn.com.nordeno.yita.resource.tuple.TupleRecordReader;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads records from a database using JDBC connection.
 * 
 * <b>Processing limits</b>
 * 
 * The amount of the result set a JDBC reader will process (defaulting to 64K bytes) can be
 * limited by byte size (setProcessingSize) or fixed row size (setProcessingRows). If byte size is
 * specified, the row size will be calculated using the byte size divided by the returned
 * row size (using the metadata column display width). If neither is set, the default byte size of 64K bytes is
 * used for processing limit size. Once the limit is reached, the reader will be rescheduled for execution
 * (using a READ_RESCHEDULE return value).
 */
@InterfaceAudience.Public
public class JdbcReaderProvider<K,V> extends JdbcProvider implements TupleReaderProvider<K,V> {

    /**
     * Default byte budget per reschedule, used only when neither a byte nor a row limit is set.
     */
    public static final int DEFAULT_BYTES_TO_PROCESS = 65536;
    /**
     * Returned by read when the result set has no more rows, and by a pull that finds no row.
     */
    public final static int READ_DONE = -1;
    /**
     * Returned by read when the per-reschedule row limit is reached; no row is read on that call.
     */
    public final static int READ_RESCHEDULE = 0;
    /**
     * Placeholder in a single pull query that is replaced by a JDBC parameter bound to the key.
     */
    public final static String PULL_QUERY_TOKEN="$KEY$";
    private static final Logger logger = LoggerFactory.getLogger(JdbcReaderProvider.class);

    // deferCleanup prevents premature cleanup of the DataSource's pool while pull operations may still follow
    protected boolean deferCleanup = false;

    private String queryStatement = null;
    private String[] pullQueryStatements = null;
    /**
     * -1 means unset. Each reader keeps its own row limit, computed from processingSize when
     * that is set.
     */
    private int processingRows = -1;
    private int processingSize = -1;


    public JdbcReaderProvider(){

    }
    /**
     *  Creates a provider for the given connection parameters and query statement.
     */
    public JdbcReaderProvider(String connectUrl, String userName, String password, String driverClass, String queryStatement) {
        super(connectUrl, userName, password, driverClass);
        this.queryStatement = queryStatement;

    }

    public void setQueryStatement(String queryStatement) {
        this.queryStatement = queryStatement;
    }

    public void setProcessingRows(int rowsToProcess) {
        this.processingRows = rowsToProcess;
    }

    public void setProcessingSize(int bytesToProcess) {
        this.processingSize = bytesToProcess;
    }

    //Allow the same JDBC resource to handle regular requests as well as pull requests;
    //the pull query statements are used to retrieve look up values by key
    public void setPullQueryStatement(String... queryStatement) {
        this.pullQueryStatements = queryStatement;
    }

    @Override
    @InterfaceAudience.Private
    public void prepare(Flowlet flowlet, List<Partition> partitions) {
        // Defaults are applied before the base class prepares, so the limits are settled before
        // any reader runs.
        applyDefaults();
        super.prepare(flowlet, partitions);
    }

    /**
     * Close the JDBC connection
     */
    @Override
    @InterfaceAudience.Private
    public void cleanup() {
        // JdbcResourceReader sets deferCleanup while the reader is still bound. dependentsComplete
        // clears the flag and calls this method again.
        if (! deferCleanup) {
            if( isConnectionPoolEnabled() && dataSource != null)
                logger.debug("{}: Performing cleanup since all pull operations are complete", dataSource.getPoolName());
            super.cleanup();
        } else {
            logger.debug("{}: Deferring cleanup until all pull operations are complete", dataSource.getPoolName());
        }
    }

    @Override
    @InterfaceAudience.Private
    public JdbcReaderProvider<K,V>.JdbcPartitionReader newPartitionReader(Partition partition) {
        // This check runs only when assertions are enabled; the cast below is what enforces the
        // type at runtime.
        assert(ResourceReader.ResourceReaderPartition.class.isAssignableFrom(partition.getClass()));
        ResourceReader.ResourceReaderPartition readerPartition = (ResourceReader.ResourceReaderPartition) partition;
        return new JdbcPartitionReader(readerPartition);
    }


    @Override
    public boolean isCompatibleRecordReader(RecordReader<Tuple,K,V> recordReader) {
        return recordReader instanceof TupleRecordReader;
    }

    @Override
    public boolean isCompatibleFramer(Framer<? super ReaderProvider<Tuple,K,V>> framer) {
        // A null framer is accepted. Any other framer must produce JdbcFragmentInfo, because begin
        // casts each fragment to that type.
        return framer == null || JdbcFragmentInfo.class.isAssignableFrom(framer.getFragmentInfoClass());
    }


    @Override
    @InterfaceAudience.Private
    public Map<Integer, List<? extends FragmentInfo>> allocateFragments(Collection<? extends FragmentInfo> requests, Flowlet flowlet) {
        DefaultFragmentAllocator allocator = new DefaultFragmentAllocator(requests);
        return allocator.getFragments(flowlet.getPartitionCount());
    }

    /**
     * Initializes the default processing size/rows. Defaults
     * is bytes limited to 64K bytes if neither have been set.
     */
    @Override
    protected void applyDefaults() {
        super.applyDefaults();

        // If only a row limit was set, processingSize stays -1 and the row limit is used as given.
        if (processingSize == -1 && processingRows == -1) {
            processingSize = DEFAULT_BYTES_TO_PROCESS;
        }
    }

    /**
     * The JDBC Provider reader used by readers for external access to the database
     */
    class JdbcPartitionReader implements TupleReader{

        private final int partitionId;
        private ResourceReader<K,V>.ResourceReaderPartition partition;
        private Connection connection = null;
        private ResultSet  resultSet = null;
        private ResultSetMetaData metaData = null;
        private PreparedStatement statement = null;
        private String query = null;
        private int rowsSinceReschedule = 0;
        private int rowLimit = -1;
        /**
         * Value of totalRows when the current fragment began, so that end reports rows for this
         * fragment only.
         */
        private int rowsAtBegin = 0;
        private int totalRows = 0;
        private int columnCount = 0;
        private long layoutSize = 0;
        private long startTime, endTime;

        public JdbcPartitionReader(ResourceReader<K,V>.ResourceReaderPartition partition) {
            this.partition = partition;
            this.partitionId = this.partition.getId();
        }


        @Override
        public void begin(FragmentInfo fragmentInfo) throws IOException  {
            JdbcFragmentInfo jdbcFragment = (JdbcFragmentInfo) fragmentInfo;

            // A query from the fragment overrides the provider's query. A null fragment (no
            // framer) falls back to the provider's query.
            query = (jdbcFragment == null || jdbcFragment.getQueryStatement() == null) ?
                    JdbcReaderProvider.this.queryStatement :
                    jdbcFragment.getQueryStatement();

            if (query == null) {
                String errorMsg = "Partition " + partitionId + ": Query statement must be provided, either set directly or via the Framer";
                logger.error(errorMsg);
                throw new IOException(errorMsg);
            }
            logger.trace("Partition {} Begin: '{}'", partitionId, query);

            try {
                connect();
            } catch (InvalidResourceException | IOException e) {
                String errorMsg = "Partition " + partitionId + "Unable to connect: " + e.getMessage();
                logger.error(errorMsg);
                throw new IOException(errorMsg, e);
            }
            // The query is not executed here; readRow runs it on its first call.
            statement = createPreparedStatement(connection, query);
            // Must follow a successful connect; a second begin without end makes connect throw.
            this.rowsAtBegin = this.totalRows;
        }



        /**
         * Reads records from a JDBC connection and converts into the given
         * data structure
         */

        public int readRow(Tuple val) throws IOException {
            int bytesRead = 0;
            logger.trace("Partition {}: read()", partitionId);
            // Checked before reading, so the limit applies to rows already returned. Resetting the
            // counter lets the next call continue from the same cursor.
            if (rowsSinceReschedule == rowLimit) {
                rowsSinceReschedule = 0;
                logger.debug("Partition {} {} rows: Processing limit {} {} reached, rescheduling", partitionId, totalRows, (processingSize > 0 ? processingSize : rowLimit), (processingSize > 0 ? "bytes" : "rows"));
                return READ_RESCHEDULE;
            }
            // Lazy execution on the first read after begin; runQuery also resets
            // rowsSinceReschedule.
            if (resultSet == null) {
                metaData = runQuery();
            }

            logger.trace("Partition {}: Reading next row", partitionId);

            try {
                if (resultSet.next()) {
                    for (int i = 1; i <= this.columnCount; i++) {
                        // Tuple positions are 0-based, while JDBC columns are 1-based.
                        val.put(i-1, metaData.getColumnName(i), resultSet.getObject(i));
                        bytesRead++;
                    }
                    ++rowsSinceReschedule;
                    ++totalRows;
                }
            } catch (SQLException e) {
                throw new IOException("Partition " + partitionId  + ": Error getting rows from Result Set", e);
            }
            logger.trace("Partition {} total rows {}: Done reading row - {} objects read", partitionId, totalRows, bytesRead);
            return (bytesRead > 0 ?  bytesRead: READ_DONE);
        }

        @Override
        public void end() throws IOException {
            logger.trace("Partition {}: Closing JDBC Connection", partitionId);
            closeConnection(connection, statement, resultSet);
            this.connection = null;
            this.statement = null;
            this.resultSet = null;
            if (logger.isDebugEnabled()) {
                endTime = System.currentTimeMillis();
                logger.debug("Partition {}: Rows returned {}, Elapsed time {}", partitionId, totalRows - rowsAtBegin, (endTime - startTime) / 1000.0);
            }
        }

        @Override
        public void close() throws IOException {
            logger.debug("Partition {}: Complete - Total rows returned {}", partitionId, totalRows);
        }

        //Looks up a single row by key using the configured pull query, with its own connection per call
        public int pullRow(Tuple val, K key) throws IOException {
            // READ_DONE unless a row is found.
            int result = READ_DONE;
            Connection pull_connection = null;
            PreparedStatement pull_statement = null;
            ResultSet pull_resultSet = null;
            ResultSetMetaData pull_metaData = null;
            int pull_columnCount = -1;
            String pullQueryStatement = null;
            List<Object> keyValues = new ArrayList<>();

            if(pullQueryStatements == null) {
                throw new IOException("A pull query was not set, unable perform pull request");
            }

            // With several pull queries, the key is only a 0-based index into them. No token
            // substitution takes place, so the chosen query is run without bound parameters.
            if (pullQueryStatements.length > 1)
            {
                //multiple queries: the key selects a specific pull query by 0-based index
                if (key instanceof Number ) {
                    int index = ((Number)key).intValue();
                    if(index >= 0  && index < pullQueryStatements.length) {
                        pullQueryStatement = pullQueryStatements[index];
                    } else {
                        throw new IOException("Multiple pull queries configured but key is outside the number of queries specified..");
                    }
                } else {
                    throw new IOException("Multiple pull queries configured but key can not be used as an index to the queries");
                }
            } else {
                pullQueryStatement = pullQueryStatements[0];
                //If a single query, the PULL_QUERY_TOKEN marks where the key passed in is bound
                if(pullQueryStatement.contains(PULL_QUERY_TOKEN)) {
                    // A quoted token, as in id='$KEY$', becomes id=? bound to key.toString(). An
                    // unquoted $KEY$ becomes ? bound to the key object itself.
                    String quotedToken = "'" + PULL_QUERY_TOKEN + "'";
                    StringBuilder sql = new StringBuilder();
                    int pos = 0;
                    int next;
                    // Each occurrence adds its own parameter, in left-to-right order, matching the
                    // setObject indexes below.
                    while ((next = pullQueryStatement.indexOf(PULL_QUERY_TOKEN, pos)) >= 0) {
                        // next - 1 >= pos makes sure the opening quote lies in text not yet
                        // copied.
                        if (next - 1 >= pos && pullQueryStatement.startsWith(quotedToken, next - 1)) {
                            sql.append(pullQueryStatement, pos, next - 1).append('?');
                            keyValues.add(key.toString());
                            pos = next - 1 + quotedToken.length();
                        } else {
                            sql.append(pullQueryStatement, pos, next).append('?');
                            keyValues.add(key);
                            pos = next + PULL_QUERY_TOKEN.length();
                        }
                    }
                    sql.append(pullQueryStatement.substring(pos));
                    pullQueryStatement = sql.toString();
                }
            }

            try {
                // Each pull uses its own connection, separate from the begin/end connection. It is
                // closed in finally on every path.
                pull_connection =  getConnection();
                pull_statement = createPreparedStatement(pull_connection, pullQueryStatement);
                for (int k = 0; k < keyValues.size(); k++) {
                    pull_statement.setObject(k + 1, keyValues.get(k));
                }
                pull_resultSet = pull_statement.executeQuery();
                pull_metaData = pull_resultSet.getMetaData();
                pull_columnCount = pull_metaData.getColumnCount();

                if (pull_columnCount <=0) {
                    throw new IOException("Partition " + partitionId  + ":No Columns in the result set");
                }
                logger.trace("Partition {}: Total columns in pull result set are {}", partitionId, pull_columnCount );


                //a pull request only returns the first row for the key
                if(pull_resultSet.next()) {
                    // Evaluates to 1, meaning a row was found.
                    result = READ_DONE + 2;
                    for (int i = 1; i <= pull_columnCount; i++) {
                        val.put(i-1, pull_metaData.getColumnName(i), pull_resultSet.getObject(i));
                    }
                    logger.trace("tuple: key={} value={}", val.get(0), val.get(1) );
                } else {
                    logger.trace("resultSet empty");
                }
            } catch (SQLException e) {
                throw new IOException("Partition " + partitionId + ": SQL Exception during Pull Query " + e.getMessage(), e);
            } finally {
                // Close failures are ignored, so an earlier exception or the result is what the
                // caller sees.
                if(pull_resultSet != null) {
                    try {
                        pull_resultSet.close();
                    } catch (SQLException e) {

                    }
                }
                if(pull_statement != null) {
                    try {
                        pull_statement.close();
                    } catch (SQLException e) {

                    }
                }

                if(pull_connection != null) {
                    try {
                        pull_connection.close();
                    } catch (SQLException e) {

                    }
                }
            }

            return result;
        }

        /**
         * Not used by Jdbc reader
         */
        @Override
        public FragmentInfo getFragmentForKey(Object key) {
            return null;
        }


        /**
         * Establish JDBC connection
         */

        private void connect() throws IOException, InvalidResourceException {
            logger.trace("Partition {}: Creating JDBC Connection", partitionId);
            // begin must not be called again before end has cleared the connection.
            if (this.connection != null) {
                String errorMsg = "Partition " + partitionId + ": Internal error in connect() - already connected";
                logger.error(errorMsg);
                throw new RuntimeException(errorMsg);
            }

            this.connection = getConnection();

            if (this.connection != null) {
                logger.trace("Partition {}: Connection established", partitionId);
            }

            if (logger.isDebugEnabled()) {
                // startTime is only recorded when debug logging is on, matching the elapsed-time
                // log in end.
                startTime = System.currentTimeMillis();
            }
        }

        /**
         * Execute the user provided select query statement
         */
        private ResultSetMetaData runQuery() throws IOException {

            ResultSetMetaData columnInfo = null;
            // A new result set starts a new row-limit window.
            rowsSinceReschedule = 0;
            try {
                this.resultSet = statement.executeQuery();
                if (resultSet == null) {
                    throw new IOException("Partition " + partitionId + ": Query '" + query + "' returned a null Result Set");
                }
            } catch (SQLException e) {
                throw new IOException("Partition " + partitionId + ": SQL Exception on Query ", e);
            }

            try {
                columnInfo = resultSet.getMetaData();
                this.columnCount = columnInfo.getColumnCount();
            } catch (Exception e) {
                throw new IOException("Partition " + partitionId + ": Can't get the number of columns from the result set ", e);
            }


            if (this.columnCount <= 0) {
                throw new IOException("Partition " + partitionId + ":No Columns in the result set");
            }

            logger.trace("Partition {}: Total columns in result set are {}", partitionId, columnCount );
            //if rows are specified, that is the number of rows to process, otherwise
            //the row count is computed from the byte size and the column display sizes.
            if (processingRows < 1 || processingSize > 0) {
                layoutSize = 0;
                try {
                    for (int i = 1; i <= columnCount; i++) {
                        layoutSize += columnInfo.getColumnDisplaySize(i);
                    }
                } catch (Exception e) {
                    throw new IOException("Partition " + partitionId + ": Can't get the column sizes from the result set ", e);
                }
                logger.trace("Partition {}: Total column layout size is {}", partitionId, layoutSize);
                // Integer division of the byte budget by the summed display widths, e.g. 65536 /
                // (10 + 20 + 34) = 1024 rows. The result is kept by this reader only, and is at
                // least one row.
                rowLimit = (int) Math.max(1, processingSize / layoutSize);
                logger.trace("Partition {}: Computed rowsToProcess {}",partitionId, rowLimit);
            } else {
                rowLimit = processingRows;
                logger.trace("Partition {}: Total column layout size is {}, ", partitionId, layoutSize);
            }
            return columnInfo;
        }

        /**
         * {@inheritDoc}
         *
         */

        @Override
        public int getValue(Object val, Object key) throws IOException {
            // The key is cast unchecked to K.
            return pullRow((Tuple) val, (K) key);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int read(Object val) throws IOException {
            return readRow((Tuple) val);
        }
    }

}
