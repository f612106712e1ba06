package cn.com.nordeno.yita.reducer;

import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.io.SerializationCache;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.spill.LocalSpillsFS;
import cn.com.nordeno.yita.store.kv.KeyValueIterator;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execution context of a {@link Reducer}.
 * <p>
 * All incoming key-values are appended to an "input" file of the local spills file-system, created either as a
 * naturally sorted or as a sorted file. Once the receiving has been finished, the key-values are read back grouped
 * by key.
 */
@InterfaceAudience.Private
public class ReducerPartition<IKT, IVT, OKT, OVT> extends Partition {

  static final Logger LOG = LoggerFactory.getLogger(ReducerPartition.class);

  /**
   * Every partition uses this same file name; files are kept apart by partitionName.
   */
  private final String inputFileName = "input";

  private final String partitionName;

  private final boolean naturalSorted;

  private final SerializationCache serializationCache = new SerializationCache();

  /**
   * One spill file system instance is shared by every partition in the process.
   */
  private volatile LocalSpillsFS spillsFS = LocalSpillsFS.getSingleton();

  protected ReducerPartition(Reducer<IKT, IVT, OKT, OVT> redFlowlet, int id, boolean naturalSorted) {
    super(redFlowlet, id);
    // toString() is captured once here and reused as the location of this partition's spill file.
    partitionName = this.toString();
    this.naturalSorted = naturalSorted;
  }

  /**
   * Receive key-value pairs from upper-stream tasks.
   * <p>
   * This method will be repeatedly called so that a large number of key-values can be transferred completely.
   *
   * @param k The key of the incoming key-value pairs
   * @param v The value of the incoming key-value pairs
   * @throws IOException in case of I/O error
   *
   */
  protected void receiveKV(IKT k, IVT v) throws IOException {
    // The input file is created lazily on the first key-value, so a partition that receives
    // nothing never has one.
    if (!spillsFS.exists(partitionName, inputFileName)) {
      boolean createNewFile;
      // The file type is fixed at creation: NSORTED_IDX for naturally sorted input, SORTED_IDX
      // otherwise.
      if (naturalSorted) {
        LOG.info("Creating the file {}/{} with type = {}", partitionName, inputFileName, LocalSpillsFS.FileType.NSORTED_IDX);
        createNewFile = spillsFS.createNewFile(partitionName, inputFileName, LocalSpillsFS.FileType.NSORTED_IDX);
      } else {
        LOG.info("Creating the file {}/{} with type = {}", partitionName, inputFileName, LocalSpillsFS.FileType.SORTED_IDX);
        createNewFile = spillsFS.createNewFile(partitionName, inputFileName, LocalSpillsFS.FileType.SORTED_IDX);
      }

      // A failed creation aborts with an unchecked exception, not an IOException.
      if (!createNewFile) {
        LOG.error("Couldn't create the file {}/{}", partitionName, inputFileName);
        throw new RuntimeException(String.format("Couldn't create the file %s/%s", partitionName, inputFileName));
      }
    }

    int bytes = spillsFS.appendKV(partitionName, inputFileName, serializationCache, k, v);
    LOG.debug("Append {} bytes to {}/{}", bytes, partitionName, inputFileName);
  }

  /**
   * Finishing the receiving of key-values.
   * <p>
   * This means that all the incoming key-value pairs have been appended and it's time for reading.
   *
   * @return always true
   * @throws IOException In case of I/O error.
   */
  protected boolean finishSingleReceivingKVs() throws IOException {
    // Without an input file there is nothing to finish; the call does nothing and still returns
    // true.
    if (spillsFS.exists(partitionName, inputFileName)) {
      spillsFS.finishKVAppend(partitionName, inputFileName);
      LOG.info("{}: Finishing of receiving Single Kvs. FileStatus:  {}", partitionName, spillsFS.getFileStatus
              (partitionName, inputFileName));
    } else {
      LOG.info("{}: Skipping the call for finishing of receiving Single Kvs", partitionName);
    }

    return true;
  }

  /**
   * @return an Iterator that iterates over received key-value pairs and return them in a key order.
   */
  protected KeyValueIterator<IKT, List<IVT>> iterator() {
    // Returns null when no key-value was received; a failure to open is rethrown as an unchecked
    // exception.
    try {
      if (!spillsFS.exists(partitionName, inputFileName)) {
        return null;
      }

      return (KeyValueIterator<IKT, List<IVT>>) spillsFS.<IKT, IVT>openKVs(partitionName, inputFileName);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(String.format("Couldn't open the file %s/%s", partitionName, inputFileName), e);
    }
  }
}
