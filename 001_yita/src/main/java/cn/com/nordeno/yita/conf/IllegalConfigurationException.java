package cn.com.nordeno.yita.conf;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Thrown when the configuration lacks a value that is required, or holds one that is not allowed.
 */
@InterfaceAudience.Public
public class IllegalConfigurationException extends RuntimeException
{
    public IllegalConfigurationException(String message)
    {
        super(message);
    }
}
