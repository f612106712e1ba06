package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * A general non-blocking task
 *
 * <br>An ITask has a type and may or may not have an associated tag.
 */
@InterfaceAudience.Public
public abstract class ITask
{
  private final Type type;

  private final Object tag;

  @InterfaceAudience.Private
  protected ITask(Type taskType, Object tag)
  {
    // A null type is stored as UNDEFINED, so getType never returns null.
    type = taskType == null ? Type.UNDEFINED : taskType;
    this.tag = tag;
  }

  @InterfaceAudience.Private
  public final Type getType()
  {
    return type;
  }

  @InterfaceAudience.Private
  public final boolean isTagged()
  {
    return tag != null;
  }

  @InterfaceAudience.Private
  public final Object getTag()
  {
    return tag;
  }

  /**
   * @return true if this task operates on a single run/partition
   */
  public abstract boolean isPartitioned();

  /**
   * @return partition this task operates on, or null if not partitioned
   */
  public abstract Partition getPartition();

  @Override
  public String toString()
  {
    // Prints the type, plus ":" and the tag when tagged, e.g. "BIN:x" for type BIN and tag "x".
    StringBuilder buf = new StringBuilder();
    buf.append(type);
    if(tag != null) {
      buf.append(':');
      buf.append(tag);
    }
    return buf.toString();
  }

  @InterfaceAudience.Private
  public enum Type
  {
    BIN,
    ACK,
    PRODUCER,
    MESSAGE,
    EVENT,
    OTHER,
    UNDEFINED
  }
}
