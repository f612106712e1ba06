/*
 * Framer type whose target is a reader provider of ResultBuffer records with any K and V.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.ReaderProvider;

@InterfaceAudience.Public
public interface ResultFramer
  extends Framer<ReaderProvider<ResultBuffer, ?, ?>> {
}
