/*
 * Carries the reply to a registration, the application id and whether it succeeded, as JAXB
 * fields.
 */
package cn.com.nordeno.yita.monitoring;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * horn registration response
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HornRegistrationResponse {

    @XmlElement(name = "appId")
    public String appId;

    /**
     * Reads false until it is set.
     */
    @XmlElement(name = "success")
    public boolean success;

}
