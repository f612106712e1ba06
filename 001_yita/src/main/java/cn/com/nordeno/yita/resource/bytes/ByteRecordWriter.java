package cn.com.nordeno.yita.resource.bytes;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.RecordWriter;

import java.nio.ByteBuffer;

/**
 * 字节流记录写入器接口
 * 
 *
 */
@InterfaceAudience.Public
public interface ByteRecordWriter<K, V> extends RecordWriter<ByteBuffer, K, V> {

}
