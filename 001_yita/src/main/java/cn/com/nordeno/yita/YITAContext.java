package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/** 
 * 
* <p>Description:     整体运行上下文环境,获取一些整体信息
 */
@InterfaceAudience.Public
public interface YITAContext {
	
	/**
	 * 获取从机
	 * @return 从机
	 */
	public YitaSlave getSlave();
	
	/**
	 * 获取工作流
	 * @return 工作流
	 */
	public Workflow getWorkflow();
	
	/**
	 * 获取流元
	 * @return 流元
	 */
	public Flowlet getFlowlet();
	
	/**
	 * 获取分区
	 * @return 分区
	 */
	public Partition getPartition();
	
}
