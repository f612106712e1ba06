package cn.com.nordeno.yita.resource.tuple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * {@link TupleRecordReader} (through {@link PartitionTupleRecordReader}) implementations consume
 * the contents of the source file or data stream as a set of <i>tuples</i>. A tuple is
 * nothing more than an array of named, typed data values comprising a row.
 * 
 * The Tuple class acts as a "wrapper" for getting and setting these typed data values. The methods
 * that get and set values for an index can be used for quick access if the structure of the Tuple
 * is known. The methods that get and set values by a string name provide flexible access, but due
 * to the additional processing of these methods (i.e. searches of the tuple names) calling these
 * methods repeatedly shouldn't be performed when possible.
 * 
 */
@InterfaceAudience.Public
public class Tuple {
	
	final static Logger logger = LoggerFactory.getLogger(Tuple.class);
	
	@InterfaceAudience.Private
	public Tuple() { 	
	}
	
	/**
	 * Returns the number of values in this Tuple
	 */
	@InterfaceAudience.Private
	public int count() {
		// Counts every entry, including ones put with a null name or a null value.
		return entries.size();
	}

	/**
	 * Resets this tuple clearing all of its values
	 */
	@InterfaceAudience.Private
	public void reset() {
		entries.clear();
	}

	/**
	 * Return the value from tuple at the specified location
	 * @param index is a number between 0 and {@link Tuple#count()} - 1.
	 */
	@InterfaceAudience.Private
	public Object get(final int index) {
		return index >= entries.size() ? null : entries.get(index).getValue();
	}

	/**
	 * Return the value from tuple with the specified name
	 */
	@InterfaceAudience.Private
	public Object get(final String name) {
		// Only the first entry with this name is found, and a null name never matches.
		final Entry entry = findEntry(name);		
		return entry == null ? null : entry.getValue();
	}
	
	/**
	 * Return the value from tuple at the specified location using the specified type.
	 * @param index is a number between 0 and {@link Tuple#count()} - 1.
	 */
	@InterfaceAudience.Private
	public <T> T get(final int index, Class<T> typeClass) throws ClassCastException {
		// Indexes at or past count() give null instead of throwing.
		return index < entries.size() && entries.get(index) != null ? 
				entries.get(index).cast(typeClass) : null;			
	}

	/**
	 * Return the value from tuple with the specified name using the specified type.
	 */
	@InterfaceAudience.Private
	public <T> T get(final String name, final Class<T> typeClass) throws ClassCastException {
		final Entry entry =	findEntry(name);
		return entry == null ? null : entry.cast(typeClass);
	}
	
	/**
	 * Return the type of the value from tuple at the specified location
	 * @param index is a number between 0 and {@link Tuple#count()} - 1.
	 */
	@InterfaceAudience.Private
	public Class<?> getClass(final int index) {
		// A null value stores a null type, so this also returns null for an index that holds null.
		return index < entries.size() && entries.get(index) != null ? 
				entries.get(index).getType() : null;
	}

	/**
	 * Return the type of the value from tuple with the specified name
	 */
	@InterfaceAudience.Private
	public Class<?> getClass(final String name) {
		final Entry entry = findEntry(name);
		return entry == null ? null : entry.getType();
	}
	
	/**
	 * Set the value with the specified name, adding it at the end of the tuple if no value
	 * has that name yet
	 */
	@InterfaceAudience.Private
	public void put(final String name, final Object value) {
        // Replaces the first entry with an equal name, with null matching null, so that entry
        // keeps its position. Otherwise the entry is appended. This is a linear scan on every
        // call.
        int i = 0;
        for (Entry entry : entries) {
            if ((name == null && entry.getName() == null) || (name != null && name.equals(entry.name))) {
                // Entries are immutable, so a new one replaces the old and its type is taken from
                // the new value.
                entries.set(i, new Entry(name, value));
                return;
            }
            i++;
        }
        entries.add(new Entry(name, value));
    }
	
	/**
	 * Update a value an index with no name; it must be between 0 and
	 * {@link Tuple#count()} - 1 or the next value; i.e. {@link Tuple#count()}
	 */
	@InterfaceAudience.Private
	public void put(final int index, final Object value) {
		put(index, null, value);
	}

	/**
	 * Update a value an index with its name; it must be between 0 and
	 * {@link Tuple#count()} - 1 or the next value; i.e. {@link Tuple#count()}
	 */
	@InterfaceAudience.Private
	public void put(final int index, final String name, final Object value) {
		// Negative indexes and indexes past count() are logged and ignored, leaving the tuple
		// unchanged. Example: with 3 entries, put(3, ...) appends and put(5, ...) does nothing.
		if (index >= 0 && index < entries.size()) {
			entries.set(index, new Entry(name, value));
		} else if (index == entries.size()) {
			entries.add(index, new Entry(name, value));
		} else {
			logger.error("Invalid index ({}) specified for Tuple put, valid indexes are 0-{}", index, entries.size()+1);
		}
	}
	
	/*
	 * Get utility which returns the Entry whose name matches the one
	 * passed in, otherwise it returns null.
	 */
	private Entry findEntry(final String name) {
		
		Entry entry = null;
		
		// A null name returns null here, even when an entry was put with a null name. Only
		// put(String, Object) matches null names.
		if (name != null) {
			for (Entry e : entries) {
				if (name.equals(e.getName())) {
					entry = e;
					break;
				}
			}
		}
		
		return entry;
	}

	/**
	 * Immutable name/value pair. The type is the value's runtime class, taken at construction, so
	 * it is null for a null value.
	 */
	private class Entry {

		private final Class<?> type;
		private final Object value;
		private final String name;

		public Entry(final String name, final Object value) {
			this.name = name;
			this.value = value;
			this.type = (value == null) ? null : value.getClass();
		}

		public String getName() {
			return this.name;
		}

		public Class<?> getType() {
			return this.type;
		}

		public Object getValue() {
			return this.value;
		}

		@SuppressWarnings("unchecked")
		public <T> T cast(Class<T> clazz) throws ClassCastException {
			if (this.value == null) {
				return null;
			}
			if (clazz.isAssignableFrom(this.type)) {
				return (T) this.value;
			}
			throw new ClassCastException("Incorrect class: Value" + this.type.getCanonicalName()
				+ "not assignable from " + clazz.getCanonicalName());					
		}
	}

	/**
	 * Insertion order is the index order used by the positional accessors.
	 */
	private List<Entry> entries = new ArrayList<Entry>();
	
}
