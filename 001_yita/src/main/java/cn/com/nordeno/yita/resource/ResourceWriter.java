/*
 * Sends every record that arrives on its single input slot to a resource. The constructor checks
 * that the writer provider and the record writer accept each other. Each partition then creates
 * its own partition writer from the provider and its own partition record writer from the record
 * writer. An incoming record goes to the partition record writer's consume, and a positive result
 * triggers a write into the partition writer. Each partition's state opens both writers on the
 * first BIN or PRODUCER task, and flushes and closes them on complete.
 */
package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.FlowType;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.ITask;
import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.PartitionState;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.partitioner.IdentityPartitioner;
import cn.com.nordeno.yita.partitioner.Partitioner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 资源写入器流节点。所有数据都写入到资源中
 *
 */
@InterfaceAudience.Public
public class ResourceWriter<K, V> extends Flowlet {

	/**
	 * 写入器流口默认名称（DEFAULT_INPUT_TAG="in"）
	 */
	public static final String DEFAULT_INPUT_TAG = "in";

	/**
	 * 默认分区实现
	 */
	private static final Partitioner defaultPartitioner = new IdentityPartitioner();

	/**
	 * These two are shared by every partition, and each partition asks them for its own
	 * per-partition objects when it is created.
	 */
	final WriterProvider<?, K, V> writerProvider;
	final RecordWriter<?, K, V> recordWriter;

	final InputSlot input;

	/**
	 * 构造方法
	 */
	@InterfaceAudience.Private
	protected <T> ResourceWriter(String name, WriterProvider<T, K, V> writerProvider,
			RecordWriter<T, K, V> recordWriter) {
		super(name);
		if (writerProvider == null || recordWriter == null) {
			throw new IllegalArgumentException("A WriterProvider and RecordWriter must be specified");
		}
		// Compatibility is checked from both sides, so either object can reject the pairing. The
		// unchecked casts in writeRecords and flushWriter rely on these checks having passed.
		if (!writerProvider.isCompatibleRecordWriter(recordWriter)) {
			throw new IllegalArgumentException(writerProvider + " incompatible with " + recordWriter);
		}
		if (!recordWriter.isCompatibleWriterProvider(writerProvider)) {
			throw new IllegalArgumentException(recordWriter + " incompatible with " + writerProvider);
		}
		this.writerProvider = writerProvider;
		this.recordWriter = recordWriter;
		// The slot returned by add is kept so that in() and accept can use it.
		this.input = add(new InputSlot(DEFAULT_INPUT_TAG));
	}

	/**
	 * 构造方法
	 */
	public <T> ResourceWriter(WriterProvider<T, K, V> writerProvider, RecordWriter<T, K, V> recordWriter) {
		this("ResourceWriter", writerProvider, recordWriter);
	}

	protected WriterProvider<?, K, V> getProvider() {
		return this.writerProvider;
	}

	protected RecordWriter<?, K, V> getConsumer() {
		return this.recordWriter;
	}

	public PushSlot<K, V> in() {
		return this.input;
	}

	@Override
	protected final Partition newPartition(int pNum) {
		return new ResourceWriterPartition(this, pNum);
	}

	@Override
	protected final void initialize() {
		super.initialize();
		// The superclass is initialized before the provider, and the same order holds in prepare.
		this.writerProvider.initialize(this);
	}

	@Override
	protected void prepare(List<Partition> partitions) {
		super.prepare(partitions);
		this.writerProvider.prepare(this, partitions);
	}

	@Override
	protected void cleanup(List<Partition> partitions) {
		this.writerProvider.cleanup();
	}

	@Override
	public Partitioner getDefaultPartitioner() {
		return defaultPartitioner;
	}

	@Override
	public FlowType getDefaultFlowType() {
		return FlowType.LOCAL;
	}

	/**
	 * 写入器输入流口。继承自{@linkplain PushSlot}，用来接收上游分区输出的数据
	 */
	private final class InputSlot extends PushSlot<K, V> {
		InputSlot(String name) {
			super(name);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void accept(K key, V value, Flow f) throws IOException {
			// The cast relies on every flow that reaches this slot belonging to one of this
			// writer's partitions. The assert only checks this when assertions are enabled.
			assert f.getPartition() instanceof ResourceWriter.ResourceWriterPartition;
			final ResourceWriterPartition rwPartition = (ResourceWriterPartition) f.getPartition();

			// A positive count from consume triggers a write of the partition record writer's
			// output into the partition writer. A result of zero or less writes nothing at this
			// call.
			if (rwPartition.getConsumer().consume(key, value) > 0) {
				writeRecords(rwPartition.getConsumer(), rwPartition.getWriter());
			}
		}

		/**
		 * This generic helper binds the wildcard type to T so that the partition writer can be
		 * cast to the record writer's element type.
		 */
		private final <T> void writeRecords(PartitionRecordWriter<T, K, V> pWriter, PartitionWriter<?, K, V> writer)
				throws IOException {
			pWriter.write((PartitionWriter<T, K, V>) writer);
		}
	}


	@SuppressWarnings("unchecked")
	@InterfaceAudience.Private
	public class ResourceWriterPartition extends Partition {
		private final PartitionWriter<?, K, V> partitionWriter;
		private final PartitionRecordWriter<?, K, V> partitionRecordWriter;

		public ResourceWriterPartition(Flowlet resourceWriter, int pNum) {
			super(resourceWriter, pNum);
			// Both per-partition objects are assigned before the state is installed, so the
			// state's callbacks always see them.
			this.partitionWriter = writerProvider.newPartitionWriter(this);
			this.partitionRecordWriter = recordWriter.newPartitionRecordWriter();
			getState().nextState(new ResourceWriterState());
		}

		protected PartitionWriter<?, K, V> getWriter() {
			return partitionWriter;
		}

		protected PartitionRecordWriter<?, K, V> getConsumer() {
			return partitionRecordWriter;
		}

		final <T> void flushWriter(PartitionRecordWriter<T, K, V> pWriter, PartitionWriter<?, K, V> writer)
				throws IOException {
			pWriter.flush((PartitionWriter<T, K, V>) writer);
		}

		@InterfaceAudience.Private
		public class ResourceWriterState extends PartitionState {

			/**
			 * This flag makes opening happen at most once and closing happen at most once per
			 * opening, even when task callbacks run concurrently.
			 */
			private final AtomicBoolean opened = new AtomicBoolean(false);

			@Override
			public void taskBegin(Context context, ITask task) {
				// Only BIN and PRODUCER tasks open the writers; other task types begin without
				// opening them.
				if (acceptsTask(task)) {
					openWriters();
				}
			}

			@Override
			public Transition taskComplete(Context context, ITask task) {
				// The state advances only once upstream is complete. Otherwise it stays put and
				// waits for more tasks.
				return Transition.nextIf(context.isUpstreamComplete());
			}

			@Override
			public Transition upstreamComplete(Context context) {
				return Transition.NEXT;
			}

			@Override
			public Transition execute(Context context) {
				return Transition.nextIf(context.isUpstreamComplete());
			}

			@Override
			public void complete(Context context) {
				// If the writers were never opened, closeWriters does nothing.
				LOG.debug("{}: complete.", ResourceWriterPartition.this);
				closeWriters();
			}

			private final boolean acceptsTask(ITask task) {
				final ITask.Type type = task.getType();
				return type == ITask.Type.BIN || type == ITask.Type.PRODUCER;
			}

			/**
			 * 打开写入器
			 */
			private final void openWriters() {
				// If begin throws, the flag stays true, so a later complete still tries to flush
				// and close.
				if (opened.compareAndSet(false, true)) {
					try {
						LOG.debug("{}: starting: {}...", ResourceWriterPartition.this, partitionRecordWriter
								);
						// The record writer is begun before the partition writer that it later
						// writes into.
						partitionRecordWriter.begin();
						LOG.debug("{}: opening: {}...", ResourceWriterPartition.this, partitionWriter);
						partitionWriter.begin();
					} catch (IOException e) {
						throw new RuntimeException(ResourceWriterPartition.this + ": error opening writer",
								e);
					}
				}
			}

			/**
			 * 关闭写入器
			 */
			private final void closeWriters() {
				// Closing runs only if the writers were opened. Pending records are flushed into
				// the writer before it closes. The writer is closed even if the flush fails, and a
				// failure is rethrown unchecked.
				if (opened.compareAndSet(true, false)) {
					try {
						LOG.debug("{}: flushing: {}...", ResourceWriterPartition.this, partitionRecordWriter
								);
						try {
							flushWriter(partitionRecordWriter, partitionWriter);
						} finally {
							LOG.debug("{}: closing: {}...", ResourceWriterPartition.this, partitionWriter);
							// If both the flush and the close throw, the exception from close is
							// the one that propagates, because it is thrown from the finally
							// block.
							partitionWriter.close();
						}
					} catch (IOException e) {
						throw new RuntimeException(ResourceWriterPartition.this + ": error closing writer",
								e);
					}
				}
			}
		}
	}

}
