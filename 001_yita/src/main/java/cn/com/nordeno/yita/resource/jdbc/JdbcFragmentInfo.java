/*
 * Holds one query string as an immutable fragment description, which JdbcFramer creates once per
 * configured statement.
 */
package cn.com.nordeno.yita.resource.jdbc;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;

@InterfaceAudience.Public
public class JdbcFragmentInfo implements FragmentInfo {
	
	private final String queryStatement;
	
	@InterfaceAudience.Private
	public JdbcFragmentInfo (String queryStatement) {
		this.queryStatement = queryStatement;
	}
	@InterfaceAudience.Private
	public String getQueryStatement() {
		return queryStatement;
	}
}
