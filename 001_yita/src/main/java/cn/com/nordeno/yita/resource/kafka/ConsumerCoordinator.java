/*
 * Declares the calls a consumer coordinator must supply: begin, poll, emit, commit, close, and
 * acknowledgement handling keyed by partition id and offset.
 */
package cn.com.nordeno.yita.resource.kafka;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.tuple.Tuple;

import java.util.HashSet;

@InterfaceAudience.Private
public interface ConsumerCoordinator {
    void begin();

    boolean isInitialized();

    boolean readyCommit();

    void commit();

    boolean isWaitingEmpty();

    void poll();

    int emit(Tuple t);

    void close();

    void handleAckFinish(int partitionId, long offset);

    HashSet<Long> handleAckExpire(long expireTime);

    void sortFinishLists();
}
