package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.bin.MessagingException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Gives a flowlet's scheduling priority and flushes pending output; flush may throw MessagingException.
 */
@InterfaceAudience.Private
public interface Messenger {

    int priorityOf(int flowletId);

    void flush() throws MessagingException;

}
