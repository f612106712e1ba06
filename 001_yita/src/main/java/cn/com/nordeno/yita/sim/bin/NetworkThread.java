/*
 * Simulates the network between slaves on one thread, with one queue-backed channel per slave ID.
 * send puts a message on the destination channel, and the run loop polls every channel in turn,
 * handing at most one message per channel per round to that slave's receiver. After an idle round
 * the thread sleeps, doubling the pause up to 2048 milliseconds. start and shutdown guard a
 * volatile running flag, and failures are passed to the master's main thread.
 */
package cn.com.nordeno.yita.sim.bin;

import cn.com.nordeno.yita.InstanceConfiguration;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaForMaster;
import cn.com.nordeno.yita.YitaRuntimeException;
import cn.com.nordeno.yita.bin.MessageReceiver;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.sim.SimulationConfig;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The thread that simulates the network
 */
@InterfaceAudience.Private
public final class NetworkThread extends Thread {

	public static final String NAME = "simnet";

	private static final Logger LOG = LoggerFactory.getLogger(NetworkThread.class);

	/**
	 * Has slaveCount + 1 entries, so valid slave IDs run from 0 to slaveCount inclusive.
	 */
	private final SlaveChannel[] slaveChannels;

	private final YITA yita;

	/**
	 * Set before the thread starts and cleared before it is interrupted. run loops only while it
	 * is true, and the catch blocks read it to tell a requested stop from an unexpected interrupt.
	 */
	private volatile boolean running = false;

	NetworkThread(final YitaForMaster yitaInstance){
        super(NAME);
		if (yitaInstance == null){
			throw new NullPointerException();
		}
		this.yita = yitaInstance;
		InstanceConfiguration config = yitaInstance.getInstanceConfiguration();
		if (!(config instanceof SimulationConfig)){
			throw new IllegalStateException(
					"current instance config does not extend " + SimulationConfig.class.getName());
		}
		// With slaveCount 3 the array holds 4 channels, for IDs 0 to 3.
		int count = ((SimulationConfig)config).slaveCount() + 1;
		slaveChannels = new SlaveChannel[count];
		for (int id = 0; id < count; ++id){
			slaveChannels[id] = new SlaveChannel(id);
		}
        setUncaughtExceptionHandler(new UncaughtExceptionHandler(){
            @Override
            public void uncaughtException(Thread thread, Throwable throwable){
                // Interrupts are how shutdown stops the thread, so they are not reported; any
                // other throwable goes to the master's main thread.
                if (!(throwable instanceof InterruptedException)){
                    LOG.debug("{}: propagating uncaught exception: {}", thread, throwable.getLocalizedMessage());
                    yitaInstance.throwToMasterMainThread(throwable);
                }
            }
        });
	}

    /**
     * 设置消息接收器
     */
    public final void setSlaveReceiver(int slaveID, MessageReceiver receiver){
        if (0 <= slaveID && slaveID < slaveChannels.length){
            slaveChannels[slaveID].setReceiver(receiver);
        } else {
            throw new IllegalArgumentException("invalid slave id: " + slaveID + " count: " + slaveChannels.length);
        }
    }

    @Override
    public void start(){
        // Double-checked on the volatile flag so that repeated calls start the thread only once,
        // since Thread.start throws if called twice.
        if (!running){
            synchronized (this){
                if (!running){
                    LOG.debug("Starting network thread...");
                    running = true;
                    super.start();
                }
            }
        }
    }

    public void shutdown(){
        if (running){
            synchronized (this){
                if (running) {
                    LOG.debug("Shutting down network thread...");
                    // Cleared before the interrupt so that run, when its sleep is interrupted,
                    // sees a requested stop and exits quietly.
                    running = false;
                    LOG.trace("Sending network thread interrupt...");
                    interrupt();
                    try {
                        LOG.trace("Joining network thread...");
                        // Waits for run to clear the channels. If the calling thread is
                        // interrupted while waiting, this is logged and swallowed.
                        join();
                    } catch (InterruptedException ie) {
                        LOG.debug("Caught interrupt from network thread join");
                    }
                }
            }
        }
    }

	@Override
	public void run() {
		try {
			LOG.debug("Network thread started.");
			// Idle sleep in milliseconds; reset to 1 as soon as any channel delivers a message.
			long backoff = 1;
			while (running) {
				boolean delivered = false;
				for (SlaveChannel channel : slaveChannels) {
					// The non-short-circuit or gives every channel its turn each round, even after
					// another channel has delivered.
					delivered |= channel.deliverNext();
				}
				if (delivered) {
					backoff = 1;
				} else {
					try {
						LOG.trace("Network thread sleeping {} milliseconds...", backoff);
						Thread.sleep(backoff);
					} catch (InterruptedException ignored) {
						// During shutdown an interrupt only ends the sleep and the loop then sees
						// running false; while still running, the interrupt is rethrown to the
						// outer handler.
						if (running) {
							throw ignored;
						}
					}
					// The pause goes 1, 2, 4 and so on up to 1024, then 2048, and stays at 2048
					// while the network stays idle.
					backoff = Math.min(backoff << 1, 2048);
				}
			}
			// Reached only on a normal stop: queued messages are dropped and receivers cleared.
			LOG.debug("Cleaning up receivers...");
			for (SlaveChannel channel : slaveChannels) {
				channel.reset();
			}
			LOG.debug("Network thread shutdown.");
		} catch (InterruptedException e) {
			// Same rule as inside the loop: an interrupt after shutdown is expected and dropped.
			if (running) {
				yita.throwToMasterMainThread(e);
			}
		} catch (final Throwable t) {
			// Any other failure ends the thread and goes to the master, including the
			// YitaRuntimeException that wraps a receiver's IOException.
			yita.throwToMasterMainThread(t);
		}
	}

    final void startListening(int slaveID) {
        slaveChannel(slaveID).startListening();
    }

    final void stopListening(int slaveID) {
        slaveChannel(slaveID).stopListening();
    }

	final void send(Bin bin) {
		// Sending before start or after shutdown throws; slaveChannel checks the destination ID.
		if (!running) {
			throw new IllegalStateException();
		} else {
			slaveChannel(bin.destSlaveID).enqueue(bin);
		}
	}

    private final SlaveChannel slaveChannel(int slaveID) {
        if (0 <= slaveID && slaveID < slaveChannels.length) {
            return slaveChannels[slaveID];
        }
        throw new IllegalArgumentException("invalid slave id: " + slaveID + " count: " + slaveChannels.length);
    }

	/**
	 * A slave-bound channel of data
	 */
	private final class SlaveChannel {

		/**
		 * A concurrent queue, because senders call enqueue from their own threads while the
		 * network thread polls.
		 */
		private final ConcurrentLinkedQueue<Bin> bins = new ConcurrentLinkedQueue<>();

		private final int slaveID;

		private volatile MessageReceiver receiver = null;

		/**
		 * Messages that arrive while this is false are logged and dropped, not queued.
		 */
		private volatile boolean listening = false;

		private SlaveChannel(int slaveID) {
			this.slaveID = slaveID;
		}

        private final void setReceiver(MessageReceiver messageReceiver) {
            LOG.debug("{}: setting message receiver: {}", this, messageReceiver);
            this.receiver = messageReceiver;
        }

        private final void startListening() {
            listening = true;
        }

        private final void stopListening() {
            listening = false;
        }

        private void enqueue(Bin bin) {
            if (bin == null) {
                throw new NullPointerException();
            } else if (!listening) {
                LOG.debug("{}: received bin while not listening: {}", this, bin);
            } else {
                LOG.debug("{}: enqueued: {}", this, bin);
                bins.offer(bin);
            }
        }

		private boolean deliverNext() {
			MessageReceiver messageReceiver = receiver;
			// With no receiver nothing is polled, so queued messages wait until a receiver is set.
			if (messageReceiver == null) {
				if (LOG.isDebugEnabled() && listening) {
					LOG.debug("{}: waiting for message receiver to be set...", this);
				}
				return false;
			}
			Bin bin = bins.poll();
			if (bin != null) {
				LOG.debug("{}: scheduling: {}", this, bin);
				try {
					// Runs on the network thread, so messages for every slave are delivered one at
					// a time on this thread; the message type is passed as its code.
					messageReceiver.receiveMessage(
							bin.messageType.getCode(),
							bin.data.trim(),
							bin.destFlowletID,
							bin.destPartitionID,
                            bin.sourceSlaveID);
				} catch (IOException e) {
					throw new YitaRuntimeException(e);
				}
				return true;
			}
			return false;
		}

        /**
         * Called only from run after the loop ends, on the network thread.
         */
        private void reset() {
            bins.clear();
            receiver = null;
        }

		@Override
		public String toString() {
			return SlaveChannel.class.getSimpleName() + ":" + slaveID;
		}

	}

}
