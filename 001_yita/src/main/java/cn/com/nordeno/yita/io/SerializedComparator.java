package cn.com.nordeno.yita.io;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * 比较序列化对象接口
 *
 * @param <T>
 */
@InterfaceAudience.Public
public interface SerializedComparator<T> extends Cloneable {
	/**
	 * 返回比较结果。负数表示第一个数组的key较小，正数则反之
	 */
	public int compare(byte[] byte1, 
			int offset1, 
			int length1, 
			byte[] byte2, 
			int offset2, 
			int length2);
	/**
	 * 返回一个可以比较的Class
	 * @return
	 */
	public Class<?> getComparisonClass();
	/**
	 * 判断objectClass是否比较类的成员.
	 * @param objectClass
	 * @return
	 */
	public boolean isComparable(Class<?> objectClass);
	/**
	 * 深拷贝
	 * @return
	 */
	public SerializedComparator<T> clone();
}
