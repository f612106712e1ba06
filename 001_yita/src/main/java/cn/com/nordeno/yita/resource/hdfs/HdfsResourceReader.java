/*
 * Reads input files from a Hadoop-style filesystem by handing out file fragments to reader
 * partitions, with the input paths registered through a provider that must also list file status.
 * Each partition starts in a startup state wrapped in upstream processing. Every task completion
 * runs its taskComplete callback: a partition whose fragment list is empty sends a start request
 * to the allocator, while a partition that still holds fragments is queued as idle and scheduled.
 * Scheduling shares concurrentTaskCount and concurrentTaskLimit with the idle queue, so at most
 * the limit of fragment tasks run at once. A partition whose finished flag is set sends an end
 * request and leaves the startup state.
 */
package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.PartitionState;
import cn.com.nordeno.yita.UpstreamProcessing;
import cn.com.nordeno.yita.runtime.messaging.MessageDispatcher;
import cn.com.nordeno.yita.runtime.PartitionRuntime;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.Regulable;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.bytes.ByteRecordReader;
import cn.com.nordeno.yita.resource.file.FileFragmentInfo;
import cn.com.nordeno.yita.resource.file.FileStatusProvider;
import cn.com.nordeno.yita.resource.util.WhitespaceFileRecordReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ResourceReader} that reads files from a HDFS-style filesystem.
 * 
 * @param <K> type of object key
 * @param <V> type of object value
 */
@InterfaceAudience.Public
public class HdfsResourceReader<K, V> extends ResourceReader<K,V> {
	private static final Logger LOG = LoggerFactory.getLogger(HdfsResourceReader.class);
	
  /**
   * Partitions that are ready to run their next fragment; taskComplete adds to it and the two
   * schedule methods remove from it, possibly from different threads.
   */
  private final ConcurrentLinkedQueue<ResourceReaderPartition> idlePartitions = 
	    new ConcurrentLinkedQueue<ResourceReaderPartition>();
  
  private final FileStatusProvider fileStatusProvider;
  private final Regulable regulableFramer;
  
  /**
   * Destination of the start and end request messages; stays -1 until setHdfsAllocatorId is
   * called.
   */
  private int allocatorId = -1;
  private long hdfsDelayWaitTime = 0;
  private long hdfsRackDelayWaitTime = 0;
  
  public HdfsResourceReader() throws IOException {
    // Line-based reading is the default: a WhitespaceFileRecordReader, cast unchecked to the
    // generic byte reader type.
    this(new HdfsReaderProvider<K, V>(), (ByteRecordReader<K, V>) new WhitespaceFileRecordReader(), new HdfsFramer(-1L));
  }
  
  public HdfsResourceReader(String... paths) throws IOException {
    this(new HdfsReaderProvider<K, V>(), (ByteRecordReader<K, V>) new WhitespaceFileRecordReader(), new HdfsFramer(-1L), paths);
  }
  
  public HdfsResourceReader(Configuration config) throws IOException {
    this(config, new String[0]);
  }
  
  public HdfsResourceReader(Configuration config, String... paths) throws IOException {
    this(config, (ByteRecordReader<K, V>) new WhitespaceFileRecordReader(), paths);
  }
  
  public HdfsResourceReader(Configuration config, ByteRecordReader<K,V> reader, String... paths) throws IOException {
    this(new HdfsReaderProvider<K, V>(config), reader, new HdfsFramer(-1L), paths);
  }
  
  
  @SuppressWarnings("unchecked")
  public <T> HdfsResourceReader(ReaderProvider<T, K, V> readerProvider, 
                                RecordReader<T, K, V> recordReader, 
                                Framer<ReaderProvider<T, ?, ?>> framer, String... inputPaths) 
      throws IOException {
    
    super("HDFSReader", readerProvider, recordReader, framer);
    
    // The provider and framer are kept under their capability interfaces, so these checks turn a
    // wrong argument into an immediate IllegalArgumentException instead of a later
    // ClassCastException.
    if(!(readerProvider instanceof FileStatusProvider))
      throw new IllegalArgumentException(
          "ReaderProvider should implements FileStatusProvider interface");
    
    if(!(framer instanceof Regulable))
      throw new IllegalArgumentException(
          "Framer should implements DynamicFramer interface");
    
    fileStatusProvider = (FileStatusProvider) readerProvider;
    regulableFramer = (Regulable) framer;
    
    addInputFiles(inputPaths);
  }
  
  
  @Override
  protected void initialize() {
    super.initialize();
    // Drops any fragments left from an earlier run before partitions are prepared.
    fragments.clear();
  }
  
  @Override
  protected void prepare(List<Partition> partitions) {
    super.prepare(partitions);
  
    // Clears every partition's fragment list before the run. A partition of another class is only
    // logged and keeps its fragments.
    for(Partition partition : partitions) {
      if(partition instanceof HdfsResourceReader.HdfsResourceReaderPartition)
        ((HdfsResourceReaderPartition)partition).clearFragment();
      else
        LOG.error("{}: {}: unexpected partition {}: skipping.", 
          partition, partition.getClass());
    }
    // The idle queue is emptied and the limit re-read on each prepare, so a new run never starts
    // work for a partition left over from the last one.
    idlePartitions.clear();
    concurrentTaskLimit = getConcurrentTaskLimit();
  }
  
  @Override
  protected HdfsResourceReaderPartition newPartition(int partitionId) {
    return new HdfsResourceReaderPartition(partitionId); 
  } 
  
  @Override
  protected final void scheduleIdlePartition() {
    LOG.debug("Idle partition count: {}", idlePartitions.size());
    
    // The count is raised before the limit check and lowered again whenever no task starts. For
    // example, with limit 4 and count 3, getAndIncrement returns 3, which is below 4, so the count
    // becomes 4; if the queue is empty the count drops back to 3. With count 4 the check fails and
    // the count returns to 4.
    int tasks = concurrentTaskCount.getAndIncrement();
    
    if (tasks < concurrentTaskLimit) {
      ResourceReaderPartition p = idlePartitions.poll();
      if (p != null) {
        LOG.trace("Scheduling: {} (tasks: {} limit: {})", p, tasks+1, concurrentTaskLimit); 
        p.scheduleFragment();
      }
      else {
        // No idle partition was waiting, so the reserved slot is released.
        concurrentTaskCount.decrementAndGet();
      }
    }
    else {
      concurrentTaskCount.decrementAndGet();
    }
    
  }
  
  @Override
  protected final void schedulePartition(ResourceReaderPartition partition) {
    LOG.debug("Idle partition count: {}", idlePartitions.size());
    
    int tasks = concurrentTaskCount.getAndIncrement();
    
    if (tasks < concurrentTaskLimit) {
      LOG.trace("Scheduling: {} (tasks: {} limit: {})", partition, tasks+1, concurrentTaskLimit);
      // The partition is scheduled only if this call took it out of the idle queue. A partition
      // that is not in the queue releases the slot, so it cannot be started twice.
      if (idlePartitions.remove(partition)) {
        partition.scheduleFragment();
      }
      else {
        concurrentTaskCount.decrementAndGet();
      }
    }
    else {
      concurrentTaskCount.decrementAndGet();
    }
  }
  
  @SuppressWarnings("unchecked")
  public Collection<HdfsInputFile> addInputFiles(String...files)
        throws IOException  {
	  
    for(String file : files) {
      Path path = new Path(file);
      URI uri = path.toUri();
      String scheme = ((uri != null) ? uri.toString() : "");
      if( scheme.startsWith("file://") )
        throw new IllegalArgumentException(
            "HDFS URI can't be specified for POSIX"); 
    }
    
    // Argument and missing-file errors from the provider are rethrown as IOException, so callers
    // handle them the same way as other I/O failures.
    try {
      if(files == null) {
        throw new IllegalArgumentException(
            "Specified null paths");
      }        
      else
      {
        for(String file : files)
          fileStatusProvider.add(file);
      }
    } catch(IllegalArgumentException | FileNotFoundException e) {
      throw new IOException(e);
    }
    
    // Returns the provider's whole status collection, including files added by earlier calls.
    return (Collection<HdfsInputFile>) fileStatusProvider.getFileStatus();
  }
  
  public FileStatusProvider getHdfsReaderProvider() {
    return fileStatusProvider;
  }
  
  @SuppressWarnings("unchecked")
  @InterfaceAudience.Private
  public Collection<HdfsInputFile> getFileStatus() {
    return (Collection<HdfsInputFile>) fileStatusProvider.getFileStatus();
  }
  
  
  //////////////////////////////
  // Getter/Setter of framer

  public long getFragmentSize() {
    return regulableFramer.getFragmentSize();
  }

  public void setFragmentSize(long fragmentSize) {
    regulableFramer.setFragmentSize(fragmentSize);
  }

  public double getFragmentSlop() {
    return regulableFramer.getFragmentSlop();
  }

  public void setFragmentSlop(double fragmentSlop) {
    regulableFramer.setFragmentSlop(fragmentSlop);
  }

  
  
  //////////////////////////////
  // Getter/Setter of reader
    
	
	public long getHdfsDelayWaitTime() {
		return hdfsDelayWaitTime;
	}
	
	public final void setHdfsDelayWaitTime(long hdfsDelayWaitTime) {
		this.hdfsDelayWaitTime = hdfsDelayWaitTime;
	}
	
	
	public long getHdfsRackDelayWaitTime() {
		return hdfsRackDelayWaitTime;
	}
	
	public void setHdfsRackDelayWaitTime(long hdfsRackDelayWaitTime) {
		this.hdfsRackDelayWaitTime = hdfsRackDelayWaitTime;
	}
	
	@InterfaceAudience.Private
	public void setHdfsAllocatorId(int id) {
		allocatorId = id;
	}

  

  
  //////////////////////////////
  // HdfsResourceReaderPartition 
  
  @InterfaceAudience.Private
  public class HdfsResourceReaderPartition extends ResourceReaderPartition {
    /**
     * Set from outside through setFinishedFlag and checked on each task completion. Once it is
     * true, the next completion ends the partition's startup state.
     */
    private boolean finished = false;
    
    protected HdfsResourceReaderPartition(int partitionId) {
      super(partitionId);
      // Every new partition starts in the startup state, and that state drives its request and
      // scheduling cycle.
      getState().nextState(
		    new UpstreamProcessing(new StartupState(this)));
    }
    
    private void sendStartRequest() {
      
      int index = 0;  //dest index
      PartitionRuntime runtime = getBridge().runtime();
      // The payload is four 4-byte ints, 16 bytes in all: the code 0 (start), the slave ID, the
      // flowlet ID and the partition ID.
      ByteBuffer payload = ByteBuffer.allocate(16);
      payload.putInt(0);    //0: start 1: end
      payload.putInt(runtime.getSlave().getID());
      payload.putInt(getFlowlet().getId());
      payload.putInt(getId());
      
      getBridge().
      runtime().
      getSender().
      write(MessageDispatcher.MessageType.HDFS_REQ,
        allocatorId,
        0,
        payload.array());
    }
    
    private void sendEndRequest() {
      
	  int index   = 0; // the destination index
	  
      // Only the code 1 (end) is sent, with no sender identity.
      ByteBuffer payload = ByteBuffer.allocate(4);
      payload.putInt(1);  //0: start 1: end
      
      getBridge().
      runtime().
      getSender().
      write(MessageDispatcher.MessageType.HDFS_REQ,
        allocatorId,
        index,
        payload.array());
    }
    
    public void addFragment(final FileFragmentInfo fragmentInfo) {
      HdfsResourceReader.LOG.trace("fragment info {}", fragmentInfo);
      fragments.add(fragmentInfo);
    }
    
    public void clearFragment() {
      fragments.clear();
    }
    
    public void setFinishedFlag(boolean flag) {
      finished = flag;
    }
    
    @InterfaceAudience.Private
    private final class StartupState extends PartitionState {
      
      private final HdfsResourceReaderPartition partition;
      
      private StartupState(HdfsResourceReaderPartition partition) {
        super(null);
        assert partition != null;
        
        this.partition = partition;
      }
      
      @Override
      public Transition execute(Context context) {
        assert context.getFlowlet() instanceof HdfsResourceReader;
        
        // An inoperative reader moves straight on. Otherwise the state returns NONE and waits for
        // task completions.
        if (((HdfsResourceReader<?,?>) context.getFlowlet()).isInoperative())
          return Transition.NEXT;
        
        if (!fragments.isEmpty()) {
          LOG.error("{}: error during startup, unknown fragments", partition);
        }
        return Transition.NONE;
      }
      
      @Override
      public Transition taskComplete(Context context, ITask task) {
        LOG.trace("{}: task completed: {}",partition, task);
        
        // Checked before the task type, so the finishing completion neither completes a fragment
        // nor queues the partition.
        if (finished) {
        	HdfsResourceReaderPartition.this.sendEndRequest();
          return Transition.NEXT;
        }
        
        // A producer task has just consumed a fragment. A message task completion makes the
        // partition idle again; outside this branch, that is the only case in which an empty
        // partition joins the idle queue.
        if ( task.getType() == ITask.Type.PRODUCER )
          fragmentComplete();
        else if ( task.getType() == ITask.Type.MESSAGE ) {
          idlePartitions.add(partition);
        }
        
        // With no fragments left, the partition asks the allocator for more and frees its turn by
        // scheduling some other idle partition. A producer partition in this case is not queued,
        // so it only becomes schedulable again after a later message task completes.
        if (fragments.isEmpty()) {
          HdfsResourceReaderPartition.this.sendStartRequest();
          scheduleIdlePartition();
        }
        else {
          // A producer partition that still has fragments re-enters the idle queue, because
          // schedulePartition only starts a partition it can remove from that queue.
          if ( task.getType() == ITask.Type.PRODUCER )
            idlePartitions.add(partition);
          schedulePartition(partition);
        }
        
        return Transition.NONE;
      }
    }
  }

}
