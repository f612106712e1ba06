/*
 * Wraps a list of AppInfo records in a JAXB root element with field access.
 */
package cn.com.nordeno.yita.monitoring;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * list of applications
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AppList {
    /**
     * Each list entry is written as its own repeated app element; the list is stored and returned
     * by reference.
     */
    @XmlElement(name = "app")
    private List<AppInfo> apps;

    public List<AppInfo> getApps() {
        return apps;
    }

    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
    }
}
