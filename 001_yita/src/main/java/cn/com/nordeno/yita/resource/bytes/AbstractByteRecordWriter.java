/*
 * Base class for record writers over byte buffers. It accepts only ByteWriterProvider providers.
 * Its nested partition writer does nothing on begin, and its flush writes nothing and returns 0.
 */
package cn.com.nordeno.yita.resource.bytes;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.PartitionWriter;
import cn.com.nordeno.yita.resource.WriterProvider;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 字节流记录写入器
 * 
 *
 */
@InterfaceAudience.Public
public abstract class AbstractByteRecordWriter<K, V> implements ByteRecordWriter<K, V> {

	@Override
	public boolean isCompatibleWriterProvider(WriterProvider<ByteBuffer, K, V> writerProvider) {
		return writerProvider instanceof ByteWriterProvider;
	}

	/**
	 * 字节流分区写入器
	 * 
	 */
	@InterfaceAudience.Private
	public static abstract class AbstractPartitionByteRecordWriter<K, V> implements PartitionByteRecordWriter<K, V> {

		@Override
		public void begin() throws IOException {
		}

		@Override
		public int flush(PartitionWriter<ByteBuffer, K, V> writer) throws IOException {
			return 0;
		}
	}
}
