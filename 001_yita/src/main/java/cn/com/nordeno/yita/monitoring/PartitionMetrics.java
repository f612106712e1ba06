/*
 * Wraps an array of PartitionMetric in a JAXB root element and writes each entry as a
 * partitionMetric element; wrap returns null for a null array instead of a wrapper.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PartitionMetrics {
	private PartitionMetric[] partitionMetrics;
	
	public PartitionMetrics() {}
	
	private PartitionMetrics(PartitionMetric[] partitionMetrics) {
		this.partitionMetrics = partitionMetrics;
	}
	
	public static PartitionMetrics wrap(PartitionMetric[] metrics) {
		return metrics == null ? null : new PartitionMetrics(metrics);
	}

	@XmlElement(name = "partitionMetric")
	public PartitionMetric[] getPartitionMetrics() {
		return partitionMetrics;
	}

	public void setPartitionMetrics(PartitionMetric[] partitionMetrics) {
		this.partitionMetrics = partitionMetrics;
	}
}
