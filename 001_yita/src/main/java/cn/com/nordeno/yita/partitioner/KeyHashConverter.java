package cn.com.nordeno.yita.partitioner;

/**
 * Keeps {@link Partitioner#KEYHASH} a singleton through XStream.
 */
final class KeyHashConverter extends ModeConverter {

	KeyHashConverter (final KeyHashMode mode) {
		super(mode, mode.partitionerClass);
	}

}
