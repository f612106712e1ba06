package cn.com.nordeno.yita.bin;

import cn.com.nordeno.yita.YitaRuntimeException;
import cn.com.nordeno.yita.runtime.FragmentRecord;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;

/**
 * <b>Routing information</b><p>
 *   
 * This class stores the source and destination address of a 
 * uniquely identifiable unit of information
 * 
 */
@InterfaceAudience.Private
public class Route implements Cloneable {
  /**
   * These ints are not what goes on the wire. Headers carry ParentType ordinals, which are 0 for
   * FLUSH and 1 for ACK.
   */
  public static final int FLUSH_PARENT_TYPE = 1;
  public static final int ACK_PARENT_TYPE = 2;

  /** partition where information is 'inducted' */
  public int destPartitionID;
  
  /** flowlet where information is 'inducted' */
  public int destFlowletID;
  
  /** within a flowlet class, each non-partition destination has its own unique ID */
  public int destPortID;

  /** partition from which the information is 'transmitted' */
  public int sourcePartitionID;
  
  /** flowlet from which the information is 'transmitted' */
  public int sourceFlowletID;
  
  /** within a flowlet class, each non-partition source has its own unique ID */
  public int sourcePortID;

  /** ID of the key */
  public int keyID = -1;
  
  /** ID of the value */
  public int valueID = -1;
  
  /** is this a key with a parent? */
  public boolean hasParent;
  
  /** type of parent */
  public ParentType trackingParentType;

  /** ID of the parent record */
  public long trackingParentID;
  
  /** ID of the first part of a key's record */
  public long trackingKeyID;
  
  /** node ID of the tracked parent */
  public int trackingNodeID;
  
  /** partition ID of the tracked parent */
  public int trackingPartitionID;
  
  /** timestamp when related buffer was flushed, or when key was acknowledged */
  public long trackingFlushTime;
  
  /** timestampe when related buffer was first created */
  public long trackingOriginTime;

  /** parents of a key when merge occurs */
  public ArrayList<FragmentRecord> keyParents = null;
  
  /** source partition id for streaming */
  public int streamingSourcePartitionId;
  
  /** offset into source partition id streaming */
  public long streamingSourceOffset;
  
  public Route() {
    // Do nothing
  }
  
  /**
   * Field-by-field copy. keyParents shares the same list as other, so changes to the list show up
   * in both.
   */
  public Route(Route other) {
    copy(other);
  }
  
  /**
   * Every field must be listed here. A field missing from this method would be silently dropped by
   * the copy constructor and by clone.
   */
  public void copy(Route other) {
    destPartitionID = other.destPartitionID;
    destFlowletID = other.destFlowletID;
    destPortID = other.destPortID;
    sourcePartitionID = other.sourcePartitionID;
    sourceFlowletID = other.sourceFlowletID;
    sourcePortID = other.sourcePortID;
    keyID = other.keyID;
    valueID = other.valueID;
    hasParent = other.hasParent;
    trackingParentType = other.trackingParentType;
    trackingParentID = other.trackingParentID;
    trackingNodeID = other.trackingNodeID;
    trackingPartitionID = other.trackingPartitionID;
    trackingFlushTime = other.trackingFlushTime;
    trackingOriginTime = other.trackingOriginTime;
    trackingKeyID = other.trackingKeyID;
    keyParents = other.keyParents;
    streamingSourcePartitionId = other.streamingSourcePartitionId;
    streamingSourceOffset = other.streamingSourceOffset;
  }
  
  @Override
  public Route clone() {
    // Goes through copy, so the clone shares the keyParents list with this route.
    return new Route(this);
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[src: ");
    sb.append(sourceFlowletID);
    sb.append(':');
    sb.append(sourcePortID);
    sb.append(':');
    sb.append(sourcePartitionID);
    sb.append(" dst: ");
    sb.append(destFlowletID);
    sb.append(':');
    sb.append(destPortID);
    sb.append(':');
    sb.append(destPartitionID);
    sb.append(" kv: ");
    sb.append(keyID);
    sb.append(':');
    sb.append(valueID);
    
    if (hasParent) {
      sb.append(" tracking: ");
      sb.append(trackingKeyID);
      // A single parent whose type is null or unknown makes toString throw YitaRuntimeException.
      if (keyParents == null) {
        if (trackingParentType == ParentType.FLUSH_PARENT_TYPE) {
          sb.append(" flush parent: " + trackingFlushTime);
        } else if (trackingParentType == ParentType.ACK_PARENT_TYPE) {
          sb.append(" parent: " + trackingParentID);
          sb.append(":" + trackingNodeID);
          sb.append(":" + trackingPartitionID);
        } else {
          throw new YitaRuntimeException("Unknown parent type: " + trackingParentType);
        }
      } else {
        for (FragmentRecord frag : keyParents) {
          if (frag.parentType == ParentType.FLUSH_PARENT_TYPE) {
            sb.append(" flush parent: " + trackingFlushTime);
          } else {
            sb.append(" parent: " + frag.offset);
            sb.append(":" + frag.sourceId);
            sb.append(":" + frag.partitionIndex);
          }
        }
      }
    }
    sb.append(" streaming source partition id: ");
    sb.append(streamingSourcePartitionId);
    sb.append(" streaming source offset: ");
    sb.append(streamingSourceOffset);
    sb.append(']');
    return sb.toString();
  }
  
  /**
   * type of parent of a key
   *
   */
  public static enum ParentType {
    /** parent tracked by its flush time only */
    FLUSH_PARENT_TYPE,

    /** parent tracked by its full acknowledgement data */
    ACK_PARENT_TYPE
  }
}
