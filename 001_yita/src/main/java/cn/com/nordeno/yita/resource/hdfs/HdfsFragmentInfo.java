/*
 * Describes one byte range of an input file, the HDFS blocks inside it and the IDs of the hosts
 * holding them; it carries only the range, not the data. Blocks come in through setBlocks or
 * addBlock, and each call adds those blocks' host IDs to hostIds. Because hostIds is a set, a host
 * shared by several blocks is listed once.
 */
package cn.com.nordeno.yita.resource.hdfs;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.file.FileFragmentInfo;
import cn.com.nordeno.yita.resource.hdfs.HdfsInputFile.BlockInformation;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 表示输入文件字节范围的结构, 以及该范围所包含的HDFS块和主机ID.
 * 此类仅表示范围, 而不表示内容.
 * 
 * @see HdfsFramer
 */
@InterfaceAudience.Public
public class HdfsFragmentInfo extends FileFragmentInfo {

  ArrayList<BlockInformation> blocks = new ArrayList<BlockInformation>();
  HashSet<Integer> hostIds = new HashSet<Integer>();

  /**
   * 为此片段构造新的空的HDFS块集.
   */
  @InterfaceAudience.Private
  public HdfsFragmentInfo(int sourceId, long offset, long length, long fileSize) {
    super(sourceId, offset, length, fileSize);
  }

  @InterfaceAudience.Private
  public ArrayList<BlockInformation> getBlocks() {
    return blocks;
  }

  @InterfaceAudience.Private
  public void setBlocks(ArrayList<BlockInformation> blocks) {
    // The caller's list is kept, not copied, which is why HdfsFramer gives each fragment a new
    // list.
    this.blocks = blocks;
    // Generate the host list.
    for (BlockInformation block : blocks)
      hostIds.addAll(block.getHostIds());
  }

  @InterfaceAudience.Private
  public HashSet<Integer> getHostIds() {
    return hostIds;
  }

  /**
   * 将给定的块添加到此片段的块列表中, 并更新主机ID列表以包含给定块的主机.
   */
  @InterfaceAudience.Private
  public void addBlock(BlockInformation blockInfo) {
    blocks.add(blockInfo);
    hostIds.addAll(blockInfo.getHostIds());
  }
}
