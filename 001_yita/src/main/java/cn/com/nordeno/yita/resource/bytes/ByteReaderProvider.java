package cn.com.nordeno.yita.resource.bytes;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ReaderProvider;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 字节流读取器提供者接口
 * 
 *
 * @param <K>  the key type
 * @param <V>  the record type
 */
@InterfaceAudience.Public
public interface ByteReaderProvider<K, V> extends ReaderProvider<ByteBuffer, K, V> {

	/**
	 * 扩展读取器API
	 */
	@InterfaceAudience.Public
	public int readBuffer(int bufferId, long mark, ByteBuffer buffer) throws IOException;

}
