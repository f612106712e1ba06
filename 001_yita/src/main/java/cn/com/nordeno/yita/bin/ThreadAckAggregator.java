package cn.com.nordeno.yita.bin;

import cn.com.nordeno.yita.IThread;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the abstract {@link AckAggregator} extension that 
 * incorporates thread information<p>
 *   
 * Used for tracking production of KV records (per thread per BIN)<p>
 *   
 * Wraps the {@link OutputConnector} of the 
 * BIN and thread
 */
@InterfaceAudience.Private
public abstract class ThreadAckAggregator extends ThreadFlushableAggregator {
  static final Logger logger = LoggerFactory.getLogger(ThreadAckAggregator.class);
  
  private final OutputConnector outputConnector;
  
  /**
   * <b>Construct a {@code ThreadAckAggregator}</b>
   * @param aggregator aggregator to be employed
   * @param outputConnector connector for destination of messages
   * @param thread thread to be acked against
   */
  public ThreadAckAggregator(AckAggregator aggregator, OutputConnector outputConnector, IThread thread) {
    // The thread is checked first by the superclass. aggregator and outputConnector must also be
    // non-null, or NullPointerException is thrown.
    super(thread);
    if (aggregator == null || outputConnector == null) {
      throw new NullPointerException();
    }
    this.outputConnector = outputConnector;
  }
  
  /**
   * <b>Aggregate acknowledgement data</b>
   * @param originRoute routing source
   * @param ackValue value being acknowledged
   * @param ackTimestamp time of the acknowledgement
   * @throws IOException
   */
  public abstract void aggregate(
      Route originRoute, 
      long ackValue, 
      long ackTimestamp) throws IOException ;
  
  /**
   * Subclasses reach the connector only through this getter. It is fixed at construction and never
   * null.
   */
  protected final OutputConnector getOutputConnector() {
    return outputConnector;
  }
}
