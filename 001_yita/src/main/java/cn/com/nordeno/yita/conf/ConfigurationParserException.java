package cn.com.nordeno.yita.conf;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Thrown when a configuration resource cannot be parsed.
 */
@InterfaceAudience.Public
public class ConfigurationParserException extends RuntimeException
{
    public ConfigurationParserException(String message)
    {
        super(message);
    }

    public ConfigurationParserException(Throwable cause)
    {
        super(cause);
    }
}
