/*
 * Binds a flushable aggregator to one IThread, which it requires at construction; subclasses
 * supply flush, and scheduleFlush hands this aggregator to that thread.
 */
package cn.com.nordeno.yita.bin;

import cn.com.nordeno.yita.IThread;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.Flushable;
import java.io.IOException;

@InterfaceAudience.Private
public abstract class ThreadFlushableAggregator implements Flushable {
  final IThread thread;
  
  public ThreadFlushableAggregator(IThread thread) {
    // Rejecting null here lets getThreadID and scheduleFlush use the thread without checks.
    if (thread == null) {
      throw new NullPointerException();
    }
    
    this.thread = thread;
  }
  
  @Override
  public abstract void flush() throws IOException;

  public final IThread getThread() {
    return thread;
  }
  
  public final int getThreadID() {
    return thread.getID();
  }

  public void scheduleFlush() {
    thread.scheduleFlush(this);
  }
}
