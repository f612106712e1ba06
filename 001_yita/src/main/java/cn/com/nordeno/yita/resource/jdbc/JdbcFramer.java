/*
 * Splits JDBC work into fragments, wrapping each configured query string in a JdbcFragmentInfo.
 * The statement list is fixed at construction. getFragments rebuilds one shared list on every
 * call, so each call returns the same list object, and the next call overwrites its contents.
 * isCompatibleProvider limits this framer to JdbcReaderProvider and its subclasses.
 */
package cn.com.nordeno.yita.resource.jdbc;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.tuple.Tuple;
import cn.com.nordeno.yita.resource.tuple.TupleFramer;

import java.util.ArrayList;
import java.util.Collection;

@InterfaceAudience.Public
public class JdbcFramer implements TupleFramer {
	
	ArrayList<FragmentInfo> fragments = null;
	
	/** Query strings, each of which becomes one fragment. */
	ArrayList<String> statements = null;
	
	public JdbcFramer() {
		this(null);
	}
	
	public JdbcFramer(ArrayList<String> statements) {
		super();
		this.fragments = new ArrayList<FragmentInfo>();
		// A null list becomes an empty one, so getFragments then returns an empty collection
		// instead of failing.
		this.statements = statements != null ? statements : new ArrayList<String>();
	}
	
	@InterfaceAudience.Private
	@Override
	public Collection<FragmentInfo> getFragments(ReaderProvider<Tuple,?,?> readerProvider, RecordReader<ReaderProvider<Tuple,?,?>, ?, ?> reader) {
		// Clearing first stops repeated calls from piling up duplicates: two statements fetched
		// twice still yield two fragments, not four.
		fragments.clear();
		for (String statement : statements)
			fragments.add(new JdbcFragmentInfo(statement));
		return fragments;
	}
	@Override
	public boolean isCompatibleProvider(ReaderProvider<Tuple,?,?> readerProvider) {
		// Matches JdbcReaderProvider or any subclass of it; a null provider throws
		// NullPointerException from getClass.
		return JdbcReaderProvider.class.isAssignableFrom(readerProvider.getClass());
	}
	@InterfaceAudience.Private
	@Override
	public Class<? extends FragmentInfo> getFragmentInfoClass() {
		return JdbcFragmentInfo.class;
	}

}
