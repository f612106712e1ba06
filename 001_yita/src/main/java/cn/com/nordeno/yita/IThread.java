/*
 * Worker thread contract exposing its id, workflow and serialization cache, plus hooks for
 * scheduling flushes and registering timers.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.io.SerializationCache;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.Flushable;
import java.util.Timer;

@InterfaceAudience.Public
public interface IThread
{
  int getID();

  Workflow getWorkflow();

  @InterfaceAudience.Private
  SerializationCache getSerializationCache();

  void scheduleFlush(Flushable f);

  void registerTimer(Timer timer);
}
