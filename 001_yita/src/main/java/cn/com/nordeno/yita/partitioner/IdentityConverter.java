package cn.com.nordeno.yita.partitioner;

/**
 * Keeps {@link Partitioner#IDENTITY} a singleton through XStream.
 */
final class IdentityConverter extends ModeConverter {

	IdentityConverter (final IdentityMode mode) {
		super(mode, mode.partitionerClass);
	}

}
