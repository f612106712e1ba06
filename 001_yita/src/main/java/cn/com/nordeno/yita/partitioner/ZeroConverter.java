package cn.com.nordeno.yita.partitioner;

/**
 * Keeps {@link Partitioner#ZERO} a singleton through XStream.
 */
final class ZeroConverter extends ModeConverter {

	ZeroConverter (final ZeroMode mode) {
		super(mode, mode.partitionerClass);
	}

}
