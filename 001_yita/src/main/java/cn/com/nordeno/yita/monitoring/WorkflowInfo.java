/*
 * Static description of one workflow: its id, name and flowlet count. Its id is -1 until set.
 * Stats builds one when a workflow starts and keeps it by id for later queries.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WorkflowInfo {
    private int id = -1;
    private String name ;
    private int flowletNum;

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

    public int getFlowletNum() {
        return flowletNum;
    }

    public void setFlowletNum(int flowletNum) {
        this.flowletNum = flowletNum;
    }
}
