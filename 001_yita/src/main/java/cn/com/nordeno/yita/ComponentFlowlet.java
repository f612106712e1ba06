package cn.com.nordeno.yita;

import cn.com.nordeno.yita.bin.Aggregator;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.partitioner.Partitioner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过代理对象公开其他Flowlet的Port和Slot的Flowlet。
 * <p>
 * 分区、聚合、流类型等设置在ComponentFlowlet上不受支持。
 */
@InterfaceAudience.Public
public abstract class ComponentFlowlet extends Flowlet {
	/** YITA日志句柄 */
	protected static final Logger LOG = LoggerFactory.getLogger(ComponentFlowlet.class);

	/**
	 * The workflow is fixed here, not by attach. attach later only assigns the id, and only for
	 * this same workflow instance.
	 */
	@InterfaceAudience.Private
	protected ComponentFlowlet(Workflow workflow, String name) {
		super(name);
		// Null is rejected up front because attach compares this field by identity.
		if (workflow == null)
			throw new NullPointerException();

		this.workflow = workflow;
	}

	/**
	 * 创建一个属于给定工作流的ComponentFlowlet实例。
	 * @param workflow 所在工作流对象，不能为null。
	 */
	@InterfaceAudience.Private
	public ComponentFlowlet(Workflow workflow) {
		this(workflow, "ComponentFlowlet");
	}

	/**
	 * ComponentFlowlet的默认名称是"ComponentFlowlet"
	 */
	@Override
	public String getDefaultName() {
		return "ComponentFlowlet";
	}

	/**
	 * 为ComponentFlowlet设置ID；若它属于另一个工作流则抛出异常。
	 */
	@Override
	void attach(Workflow workflow, int id) {
		// Identity check: an equal but distinct Workflow object is still rejected.
		if (this.workflow != workflow)
			throw new IllegalStateException("Flowlet " + this + " already configured for a different workflow");
		this.id = id;
	}

	/** 不支持直接添加；请通过expose方法公开Port和Slot对象。 */
	@Override
	public <K, V, T extends Bindable<K, V>> T add(T bindable) {
		// Direct add is refused, so every Bindable on this Flowlet is a proxy created by expose.
		throw new UnsupportedOperationException();
	}

	/**
	 * 为给定的ProducerPushPort创建代理端口，并添加到此ComponentFlowlet。
	 */
	protected <K, V> ProducerPushPort<K, V> expose(ProducerPushPort<K, V> port) {
		// super.add is used because this class's add always throws. The proxy is what gets
		// attached, so the wrapped port keeps its own owner and never hits the already-owned
		// check.
		return super.add(new ProxyProducerPushPort<K, V>(port));
	}

	/** 创建一个代理对象，并添加到此ComponentFlowlet */
	protected <K, V> PushPort<K, V> expose(PushPort<K, V> port) {
		return super.add(new ProxyPushPort<K, V>(port));
	}

	/** 创建一个代理对象，并添加到此ComponentFlowlet */
	protected <K, V> PullPort<K, V> expose(PullPort<K, V> port) {
		return super.add(new ProxyPullPort<K, V>(port));
	}

	/** 创建一个代理对象，并添加到此ComponentFlowlet */
	protected <K, V> PushSlot<K, V> expose(PushSlot<K, V> slot) {
		return super.add(new ProxyPushSlot<K, V>(slot));
	}

	/** 创建一个代理对象，并添加到此ComponentFlowlet */
	protected <K, V> PullSlot<K, V> expose(PullSlot<K, V> slot) {
		return super.add(new ProxyPullSlot<K, V>(slot));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> PushEdge<K, V> bindPush(Flowlet targetFlowlet) {
		// Binding uses the default proxy port, which forwards to the wrapped port's bind. With no
		// default set, this throws IllegalBindingException.
		PushPort<?, ?> port = pushPorts().getDefault();
		if (port == null)
			throw new IllegalBindingException(this + " no default port defined");
		return ((PushPort<K, V>) port).bind(targetFlowlet);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final <K, V> PushEdge<K, V> bindPush(PushSlot<K, V> targetSlot) {
		PushPort<?, ?> port = pushPorts().getDefault();
		if (port == null)
			throw new IllegalBindingException(this + " no default port defined");
		return ((PushPort<K, V>) port).bind(targetSlot);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> PullEdge<K, V> bindPull(Flowlet target) {
		// Same as bindPush, using the default pull proxy port.
		PullPort<?, ?> port = pullPorts().getDefault();
		if (port == null)
			throw new IllegalBindingException(this + " no default port defined");
		return ((PullPort<K, V>) port).bind(target);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> PullEdge<K, V> bindPull(PullSlot<K, V> slot) {
		PullPort<?, ?> port = pullPorts().getDefault();
		if (port == null)
			throw new IllegalBindingException(this + " no default port defined");
		return ((PullPort<K, V>) port).bind(slot);
	}

	/**
	 * Partitioning, aggregation, flow type, key sorting and allocation are not supported on this
	 * Flowlet. These accessors always throw UnsupportedOperationException.
	 */
	@Override
	public int getDefaultPartitionCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Partitioner getDefaultPartitioner() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Aggregator getDefaultAggregator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Unlike getFlowType, this returns null instead of throwing, so callers must handle a null
	 * default.
	 */
	@Override
	public FlowType getDefaultFlowType() {
		return null;
	}

	@Override
	public int getPartitionCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ComponentFlowlet setPartitionCount(int partitionCount) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Partitioner getPartitioner() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ComponentFlowlet setPartitioner(Partitioner partitioner) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Aggregator getAggregator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ComponentFlowlet setAggregator(Aggregator aggregator) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FlowType getFlowType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ComponentFlowlet setFlowType(FlowType flowtype) {
		throw new UnsupportedOperationException();
	}

	@InterfaceAudience.Private
	@Override
	public boolean isInputKeySortingEnabled() {
		throw new UnsupportedOperationException();
	}

	@InterfaceAudience.Private
	@Override
	public ComponentFlowlet setInputKeySortingEnabled(boolean inputKeySortingEnabled) {
		throw new UnsupportedOperationException();
	}

	@InterfaceAudience.Private
	@Override
	public AllocationType getAllocationType() {
		throw new UnsupportedOperationException();
	}

	/**
	 * A proxy owned by this ComponentFlowlet that holds no binding state of its own. Every query
	 * and bind goes to the wrapped port, so edges() and isBound describe the inner Flowlet's port.
	 */
	@InterfaceAudience.Private
	protected class ProxyPushPort<K, V> extends PushPort<K, V> {
		private final PushPort<K, V> client;

		ProxyPushPort(PushPort<K, V> client) {
			// The tag is copied once at construction. A later setTag on the wrapped port does not
			// change the proxy's tag, and tag lookups on this Flowlet use the copy.
			super(ComponentFlowlet.class, client.getTag());
			this.client = client;
		}

		@Override
		public boolean isBound(Slot<K, V, PushEdge<K, V>> slot) {
			return client.isBound(slot);
		}

		@Override
		public boolean isBound() {
			return client.isBound();
		}

		@Override
		public ArrayList<PushEdge<K, V>> edges() {
			return client.edges();
		}

		@Override
		public PushEdge<K, V> bind(PushSlot<K, V> target) {
			return client.bind(target);
		}

		@Override
		public PushEdge<K, V> bind(Flowlet target) {
			return client.bind(target);
		}

		@Override
		public PushEdge<K, V> bindUnsafe(Slot<?, ?, ?> target) {
			return client.bindUnsafe(target);
		}

		@Override
		public void unbind(Bindable<?, ?> target) {
			client.unbind(target);
		}

		@Override
		public void unbind() {
			client.unbind();
		}

	}

	@InterfaceAudience.Private
	protected class ProxyProducerPushPort<K, V> extends ProducerPushPort<K, V> {
		private final ProducerPushPort<K, V> client;

		ProxyProducerPushPort(ProducerPushPort<K, V> client) {
			super(ComponentFlowlet.class, client.getTag());
			this.client = client;
		}

		@Override
		public KeyValueProducer<K, V> newProducer(Partition partition) {
			return client.newProducer(partition);
		}

		@Override
		public long getProducerTimeoutMilliseconds() {
			return client.getProducerTimeoutMilliseconds();
		}

		@Override
		public void setProducerTimeoutMilliseconds(long produceTimeoutMs) {
			client.setProducerTimeoutMilliseconds(produceTimeoutMs);
		}

		@Override
		public long getProducerByteLimit() {
			return client.getProducerByteLimit();
		}

		@Override
		public void setProducerByteLimit(long produceByteLimit) {
			client.setProducerByteLimit(produceByteLimit);
		}

		@Override
		public boolean isBound(Slot<K, V, PushEdge<K, V>> slot) {
			return client.isBound(slot);
		}

		@Override
		public boolean isBound() {
			return client.isBound();
		}

		@Override
		public ArrayList<PushEdge<K, V>> edges() {
			return client.edges();
		}

		@Override
		public PushEdge<K, V> bind(PushSlot<K, V> target) {
			return client.bind(target);
		}

		@Override
		public PushEdge<K, V> bind(Flowlet target) {
			return client.bind(target);
		}

		@Override
		public PushEdge<K, V> bindUnsafe(Slot<?, ?, ?> target) {
			return client.bindUnsafe(target);
		}

		@Override
		public void unbind(Bindable<?, ?> target) {
			client.unbind(target);
		}

		@Override
		public void unbind() {
			client.unbind();

		}

	}

	@InterfaceAudience.Private
	protected class ProxyPullPort<K, V> extends PullPort<K, V> {
		private final PullPort<K, V> client;

		ProxyPullPort(PullPort<K, V> client) {
			super(ComponentFlowlet.class, client.getTag());
			this.client = client;
		}

		@Override
		public boolean isBound(Slot<K, V, PullEdge<K, V>> slot) {
			return client.isBound(slot);
		}

		@Override
		public boolean isBound() {
			return client.isBound();
		}

		@Override
		public ArrayList<PullEdge<K, V>> edges() {
			return client.edges();
		}

		@Override
		public PullEdge<K, V> bind(PullSlot<K, V> target) {
			return client.bind(target);
		}

		@Override
		public PullEdge<K, V> bind(Flowlet target) {
			return client.bind(target);
		}

		@Override
		public PullEdge<K, V> bindUnsafe(Slot<?, ?, ?> target) {
			return client.bindUnsafe(target);
		}

		@Override
		public void unbind(Bindable<?, ?> target) {
			client.unbind(target);
		}

		@Override
		public void unbind() {
			client.unbind();
		}

	}

	@InterfaceAudience.Private
	protected class ProxyPushSlot<K, V> extends PushSlot<K, V> {
		private final PushSlot<K, V> client;

		ProxyPushSlot(PushSlot<K, V> client) {
			super(ComponentFlowlet.class, client.getTag());
			this.client = client;
		}

		/**
		 * Data delivered to the proxy goes straight to the wrapped slot; this slot never buffers
		 * it.
		 */
		@Override
		public void accept(K key, V value, Flow flow) throws IOException {
			client.accept(key, value, flow);
		}

		@Override
		public boolean isBound(Port<K, V, ?, ?> port) {
			return client.isBound(port);
		}

		@Override
		public boolean isBound() {
			return client.isBound();
		}

		@Override
		public List<BackEdge<K, V, PushEdge<K, V>>> backEdges() {
			return client.backEdges();
		}

		/**
		 * Calls the wrapped slot's asSlot. When the wrapped slot is itself a proxy, each layer
		 * unwraps in turn until the innermost slot is reached.
		 */
		@SuppressWarnings("unchecked")
		PushSlot<K, V> getClientSlot() {
			return (PushSlot<K, V>) client.asSlot();
		}

		@Override
		public void unbind(Bindable<?, ?> target) {
			client.unbind(target);
		}

		@Override
		public void unbind() {
			client.unbind();
		}

		/**
		 * Reports the wrapped slot, not this proxy, as the underlying Slot.
		 */
		@SuppressWarnings("rawtypes")
		@Override
		Slot asSlot() {
			return getClientSlot();
		}

	}

	@InterfaceAudience.Private
	protected class ProxyPullSlot<K, V> extends PullSlot<K, V> {
		private final PullSlot<K, V> client;

		ProxyPullSlot(PullSlot<K, V> client) {
			super(ComponentFlowlet.class, client.getTag());
			this.client = client;
		}

		@Override
		public boolean isBound(Port<K, V, ?, ?> port) {
			return client.isBound(port);
		}

		@Override
		public boolean isBound() {
			return client.isBound();
		}

		@Override
		public List<BackEdge<K, V, PullEdge<K, V>>> backEdges() {
			return client.backEdges();
		}

		@SuppressWarnings("unchecked")
		PullSlot<K, V> getClientSlot() {
			return (PullSlot<K, V>) client.asSlot();
		}

		/**
		 * Retrieval is answered by the wrapped slot; the proxy holds no values.
		 */
		@Override
		public V retrieve(K key, Flow flow) throws IOException {
			return client.retrieve(key, flow);
		}

		@Override
		public void unbind(Bindable<?, ?> target) {
			client.unbind(target);
		}

		@Override
		public void unbind() {
			client.unbind();
		}

		@SuppressWarnings("rawtypes")
		@Override
		Slot asSlot() {
			return getClientSlot();
		}

	}
}
