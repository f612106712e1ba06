/*
 * Provides the simulated message transport for the bin service. It owns the network thread,
 * creating a new one whenever a slave starts and shutting it down on stop. Each slave gets an
 * input connector that sets its receiver and listening state on the channel for its ID, and an
 * output connector whose streams send through the thread. The connectors read the networkThread
 * field when called, so they use whichever thread is current at that moment.
 */
package cn.com.nordeno.yita.sim.bin;

import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaForMaster;
import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.runtime.messaging.MessageDispatcher.MessageType;
import cn.com.nordeno.yita.bin.MessageReceiver;
import cn.com.nordeno.yita.bin.spi.BinServicesProvider;
import cn.com.nordeno.yita.bin.spi.InputConnector;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络模拟核心类
 */
@InterfaceAudience.Private
public class SimulationProvider extends BinServicesProvider {

	static final Logger LOG = LoggerFactory.getLogger(SimulationProvider.class);

	private final YitaForMaster yita;

	/**
	 * Null until start, replaced on each start, and cleared on stop.
	 */
	private NetworkThread networkThread = null;

	public SimulationProvider(){
		super();
		// The process-wide instance must be the master, since the network thread reports failures
		// to the master's main thread.
		YITA i = YITA.getInstance();
		if (!(i instanceof YitaForMaster)){
			throw new IllegalStateException(
					"current instance does not extend " + YitaForMaster.class.getName());
		}
		yita = (YitaForMaster) i;
	}

	@Override
	protected void stopProvider(){
		if (networkThread != null){
			networkThread.shutdown();
			networkThread = null;
		}
	}

	@Override
	protected void start(YitaSlave slave) {
		// Any earlier thread is shut down first, which drops its queued messages, so a provider
		// runs one network thread at a time.
		if (networkThread != null){
			networkThread.shutdown();
			networkThread = null;
		}
		networkThread = new NetworkThread(yita);
		networkThread.start();
	}

	@Override
	protected void stop(YitaSlave s) {
		if (networkThread != null){
			networkThread.shutdown();
			networkThread = null;
		}
	}

	@Override
	public InputConnector newInputConnector(final YitaSlave slave) throws Exception {
		return new InputConnector() {
			@Override
			public void open(MessageReceiver messageReceiver) throws Exception {
				// Bound by slave ID; an ID outside 0 to slaveCount throws
				// IllegalArgumentException.
				networkThread.setSlaveReceiver(slave.getID(), messageReceiver);
			}

            @Override
            public void close() throws Exception {
				// no-op
            }

            @Override
            public void startListening(int flowletID, int partitionID) {
                // Flowlet and partition are not used: listening is switched for the whole slave.
                networkThread.startListening(slave.getID());
            }

            @Override
            public void stopListening(int flowletID, int partitionID) {
                networkThread.stopListening(slave.getID());
            }
		};
	}

	@Override
    public OutputConnector newOutputConnector(final YitaSlave slave) throws Exception {
        return new OutputConnector() {
            @Override
            public void open() throws Exception {
                // no-op
            }

            @Override
            public void close() throws Exception {
                // no-op
            }

            @Override
            public OutputStream getOutputStream(MessageType messageType, int flowThreadID, int flowletID, int partitionID) throws Exception {
                // Creates a new stream on every call; if no network thread is running at that
                // moment, the stream constructor throws NullPointerException.
                return new SimulationOutputStream(slave, messageType, networkThread, flowletID, partitionID);
            }

        };
    }

}
