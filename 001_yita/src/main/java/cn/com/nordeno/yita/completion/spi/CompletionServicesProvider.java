package cn.com.nordeno.yita.completion.spi;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.spi.YitaServiceProvider;

/**
 * CompletionServicesProvider is responsible for the creation of
 * CompletionTrackers used to communicate with a
 * ExecutionController to track the progress of workflows.
 */
@InterfaceAudience.Private
public abstract class CompletionServicesProvider extends YitaServiceProvider
{
    /**
     * Like the BinServicesProvider factories, this takes the hosting YitaSlave and may throw any
     * Exception.
     */
    public abstract CompletionTracker newCompletionTracker(YitaSlave slave) throws Exception;
}
