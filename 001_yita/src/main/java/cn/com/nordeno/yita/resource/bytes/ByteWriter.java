package cn.com.nordeno.yita.resource.bytes;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionWriter;

import java.nio.ByteBuffer;

/**
 * 字节流分区写入器
 * 
 */
@InterfaceAudience.Private
public interface ByteWriter<K, V> extends PartitionWriter<ByteBuffer, K, V> {

}
