package cn.com.nordeno.yita.io;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

/**
 * 反序列化接口
 *
 * @param <T>
 */
@InterfaceAudience.Public
public interface Deserializer<T> extends Cloneable {
	/**
	 * 实现对象转换函数
	 * @param serializedInput
	 * @return
	 * @throws IOException
	 */
	public T deserialize(SerializedInput serializedInput) throws IOException;
	/**
	 * 返回一个可反序列化的类型.
	 * @return
	 */
	public Class<?> getDeserializableClass();
	/**
	 * 判断是否能从给定的对象进行反序列化。.
	 * @param valueClass
	 * @return
	 */
	public boolean isDeserializable(Class<?> valueClass);
	/**
	 * 深拷贝
	 * @return
	 */
	public Deserializer<T> clone();
}
