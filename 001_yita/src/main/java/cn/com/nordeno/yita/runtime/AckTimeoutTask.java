/*
 * Removes timed-out acks from the flow of a Kafka reader partition. The reader's ack listener
 * returns the acks older than the workflow's ack constraint time, and the flow then drops them
 * from its pending acks.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.kafka.KafkaResourceReader;
import cn.com.nordeno.yita.resource.kafka.NewConsumerKafkaReaderProvider;

@InterfaceAudience.Private
public class AckTimeoutTask extends FlowletTask {

    public AckTimeoutTask(PartitionRuntime container){
        super(ITask.Type.ACK, "AckTimeoutTask", container , 2);
    }

    @Override
    protected int runTask(CommitBatch batch) throws YitaException,
            InterruptedException {
        // Only Kafka reader flowlets have the ack listener cast to below, so any other flowlet
        // makes the task fail with an unchecked exception before anything is expired.
        if(!(getPartition().getFlowlet() instanceof KafkaResourceReader)){
            throw new RuntimeException();
        }
        logger.error("Expire timeout acks for partition [{}]", getPartitionId());
        //忽略超时数据
        getPartitionHolder()
                .getFlowHandle()
                .removeAcked(((NewConsumerKafkaReaderProvider.KafkaAckListener)((ResourceReader.ResourceReaderPartition) getPartition()).getReader()).handleAckExpire(getPartition().getFlowlet().getWorkflow().getAckConfig().getAckConstraintTime()));
        return 0;
    }
}
