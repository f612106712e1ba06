/*
 * Describes one HBase row range by its start and stop row keys, the host name that serves it and
 * its size. The allocator uses the host name to find local slaves and uses the size as the base
 * cost of placing the fragment.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;

@InterfaceAudience.Public
public class HBaseFragmentInfo implements FragmentInfo {
  private byte[] startRow;
  private byte[] stopRow;
  private String hostName;
  private long regionSize;

  @InterfaceAudience.Private
  public HBaseFragmentInfo(byte[] startRow, byte[] stopRow, String hostName, long regionSize) {
    this.startRow = startRow;
    this.stopRow = stopRow;
    this.hostName = hostName;
    this.regionSize = regionSize;
  }

  @InterfaceAudience.Private
  public byte[] getStartRow() {
    return startRow;
  }

  @InterfaceAudience.Private
  public byte[] getStopRow() {
    return stopRow;
  }

  @InterfaceAudience.Private
  public String getHostName() {
    return hostName;
  }

  @InterfaceAudience.Private
  public long getSize() {
    return regionSize;
  }

  /**
   * Prints the host name under the label id and leaves out the row keys.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append('[');
    builder.append("id: ");
    builder.append(hostName);
    builder.append(" regionSize: ");
    builder.append(regionSize);
    builder.append(']');
    return builder.toString();
  }
}
