package cn.com.nordeno.yita.partitioner;

/**
 * Keeps {@link Partitioner#VALUEHASH} a singleton through XStream.
 */
final class ValueHashConverter extends ModeConverter {

	ValueHashConverter (final ValueHashMode mode) {
		super(mode, mode.partitionerClass);
	}

}
