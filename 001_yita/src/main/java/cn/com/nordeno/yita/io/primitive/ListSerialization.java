/*
 * Writes any List as its size followed by each element through the generic object writer, and
 * reads back an ArrayList of elements from the generic object reader.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@InterfaceAudience.Private
public class ListSerialization extends Serialization<Object> {

	@Override
	public void serialize(Object object, SerializedOutput output) throws IOException {
	  assert object instanceof List;
	  List<?> list = (List<?>)object;
	  output.writeInt(list.size());
	  for (Object o : list) {
	    // Each element goes through writeObject, so its own type decides how it is encoded.
	    output.writeObject(o);
	  }
	}

	@Override
	public Object deserialize(SerializedInput input) throws IOException {
	  // The result is an ArrayList whatever List type was written.
	  ArrayList<Object> list = new ArrayList<>();
	  // A negative or zero size yields an empty list, since the loop does not run.
	  int size = input.readInt();
	  for (int i = 0; i < size; i++) {
	    list.add(input.readObject());
	  }
	  return list;
	}

	@Override
	public Serialization<Object> clone() {
		return new ListSerialization();
	}

  @Override
  public boolean isSerializable(Class<?> clazz) {
    // Matching by isAssignableFrom lets one instance handle every List implementation.
    return List.class.isAssignableFrom(clazz);
  }

  @Override
  public boolean isDeserializable(Class<?> clazz) {
    return List.class.isAssignableFrom(clazz);
  }

}
