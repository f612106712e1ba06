/*
 * Wraps a Flushable as a scheduler task of type OTHER that flushes it once per run and returns 0,
 * turning an IOException into an unchecked YitaRuntimeException.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.YitaRuntimeException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.Flushable;
import java.io.IOException;

@InterfaceAudience.Private
public final class FlushTask extends FlowletTask {

    private final Flushable flushable;

    public FlushTask(final Flushable flushable) {
        super(ITask.Type.OTHER, null);
        if (flushable == null) {
            throw new NullPointerException();
        }
        this.flushable = flushable;
    }

    /**
     * The batch argument is ignored; the only work is the flush.
     */
    @Override
    public int runTask(CommitBatch unused) {
        try {
            flushable.flush();
        } catch (IOException ioe) {
            throw new YitaRuntimeException(ioe);
        }
        return 0;
    }
}
