/*
 * Tags a push port's delivery behaviour with a PushPolicyType; each nested subclass fixes the tag
 * in its constructor, and the flush and streaming variants also carry a flush time in
 * milliseconds. RealTimeStreamingPolicy extends FlushPolicy, so it reports STREAMING while still
 * exposing getFlushTime. The base constructor is package-private, so only classes in this package
 * can subclass PushPolicy directly.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

/**
 * <h1> Push Port policy descriptor </h1>
 */
@InterfaceAudience.Public
public abstract class PushPolicy {

    @InterfaceAudience.Public
    public static enum PushPolicyType {

        NONE,
        BATCH,
        STREAMING,
        FLUSH
    }

    @InterfaceAudience.Public
    public static final class PassThrough extends PushPolicy {

        public PassThrough() {
            super(PushPolicyType.NONE);
        }
    }

    @InterfaceAudience.Public
    public static final class BatchPolicy extends PushPolicy {

        public BatchPolicy() {
            super(PushPolicyType.BATCH);
        }
    }

    @InterfaceAudience.Public
    public static class FlushPolicy extends PushPolicy {

        long flushTime;

        public FlushPolicy(long flushTimeMillis) {
            super(PushPolicyType.FLUSH);
            this.flushTime = flushTimeMillis;
        }

        /**
         * Lets RealTimeStreamingPolicy reuse the flush-time field while supplying its own
         * STREAMING tag instead of FLUSH.
         */
        private FlushPolicy(PushPolicyType policyType, long flushTimeMillis) {
            super(policyType);
            this.flushTime = flushTimeMillis;
        }

        public long getFlushTime() {
            return flushTime;
        }
    }

    @InterfaceAudience.Public
    public static class RealTimeStreamingPolicy<K, V> extends FlushPolicy {

        final long realTimeConstraint;

        public RealTimeStreamingPolicy(long realTimeConstraint, long flushTimeMillis) {
            super(PushPolicyType.STREAMING, flushTimeMillis);
            this.realTimeConstraint = realTimeConstraint;
        }

        /**
         * Empty hooks that do nothing here; the class is not final, so subclasses can override
         * complete and fail to react to each key and value.
         */
        public void complete(K key, V value, Flow flow) throws IOException {
        }

        public void fail(K key, V value, Flow flow) throws IOException {
        }

        public long getRealTimeConstraint() {
            return realTimeConstraint;
        }
    }

    final PushPolicyType policyType;

    PushPolicy(PushPolicyType policyType) {
        this.policyType = policyType;
    }

    public final PushPolicyType getPolicyType() {
        return policyType;
    }
}
