/*
 * Wraps a FlowletInfo array so it can be written as one JAXB root element, each entry as a
 * flowletInfo element.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FlowletInfos {

    private FlowletInfo[] flowletInfos;

    public FlowletInfos() { }

    private FlowletInfos(FlowletInfo[] flowletInfos) {
        this.flowletInfos = flowletInfos;
    }

    /**
     * Returns null for a null array instead of a wrapper holding null, and otherwise stores the
     * array by reference without copying it.
     */
    public static FlowletInfos wrap(FlowletInfo[] flowletInfos) {
        return flowletInfos == null ? null : new FlowletInfos(flowletInfos);
    }

    @XmlElement(name = "flowletInfo")
    public FlowletInfo[] getFlowletInfos() {
        return flowletInfos;
    }

    public void setFlowletInfos(FlowletInfo[] flowletInfos) {
        this.flowletInfos = flowletInfos;
    }
}
