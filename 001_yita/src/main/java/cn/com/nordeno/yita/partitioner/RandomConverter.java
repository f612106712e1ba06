package cn.com.nordeno.yita.partitioner;

/**
 * Keeps {@link Partitioner#RANDOM} a singleton through XStream.
 */
final class RandomConverter extends ModeConverter {

	RandomConverter (final RandomMode mode) {
		super(mode, mode.partitionerClass);
	}

}
