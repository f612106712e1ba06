package cn.com.nordeno.yita.resource.bytes;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionReader;

import java.nio.ByteBuffer;

/**
 * 字节流分区读取器接口
 * 
 *
 */
@InterfaceAudience.Private
public interface ByteReader<K, V> extends PartitionReader<ByteBuffer, K, V> {

}
