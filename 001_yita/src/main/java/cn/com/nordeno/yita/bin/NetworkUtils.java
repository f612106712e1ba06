package cn.com.nordeno.yita.bin;

import cn.com.nordeno.yita.runtime.FragmentRecord;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.GrowableIntArray;
import cn.com.nordeno.yita.util.GrowableShortArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility function for writing packets over network
 */
@InterfaceAudience.Private
public class NetworkUtils {
  /** <b>number of bytes required to write {@link Route} in ACK header. */
  public static final int ACK_HEADER_BYTES = 5;
  
  static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);
  
  /**
   * <b>Write a KV header into {@code buffer}</b>
   * @param buffer buffer for output
   * @param route route
   * @return buffer containing serialized KV header, using {@code buffer} if there was 
   * enough space in {@code buffer}.
   * @throws IOException
   */
  public static final byte [] writeKVHeader(byte [] buffer, Route route) 
      throws IOException {
    // The first two bytes are reserved for the length prefix, which is filled in last, once the
    // total is known.
    int index = 2;
    
    // These limits match the bit widths used by writeKVInfo: 10 bits of flowlet, 16 of partition,
    // 6 of port, and 8 each of key and value.
    if (route.destFlowletID > 1023 || 
        route.destPartitionID > 65535 || 
        route.destPortID > 63 ||
        route.keyID > 255 || 
        route.valueID > 255) {
      throw new IOException("Value is over the limit. Flowet: " + 
          route.destFlowletID +  " Partition: " + route.destPartitionID +
          " Port: " + route.destPortID + " Key ID: " + route.keyID +
          " Value ID: " + route.valueID + 
          " Limits: 1023, 65535, 63, 255, 255");
    }
    
    // Any write past the end of the array lands in the catch below, which starts over with an
    // array sized by computeKVHeaderSize. The IOExceptions thrown inside are not caught, so they
    // reach the caller.
    try {
      // Without a parent, the header is only the 2-byte length prefix, so length is 2.
      if (route.hasParent) {
        // The source address takes 5 bytes: the port truncated to 1 byte, then flowlet and
        // partition as 2 bytes each, high byte first.
        buffer[index++] = (byte) route.sourcePortID;
        buffer[index++] = (byte) (route.sourceFlowletID >> 8);
        buffer[index++] = (byte) route.sourceFlowletID;
        buffer[index++] = (byte) (route.sourcePartitionID >> 8);
        buffer[index++] = (byte) route.sourcePartitionID;
        
        // Marker byte: 0 means a single parent described by the tracking fields, 1 means a list of
        // FragmentRecords. readKVHeader tests this byte for 0.
        if (route.keyParents == null) {
          buffer[index++] = 0;
          // The enum ordinal goes on the wire, so reordering ParentType changes the encoding.
          buffer[index++] = (byte) route.trackingParentType.ordinal();
          
          if (route.trackingParentType == Route.ParentType.ACK_PARENT_TYPE) {     
            // Longs are written low byte first, while 16-bit fields are written high byte first.
            // readKVHeader mirrors both orders, so they must change together.
            for (int i = 0 ; i < 8 ; i++) {
              buffer[index++] = (byte) (route.trackingKeyID >>> (i * 8));
            }
            
            for (int i = 0 ; i < 8 ; i++) {
              buffer[index++] = (byte) (route.trackingParentID >>> (i * 8));
            }
            
            for (int i = 0 ; i < 8 ; i++) {
              buffer[index++] = (byte) (route.trackingFlushTime >>> (i * 8));
            }
            
            for (int i = 0 ; i < 8 ; i++) {
              buffer[index++] = (byte) (route.trackingOriginTime >>> (i * 8));
            }
            
            buffer[index++] = (byte) (route.trackingNodeID >> 8);
            buffer[index++] = (byte) route.trackingNodeID;
            buffer[index++] = (byte) (route.trackingPartitionID >> 8);
            buffer[index++] = (byte) route.trackingPartitionID;
            
            for (int i = 0 ; i < 8 ; i++) {
              buffer[index++] = (byte) (route.streamingSourceOffset >>> (i * 8));
            }
            
            buffer[index++] = (byte) (route.streamingSourcePartitionId >> 8);
            buffer[index++] = (byte) route.streamingSourcePartitionId;
            
          } else if (route.trackingParentType == Route.ParentType.FLUSH_PARENT_TYPE) {    
            for (int i = 0 ; i < 8 ; i++) {
              buffer[index++] = (byte) (route.trackingFlushTime >>> (i * 8));
            }
          } else {
            throw new IOException("Invalid parent tracking type for key. Type: " + 
                route.trackingParentType);
          }
          
        } else {
          // There is no count of fragments. The reader keeps decoding until it reaches the header
          // size, so each fragment's length must exactly match parentTypeSize.
          buffer[index++] = 1;

          for (int i = 0 ; i < 8 ; i++) {
            buffer[index++] = (byte) (route.trackingKeyID >>> (i * 8));
          }

          for (FragmentRecord fragment : route.keyParents) {
            buffer[index++] = (byte) fragment.parentType.ordinal();

            if (fragment.parentType == Route.ParentType.ACK_PARENT_TYPE) {
              for (int i = 0; i < 8; i++) {
                buffer[index++] = (byte) (fragment.offset >>> (i * 8));
              }

              for (int i = 0; i < 8; i++) {
                buffer[index++] = (byte) (fragment.length >>> (i * 8));
              }

              for (int i = 0; i < 8; i++) {
                buffer[index++] = (byte) (fragment.fileSize >>> (i * 8));
              }

              buffer[index++] = (byte) (fragment.sourceId >> 8);
              buffer[index++] = (byte) fragment.sourceId;

              buffer[index++] = (byte) (fragment.partitionIndex >> 8);
              buffer[index++] = (byte) fragment.partitionIndex;

              for (int i = 0; i < 8; i++) {
                buffer[index++] = (byte) (fragment.modifiedTime >>> (i * 8));
              }

              buffer[index++] = (byte) (fragment.blockIndex >> 8);
              buffer[index++] = (byte) fragment.blockIndex;

            } else if (fragment.parentType == Route.ParentType.FLUSH_PARENT_TYPE) {
              for (int i = 0 ; i < 8 ; i++) {
                buffer[index++] = (byte) (fragment.length >>> (i * 8));
              }
            } else {
              throw new IOException("Invalid parent tracking type for key. Type: " + 
                  fragment.parentType);
            }
          }
        }
      }
    
      // The length includes the 2 prefix bytes. For example, a single ACK parent gives 2 + 5 + 1 +
      // 39 + 8 = 55.
      final int length = index;
      index = 0;
      // The prefix is written low byte first, and the length must fit in 16 bits.
      for (int i = 0 ; i < 2 ; i++) {
        buffer[index++] = (byte) (length >> (i * 8));
      }
      
      // The caller's array is returned only when it is exactly full. Otherwise a trimmed copy is
      // returned, so callers must use the returned array.
      if (length == buffer.length) {
        return buffer;
      } else {
        final byte [] b = new byte[length];
        System.arraycopy(buffer, 0, b, 0, length);
        return b;
      }
    } catch (IndexOutOfBoundsException e) {
      // buffer was too small, retry with an exactly sized one
      return writeKVHeader(new byte[computeKVHeaderSize(route)], route);
    }
  }

  /**
   * Must agree byte for byte with writeKVHeader. A single ACK parent gives 2 + 1 + 5 + 8 + 39 =
   * 55, and a single FLUSH parent gives 2 + 1 + 5 + 9 = 17.
   */
  static int computeKVHeaderSize(Route route) throws IOException {
    int size = 2;
    if (route.hasParent) {
      size++;     // marker byte for single or multiple parents
      
      size += 5;  // source address data size
      
      if (route.keyParents == null) {
        if (route.trackingParentType == Route.ParentType.ACK_PARENT_TYPE) {
          // For a single ACK parent, the trackingKeyID long is written in addition to the
          // per-parent bytes.
          size += 8;
        }
        size += parentTypeSize(route.trackingParentType);
      } else {
        size += 8;
        for (FragmentRecord fragment : route.keyParents) {
          size += parentTypeSize(fragment.parentType);
        }
      }
    }
    return size;
  }

  /**
   * Per parent: 1 type byte plus its payload. ACK is 1 + 8 + 8 + 12 + 10 = 39, and FLUSH is 1 + 8
   * = 9.
   */
  static int parentTypeSize(Route.ParentType parentType) throws IOException {
    int size = 0;
    
    size++;
    if (parentType == Route.ParentType.ACK_PARENT_TYPE) {
      size += 8;
      size += 8;
      size += 12;
      size += 10;
    } else if (parentType == Route.ParentType.FLUSH_PARENT_TYPE) {
      size += 8;
    } else {
      throw new IOException("Invalid parent tracking type for key. Type: " + 
          parentType);
    }
    
    return size;
  }
  
  /**
   * <b>Read {@code data} as a KV header into {@code route}</b>
   * @param data bytes
   * @param offset offset in {@code data} where the KV header begins
   * @param sizeOfHeader size of the header, as read by {@link #readKVHeaderSize(InputStream)}
   * @param route route
   * @throws IOException
   */
  public static final void readKVHeader(
      final byte [] data, 
      final int offset, 
      final int sizeOfHeader, 
      final Route route) 
          throws IOException {
    // Skips the 2-byte length prefix. Reads begin at data[2], not at offset.
    int index = 2;
    
    // These are cleared on every call. The other tracking fields are reset only when a parent is
    // present, so without one they keep the values left by earlier use.
    route.hasParent = false;
    route.keyParents = null;
    
    // Anything longer than 3 bytes means a parent section follows the prefix. A bare 2-byte header
    // leaves hasParent false.
    if ((sizeOfHeader - (index + 1)) > 0) {
      // The fields below are built up with +=, so they must start at zero, or values left from an
      // earlier decode would add in.
      route.trackingKeyID = 0;
      route.trackingParentID = 0;
      route.trackingFlushTime = 0;
      route.trackingOriginTime = 0;
      route.streamingSourceOffset = 0;
      route.hasParent = true;

      route.sourcePortID = data[index++] & 0xFF;
      route.sourceFlowletID = (data[index++] << 8) & 0xFFFF;
      route.sourceFlowletID += data[index++] & 0xFF;
      route.sourcePartitionID = (data[index++] << 8) & 0xFFFF;
      route.sourcePartitionID += data[index++] & 0xFF;

      if (data[index++] == 0) {
        // A type byte outside the enum range raises ArrayIndexOutOfBoundsException, not
        // IOException.
        route.trackingParentType = Route.ParentType.values()[data[index++]];

        if (route.trackingParentType == Route.ParentType.ACK_PARENT_TYPE) {
          for (int i = 0; i < 8; i++) {
            route.trackingKeyID += ((long) (data[index++] & 0xFF)) << (i * 8);
          }

          for (int i = 0; i < 8; i++) {
            route.trackingParentID += ((long) (data[index++] & 0xFF)) << (i * 8);
          }

          for (int i = 0; i < 8; i++) {
            route.trackingFlushTime += ((long) (data[index++] & 0xFF)) << (i * 8);
          }

          for (int i = 0; i < 8; i++) {
            route.trackingOriginTime += ((long) (data[index++] & 0xFF)) << (i * 8);
          }

          // 16-bit fields are read high byte first and masked to 0..65535.
          route.trackingNodeID = (data[index++] << 8) & 0xFFFF;
          route.trackingNodeID += data[index++] & 0xFF;
          route.trackingPartitionID = (data[index++] << 8) & 0xFFFF;
          route.trackingPartitionID += data[index++] & 0xFF;
        
          for (int i = 0 ; i < 8 ; i++) {
            route.streamingSourceOffset += ((long) (data[index++] & 0xFF)) << (i * 8);
          }

          route.streamingSourcePartitionId = (data[index++] << 8) & 0xFFFF;
          route.streamingSourcePartitionId += data[index++] & 0xFF;

        } else if (route.trackingParentType == Route.ParentType.FLUSH_PARENT_TYPE) {
          for (int i = 0 ; i < 8 ; i++) {
            route.trackingFlushTime += ((long) (data[index++] & 0xFF)) << (i * 8);
          }
        } else {
          throw new IOException("Invalid parent tracking type for key. Type: " + 
              route.trackingParentType);
        }
      } else {
        for (int i = 0; i < 8; i++) {
          route.trackingKeyID += ((long) (data[index++] & 0xFF)) << (i * 8);
        }

        // A new FragmentRecord is created per entry, so its accumulated fields start from their
        // defaults.
        route.keyParents = new ArrayList<>(1);

        while (index < sizeOfHeader) {
          FragmentRecord fragment = new FragmentRecord();
          fragment.parentType = Route.ParentType.values()[data[index++]];

          if (fragment.parentType == Route.ParentType.ACK_PARENT_TYPE) {
            for (int i = 0; i < 8; i++) {
              fragment.offset += ((long) (data[index++] & 0xFF)) << (i * 8);
            }

            for (int i = 0; i < 8; i++) {
              fragment.length += ((long) (data[index++] & 0xFF)) << (i * 8);
            }

            for (int i = 0; i < 8; i++) {
              fragment.fileSize += ((long) (data[index++] & 0xFF)) << (i * 8);
            }

            fragment.sourceId = (data[index++] << 8) & 0xFFFF;
            fragment.sourceId += data[index++] & 0xFF;

            fragment.partitionIndex = (data[index++] << 8) & 0xFFFF;
            fragment.partitionIndex += data[index++] & 0xFF;

            for (int i = 0; i < 8; i++) {
              fragment.modifiedTime += ((long) (data[index++] & 0xFF)) << (i * 8);
            }

            fragment.blockIndex = (data[index++] << 8) & 0xFFFF;
            fragment.blockIndex += data[index++] & 0xFF;

          } else if (fragment.parentType == Route.ParentType.FLUSH_PARENT_TYPE) {
            for (int i = 0; i < 8; i++) {
              fragment.length += ((long) (data[index++] & 0xFF)) << (i * 8);
            }
          } else {
            throw new IOException("Invalid parent tracking type for key. Type: "
                + route.trackingParentType);
          }

          route.keyParents.add(fragment);
        }
      }
    }
  }
  
  /**
   * <b>Read the length of a KV header in {@code in}</b>
   * @param in stream
   * @return the length of the KV header in {@code in}
   * @throws IOException
   */
  public static final int readKVHeaderSize(InputStream in) throws IOException {
    // Low byte first, which matches the order writeKVHeader writes the prefix.
    int size = in.read() & 0xFF;
    size += ((in.read() & 0xFF) << 8);
    return size;
  }
  
  /**
   * <b>Read the length of a KV header in {@code data}</b>
   * @param data bytes
   * @param offset where in {@code data} is the start of the KV header
   * @return the length of the KV header in {@code data}
   */
  public static final int readKVHeaderSize(byte [] data, int offset) {
    // Low byte first, and offset is the first of the two prefix bytes.
    return (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
  }
  
  /**
   * <b>Write {@code route} into {@code buffer}</b>
   * @param buffer buffer to write into
   * @param route route to write
   */
  public static final void writeAckHeader(byte [] buffer, Route route) {
    // Writes exactly ACK_HEADER_BYTES bytes from index 0, so the buffer needs at least 5 bytes.
    int index = 0;
    buffer[index++] = (byte) route.sourcePortID;
    buffer[index++] = (byte) (route.sourceFlowletID >> 8);
    buffer[index++] = (byte) route.sourceFlowletID;
    buffer[index++] = (byte) (route.sourcePartitionID >> 8);
    buffer[index++] = (byte) route.sourcePartitionID;
  }
  
  /**
   * <b>Read {@code data} as an ACK header into {@code route}</b>
   * @param data data to read
   * @param index offset in {@code data} where the ACK header begins
   * @param route route to write into
   */
  public static final void readAckHeader(byte [] data, int index, Route route) {
    route.sourcePortID = data[index++] & 0xFF;
    route.sourceFlowletID = (data[index++] << 8) & 0xFFFF;
    route.sourceFlowletID += data[index++] & 0xFF;
    route.sourcePartitionID = (data[index++] << 8) & 0xFFFF;
    route.sourcePartitionID += data[index++] & 0xFF;
  }
  
  /**
   * <b>Write {@code route} into {@code out}</b>
   * @param route route
   * @param out contextArray to write into
   * @throws IOException
   */
  public static final void writeAckKVInfo(Route route, GrowableIntArray out) 
      throws IOException {
    final int flowletID = route.destFlowletID;
    final int portNum = route.destPortID;
    final int partitionID = route.destPartitionID;
    
    if (flowletID > 1023 || 
        partitionID > 65535 || 
        portNum > 63) {
      throw new IOException("Value is over the limit. Flowet: " + 
          flowletID +  " Partition: " + partitionID + " Port: " + portNum +  
          " Limits: 1023, 65535, 63");
    }
    
    // Packs the fields as flowlet in bits 22-31, partition in bits 6-21 and port in bits 0-5. For
    // example, flowlet 3, partition 5 and port 2 give (3<<22)|(5<<6)|2 = 12583234.
    final int merged = (flowletID << 22) | (partitionID << 6) | portNum;
    
    out.write(merged);
  }
  
  /**
   * <b>Read {@code in} into {@code route}</b>
   * @param packetIndex read index
   * @param route route to write into
   * @param in contextArray to read from
   */
  public static final void readAckKVInfo(
      int packetIndex, 
      Route route, 
      GrowableIntArray in) {
    
    // The masks reverse the layout in writeAckKVInfo. The >>> shift keeps the 10-bit flowlet
    // unsigned even when bit 31 is set.
    final int merged = in.get(packetIndex);
    final int partitionID = (merged & 0x003FFFC0) >>> 6;
    final int flowletID = (merged & 0xFFC00000) >>> 22;
    final int portNum = merged & 0x3F;
    
    route.destPartitionID = partitionID;
    route.destFlowletID = flowletID;
    route.destPortID = portNum;
  }
  
  /**
   * <b>Write {@code route} into {@code out}</b>
   * @param route route
   * @param out contextArray to write into
   * @throws IOException
   */
  public static final void writeKVInfo(Route route, GrowableShortArray out) 
      throws IOException {
    final int flowletID = route.destFlowletID;
    final int partitionID = route.destPartitionID;
    final int portNum = route.destPortID;
    
    if (flowletID > 1023 || 
        partitionID > 65535 || 
        portNum > 63) {
      throw new IOException("Value is over the limit. Flowet: " + 
          flowletID +  " Partition: " + partitionID + " Port: " + portNum +  
          " Limits: 1023, 65535, 63");
    }
    
    // Flowlet uses the top 10 bits and port the low 6 of one short. For example, flowlet 3 and
    // port 2 give (3<<6)|2 = 194.
    final int merged = (flowletID << 6) | portNum;
    final short keyVal = (short) ((route.keyID << 8) | route.valueID);
    
    // Each record is three shorts (partition, flowlet/port, key/value), which is why readKVInfo
    // reads at packetIndex * 3.
    out.write((short) partitionID);
    out.write((short) merged);
    out.write(keyVal);
  }
  
  /**
   * <b>Read {@code in} into {@code route}</b>
   * @param packetIndex read index
   * @param route route to write into
   * @param in contextArray to read from
   */
  public static final void readKVInfo(
      int packetIndex, 
      Route route, 
      GrowableShortArray in) {
    
    final short partitionID = in.get(packetIndex * 3);
    final short merged = in.get(packetIndex * 3 + 1);
    final short keyVal = in.get(packetIndex * 3 + 2);
    
    route.destPartitionID = partitionID & 0xFFFF;
    route.destFlowletID = (merged & 0xFFC0) >>> 6;
    route.destPortID = merged & 0x3F;
    route.keyID = (keyVal >> 8) & 0xFF;
    route.valueID = keyVal & 0xFF;
  }
  
  /**
   * Decodes the flowlet from the middle short written by writeKVInfo. For example, 194 gives 3.
   */
  static final int extractFlowletID(int merged) {
    return (merged & 0xFFC0) >>> 6; 
  }

  public static final void writePacketHeader(
      OutputStream out, 
      Route route, 
      IndexedOutputBuffer.BinContentType contentType) throws IOException {
    // Writes 5 bytes, matching the 5 bytes readPacketHeader reads: two for the port, then key,
    // value and the content type ordinal.
    out.write(route.destPortID & 0x300);
    out.write(route.destPortID & 0xFF);
    out.write(route.keyID);
    out.write(route.valueID);
    out.write(contentType.ordinal());
  }

  public static final IndexedOutputBuffer.BinContentType readPacketHeader(
      DataInputStream in, 
      Route route) throws IOException {
    
    route.destPortID = (in.readByte() << 8) + in.readByte();
    route.keyID = in.readUnsignedByte();
    route.valueID = in.readUnsignedByte();
    // The content type travels as its ordinal, so reordering BinContentType changes the meaning of
    // stored bytes.
    return IndexedOutputBuffer.BinContentType.values()[in.readByte()];
  }
}
