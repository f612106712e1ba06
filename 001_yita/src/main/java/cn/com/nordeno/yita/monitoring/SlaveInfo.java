/*
 * A JAXB-bindable pair of a slave's host and log URL. Field access makes the binder read and write
 * the two private fields directly, as host and logUrl elements, rather than through the getters.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SlaveInfo {

	@XmlElement(name = "host")
	private String host;

	@XmlElement(name = "logUrl")
	private String logUrl;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getLogUrl() {
		return logUrl;
	}

	public void setLogUrl(String logUrl) {
		this.logUrl = logUrl;
	}

}
