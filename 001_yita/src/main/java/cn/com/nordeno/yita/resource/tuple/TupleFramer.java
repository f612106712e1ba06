package cn.com.nordeno.yita.resource.tuple;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.ReaderProvider;

/**
 * Tuple specific extension of {@link Framer} to use the correct {@link TupleReader} on the Engine
 * side.
 */
@InterfaceAudience.Public
public interface TupleFramer extends Framer<ReaderProvider<Tuple, ?, ?>> {

}
