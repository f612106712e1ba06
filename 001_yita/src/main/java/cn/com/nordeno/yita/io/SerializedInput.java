package cn.com.nordeno.yita.io;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.DataInput;
import java.io.IOException;

/**
 * 取决于当前序列化的输入数据
 */
@InterfaceAudience.Public
public interface SerializedInput extends DataInput {
	/**
	 * Reads and returns a (polymorphic) object, typically of 
	 * one of the classes for which this instance is configured.
	 */
	public <T> T read(Class<T> objectClass) throws IOException;
	/**
	 * 返回一个object
	 * @return
	 * @throws IOException
	 */
	public Object readObject() throws IOException;
}
