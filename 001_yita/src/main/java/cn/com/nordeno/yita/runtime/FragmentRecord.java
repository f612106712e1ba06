/*
 * Mutable holder with public fields for one file fragment: source, partition and block indexes,
 * byte offset and length, file size and modification time.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.bin.Route;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public class FragmentRecord {
    public Route.ParentType parentType;
    public long sourceId;
    public int partitionIndex;
    public int blockIndex;
    public long offset;
    public long length;
    public int fileSize;
    public long modifiedTime;
}
