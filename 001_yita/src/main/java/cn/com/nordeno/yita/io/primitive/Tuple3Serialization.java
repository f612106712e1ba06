/*
 * Serializes a Tuple3 as its three fields in order through the generic object writer, and rebuilds
 * it from three generic reads in that same order.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.Tuple3;

import java.io.IOException;

@InterfaceAudience.Private
public class Tuple3Serialization extends Serialization<Tuple3<?,?,?>> {

	public Tuple3Serialization() {
		super(Tuple3.class);
	}

	@Override
	public Serialization<Tuple3<?, ?, ?>> clone() {
		return new Tuple3Serialization();
	}

	@Override
	public void serialize(Tuple3<?, ?, ?> object, SerializedOutput output) throws IOException {
		// Fields are written t0, t1, t2, and each one's type picks its own encoding.
		output.writeObject(object.t0);
		output.writeObject(object.t1);
		output.writeObject(object.t2);
	}

	@Override
	public Tuple3<?, ?, ?> deserialize(SerializedInput input) throws IOException {
		// The read order must match the write order exactly, or values land in the wrong fields.
		Object first = input.readObject();
		Object second = input.readObject();
		Object third = input.readObject();
		return new Tuple3<>(first, second, third);
	}

}
