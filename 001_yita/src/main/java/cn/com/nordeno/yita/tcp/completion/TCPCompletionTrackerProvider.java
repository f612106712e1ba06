package cn.com.nordeno.yita.tcp.completion;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.completion.ControllerProxy;
import cn.com.nordeno.yita.completion.TrackingMatrix;
import cn.com.nordeno.yita.completion.spi.CompletionServicesProvider;
import cn.com.nordeno.yita.completion.spi.CompletionTracker;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.spi.annotations.YitaService;
import cn.com.nordeno.yita.tcp.TCPConnection;
import cn.com.nordeno.yita.tcp.TCPUtils;

import java.nio.ByteBuffer;

/**
 * Creates trackers that broadcast sent keys as completion messages over the shared TCPConnection
 * and store the ones received in the controller's tracking matrix.
 */
@InterfaceAudience.Private
public class TCPCompletionTrackerProvider extends CompletionServicesProvider {

    @YitaService.Inject
    public TCPConnection connection;

    @Override
    public CompletionTracker newCompletionTracker(YitaSlave slave) throws Exception {
        return new TCPCompletionTracker();
    }

    private final class TCPCompletionTracker implements CompletionTracker, TCPConnection.CompletionListener {
        private volatile ControllerProxy controller = null;
        private volatile TrackingMatrix trackingMatrix = null;

        @Override
        public void beginTracking(ControllerProxy proxy) throws Exception {
            trackingMatrix = proxy.getTrackingMatrix();
            controller = proxy;
            connection.addCompletionListener(this);
        }

        @Override
        public void stopTracking() throws Exception {
            connection.removeCompletionListener(this);
            controller = null;
        }

        /**
         * Every host receives the keys, this one included; the caller's buffer is left as it is.
         */
        @Override
        public void sendSentKeys(int srcFlowletID, int srcPartitionID, int dstFlowletID, ByteBuffer keys) throws Exception {
            connection.broadcast(TCPUtils.newCompletionMessage(srcFlowletID, srcPartitionID, dstFlowletID, keys.duplicate()));
        }

        @Override
        public ByteBuffer getSentKeys(int srcFlowletID, int srcPartitionID, int dstFlowletID) throws Exception {
            return trackingMatrix.get(ByteBuffer.class, srcFlowletID, srcPartitionID, dstFlowletID);
        }

        /**
         * The keys are stored before the controller is notified, so it finds them in the matrix.
         */
        @Override
        public boolean handleCompletionMessage(int srcFlowletID, int srcPartitionID, int dstFlowletID, ByteBuffer data) {
            ControllerProxy c = controller;
            if (c == null) {
                return false;
            }
            ByteBuffer keys = ByteBuffer.allocate(data.remaining());
            keys.put(data);
            keys.flip();
            trackingMatrix.set(keys, srcFlowletID, srcPartitionID, dstFlowletID);
            c.receivedSentKeys(dstFlowletID);
            return true;
        }
    }
}
