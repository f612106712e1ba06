/*
 * Holds a flowlet's received, processed and sent counters, its finished flag and its duration,
 * serialized through JAXB. A metric is built whole by the full constructor, made for an already
 * completed flowlet through completed, or built up by calling updateProgress once per
 * PartitionMetric to sum partition counts into it.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FlowletMetric {

    private int id;
    private int partitionNum;
    private long receivedNum;
    private long processedNum;
    private long sentNum;
    /**
     * Starts true so that updateProgress can only clear it; after merging, it is still true only
     * if every merged partition reported its processing as complete.
     */
    private boolean finished = true;
    private String duration = "undefined";
    private long durationMillis = -1;

    /**
     * No-argument constructor for JAXB, which needs one to create instances while reading XML.
     */
    public FlowletMetric() { }

    public FlowletMetric(int id, int partitionNum, long receivedNum, long processedNum,
                         long sentNum, boolean finished, String duration, long durationMillis) {
        this.id = id;
        this.partitionNum = partitionNum;
        this.receivedNum = receivedNum;
        this.processedNum = processedNum;
        this.sentNum = sentNum;
        this.finished = finished;
        this.duration = duration;
        this.durationMillis = durationMillis;
    }

    /**
     * Sets all three counters to -1 and finished to true, and formats the given milliseconds into
     * the duration text through Stats.formatDuration.
     */
    public static FlowletMetric completed(int id, int partitionNum, long durationMillis) {
        return new FlowletMetric(id, partitionNum, -1, -1, -1, true,
                Stats.formatDuration(durationMillis), durationMillis);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPartitionNum() {
        return partitionNum;
    }

    public void setPartitionNum(int partitionNum) {
        this.partitionNum = partitionNum;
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

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    /**
     * Adds the partition's three counts to the running totals, so received 10 plus a partition's 5
     * gives 15, and clears finished when the partition is not complete; it never sets finished
     * back to true, and a null argument throws NullPointerException.
     */
    public void updateProgress(PartitionMetric partitionMetric) {
        addReceivedNum(partitionMetric.getReceivedNum());
        addProcessedNum(partitionMetric.getProcessedNum());
        addSentNum(partitionMetric.getSentNum());
        if (!partitionMetric.isProcessingComplete()) {
            setFinished(false);
        }
    }
}
