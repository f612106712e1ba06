/*
 * Lets a subclass supply a single produce method instead of a producer factory: newProducer wraps
 * that method in a KeyValueProducer that forwards each produce call back to this port.
 * Constructors chain to the four-argument form, filling in DEFAULT_PRODUCE_TIMEOUT_MS and
 * DEFAULT_PRODUCE_BYTE_LIMIT where a timeout or limit is omitted.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

@InterfaceAudience.Private
public abstract class TrivialProducerPushPort<K, V> extends ProducerPushPort<K, V> {

    protected TrivialProducerPushPort(Class<? extends Flowlet> ownableClass, String tag,
                                      long produceTimeoutMs, long produceByteLimit) {
        super(ownableClass, tag, produceTimeoutMs, produceByteLimit);
    }

    @InterfaceAudience.Private
    protected TrivialProducerPushPort(Class<? extends Flowlet> ownableClass, String tag) {
        this(ownableClass, tag, DEFAULT_PRODUCE_TIMEOUT_MS, DEFAULT_PRODUCE_BYTE_LIMIT);
    }

    @InterfaceAudience.Private
    public TrivialProducerPushPort(String tag, long produceTimeoutMs, long produceByteLimit) {
        this(Flowlet.class, tag, produceTimeoutMs, produceByteLimit);
    }

    @InterfaceAudience.Private
    public TrivialProducerPushPort(long produceTimeoutMs, long produceByteLimit) {
        this(Flowlet.class, null, produceTimeoutMs, produceByteLimit);
    }

    public TrivialProducerPushPort(String tag) {
        this(Flowlet.class, tag, DEFAULT_PRODUCE_TIMEOUT_MS, DEFAULT_PRODUCE_BYTE_LIMIT);
    }

    /**
     * Unlike the other constructors, this one implicitly calls the superclass no-argument
     * constructor rather than passing the defaults explicitly.
     */
    public TrivialProducerPushPort() {
    }

    public abstract KeyValueProducer.State produce(DedicatedFlow<K, V> flow) throws IOException;

    @Override
    public final KeyValueProducer<K, V> newProducer(Partition partition) {
        return new KeyValueProducer<K, V>() {

            @Override
            public State produce(DedicatedFlow<K, V> flow) throws IOException {
                return TrivialProducerPushPort.this.produce(flow);
            }
        };
    }
}
