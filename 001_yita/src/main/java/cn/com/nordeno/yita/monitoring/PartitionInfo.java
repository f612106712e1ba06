/*
 * JAXB-serialised record of one partition's ID and run time, with duration kept as text and in
 * milliseconds; the defaults "undefined" and -1 mark values not yet set.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PartitionInfo {
    private int partitionId;
    private String duration = "undefined";
    private long durationMillis = -1;

    /**
     * Through this getter and setter pair, the property and its XML element are named id.
     */
    public int getId() {
        return partitionId;
    }

    public void setId(final int partitionId) {
        this.partitionId = partitionId;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(final String duration) {
        this.duration = duration;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(final long durationMillis) {
        this.durationMillis = durationMillis;
    }

}
