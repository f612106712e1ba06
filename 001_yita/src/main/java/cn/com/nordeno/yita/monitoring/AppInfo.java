/*
 * Describes one application run as a JAXB record whose public fields are serialized directly,
 * because field access is chosen, so the getters play no part in the XML. String fields start
 * empty rather than null, except duration, and ipcHost and ipcPort feed the control URLs that
 * ControlIpc builds.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * App info.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class AppInfo implements Comparable<AppInfo> {
    @XmlElement
    public String startTime = "";
    @XmlElement
    public String endTime = "";
    @XmlElement
    public String currentTime = "";
    @XmlElement
    public String name = "";
    @XmlElement
    public String id = "";
    @XmlElement
    public String uid = "";
    @XmlElement
    public String status = "";
    @XmlElement
    public String url = "";
    @XmlElement
    public long startTimeEpoch;
    @XmlElement
    public long endTimeEpoch;
    @XmlElement
    public long currentTimeEpoch;
    @XmlElement
    public String duration;
    @XmlElement
    public long durationMillis;
    @XmlElement
    public String message = "";
    @XmlElement
    public String ipcHost = "";
    @XmlElement
    public int ipcPort = -1;

    public String getUid() {
        return uid;
    }

    public String getId() {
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

    public String getCurrentTime() {
        return currentTime;
    }

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }

    public long startTimeEpoch() {
        return startTimeEpoch;
    }

    public long getEndTimeEpoch() {
        return endTimeEpoch;
    }

    public long getCurrentTimeEpoch() {
        return currentTimeEpoch;
    }

    /**
     * Sorts by start time in descending order: with this.startTimeEpoch 200 and o.startTimeEpoch
     * 100 the first test holds and -1 is returned, so the later-started run comes first; equal
     * starts give 0.
     */
    @Override
    public int compareTo(AppInfo o) {
        if (o.startTimeEpoch < this.startTimeEpoch) {
            return -1;
        }
        return (o.startTimeEpoch == this.startTimeEpoch) ? 0 : 1;
    }

    public String getIpcHost() {
        return ipcHost;
    }

    public int getIpcPort() {
        return ipcPort;
    }

    /**
     * Acts only while endTimeEpoch is still 0: it subtracts startTimeEpoch from the argument,
     * stores the difference in durationMillis and formats it through Stats.formatDuration, so a
     * run with a recorded end keeps its existing duration.
     */
    public void updateDuration(long endTimeInEpochSeconds) {
        if (endTimeEpoch == 0) {
            durationMillis = (endTimeInEpochSeconds - startTimeEpoch);
            duration = Stats.formatDuration(durationMillis);
        }
    }
}
