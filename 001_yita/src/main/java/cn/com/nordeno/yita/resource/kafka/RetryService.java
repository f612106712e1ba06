/*
 * Tracks, per Kafka partition, which offsets are waiting to be retried and when each becomes due.
 * scheduleRetry stores the fail count and a System.nanoTime deadline. getRetryOffset picks the due
 * offset with the earliest deadline for the consumer to seek to, while isScheduled and isReady let
 * the emitter skip records whose retry is not yet due. remove hands back the fail count when a
 * retry is emitted, and initialize discards every schedule.
 */
package cn.com.nordeno.yita.resource.kafka;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.TimeInterval;

import java.util.HashMap;
import java.util.Map;

@InterfaceAudience.Private
public class RetryService {
    private final TimeInterval initialDelay;
    private final TimeInterval retryDelayPeriod;
    private final TimeInterval maxRetryDelay;
    /**
     * Indexed by Kafka partition number; each map goes from offset to its schedule.
     */
    private HashMap<Long, RetrySchedule>[] retrySchedules;

    /**
     * Schedules map offset to retry state per Kafka partition. The array is sized here and grown
     * by initialize.
     */
    @SuppressWarnings("unchecked")
    // This explicitly uses the HashMap constructor to avoid issues from Java type erasure
    public RetryService(int numTopicPartition, TimeInterval initialDelay, TimeInterval delayPeriod, TimeInterval maxDelay) {
        this.retrySchedules = new HashMap[numTopicPartition];
        this.initialDelay = initialDelay;
        this.retryDelayPeriod = delayPeriod;
        this.maxRetryDelay = maxDelay;
        initialize(numTopicPartition);
    }

    /**
     * Replaces every map, dropping all schedules. The array grows if numTopicPartition exceeds
     * its length.
     */
    public void initialize(int numTopicPartition){
        // The array only grows; when numTopicPartition is smaller, slots beyond it keep their old
        // maps.
        if (retrySchedules.length < numTopicPartition) {
            retrySchedules = new HashMap[numTopicPartition];
        }
        for (int i = 0; i < numTopicPartition; i++) {
            retrySchedules[i] = new HashMap<>();
        }
    }

    public boolean isScheduled(int tid, long offset) {
        return retrySchedules[tid].containsKey(offset);
    }

    public boolean isReady(int tid, long offset) {
        RetrySchedule schedule = retrySchedules[tid].get(offset);
        if(schedule != null) {
            return schedule.isDue();
        }
        return false;
    }

    public void scheduleRetry(int tid, long offset, int numFails) {
        // Scheduling an offset again replaces its schedule and restarts the delay from now.
        retrySchedules[tid].put(offset, new RetrySchedule(numFails));
    }

    public int remove(int tid, long offset) {
        RetrySchedule schedule = retrySchedules[tid].remove(offset);
        if(schedule!=null) {
            return schedule.numFails;
        }
        // -1 means the offset was not scheduled.
        return -1;
    }

    /**
     * Picks the due offset with the earliest scheduled retry time.
     * @return nextOffset to retry, or -1 if none is due
     */
    public long getRetryOffset(int tid) {
        // The threshold starts at now and drops to each due deadline found, so the result is the
        // minimum deadline among due entries whatever the map order. Example: deadlines of now
        // minus 5 and now minus 2 give the first one's offset.
        long schedRetryTime = System.nanoTime();
        long retryOffset = -1;
        for (Map.Entry<Long, RetrySchedule> entry : retrySchedules[tid].entrySet()) {
            if(entry.getValue().deadlineNanos <= schedRetryTime) {
                schedRetryTime = entry.getValue().deadlineNanos;
                retryOffset = entry.getKey();
            }
        }
        return retryOffset;
    }

    public String describeRetry(int tid, long offset) {
        RetrySchedule schedule = retrySchedules[tid].get(offset);
        if(schedule != null) {
            // Positive once the retry is due, negative while it is still waiting.
            long elapsed = System.nanoTime() - schedule.deadlineNanos;
            return "naosecond elapse:" + elapsed + ", numFails:" + schedule.numFails;
        }

        return "empty";
    }

    private class RetrySchedule {
        private int numFails;
        private long deadlineNanos;

        public RetrySchedule(int numFails) {
            this.numFails = numFails;
            // numFails is assigned first because computeDeadline reads it.
            this.deadlineNanos = computeDeadline();
        }

        public boolean isDue() {
            return deadlineNanos <= System.nanoTime();
        }

        private long computeDeadline() {
            final long curr = System.nanoTime() ;
            // The first failure waits initialDelay; later ones wait retryDelayPeriod's value
            // raised to numFails minus one, in its unit, capped at maxRetryDelay. Example: a
            // period of 2 seconds and numFails 3 gives 2 squared, 4 seconds, unless the cap is
            // lower.
            final long schedTime = curr + Math.min(numFails == 1
                    ? initialDelay.valueNanos()
                    : retryDelayPeriod.timeUnit().toNanos((long) Math.pow(retryDelayPeriod.value(),(numFails-1))),
                    maxRetryDelay.valueNanos());
            return schedTime;
        }
    }
}
