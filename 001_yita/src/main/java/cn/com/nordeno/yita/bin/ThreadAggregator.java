package cn.com.nordeno.yita.bin;

import cn.com.nordeno.yita.IThread;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the abstract {@link Aggregator} extension that 
 * incorporates thread information<p>
 *   
 * Used for tracking production of KV records (per thread per BIN)<p>
 *   
 * Wraps the {@link OutputConnector} of the 
 * BIN and thread
 */
@InterfaceAudience.Private
public abstract class ThreadAggregator extends ThreadFlushableAggregator {
  static final Logger logger = LoggerFactory.getLogger(ThreadAggregator.class);
  
  private final OutputConnector outputConnector;
  
  /**
   * <b>Construct a {@code ThreadAggregator}</b>
   * @param aggregator aggregator to be employed
   * @param outputConnector connector for destination of messages
   * @param thread thread to be used for output
   */
  public ThreadAggregator(Aggregator aggregator, OutputConnector outputConnector, IThread thread) {
    // The thread is checked first by the superclass. aggregator and outputConnector must also be
    // non-null, or NullPointerException is thrown.
    super(thread);
    if (aggregator == null || outputConnector == null) {
      throw new NullPointerException();
    }
    this.outputConnector = outputConnector;
  }
  
  /**
   * Aggregate key/value data
   * @param k key for aggregation
   * @param v value for aggregation
   * @param originRoute routing source
   * @return result of the aggregation
   * @throws IOException
   */
  public abstract long aggregate(
      Object k, 
      Object v, 
      Route originRoute) throws IOException;

  /**
   * Subclasses reach the connector only through this getter. It is fixed at construction and never
   * null.
   */
  protected final OutputConnector getOutputConnector() {
    return outputConnector;
  }
}
