/*
 * Carries heartbeats over the injected TCPConnection. Both connectors report through the shared
 * Reporter base. Its daemon timer sends the master a message that holds the slave ID and a
 * serialized HeartbeatReport. The master's connector also listens for these messages, decodes each
 * report and stores it in Stats under the sender's ID. The master must call startMasterConnection
 * before waitSlaveConnection, and each side stops its reporter and its connection separately.
 */
package cn.com.nordeno.yita.tcp.heartbeat;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.heartbeat.HeartbeatException;
import cn.com.nordeno.yita.heartbeat.HeartbeatReport;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatCommonConnector;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatMasterConnector;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatServicesProvider;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatSlaveConnector;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.monitoring.Stats;
import cn.com.nordeno.yita.spi.annotations.YitaService;
import cn.com.nordeno.yita.tcp.TCPConnection;
import cn.com.nordeno.yita.tcp.TCPException;
import cn.com.nordeno.yita.tcp.TCPUtils;
import cn.com.nordeno.yita.util.GrowableByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heartbeat over the shared TCPConnection: the master's connector opens the connection and waits
 * for every slave to join it, each slave's connector joins it, and every reporter sends a
 * HeartbeatReport to the master once a second, which the master keeps in its Stats.
 */
@InterfaceAudience.Private
public final class TCPHeartbeatProvider extends HeartbeatServicesProvider {

    static final Logger logger = LoggerFactory.getLogger(TCPHeartbeatProvider.class);

    /**
     * The period between reports in milliseconds; the first report goes out without delay.
     */
    static final long INTERVAL_MS = 1000L;

    @YitaService.Inject
    public TCPConnection connection;

    @Override
    public void initialize(Configuration conf) {
    }

    @Override
    public HeartbeatMasterConnector newMasterConnector() throws HeartbeatException {
        return new MasterConnector();
    }

    @Override
    public HeartbeatSlaveConnector newSlaveConnector() throws HeartbeatException {
        return new SlaveConnector();
    }

    /**
     * Sends a report for the given slave to the master at a fixed rate until stopped.
     */
    private class Reporter implements HeartbeatCommonConnector {
        private Timer timer = null;

        @Override
        public synchronized void startReportHeartbeat(final YitaSlave slave) throws HeartbeatException {
            // A daemon timer, so a running reporter does not keep the JVM from exiting.
            timer = new Timer("heartbeat", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Errors are caught and logged, because an exception escaping a TimerTask
                        // would end the timer's thread and every later report.
                        send(slave.getID(), HeartbeatReport.withoutWorkflowInfo());
                    } catch (IOException | RuntimeException e) {
                        logger.debug("{}: heartbeat not sent", slave, e);
                    }
                }
            }, 0L, INTERVAL_MS);
        }

        @Override
        public synchronized void stopReportHeartbeat() throws HeartbeatException {
            // Stopping twice, or before starting, does nothing.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        /** The message carries the sender's ID, then the report. */
        private void send(int slaveID, HeartbeatReport report) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                report.writeExternal(out);
            }
            GrowableByteArray data = TCPUtils.newHeartbeatByteArray();
            // The slave ID is written as INTEGER_BYTES bytes in ByteBuffer's default big-endian
            // order ahead of the report, the first int the receiver takes off as the sender's ID.
            data.write(ByteBuffer.allocate(TCPUtils.INTEGER_BYTES).putInt(slaveID).array(), 0, TCPUtils.INTEGER_BYTES);
            data.write(bytes.toByteArray(), 0, bytes.size());
            // Heartbeats always go to the master, even those from the master's own reporter.
            connection.sendToMaster(TCPUtils.newHeartbeatMessage(data));
        }
    }

    private final class MasterConnector extends Reporter implements HeartbeatMasterConnector, TCPConnection.HeartbeatListener {

        @Override
        public void startMasterConnection() throws HeartbeatException {
            // Registered before the connection starts, so heartbeats arriving as soon as it is up
            // reach this listener.
            connection.addHeartbeatListener(this);
            try {
                connection.startMasterConnection();
            } catch (TCPException e) {
                // TCP failures surface as HeartbeatException, the type the heartbeat interfaces
                // declare.
                throw new HeartbeatException(e);
            }
        }

        @Override
        public void waitSlaveConnection() throws HeartbeatException {
            try {
                connection.waitSlaveConnection();
            } catch (TCPException e) {
                throw new HeartbeatException(e);
            }
        }

        @Override
        public void stopMasterConnection() throws HeartbeatException {
            // The listener is removed before the connection stops; the reporter's timer is not
            // stopped here, since stopReportHeartbeat does that.
            connection.removeHeartbeatListener(this);
            connection.stopConnection();
        }

        @Override
        public boolean handleHeartbeatMessage(int srcSlaveID, ByteBuffer data) throws IOException {
            // The receiver has already read the slave ID off the front, so the buffer holds only
            // the serialized report.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            HeartbeatReport report = new HeartbeatReport();
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                report.readExternal(in);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            logger.trace("heartbeat from slave {}", srcSlaveID);
            // The report is stored under the sender's ID, and true is returned for every report
            // decoded.
            Stats.getInstance().updateHeartbeat(srcSlaveID, report);
            return true;
        }
    }

    private final class SlaveConnector extends Reporter implements HeartbeatSlaveConnector {

        @Override
        public void startSlaveConnection() throws HeartbeatException {
            try {
                connection.startSlaveConnection();
            } catch (TCPException e) {
                throw new HeartbeatException(e);
            }
        }

        @Override
        public void stopSlaveConnection() throws HeartbeatException {
            // Unlike the master, the slave registers no listener, so only the connection is
            // stopped.
            connection.stopConnection();
        }
    }
}
