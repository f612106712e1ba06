package cn.com.nordeno.yita.resource.bytes;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionRecordWriter;

import java.nio.ByteBuffer;

/**
 * 字节流分区写入器
 */
@InterfaceAudience.Private
public interface PartitionByteRecordWriter<K, V> extends PartitionRecordWriter<ByteBuffer, K, V> {

}
