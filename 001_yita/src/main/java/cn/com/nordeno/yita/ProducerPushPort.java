/*
 * Push port that creates a key-value producer for each partition and carries two producer limits,
 * a timeout in milliseconds and a byte limit. Constructors that are not given limits use the
 * defaults. The public constructors use Flowlet as the owner type, with a null tag when none is
 * passed.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * YITA ProducerPushPort.
 */
@InterfaceAudience.Public
public abstract class ProducerPushPort<K, V> extends PushPort<K, V> {

    /**
     * The defaults are 2000 ms and 10 << 20 = 10,485,760 bytes (10 MiB).
     */
    public static final long DEFAULT_PRODUCE_TIMEOUT_MS = 2000;
    public static final long DEFAULT_PRODUCE_BYTE_LIMIT = (10 << 20);
    private long producerTimeoutMs;
    private long producerByteLimit;

    @InterfaceAudience.Private
    protected ProducerPushPort(Class<? extends Flowlet> ownerType, String tag, long producerTimeoutMilliseconds, long byteLimit) {
        super(ownerType, tag);
        this.producerTimeoutMs = producerTimeoutMilliseconds;
        this.producerByteLimit = byteLimit;
    }

    @InterfaceAudience.Private
    protected ProducerPushPort(Class<? extends Flowlet> ownerType, String tag) {
        this(ownerType, tag, DEFAULT_PRODUCE_TIMEOUT_MS, DEFAULT_PRODUCE_BYTE_LIMIT);
    }

    @InterfaceAudience.Private
    public ProducerPushPort(String tag, long producerTimeoutMilliseconds, long byteLimit) {
        this(Flowlet.class, tag, producerTimeoutMilliseconds, byteLimit);
    }

    @InterfaceAudience.Private
    public ProducerPushPort(long producerTimeoutMilliseconds, long byteLimit) {
        this(Flowlet.class, null, producerTimeoutMilliseconds, byteLimit);
    }

    public ProducerPushPort(String tag) {
        this(Flowlet.class, tag, DEFAULT_PRODUCE_TIMEOUT_MS, DEFAULT_PRODUCE_BYTE_LIMIT);
    }

    public ProducerPushPort() {
        this(Flowlet.class, null, DEFAULT_PRODUCE_TIMEOUT_MS, DEFAULT_PRODUCE_BYTE_LIMIT);
    }

    @InterfaceAudience.Private
    public long getProducerTimeoutMilliseconds() {
        return producerTimeoutMs;
    }

    /**
     * The setters store the value as given; no range is checked.
     */
    @InterfaceAudience.Private
    public void setProducerTimeoutMilliseconds(long milliseconds) {
        this.producerTimeoutMs = milliseconds;
    }

    @InterfaceAudience.Private
    public long getProducerByteLimit() {
        return producerByteLimit;
    }

    @InterfaceAudience.Private
    public void setProducerByteLimit(long byteLimit) {
        this.producerByteLimit = byteLimit;
    }

    /**
     * Called with the partition that the new producer will serve.
     */
    public abstract KeyValueProducer<K, V> newProducer(Partition partition);
}
