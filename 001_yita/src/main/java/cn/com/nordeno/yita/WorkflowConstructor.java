/*
 * Prepares a workflow's flowlets before initialization. Each HDFS reader gets its own
 * single-partition block allocator, added to the workflow and linked to the reader by id. When
 * acks are enabled, initial flowlets become streaming heads using the workflow's ack settings, and
 * all other flowlets become followers.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.hdfs.HdfsResourceReader;
import cn.com.nordeno.yita.resource.hdfs.impl.HdfsBlockAllocator;

@InterfaceAudience.Private
public class WorkflowConstructor {
	
	private Workflow workflow;//工作流绑定

	public WorkflowConstructor(Workflow workflow) {
		this.workflow = workflow;
	}
	
	public void prepareWorkflow() {//工作流本身的构造
		// The loop walks a snapshot of the list, so allocators added inside it are not visited and
		// get no streaming role.
		for (Flowlet flowlet : workflow.getFlowlets()) {
			allocateHdfsBlocks(flowlet); //接收HDFS  为workflow设置HDFS提供的hdfsAllocator
			configureStreaming(flowlet);
		}
	}

	final void configureStreaming(Flowlet flowlet){
		boolean enableAck = workflow.isEnableAck();
		if(enableAck){
			if(flowlet.isInitial()){
				flowlet.setStreamingHead(workflow.getAckConfig().getAckConstraintTime(), workflow.getAckConfig().getStreamingFlushTime());
			}else{
				flowlet.setStreamingFollower(); 
			}
		}
	}
	
	private final void allocateHdfsBlocks(Flowlet flowlet){//为读取HDFS的Flowlet添加块分配器
		if(flowlet instanceof HdfsResourceReader){	//判断是否作业关系模型中的属性是否 读取HDFS文件
			HdfsResourceReader reader = (HdfsResourceReader)flowlet;
			HdfsBlockAllocator allocator = new HdfsBlockAllocator(reader);
			// One partition per allocator, whatever the workflow's default partition count is.
			allocator.setPartitionCount(1);
			workflow.add(allocator);
			reader.setHdfsAllocatorId(allocator.getId());
		}
		
	}
}
