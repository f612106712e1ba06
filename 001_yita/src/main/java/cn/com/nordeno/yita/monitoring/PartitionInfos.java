/*
 * Wraps an array of PartitionInfo in a JAXB root element so it can be marshalled as one document,
 * with each entry written as a partitionInfo element.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PartitionInfos {
	private PartitionInfo[] partitionInfos;
	
	public PartitionInfos() {}
	
	private PartitionInfos(PartitionInfo[] partitionInfos) {
		this.partitionInfos = partitionInfos;
	}
	
	/**
	 * A null array gives null, not a wrapper holding null.
	 */
	public static PartitionInfos wrap(PartitionInfo[] partitionInfos) {
		return partitionInfos == null ? null : new PartitionInfos(partitionInfos);
	}
	
	@XmlElement(name = "partitionInfo")
	public PartitionInfo[] getPartitionInfos() {
		return partitionInfos;
	}

	public void setPartitionInfos(PartitionInfo[] partitionInfos) {
		this.partitionInfos = partitionInfos;
	}
}
