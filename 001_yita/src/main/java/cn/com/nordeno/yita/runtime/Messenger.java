package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.bin.MessagingException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Maps a bin id to its partition and flushes pending output; flush may throw MessagingException.
 */
@InterfaceAudience.Private
public interface Messenger {

    int partitionOf(int binId);

    void flush() throws MessagingException;

}
