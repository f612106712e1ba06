package cn.com.nordeno.yita.runtime.sync;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * The barriers master and slaves pass together while a workflow runs. The one name of a phase is
 * read as barrier name, code and name alike.
 */
@InterfaceAudience.Private
public enum SyncPhase
{
	WORKFLOW_PREPARE,
	WORKFLOW_NETWORK_PREPARE,
	WORKFLOW_START,
	WORKFLOW_SHUTDOWN;

	public String getName()
	{
		return name();
	}

	public String getCode()
	{
		return name();
	}

	public String getBarrierName()
	{
		return name();
	}
}
