package cn.com.nordeno.yita.resource.jdbc;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.InvalidResourceException;
import cn.com.nordeno.yita.resource.RecordWriter;
import cn.com.nordeno.yita.resource.ResourceWriter;
import cn.com.nordeno.yita.resource.tuple.Tuple;
import cn.com.nordeno.yita.resource.tuple.TupleRecordWriter;
import cn.com.nordeno.yita.resource.tuple.TupleWriter;
import cn.com.nordeno.yita.resource.tuple.TupleWriterProvider;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JDBC resource provider for writing to SQL data stores.
 * Connections are writable and auto-commit is off by default.
 *
 * The fields of each tuple are written to the parameters of the insert statement, in order.
 */
@InterfaceAudience.Public
public class JdbcWriterProvider<K, V> extends JdbcProvider implements TupleWriterProvider<K,V>
{
  // rows per insert batch by default
  public static final int DEFAULT_INSERT_BATCH_SIZE = 100;

  private static final Logger logger = LoggerFactory.getLogger(JdbcWriterProvider.class);

  private String      insertStatement  = null;
  private boolean     batchEnabled     = true;
  private int         batchSize        = DEFAULT_INSERT_BATCH_SIZE;

  /**
   * Writers need writable connections with auto-commit off, so the partition writer commits each
   * row, or each full batch, explicitly.
   */
  public JdbcWriterProvider() {
    this.setReadOnly(false);
    this.setAutoCommitMode(false);
  }
  /**
   * Constructor for writer (not read-only).
   */
  public JdbcWriterProvider(String connectUrl, String userName, String password, String driverClass, String insertStatement) {
    super(connectUrl, userName, password, driverClass);
    this.insertStatement = insertStatement;
    this.setReadOnly(false);
    this.setAutoCommitMode(false);
  }

  /**
   * Specify the full DML insert statement to insert to the table.
   * Assumes that '?' placeholders will be used for prepare statements.
   */
  public void setInsertStatement(String insertStatement) throws IllegalArgumentException
  {
    // Only the presence of at least one '?' placeholder is checked. The rest of the statement is
    // not validated.
    if (insertStatement == null || !insertStatement.contains("?")) {
      throw new IllegalArgumentException("Invalid insert statement specified: '" + insertStatement + "'");
    }
    this.insertStatement = insertStatement;
  }

  /**
   * Size of insert batches. A value less than 2 disables batching.
   * @param numberRows batch size
   */
  public void setBatchInsertSize(int numberRows) throws IllegalArgumentException
  {
    // The size is stored as given. A value of 1 or less turns batching off only when applyDefaults
    // runs during prepare.
    this.batchSize = numberRows;
  }

  /**
   * Applies the defaults and prepares the provider.
   */
  @InterfaceAudience.Private
  @Override
  public void prepare(Flowlet flowlet, List<Partition> partitions) {
    // Defaults and the insert-statement check run before super.prepare, so a missing statement
    // fails first.
    applyDefaults();
    super.prepare(flowlet, partitions);
  }

  /**
   * Called after partitions run.
   */
  @InterfaceAudience.Private
  @Override
  public void cleanup() {
    super.cleanup();
  }

  @InterfaceAudience.Private
  @Override
  public JdbcWriterProvider<K, V>.JdbcPartitionWriter newPartitionWriter(Partition partitionContext) {
    // restraint assertions
    assert ResourceWriter.ResourceWriterPartition.class.isAssignableFrom(partitionContext.getClass());
    // construct partition writer for JDBC
    return new JdbcPartitionWriter(partitionContext.getId());
  }

  @Override
  public boolean isCompatibleRecordWriter(RecordWriter<Tuple, K, V> consumer) {
    return TupleRecordWriter.class.isAssignableFrom(consumer.getClass());
  }

  /**
   * Apply defaults to the required values for this JDBC writing provider.
   * @see JdbcProvider#applyDefaults
   */
  @Override
  protected void applyDefaults() {
    // A null read-only setting counts as unset and is changed without a warning. An explicit true
    // is overridden with a warning.
    if( this.isReadOnly() == null || this.isReadOnly() == true ) {
      if( this.isReadOnly() != null )
        logger.warn("Changing read-only setting to false, connections must be writable");
      setReadOnly(false);   // must be writable
    }
    super.applyDefaults();
    if( insertStatement == null ) {
      String msg = "Insert statement must be provided";
      logger.error(msg);
      throw new InvalidResourceException(msg);
    }
    // A size of zero, one or a negative number makes each row execute and commit on its own.
    if( batchSize <= 1 ) batchEnabled = false;
  }

  /**
   * Implements The JDBC TupleWriter interface.
   */
  class JdbcPartitionWriter implements TupleWriter {
    private final int partitionId;
    private Connection connection = null;
    private PreparedStatement statement = null;
    private int parameterCount = 0;
    private int pendingBatchCount = 0;
    private int rowsAtStart = 0;
    private int rowsWritten = 0;
    private long startTime;
    private long endTime;

    /**
     * Create a new partition writer.
     * @param partitionId id of the partition
     */
    public JdbcPartitionWriter(int partitionId) {
      this.partitionId = partitionId;
    }

    /**
     * Open the connection to the JDBC data store and prepare the insert statement.
     * @throws IOException JDBC connection failed
     * @see cn.com.nordeno.yita.resource.PartitionWriter#begin()
     */
    @Override
    public void begin() throws IOException {
      // Records the running total so that the close log reports only the rows written since this
      // begin.
      rowsAtStart = rowsWritten;
      try {
        connect();
      } catch (InvalidResourceException | IOException e) {
        String s = "Partition " + partitionId + "Unable to connect: " + e.getMessage();
        logger.error(s);
        throw new IOException(s, e);
      }
      statement = createPreparedStatement(connection, insertStatement);
      try {
        parameterCount = statement.getParameterMetaData().getParameterCount();
      } catch (SQLException e) {
        logger.debug("Partition {}: Unable to determine insert statement parameter count: {}", partitionId, e.getMessage());
        // fall back to counting the '?' placeholders in the statement
        parameterCount = insertStatement.length() - insertStatement.replace("?", "").length();
      }
    }

    /**
     * Write a row, possibly in a batch.
     * @param t row from DoFn or mapped tuple from record writer
     * @return number of rows written, as reported for the row or the executed batch
     * @throws IOException an error ocurred writing the row
     */
    public int writeTuple(Tuple t) throws IOException {

      int numWritten = 0;
      int numSet = 0;
      try {
        // Tuple fields bind to parameters 1..parameterCount in order, and extra fields are
        // ignored. For a short tuple, every missing parameter is set to null.
        for( int i = 0; i < parameterCount; i++ ) {
          if( i < t.count() ) {
            statement.setObject(i + 1, t.get(i));
            numSet++;
          } else {
            // set each missing parameter to null
            try {
              statement.setObject(i + 1, null);
            } catch( SQLException e ) {
              // retry with the parameter's declared type
              statement.setNull(i + 1, statement.getParameterMetaData().getParameterType(i + 1));
            }
          }
        }
        if( batchEnabled ) {
          logger.trace("Partition {}: Writing next batched row, current batched count={}", partitionId, pendingBatchCount);
          statement.addBatch();
          rowsWritten++;
          pendingBatchCount++;
          numWritten = 1;
          // if we have a full batch, commit in case the next record isn't a good one
          if( pendingBatchCount == batchSize ) {
            logger.trace("Partition {}: Batch insert size reached, inserting {} rows", partitionId, batchSize);
            int[] updateCounts = statement.executeBatch();
            numWritten = updateCounts.length;
            pendingBatchCount = 0;
            if (!isAutoCommit()) {
              connection.commit();
            }
          }
        } else {
          logger.trace("Partition {}: Writing next row", partitionId);
          numWritten = statement.executeUpdate();
          rowsWritten++;
          if (!isAutoCommit()) {
            connection.commit();
          }
        }
      } catch (SQLException e) {
        throw new IOException("Partition " + partitionId + ": Unable to write data.", e);
      }
      logger.trace("Partition {} total rows {}: Done writing row - {} objects written", partitionId, rowsWritten, numSet);
      return numWritten;
    }


    /**
     * Writes the object as a tuple.
     * @return number of rows written
     * @throws IOException an error ocurred writing the row
     */
    @Override
    public int write(Object object) throws IOException  {
      return writeTuple((Tuple)object);
    }

    /**
     * Close the JDBC Connection.
     */
    @Override
    public void close() throws IOException {
      logger.debug("Partition {}: Closing JDBC Connection", partitionId);
      // Pending batched rows must be executed before the statement and connection close, or they
      // are never sent.
      try {
        flushBatch();
      } finally {
        closeConnection(connection, statement);
        connection = null;
        statement = null;
      }
      if( logger.isDebugEnabled() ) {
        endTime = System.currentTimeMillis();
        logger.debug("Partition {}: Rows written {}, Elapsed time {}", partitionId, rowsWritten-rowsAtStart, (((double)endTime-startTime)/1000.0));
      }
    }

    /**
     * Write any pending batched record.
     * @throws IOException an error ocurred writing the record
     */
    public void flushBatch() throws IOException {
        // Does nothing when batching is off, the batch is empty, or begin never prepared a
        // statement.
        if( batchEnabled && ( this.pendingBatchCount > 0 && this.statement != null ) ) {
        try {
          logger.debug("Partition {}: Inserting partial batch of {} rows", partitionId, pendingBatchCount);
          statement.executeBatch();
          if (!isAutoCommit()) {
            connection.commit();
          }
          pendingBatchCount = 0;
        } catch( SQLException e ) {
          String s = "Partition " + partitionId + ": Unable to insert partial batch. ";
          logger.error(s + e.getMessage());
          throw new IOException(s, e);
        }
      }
    }

    /**
     * Open a writable connection.
     * @throws InvalidResourceException invalid connection parameters
     * @throws IOException connection could not be opened
     */
    private void connect() throws IOException, InvalidResourceException {
      logger.debug("Partition {}: Creating JDBC Connection", partitionId);
      // Each begin must be paired with close, which resets the connection to null. A second
      // connect without a close fails here.
      if( this.connection != null ){
        String s = "Partition " + partitionId + ": Internal error in connect() - already connected";
        logger.error(s);
        throw new RuntimeException(s);
      }

      this.connection = getConnection();
      if( logger.isDebugEnabled() ) {
        if( this.connection != null ) {
          logger.debug("Partition {}: Connection established", partitionId);
        }
        this.startTime = System.currentTimeMillis();
      }
    }


  }

}
