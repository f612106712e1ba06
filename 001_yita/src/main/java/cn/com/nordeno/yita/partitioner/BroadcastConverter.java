package cn.com.nordeno.yita.partitioner;

/**
 * Keeps {@link Partitioner#BROADCAST} a singleton through XStream.
 */
final class BroadcastConverter extends ModeConverter {

	BroadcastConverter (final BroadcastMode mode) {
		super(mode, mode.partitionerClass);
	}

}
