package cn.com.nordeno.yita.conf;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Thrown when a configuration resource cannot be found.
 */
@InterfaceAudience.Public
public class ResourceNotFoundException extends RuntimeException
{
    public ResourceNotFoundException(String message)
    {
        super(message);
    }
}
