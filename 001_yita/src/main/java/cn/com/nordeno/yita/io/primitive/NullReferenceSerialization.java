/*
 * Handles exactly the NullReference class, which is passed to the base constructor so that the
 * is*() checks accept that class alone.
 */
package cn.com.nordeno.yita.io.primitive;

import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.io.Serialization;
import cn.com.nordeno.yita.io.SerializedInput;
import cn.com.nordeno.yita.io.SerializedOutput;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

/**
 * A NullReference takes zero bytes: serialize writes nothing, deserialize returns the shared
 * instance, and any two values compare equal.
 */
@InterfaceAudience.Private
public class NullReferenceSerialization extends Serialization<NullReference> {

	public NullReferenceSerialization() {
		super(NullReference.class);
	}

	@Override
	public void serialize(NullReference object, SerializedOutput output) throws IOException {
		// no-op
	}

	@Override
	public NullReference deserialize(SerializedInput input) throws IOException {
		// Reads nothing from the input, which fits the zero bytes written, and gives back the same
		// object that Java deserialization yields through readResolve.
		return NullReference.INSTANCE;
	}

	@Override
	public int compare(byte[] data1, int start1, int length1, byte[] data2, int start2, int length2) {
		return 0;
	}

	@Override
	public NullReferenceSerialization clone() {
		// The fresh instance has cache index -1; copy() in the base class is what carries a
		// registered index over.
		return new NullReferenceSerialization();
	}

}
