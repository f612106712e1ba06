/*
 * Serializes a Tuple2 as its two fields in order through the generic object writer, and rebuilds
 * it from two generic reads in the same order.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.Tuple2;

import java.io.IOException;

@InterfaceAudience.Private
public class Tuple2Serialization extends Serialization<Tuple2<?,?>> {

	public Tuple2Serialization() {
		super(Tuple2.class);
	}

	@Override
	public Serialization<Tuple2<?, ?>> clone() {
		return new Tuple2Serialization();
	}

	@Override
	public void serialize(Tuple2<?, ?> object, SerializedOutput output) throws IOException {
		// The element types are left to writeObject, so each field can be any type the framework
		// can serialize.
		output.writeObject(object.t0);
		output.writeObject(object.t1);
	}

	@Override
	public Tuple2<?, ?> deserialize(SerializedInput input) throws IOException {
		// Reads must follow the write order, first t0 then t1.
		Object first = input.readObject();
		Object second = input.readObject();
		return new Tuple2<>(first, second);
	}

}
