/*
 * Extends DataOutput with writing a value either by its runtime class or by a class the caller
 * names.
 */
package cn.com.nordeno.yita.io;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.DataOutput;
import java.io.IOException;

@InterfaceAudience.Public
public interface SerializedOutput extends DataOutput {
	public <T> void write(Object objectValue, Class<T> objectClass) 
			throws IOException;

	public <T> void writeObject(T objectValue) throws IOException;
}
