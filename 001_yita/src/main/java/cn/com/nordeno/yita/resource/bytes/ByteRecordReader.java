package cn.com.nordeno.yita.resource.bytes;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.RecordReader;

import java.nio.ByteBuffer;

/**
 * 字节流记录读取器
 * 
 *
 */
@InterfaceAudience.Public
public interface ByteRecordReader<K, V> extends RecordReader<ByteBuffer, K, V> {

}
