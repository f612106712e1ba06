package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

/**
 * Asynchronous producer to initiate workflows.
 */
@InterfaceAudience.Public
public abstract class KeyValueProducer<K, V>
{
  /**
   * Prepares this for a task
   *
   * @return whether task can be processed
   */
  public boolean prepare(ITask task)
  {
    // By default every task is accepted.
    return true;
  }

  public abstract State produce(DedicatedFlow<K,V> flow) throws IOException;

  public void cleanup()
  {
  }

  /**
   * Returned by produce to report progress to the caller.
   */
  public enum State
  {
    CONTINUE,
    RESCHEDULE,
    DONE,
  }
}
