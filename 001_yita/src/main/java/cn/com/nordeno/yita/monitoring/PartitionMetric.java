/*
 * Holds one partition's progress counters as a JAXB-bindable bean. A metric is built in one of two
 * ways: updateProgress sums the received, processed and sent counts that slave heartbeat reports
 * give for one flowlet and partition, or completed() makes a finished record that carries only a
 * duration. The no-argument constructor starts the counters at zero, and updateProgress only adds
 * to them, so calling it twice on the same instance counts the reports twice.
 */
package cn.com.nordeno.yita.monitoring;

import cn.com.nordeno.yita.heartbeat.HeartbeatReport;

import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PartitionMetric {
    private int id;
    private long receivedNum;
    private long processedNum;
    private long sentNum;
    private boolean processingComplete = false;
    /**
     * Both duration fields keep these placeholder values until set, and -1 marks a duration that
     * is not known.
     */
    private String duration = "undefined";
    private long durationMillis = -1;
    
    public PartitionMetric() {}
    
    public PartitionMetric(
    		int id, 
    		long receivedNum, 
    		long processedNum, 
    		long sentNum, 
    		boolean processingComplete, 
    		String duration, 
    		long durationMillis) {
    	this.id = id;
    	this.receivedNum = receivedNum;
    	this.processedNum = processedNum;
    	this.sentNum = sentNum;
    	this.processingComplete = processingComplete;
    	this.duration = duration;
    	this.durationMillis = durationMillis;
    }
    
    /**
     * Counts are -1 here rather than summed values; for example, completed(3, 1500) gives id 3,
     * complete true, durationMillis 1500 and the text Stats.formatDuration(1500) returns.
     */
    public static PartitionMetric completed(int partitionId, long durationMillis) {
    	return new PartitionMetric(partitionId, -1, -1, -1, true,
        		Stats.formatDuration(durationMillis), durationMillis);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public boolean isProcessingComplete() {
        return this.processingComplete;
    }

    public void setProcessingComplete(boolean processingComplete) {
        this.processingComplete = processingComplete;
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

    
    public void addReceivedNum(long receivedNum) {
        this.receivedNum += receivedNum;
    }

    public void addProcessedNum(long processedNum) {
        this.processedNum += processedNum;
    }

    public void addSentNum(long sentNum) {
        this.sentNum += sentNum;
    }

    /**
     * Adds this partition's counts from each slot whose report is non-null and whose workflow id
     * equals currentWorkflowId; other slots are skipped. The report arrays are indexed
     * [flowletIndex][partitionId], so both indexes must be in range for every matching report. One
     * matching report marked complete is enough to set processingComplete, and this method never
     * sets it back to false.
     */
    public void updateProgress(AtomicReferenceArray<HeartbeatReport> heartbeatReportFromSlaves, int currentWorkflowId, int flowletIndex, int partitionId) {
    	int length = heartbeatReportFromSlaves.length();
    	
    	for (int i = 0; i < length; i++) {
    		HeartbeatReport report = heartbeatReportFromSlaves.get(i);
    		if (report != null && report.getWorkflowId() == currentWorkflowId) {
    			addReceivedNum(report.getTotalReceivedKeys()[flowletIndex][partitionId]);
    			addProcessedNum(report.getTotalProcessedKeys()[flowletIndex][partitionId]);
    			addSentNum(report.getTotalSentKeys()[flowletIndex][partitionId]);
    			if (report.getIsProcessingComplete()[flowletIndex][partitionId]) {
    				setProcessingComplete(true);
    			}
    		}
    	}
        
    }

}
