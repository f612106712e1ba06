/*
 * Writes an array as the component type's class name, the element count and then each element
 * through the output's generic object writer, so element encoding is left to whatever serializer
 * the framework picks for each value. Reading reverses that order: it resolves the name to a
 * Class, reads all elements, then builds an array of that component type reflectively. Class
 * lookups are cached per instance, seeded with the primitive type names.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serialization for array types.
 * Writes the component class name, the number of elements and then each element.
 */
@InterfaceAudience.Private
public final class ArraySerialization extends Serialization<Object> {

  /**
   * Primitive names such as "int" cannot be resolved by Class.forName, so they are mapped here by
   * hand to their Class objects.
   */
  static final Map<String, Class<? extends Object>> primitiveClasses = new HashMap<>(16);

  static {
    primitiveClasses.put("boolean", Boolean.TYPE);
    primitiveClasses.put("byte", Byte.TYPE);
    primitiveClasses.put("char", Character.TYPE);
    primitiveClasses.put("double", Double.TYPE);
    primitiveClasses.put("float", Float.TYPE);
    primitiveClasses.put("int", Integer.TYPE);
    primitiveClasses.put("long", Long.TYPE);
    primitiveClasses.put("short", Short.TYPE);
    primitiveClasses.put("void", Void.TYPE);
  }

  /**
   * Each instance starts with its own copy of the primitive map and adds every class it resolves;
   * clone builds a new instance, so a clone starts again from the primitives only.
   */
  Map<String, Class<? extends Object>> classCache = new HashMap<>(primitiveClasses);

  @Override
  public void serialize(Object array, SerializedOutput output) throws IOException {
    Class<?> clazz = array.getClass();
    assert clazz.isArray();
    // For nested arrays the component name is itself an array descriptor, e.g. int[][] writes
    // "[I", which Class.forName resolves on the way back.
    output.write(clazz.getComponentType().getName(), String.class);
    int length = Array.getLength(array);
    output.writeInt(length);
    for (int i = 0; i < length; i++) {
      // Array.get boxes primitive elements, so each element of an int[] is written as an Integer
      // object.
      output.writeObject(Array.get(array, i));
    }
  }

  @Override
  public Object deserialize(SerializedInput input) throws IOException {
    String componentTypeName = input.read(String.class);
    int length = input.readInt();
    if (length < 0) {
      throw new IOException("Invalid array length " + length);
    }
    Class<?> clazz = classCache.get(componentTypeName);
    if (clazz == null) {
      try {
        // Passing false loads the class without running its static initializers.
        clazz = Class.forName(componentTypeName, false, ArraySerialization.class.getClassLoader());
      } catch (ClassNotFoundException e) {
        throw new UnsupportedOperationException("Could not find class " + componentTypeName, e);
      }
      classCache.put(componentTypeName, clazz);
    }
    // Elements are buffered first and copied after; Array.set unboxes into primitive arrays and
    // throws IllegalArgumentException if a read element does not fit the component type.
    List<Object> elements = new ArrayList<>();
    for (int i = 0; i < length; i++) {
      elements.add(input.readObject());
    }
    Object array = Array.newInstance(clazz, length);
    for (int i = 0; i < length; i++) {
      Array.set(array, i, elements.get(i));
    }
    return array;
  }

  @Override
  public boolean isDeserializable(Class<?> clazz) {
    return clazz.isArray();
  }

  @Override
  public boolean isSerializable(Class<?> clazz) {
    return clazz.isArray();
  }

  @Override
  public Serialization<Object> clone() {
    return new ArraySerialization();
  }

}
