package cn.com.nordeno.yita.resource.hdfs;

/**
 * This class contains constants for configuration keys and default values
 * used when accessing an APACHE File System.
 */
public class HdfsConfig {
  /**
   * The default wait time before an un-allocated locality candidate
   * becomes a valid host selection candidate. 0 means no delay.
   */
  public static final long DEFAULT_HDFS_DELAY_WAIT_TIME = 0L;

  /**
   * The default wait time before an un-allocated rack locality
   * candidate becomes a valid host selection candidate. 0 means no delay.
   */
  public static final long DEFAULT_HDFS_RACK_DELAY_WAIT_TIME = 0L;
}
