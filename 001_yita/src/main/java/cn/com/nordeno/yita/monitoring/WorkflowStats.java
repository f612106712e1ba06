/*
 * Start, end and duration of one workflow run, marshalled to XML field by field. Times are kept
 * both as a formatted string and as epoch milliseconds. Stats sets the start when the workflow
 * begins and the end when it ends. Stats also calls updateDuration on each job-stats query, and
 * updateDuration stops changing the duration once an end is set.
 */
package cn.com.nordeno.yita.monitoring;

import java.text.DateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/*
 * Contains information about the workflow of a job.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowStats {

    @XmlElement
    public int id;
    @XmlElement
    public String startTime = "";
    
    @XmlElement
    public String endTime = "";
    /*
     * Workflow Name
     */
    @XmlElement
    public String name = "";
    
    /*
     * Time when the current component was started.(Milliseconds)
     */
    @XmlElement
    public long startTimeEpoch;
    @XmlElement
    public long endTimeEpoch;

    /**
     * The same duration as durationMillis, formatted by Stats.formatDuration.
     */
    @XmlElement
    public String duration;
    @XmlElement
    public long durationMillis;
     /*
     * Number of Flowlets in this Workflow
     */
    @XmlElement
    public int flowlets;

  
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public long startTimeEpoch() {
        return startTimeEpoch;
    }

    public long getEndTimeEpoch() {
        return endTimeEpoch;
    }

    public void setStart(Date start) {
        startTime = DateFormat.getDateTimeInstance().format(start);
        startTimeEpoch = start.getTime();
    }

    /**
     * updateDuration must run before endTimeEpoch is set. Once endTimeEpoch is non-zero,
     * updateDuration would no longer record the final duration.
     */
    public void setEnd(Date start) {
        endTime = DateFormat.getDateTimeInstance().format(start);
        updateDuration(start.getTime());
        endTimeEpoch = start.getTime();
    }

    /**
     * Updates only while endTimeEpoch is zero, so the duration is frozen after setEnd. For
     * example, a start at 1000 and a current time of 61000 give 60000 ms, shown as "1 minutes 0
     * seconds".
     */
    public void updateDuration(long currentTime){
        if(endTimeEpoch == 0){
            durationMillis = currentTime - startTimeEpoch;
            duration = Stats.formatDuration(durationMillis);
        }
    }
}
