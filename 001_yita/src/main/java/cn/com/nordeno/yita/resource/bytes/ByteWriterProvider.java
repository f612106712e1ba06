package cn.com.nordeno.yita.resource.bytes;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.WriterProvider;

import java.nio.ByteBuffer;

/**
 * 字节流写入器提供者
 * 
 *
 */
@InterfaceAudience.Public
public interface ByteWriterProvider<K, V> extends WriterProvider<ByteBuffer, K, V> {

}
