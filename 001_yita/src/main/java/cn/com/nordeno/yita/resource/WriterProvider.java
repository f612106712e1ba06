package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * 写入器提供者
 */
@InterfaceAudience.Public
public interface WriterProvider<T, K, V> extends Provider {
	/**
	 * 创建写入器，该方法由写入器节点分区调用
	 */
	@InterfaceAudience.Private
	public PartitionWriter<T, K, V> newPartitionWriter(Partition partition);

	/**
	 * 判断记录写入器和写入器提供者兼容性
	 */
	public boolean isCompatibleRecordWriter(RecordWriter<T, K, V> recordWriter);
}
