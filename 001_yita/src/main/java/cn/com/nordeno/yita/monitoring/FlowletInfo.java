/*
 * Describes one flowlet's static shape: its id, name and partition count, four int arrays of push
 * and pull dependencies and dependents, and a duration. It is a JAXB root element with default
 * access, so the private fields are reached through the getter and setter pairs.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FlowletInfo {

    private int id;
    private String name;
    private int partitionNum;
    private int[] pushDependencies;
    private int[] pushDependents;
    private int[] pullDependencies;
    private int[] pullDependents;
    /**
     * Until a setter runs, duration reads undefined and durationMillis reads -1, and these are the
     * values serialized for a flowlet whose timing was never set.
     */
    private String duration = "undefined";
    private long durationMillis = -1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    /**
     * Each int in the array is written as its own repeated pushDependency element; the three
     * getters below follow the same pattern under their own element names.
     */
    @XmlElement(name = "pushDependency")
    public int[] getPushDependencies() {
        return pushDependencies;
    }

    public void setPushDependencies(int[] pushDependencies) {
        this.pushDependencies = pushDependencies;
    }

    @XmlElement(name = "pushDependent")
    public int[] getPushDependents() {
        return pushDependents;
    }

    public void setPushDependents(int[] pushDependents) {
        this.pushDependents = pushDependents;
    }

    @XmlElement(name = "pullDependency")
    public int[] getPullDependencies() {
        return pullDependencies;
    }

    public void setPullDependencies(int[] pullDependencies) {
        this.pullDependencies = pullDependencies;
    }

    @XmlElement(name = "pullDependent")
    public int[] getPullDependents() {
        return pullDependents;
    }

    public void setPullDependents(int[] pullDependents) {
        this.pullDependents = pullDependents;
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
}
