/*
 * Bundles one application's AppStats with three integer-keyed maps of workflow, flowlet and
 * partition details into a single JAXB root element. It holds no logic, so callers fill each part
 * through the setters, and any part left unset stays null.
 */
package cn.com.nordeno.yita.monitoring;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AppHistoryStats {
    private AppStats appStats;
    private Map<Integer, WorkflowInfo> workflowInfoMap;
    private Map<Integer, FlowletInfo[]> flowletInfosMap;
    /**
     * Each key maps to a two-dimensional array, one level deeper than the flowlet map; the setter
     * keeps the caller's map by reference.
     */
    private Map<Integer, PartitionInfo[][]> partitionInfosMap;

    public AppStats getAppStats() {
        return appStats;
    }

    public void setAppStats(AppStats appStats) {
        this.appStats = appStats;
    }

    public Map<Integer, WorkflowInfo> getWorkflowInfoMap() {
        return workflowInfoMap;
    }

    public void setWorkflowInfoMap(Map<Integer, WorkflowInfo> workflowInfoMap) {
        this.workflowInfoMap = workflowInfoMap;
    }

    public Map<Integer, FlowletInfo[]> getFlowletInfosMap() {
        return flowletInfosMap;
    }

    public void setFlowletInfosMap(Map<Integer, FlowletInfo[]> flowletInfosMap) {
        this.flowletInfosMap = flowletInfosMap;
    }

    public Map<Integer, PartitionInfo[][]> getPartitionInfosMap() {
        return partitionInfosMap;
    }

    public void setPartitionInfosMap(Map<Integer, PartitionInfo[][]> partitionInfosMap) {
        this.partitionInfosMap = partitionInfosMap;
    }
}
