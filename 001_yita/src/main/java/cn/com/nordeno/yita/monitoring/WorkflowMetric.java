/*
 * Running totals of received, processed and sent counts for one workflow, and whether it has
 * finished. Stats creates a fresh instance on each refresh and feeds it every flowlet's metric
 * through updateProgress. Finished workflows are instead represented by completed, whose counts
 * are -1.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WorkflowMetric {
    private int id;
    private int flowletNum;
    private long receivedNum;
    private long processedNum;
    private long sentNum;
    /**
     * Starts true, and any unfinished flowlet passed to updateProgress clears it. A workflow with
     * no flowlets therefore reads as finished.
     */
    private boolean finished = true;

    public WorkflowMetric(int id, int flowletNum, long receivedNum, long processedNum, long sentNum, boolean finished) {
        this.id = id;
        this.flowletNum = flowletNum;
        this.receivedNum = receivedNum;
        this.processedNum = processedNum;
        this.sentNum = sentNum;
        this.finished = finished;
    }

    public WorkflowMetric() {
    }

    /**
     * The value -1 in each count marks that counts are not kept once a workflow has completed.
     */
    public static WorkflowMetric completed(int id, int flowletNum) {
        return new WorkflowMetric(id, flowletNum, -1, -1, -1, true);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFlowletNum() {
        return flowletNum;
    }

    public void setFlowletNum(int flowletNum) {
        this.flowletNum = flowletNum;
    }

    public long getReceivedNum() {
        return receivedNum;
    }

    public void setReceivedNum(long receivedNum) {
        this.receivedNum = receivedNum;
    }

    public long getProcessedNum() {
        return processedNum;
    }

    public void setProcessedNum(long processedNum) {
        this.processedNum = processedNum;
    }

    public long getSentNum() {
        return sentNum;
    }

    public void setSentNum(long sentNum) {
        this.sentNum = sentNum;
    }

    public void addReceivedNum(long receivedNum) {
        this.receivedNum += receivedNum;
    }

    public void addProcessedNum(long processedNum) {
        this.processedNum += processedNum;
    }

    public void addSentNum(long sentNum) {
        this.sentNum += sentNum;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Adds the flowlet's three counts to the totals. The finished flag can only go from true to
     * false here. For example, flowlets reporting 10 and 5 received give 15 received.
     */
    public void updateProgress(FlowletMetric flowletMetric){
        addReceivedNum(flowletMetric.getReceivedNum());
        addProcessedNum(flowletMetric.getProcessedNum());
        addSentNum(flowletMetric.getSentNum());
        if (!flowletMetric.isFinished()) {
            setFinished(false);
        }
    }
}
