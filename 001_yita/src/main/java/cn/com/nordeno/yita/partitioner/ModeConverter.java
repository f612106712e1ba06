package cn.com.nordeno.yita.partitioner;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Keeps a partitioner mode a singleton through XStream: nothing is written, and reading gives back
 * the mode it was registered with, so identity comparisons still hold.
 */
abstract class ModeConverter implements Converter {

	private final Partitioner	mode;

	private final Class<?>	partitionerClass;

	ModeConverter (final Partitioner mode, final Class<?> partitionerClass) {
		this.mode = mode;
		this.partitionerClass = partitionerClass;
	}

	@Override
	public boolean canConvert (final Class type) {
		return type == partitionerClass;
	}

	@Override
	public void marshal (final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
		// The element name alone identifies the mode.
	}

	@Override
	public Object unmarshal (final HierarchicalStreamReader reader, final UnmarshallingContext context) {
		return mode;
	}

}
