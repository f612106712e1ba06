package cn.com.nordeno.yita.io;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

/**
 * 序列化对象接口
 *
 * @param <T>
 */
@InterfaceAudience.Public
public interface Serializer<T> extends Cloneable {
	/**
	 * 用来定义序列化函数.
	 * @param object
	 * @param output
	 * @throws IOException
	 */
	public void serialize(T object, SerializedOutput output) throws IOException;
	/**
	 * 返回一个可序列化的类型.
	 * @return
	 */
	public Class<?> getSerializableClass();
	/**
	 * isSerializable判断可序列化的class的唯一方法.
	 * @param clazz
	 * @return
	 */
	public boolean isSerializable(Class<?> clazz);
	/**
	 * 深拷贝
	 * @return
	 */
	public Serializer<T> clone();
}
