/*
 * A JAXB-bindable error body that pairs a status code with a message; until it is set, statusCode
 * is 0 and message is null.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ResponseError {
	private int statusCode;
	private String message;

	public ResponseError() {}

	public ResponseError(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
