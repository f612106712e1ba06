/*
 * Gathers one application's AppInfo, its workflow stats and its slave and master nodes into a JAXB
 * root element with field access, so element names come from the field annotations.
 */
package cn.com.nordeno.yita.monitoring;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * statistic of application
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AppStats {
    /**
     * Package-private and assigned through setJob rather than a setter named after the field.
     */
    @XmlElement(name = "app")
    AppInfo app;
    @XmlElement(name = "workflow")
    private List<WorkflowStats> workflows;
    @XmlElement(name = "slaves")
    private List<SlaveInfo> slaves;
    @XmlElement(name = "master")
    private SlaveInfo master;

    public void setJob(AppInfo job) {
        this.app = job;
    }

    public AppInfo getApp() {
        return this.app;
    }

    public List<WorkflowStats> getWorkflows() {
        return workflows;
    }

    public void setWorkflows(List<WorkflowStats> workflows) {
        this.workflows = workflows;
    }

    public List<SlaveInfo> getSlaves() {
        return slaves;
    }

    /**
     * Copies the given collection into a new LinkedList, so later changes to the caller's
     * collection are not seen here; a null argument makes the LinkedList constructor throw
     * NullPointerException.
     */
    public void setSlaves(Collection<SlaveInfo> slaves) {
        this.slaves = new LinkedList<SlaveInfo>(slaves);
    }

    public SlaveInfo getMaster() {
        return master;
    }

    public void setMaster(SlaveInfo master) {
        this.master = master;
    }
}
