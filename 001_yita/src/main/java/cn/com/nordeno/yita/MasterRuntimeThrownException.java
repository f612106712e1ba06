package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Declares no constructor, so instances are built only through the no-argument constructor of
 * YitaLoggedException.
 */
@InterfaceAudience.Public
public class MasterRuntimeThrownException extends YitaLoggedException
{
}
