/*
 * Serializes key/value records into one fixed-size byte array and logs each record's route
 * headers, start offset and key length in parallel growable arrays. writeKV appends a record and
 * rolls it back if the array overflowed. flush sorts record indices by destination flowlet,
 * partition, port and, where enabled, serialized key. It then copies each run of equal routes to a
 * connector stream that starts with a packet header, and resets. In streaming mode every record
 * also carries its own KV header in front.
 */
package cn.com.nordeno.yita.bin;

import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.IThread;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.bin.spi.OutputConnector;
import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.io.SerializationCache;
import cn.com.nordeno.yita.io.SerializedComparator;
import cn.com.nordeno.yita.io.SerializedOutputStream;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.runtime.messaging.MessageDispatcher;
import cn.com.nordeno.yita.util.GrowableIntArray;
import cn.com.nordeno.yita.util.GrowableShortArray;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

import net.jpountz.sorts.TimSorter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Record output buffer for a single thread. 
 * 1) write key/value from a single thread. 
 * 2) key/value sort/partition, write tuples to per-destination output streams
 */
@InterfaceAudience.Private
public final class IndexedOutputBuffer extends OutputStream {

	static final Logger LOG = LoggerFactory.getLogger(IndexedOutputBuffer.class);

	public static enum BinContentType {
		BATCH, STREAMING
	}

	final IThread thread;

	final SerializationCache serializationCache;

	final SerializedOutputStream serializedOutput;

	/**
	 * compareRecords reads three shorts per record at index*3: partition at +0, a value holding
	 * the flowlet ID at +1, and the port at +2, whose high byte selects the key serialization.
	 */
	final GrowableShortArray kvHeaders = new GrowableShortArray(5000); // [(flowletId + partitionID)||[portID + keyID||valueID]]

	/**
	 * Start position in buffer of each record, including its streaming header if any.
	 */
	final GrowableIntArray offsets = new GrowableIntArray(5000);

	/**
	 * Key length per record, measured from the record start, so in streaming mode it includes the
	 * KV header.
	 */
	final GrowableIntArray lengths = new GrowableIntArray(5000);

	/**
	 * Record indices that flush fills with 0..recordCount-1 and then permutes into sorted order.
	 */
	final GrowableIntArray sortIndex = new GrowableIntArray(5000);

	/**
	 * One bit per flowlet ID whose input is key-sorted, read by compareRecords to decide whether
	 * to compare keys.
	 */
	private final BitSet keySortingFlowlets;

	byte[] buffer = null;
	int writePos;
	/**
	 * Bytes requested since the last resetWriteCounter, counted even when they were dropped for
	 * lack of room.
	 */
	int writeCounter;

	/**
	 * Set when a write did not fit; the array overload then drops all later writes until
	 * resetWriteCounter clears it.
	 */
	boolean overflowed = false;

	OutputConnector connector;

	int recordCount;

	// for aggregation
	long realTimeFlushTimeMillis = -1;
	BufferedAggregator.ThreadBufferedAggregator aggregator;
	byte[] headerBuffer = new byte[12]; // long + int||int + int + int

	/**
	 * Byte length of the record with the highest index; flush needs it because that record has no
	 * following offset.
	 */
	int lastRecordLength;

	BinContentType contentType = BinContentType.BATCH;

	public IndexedOutputBuffer(BufferedAggregator.ThreadBufferedAggregator aggregator, long realTimeFlushTimeMillis, IThread thread,
			int size, OutputConnector outputConnector) {
		this(thread, size, outputConnector);
		this.realTimeFlushTimeMillis = realTimeFlushTimeMillis;
		this.aggregator = aggregator;
		this.contentType = BinContentType.STREAMING;
	}

	public IndexedOutputBuffer(IThread thread, int size, OutputConnector outputConnector) {
		// A size of 0 is accepted, but then every write overflows.
		if (thread == null || outputConnector == null) {
			throw new NullPointerException();
		}

		if (size < 0) {
			throw new IllegalArgumentException();
		}

		this.buffer = new byte[size];
		this.thread = thread;
		this.serializationCache = this.thread.getSerializationCache();
		this.connector = outputConnector;
		this.serializedOutput = new SerializedOutputStream(this, this.serializationCache);
		final Workflow workflow = thread.getWorkflow();
		this.keySortingFlowlets = new BitSet(workflow.getFlowletCount());

		for (Flowlet v : workflow) {
			if (v.isInputKeySortingEnabled()) {
				this.keySortingFlowlets.set(v.getId());
			}
		}
	}

	/**
	 * Only positions and logs are cleared; old bytes stay in buffer and are overwritten later.
	 */
	public void reset() {
		resetWriteCounter();
		writePos = 0;
		recordCount = 0;
		kvHeaders.reset();
		offsets.reset();
		lengths.reset();
		lastRecordLength = 0;

	}

	// write payload into output buffer, and log into header buffer
	public long writeKV(Object key, Object value, Route route) throws IOException {
		// Rollback point if the record does not fit.
		int startPos = writePos; // pos might be reverted
		boolean bufferFull = false;

		// on streaming, prefix each record with its KV header
		if (this.contentType == BinContentType.STREAMING) {
			headerBuffer = NetworkUtils.writeKVHeader(headerBuffer, route);
			serializedOutput.write(headerBuffer);
		}

		// output key
		if (key != null)// output key
			serializedOutput.write(key, key.getClass());
		else
			serializedOutput.write(key, NullReference.class);
		int keyLen = this.writePos - startPos;

		// output value
		if (value != null)// output value
			serializedOutput.write(value, value.getClass());
		else
			serializedOutput.write(value, NullReference.class);

		// On overflow the partial record is discarded and nothing is logged, so the arrays stay in
		// step with complete records only.
		if (getOverFlowed()) {
			writePos = startPos;
			bufferFull = true;
		} else {
			NetworkUtils.writeKVInfo(route, this.kvHeaders);
			offsets.write(startPos);
			lastRecordLength = writePos - startPos;
			lengths.write(keyLen);
			recordCount++;
		}

		// High 32 bits hold 1 if the record was dropped, low bits the bytes it needed; e.g. a
		// dropped 120-byte record returns (1L << 32) | 120 = 4294967416. The reset also clears
		// overflowed for the next record.
		return (long) ((bufferFull ? 1L : 0L) << 32) | resetWriteCounter();
	}

	public void write(int b) throws IOException {
		writeCounter += 1;
		if (writePos + 1 <= buffer.length) {
			buffer[writePos] = (byte) b;
			writePos++;
		} else
			overflowed = true;
	}

	public void write(byte[] b, int off, int len) {
		writeCounter += len;

		if (writePos + len <= buffer.length && !overflowed) {
			System.arraycopy(b, off, buffer, writePos, len);
			writePos += len;
		} else
			overflowed = true;
	}

	public boolean getOverFlowed() {
		return overflowed;
	}

	public int resetWriteCounter() {
		overflowed = false;
		int v = writeCounter;
		writeCounter = 0;
		return v;
	}

	@Override
	public void flush() throws IOException {
		// sort buffer
		if (recordCount > 0) {
			Route routeKey = new Route();
			sortIndex.reset();
			for (int i = 0; i < recordCount; i++)
				sortIndex.write(i);

			// Temporary slots are half the record count plus one, and IndexSorter sizes savedArray
			// to match.
			IndexSorter sorter = new IndexSorter(recordCount / 2 + 1);
			sorter.setArray(sortIndex.getArray());
			sorter.sort(0, recordCount);

			// Route of the currently open stream; a change in any of the five IDs closes that
			// stream and opens another, so each sorted run of equal routes goes out under one
			// packet header.
			int lastDestFlowletID = -1;
			int lastDestPartitionID = -1;
			int lastDestPortID = -1;
			int lastKeyID = -1;
			int lastValueID = -1;

			OutputStream stream = null;
			try {
			for (int i = 0; i < recordCount; i++) {
				int index = sortIndex.get(i);
				NetworkUtils.readKVInfo(index, routeKey, kvHeaders);

				int currDestFlowletID = routeKey.destFlowletID;
				int currDestPartitionID = routeKey.destPartitionID;
				int currDestPortID = routeKey.destPortID;
				int currKeyID = routeKey.keyID;
				int currValueID = routeKey.valueID;

				if (currDestFlowletID != lastDestFlowletID || currDestPartitionID != lastDestPartitionID
						|| currDestPortID != lastDestPortID || currKeyID != lastKeyID || currValueID != lastValueID) {
					if (stream != null) {
						// The field is nulled before close so the catch below does not close the
						// same stream a second time.
						OutputStream closing = stream;
						stream = null;
						closing.close();
					}
					try {
						stream = connector.getOutputStream(MessageDispatcher.MessageType.KV, thread.getID(), currDestFlowletID, currDestPartitionID);
						NetworkUtils.writePacketHeader(stream, routeKey, this.contentType);

						lastDestFlowletID = currDestFlowletID;
						lastDestPartitionID = currDestPartitionID;
						lastDestPortID = currDestPortID;
						lastKeyID = currKeyID;
						lastValueID = currValueID;

					} catch (RuntimeException e) {
						throw e;
					} catch (IOException e) {
						throw e;
					} catch (Exception e) {
						throw new FlushException(e);
					}
				}

				int offset = offsets.get(index);
				// The record with the highest index ends at lastRecordLength; every other record
				// ends at the next offset. E.g. offsets 0, 40, 95 with lastRecordLength 30 give
				// lengths 40, 55 and 30.
				if (index + 1 == recordCount)
					stream.write(buffer, offset, this.lastRecordLength);
				else {
					int length = offsets.get(index + 1) - offset;
					stream.write(buffer, offset, length);
				}
			}
			} catch (IOException e) {
				// The stream is closed quietly so the original IOException reaches the caller.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ignored) {
					}
				}
				throw e;
			}
			if (stream != null) {
				stream.close();
			}
		}
		// Reset happens only after a flush without errors; on failure the records stay buffered.
		reset();
	}

	final boolean isKeySortingEnabled(int flowletId) {
		return keySortingFlowlets.get(flowletId);
	}

	/**
	 * Sorts the int array of record indices; every comparison looks up the header data of the
	 * records those indices name.
	 */
	private final class IndexSorter extends TimSorter {
		int[] array = null;
		int[] savedArray = null;

		protected IndexSorter(int maxTempSlots) {
			super(maxTempSlots);
			savedArray = new int[maxTempSlots];
		}

		public void setArray(int[] array) {
			this.array = array;
		}

		/**
		 * Compares a saved entry from savedArray with an entry still in array.
		 */
		@Override
		protected int compareSaved(int i, int j) {
			return compareRecords(savedArray, i, array, j);
		}

		@Override
		protected void copy(int src, int dest) {
			array[dest] = array[src];
		}

		@Override
		protected void restore(int i, int j) {
			array[j] = savedArray[i];
		}

		@Override
		protected void saveAll(int start, int seg_size) {
			System.arraycopy(array, start, savedArray, 0, seg_size);
		}

		@Override
		protected int compare(int i, int j) {
			return compareRecords(array, i, array, j);
		}

		@Override
		protected void swap(int i, int j) {
			final int tmp = array[i];
			array[i] = array[j];
			array[j] = tmp;
		}

		/**
		 * Orders by the flowlet short, then partition, then port. On equal ports in a key-sorted
		 * flowlet, it orders by serialized key bytes.
		 */
		protected int compareRecords(int[] arrayA, int indexA, int[] arrayB, int indexB) {
			int rIndexA = arrayA[indexA];
			int rIndexB = arrayB[indexB];

			short rIndexFlowlet_A = kvHeaders.get(rIndexA * 3 + 1);
			short rIndexFlowlet_B = kvHeaders.get(rIndexB * 3 + 1);
			int deltaFlowletID = rIndexFlowlet_A - rIndexFlowlet_B;
			if (deltaFlowletID != 0)
				return deltaFlowletID;

			int deltaPartitionID = kvHeaders.get(rIndexA * 3) - kvHeaders.get(rIndexB * 3);
			if (deltaPartitionID != 0)
				return deltaPartitionID;

			short rIndexPort_A = kvHeaders.get(rIndexA * 3 + 2);
			short rIndexPort_B = kvHeaders.get(rIndexB * 3 + 2);
			int deltaPortID = rIndexPort_A - rIndexPort_B;

			if (deltaPortID == 0 && isKeySortingEnabled(NetworkUtils.extractFlowletID(rIndexFlowlet_A)))
				return compareValues(rIndexPort_A, deltaPortID, rIndexA, rIndexB);
			else
				return deltaPortID;
		}

		private final int compareValues(int rIndexPort_A, int deltaPortID, int rIndexA, int rIndexB) {
			// The high byte of the port short picks the comparator; with none found it returns
			// deltaPortID, which is 0 here, so the records tie.
			SerializedComparator serialization = serializationCache.getSerialization((byte) (rIndexPort_A >> 8) & 0xFF);
			if (serialization != null) {
				int headerSizeA = 0;
				int headerSizeB = 0;
				int offsetA = offsets.get(rIndexA);
				int offsetB = offsets.get(rIndexB);
				// In streaming mode each record's KV header is read from buffer and skipped, so
				// only the key bytes are compared.
				if (contentType == BinContentType.STREAMING) {
					headerSizeA = NetworkUtils.readKVHeaderSize(buffer, offsetA);
					headerSizeB = NetworkUtils.readKVHeaderSize(buffer, offsetB);
				}
				return serialization.compare(buffer, offsetA + headerSizeA, lengths.get(rIndexA) - headerSizeA, buffer, offsetB + headerSizeB,
						lengths.get(rIndexB) - headerSizeB);
			} else
				return deltaPortID;

		}
	}

	/**
	 * Wraps checked non-IO exceptions thrown while flush opens a stream.
	 */
	class FlushException extends IOException {

		FlushException(Throwable t) {
			super(t);
		}
	}
}
