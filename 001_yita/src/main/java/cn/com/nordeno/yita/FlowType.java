/*
 * Enumerates three flow modes. Each mode records whether it is synchronous, whether it is local,
 * and which mode to fall back to. The fallback chain runs SYNCHRONOUS to LOCAL to GLOBAL, and
 * GLOBAL falls back to null.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public enum FlowType
{
  GLOBAL(false, false, null),
  LOCAL(false, true, GLOBAL),
  SYNCHRONOUS(true, true, LOCAL);

  public static FlowType getDefault() {return GLOBAL;}

  /**
   * A null argument yields GLOBAL rather than null, while asking GLOBAL for its fallback returns
   * null.
   */
  public static FlowType getFallback(FlowType ft) {return  ft != null ? ft.getFallback() : getDefault();}

  private final boolean synchronous;
  private final boolean local;
  private final FlowType fallback;

  private FlowType(boolean synchronous, boolean local, FlowType fallback)
  {
    this.synchronous = synchronous;
    this.local = local;
    this.fallback = fallback;
  }

  public FlowType getFallback() {return fallback;}

  /**
   * Only SYNCHRONOUS counts as unpartitioned.
   */
  public boolean isPartitioned()
  {
    return !synchronous;
  }

  public boolean isSynchronous()
  {
    return synchronous;
  }

  public boolean isLocal()
  {
    return local;
  }
}
