package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Thrown when the master runtime dies
 */
@InterfaceAudience.Public
public class MasterRuntimeDeathException
    extends YitaLoggedException
{

}
