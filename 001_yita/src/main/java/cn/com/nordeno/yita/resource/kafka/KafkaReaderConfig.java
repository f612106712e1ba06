package cn.com.nordeno.yita.resource.kafka;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.TimeInterval;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

@InterfaceAudience.Public
public class KafkaReaderConfig {
    public static final String REQUIRED_CONNECT_PROP = "bootstrap.servers";
    public static final String REQUIRED_GROUP_PROP = "group.id";

    public static final String DEFAULT_REQUEST_TIMEOUT_PROP = "request.timeout.ms";
    public static final String DEFAULT_REQUEST_TIMEOUT_VALUE = "60000";

    public static final String DEFAULT_OFFSET_RESET_PROP = "auto.offset.reset";
    public static final String DEFAULT_OFFSET_RESET_VALUE = "latest";

    public static final String DEFAULT_HEARTBEAT_INTERVAL_PROP = "heartbeat.interval.ms";
    public static final String DEFAULT_HEARTBEAT_INTERVAL_VALUE = "20000";

    public static final String DEFAULT_SESSION_TIMEOUT_PROP = "session.timeout.ms";
    public static final String DEFAULT_SESSION_TIMEOUT_VALUE = "30000";
    /**
     * Applied only to keys the caller left unset.
     */
    private static final Properties defaultProperties = new Properties();

    static {
        defaultProperties.setProperty(DEFAULT_REQUEST_TIMEOUT_PROP, DEFAULT_REQUEST_TIMEOUT_VALUE);
        defaultProperties.setProperty(DEFAULT_OFFSET_RESET_PROP, DEFAULT_OFFSET_RESET_VALUE);
        // Client auto-commit is off by default, so offsets are committed only when code commits
        // them.
        defaultProperties.setProperty("enable.auto.commit", "false");
        defaultProperties.setProperty(DEFAULT_HEARTBEAT_INTERVAL_PROP, DEFAULT_HEARTBEAT_INTERVAL_VALUE);
        defaultProperties.setProperty(DEFAULT_SESSION_TIMEOUT_PROP, DEFAULT_SESSION_TIMEOUT_VALUE);
    }

    private FirstPollOffsetStrategy firstPollOffsetStrategy;
    private TimeInterval retryDelayPeriod;
    private TimeInterval maxRetryDelayPeriod;
    private TimeInterval initialDelay;
    private int maxRetries;
    private long sessionTimeout;
    private boolean autoAssignment;
    private long pollTimeout;
    private long commitInterval;

    private Properties kafkaProperties;

    /**
     * The given Properties object is filled with defaults in place. A null object skips the
     * defaults.
     */
    public KafkaReaderConfig(Properties props) {
        this.kafkaProperties = props;
        firstPollOffsetStrategy = FirstPollOffsetStrategy.UNCOMMITTED_EARLIEST;
        retryDelayPeriod = TimeInterval.milliSeconds(2);
        maxRetryDelayPeriod = TimeInterval.seconds(10);
        initialDelay = TimeInterval.milliSeconds(500);
        autoAssignment = false;
        maxRetries = 0;
        // sessionTimeout has no setter here and is separate from the session.timeout.ms default of
        // 30000.
        sessionTimeout = 10000;
        pollTimeout = 2000;
        commitInterval = 15000;

        applyDefaultProperties(defaultProperties);
    }

    public FirstPollOffsetStrategy getFirstPollOffsetStrategy() {
        return firstPollOffsetStrategy;
    }

    public void setFirstPollOffsetStrategy(FirstPollOffsetStrategy firstPollOffsetStrategy) {
        this.firstPollOffsetStrategy = firstPollOffsetStrategy;
    }

    public void setInitialDelay(long delayPeriod, TimeUnit delayTimeUnit) {
        // Negative values are ignored and keep the previous interval, while zero is accepted. The
        // other setters below follow the same rule.
        if (delayPeriod >= 0)
            initialDelay = new TimeInterval(delayPeriod,delayTimeUnit);
    }

    public TimeInterval getInitialDelay() { return initialDelay; }

    public void setRetryDelayPeriod(long delayPeriod, TimeUnit delayTimeUnit) {
        if (delayPeriod >= 0) {
            retryDelayPeriod = new TimeInterval(delayPeriod, delayTimeUnit);
        }
    }

    public TimeInterval getRetryDelayPeriod() {
        return retryDelayPeriod;
    }

    public void setMaxRetryDelayPeriod(long maxRetryDelay, TimeUnit delayTimeUnit) {
        if (maxRetryDelay >= 0)
            maxRetryDelayPeriod = new TimeInterval(maxRetryDelay, delayTimeUnit);
    }

    public TimeInterval getMaxRetryDelayPeriod() {
        return maxRetryDelayPeriod;
    }

    public boolean isAutoAssignment() {
        return autoAssignment;
    }

    public void setAutoAssignment(boolean autoAssignment) {
        this.autoAssignment = autoAssignment;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int retries) {
        if (retries >= 0)
            this.maxRetries = retries;
    }

    public long getPollTimeout() {
        return pollTimeout;
    }

    public void setPollTimeout(long pollTimeoutMs) {
        if (pollTimeoutMs >= 0)
            this.pollTimeout = pollTimeoutMs;
    }

    public long getCommitInterval() {
        return commitInterval;
    }

    public void setCommitInterval(long commitInterval) {
        if (commitInterval >= 0)
            this.commitInterval = commitInterval;
    }

    private void applyDefaultProperties(Properties defaultProps) {
        if (kafkaProperties != null) {
            for (Object propKey : defaultProps.keySet()) {
                if (!kafkaProperties.containsKey(propKey)) {
                    kafkaProperties.put(propKey, defaultProps.get(propKey));
                }
            }
        }
    }

    public Properties getKafkaProperties() {
        return kafkaProperties;
    }

    /**
     * The new object is filled with defaults in place. If null is passed, it stays null and
     * addKafkaProperties would throw NullPointerException.
     */
    public void setKafkaProperties(Properties props) {
        this.kafkaProperties = props;
        applyDefaultProperties(defaultProperties);
    }

    /**
     * Directly set a single Kafka property to the requested value
     *
     * @param key Kafka property name
     * @param val String value for Kafka property name
     */
    public void addKafkaProperties(String key, String val) {
        // Overwrites any existing value, including a default applied earlier.
        this.kafkaProperties.setProperty(key, val);
    }

    /**
     * First poll offset strategy EARLIEST will use `auto.offset.reset` earliest to consume
     * the oldest offset, ignoring where the consumer group last read.
     * <p>
     * LATEST will use `auto.offset.reset` latest again ignoring where the consumer group last
     * read, only consuming newly acquired kafka messages.
     * <p>
     * Unlike EARLIEST & LATEST, UNCOMMITTED_EARLIEST will fetch from the point the last read
     * was recorded from the consumer group. If consumer group doesn't exist,
     * then `auto.offset.reset` earliest will apply. This is the default.
     * <p>
     * UNCOMMITTED_LATEST is similar to UNCOMMITTED_EARLIEST except that `auto.offset.reset`
     * latest applies when no consumer group exists.
     */
    @InterfaceAudience.Public
    public static enum FirstPollOffsetStrategy {EARLIEST, LATEST, UNCOMMITTED_EARLIEST, UNCOMMITTED_LATEST}
}
