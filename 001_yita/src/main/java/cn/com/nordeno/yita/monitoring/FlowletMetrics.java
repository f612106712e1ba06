/*
 * Wraps a FlowletMetric array so it can be written as one JAXB root element, each entry as a
 * flowletMetric element.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FlowletMetrics {

    private FlowletMetric[] flowletMetrics;

    public FlowletMetrics() { }

    private FlowletMetrics(FlowletMetric[] flowletMetrics) {
        this.flowletMetrics = flowletMetrics;
    }

    /**
     * A null array gives null rather than a wrapper around null; a non-null array is stored by
     * reference, not copied.
     */
    public static FlowletMetrics wrap(FlowletMetric[] flowletMetrics) {
        return flowletMetrics == null ? null : new FlowletMetrics(flowletMetrics);
    }

    @XmlElement(name = "flowletMetric")
    public FlowletMetric[] getFlowletMetrics() {
        return flowletMetrics;
    }

    public void setFlowletMetrics(FlowletMetric[] flowletMetrics) {
        this.flowletMetrics = flowletMetrics;
    }
}
