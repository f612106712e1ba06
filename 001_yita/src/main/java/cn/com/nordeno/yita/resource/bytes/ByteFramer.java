package cn.com.nordeno.yita.resource.bytes;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.ReaderProvider;

import java.nio.ByteBuffer;

/**
 * 字节流成帧器接口
 * 
 *
 */
@InterfaceAudience.Public
public interface ByteFramer extends Framer<ReaderProvider<ByteBuffer, ?, ?>> {

}
