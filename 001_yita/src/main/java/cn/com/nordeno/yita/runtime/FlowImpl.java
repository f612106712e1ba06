/*
 * Routes records pushed by one flowlet partition along each outgoing edge, and answers pulls by
 * calling straight into the runtime of the same partition of the target flowlet. Each edge is sent
 * by a flow type: SYNCHRONOUS calls the target partition directly, LOCAL aggregates into the
 * inbound queue and GLOBAL into the outbound queue. Types that fail are replaced by their fallback
 * and remembered per edge. A record's route and its ack or flush ancestry are built in the reused
 * outRoute from the inRoute stored by onRouteReceived, so onRouteReceived must come before that
 * record's pushes and aggregateAcks after them. Streaming pushes register pending acks that onAck
 * settles by XOR-ing returned keys until they reach zero, and synchronous chains are tracked
 * through syncHead.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.Bindable;
import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.Edge;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.FlowType;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.ProducerPushPort;
import cn.com.nordeno.yita.PullPort;
import cn.com.nordeno.yita.PullSlot;
import cn.com.nordeno.yita.PushEdge;
import cn.com.nordeno.yita.PushPolicy;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.bin.Route;
import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.io.SerializationCache;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.partitioner.Partitioner;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.kafka.KafkaResourceReader;
import cn.com.nordeno.yita.resource.kafka.NewConsumerKafkaReaderProvider;

import com.carrotsearch.hppc.LongObjectOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Flow} bound to a single flowlet partition.
 */
@InterfaceAudience.Private
public class FlowImpl extends RuntimeContext implements Flow {
	
	/**
	 * The logger is keyed on the Flow interface rather than this class, so its output appears
	 * under Flow's logger name.
	 */
	static final Logger logger = LoggerFactory.getLogger(Flow.class);
	
	private final String description;
	private final IdentityHashMap<FlowletTask, HashSet<FlowImpl>> dependents = new IdentityHashMap<FlowletTask, HashSet<FlowImpl>>();
	/**
	 * Indexed by producer port id; an id that no producer uses leaves a null slot.
	 */
	private final DedicatedFlow<?, ?>[] dedicatedFlows;
	/**
	 * Indexed as [push port id][edge index]; a null entry means the type has not been resolved yet
	 * and is filled lazily on the first push over that edge.
	 */
	private final FlowType[][] flowTypes;

	/**
	 * Reused for every outgoing record: routeWithTracking returns this same object each time, so
	 * each route must be consumed before the next push overwrites it.
	 */
	private final Route outRoute = new Route();
	/**
	 * Copy of the route that came with the record now being processed; it supplies the parents
	 * inherited by outgoing routes and the targets of aggregateAcks.
	 */
	private final Route inRoute = new Route();
	private final Route ackRoute = new Route();

	/**
	 * One entry per streaming push, keyed by its random tracking key; onAck, removeAcked and
	 * timeouts remove entries.
	 */
	private final LongObjectOpenHashMap<PendingAck<?,?>> pendingAcks = new LongObjectOpenHashMap<PendingAck<?,?>>();
	private final int flowletId;

	/**
	 * Non-null only while this flow runs inside a synchronous chain; it holds the flow that
	 * started the chain.
	 */
	private FlowImpl syncHead = null;
	/**
	 * Set by onRouteReceived when any parent of the incoming route is an ack parent; it makes
	 * outgoing routes carry tracking keys and enables aggregateAcks.
	 */
	private boolean ackRequired = false;
	/**
	 * XOR of the tracking keys emitted while processing the current record; onRouteReceived resets
	 * it to zero.
	 */
	private long trackingKey;
	/**
	 * Tracking key of the incoming route; aggregateAcks XORs it in to acknowledge this node's own
	 * input.
	 */
	private long savedTrackingKey;

	/**
	 * Creates the flow for a partition, allocating the dedicated producer flows
	 * and the per-edge flow types up front.
	 * 
	 * @param partition holder for partition
	 */
	public FlowImpl(PartitionRuntime partition) {
		super(partition);

		final Flowlet flowlet = partition.getFlowlet();
		this.flowletId = flowlet.getId();

		// allocate dedicated source flows
		this.dedicatedFlows = new DedicatedFlow<?, ?>[idSpan(flowlet.producers())];
		for (final ProducerPushPort<?, ?> pushPort : flowlet.producers()) {
			// Producer ids index the array directly, which is why it is sized by idSpan.
			dedicatedFlows[pushPort.getId()] = createDedicatedFlow(pushPort);
		}

		// allocate flow types for push ports
		this.flowTypes = new FlowType[idSpan(flowlet.pushPorts())][];
		for (final PushPort<?, ?> pushPort : flowlet.pushPorts()) {
			flowTypes[pushPort.getId()] = new FlowType[pushPort.edges().size()];
		}

		// The description looks like "<partition>:FLOW" and is what toString returns, so log lines
		// and exception messages name the partition.
		final StringBuilder sb = new StringBuilder();
		sb.append(partition.getPartition().toString());
		sb.append(':');
		sb.append("FLOW");
		this.description = sb.toString();
	}


	/**
	 * Returns the maximum bindable ID + 1 for use in array allocation.
	 */
	private static final <T extends Bindable<?, ?>> int idSpan(List<? extends T> bindables) {
		// Starts at 0, so ids 0, 2 and 5 give 6, and an empty list gives 1.
		int max_id = 0;
		for (final Bindable<?, ?> bindable : bindables) {
			if (bindable.getId() > max_id) {
				max_id = bindable.getId();
			}
		}
		return max_id + 1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> void push(K k, V v) throws IOException {
		// Without a default push port the call fails with UnsupportedOperationException.
		final PushPort<K, V> default_port = (PushPort<K, V>) context.getFlowlet().pushPorts().getDefault();
		if (default_port == null)
			throw new UnsupportedOperationException();
		push(default_port, k, v);
	}

	@Override
	public <K, V> void push(PushPort<K, V> out_port, K k, V v) throws IOException {
		if (out_port == null)
			throw new NullPointerException();
		// Ports of other flowlets are rejected, since flowTypes is indexed by this flowlet's port
		// ids.
		if (!out_port.getFlowlet().equals(context.getFlowlet()))
			throw new IllegalArgumentException();

		final FlowType[] flowTypes = this.flowTypes[out_port.getId()];
		// Each edge gets the record once; the inner loop only retries the same edge with fallback
		// types until one succeeds.
		for (int i = 0, c = out_port.edges().size(); i < c; ++i) {
			final PushEdge<K, V> edge = out_port.edges().get(i);
			FlowType type = flowTypes[i];
			if (type == null)
				flowTypes[i] = type = edge.getFlowType();
			// pushByType returns false when the type cannot be used here, such as SYNCHRONOUS with
			// no target runtime for this partition id; a fallback chain that ends in null raises
			// IOException.
			while (!pushByType(edge, type, k, v)) {
				final FlowType fallback = type.getFallback();
				if (fallback == null) {
					throw new IOException(this + " unable to determine viable path for port: " + out_port + " edge: " + edge);
				}
				logger.debug("{}: {}: {}: failing over from: {} to: {}", this, out_port, edge, type, fallback);

				/*
				 * Update the type chosen for this pair so that the next record
				 * written will resolve this type automatically.
				 */
				if (FlowType.SYNCHRONOUS.equals(type)) {
					// Leaving SYNCHRONOUS also sets the edge's partitioner to IDENTITY, which then
					// drives partition selection in pushLocal and pushGlobal for this edge.
					edge.setPartitioner(Partitioner.IDENTITY);
				}
				// Storing the fallback means later records start from the working type instead of
				// failing again.
				flowTypes[i] = type = fallback;
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> V pull(K k) throws IOException {
		final PullPort<K, V> default_port = (PullPort<K, V>) context.getFlowlet().pullPorts().getDefault();
		if (default_port == null)
			throw new UnsupportedOperationException();
		return pull(default_port, k);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> V pull(PullPort<K, V> in_port, K k) throws IOException {
		if (in_port == null)
			throw new NullPointerException();
		if (!in_port.getFlowlet().equals(context.getFlowlet()))
			throw new IllegalArgumentException();

		// An unbound pull port yields null instead of throwing.
		if (!in_port.isBound())
			return null;

		// Only the first edge of the port is used as the pull source.
		final PullSlot<K, V> in_slot = in_port.edges().get(0).getTarget();
		// Pulls are only synchronous. The target flowlet needs a runtime for this same partition
		// id in the job runtime.
		final PartitionRuntime target = context.getJobRuntime().getRuntime(in_slot.getFlowlet().getId(), context.getPartitionId());
		if (target == null) {
			final StringBuilder sb = new StringBuilder();
			sb.append("asynchronous pull from ");
			sb.append(in_port);
			sb.append(" to ");
			sb.append(in_slot);
			throw new UnsupportedOperationException(sb.toString());
		}

		return target.getFlowHandle().retrieve(in_slot, k);
	}

	/**
	 * Allows only one head at a time: a second claim while one is held throws
	 * IllegalStateException, so a synchronous push that re-enters a flow already in the chain
	 * fails.
	 */
	private final void claimSyncHead(FlowImpl flow) {
		if (this.syncHead != null) {
			final StringBuilder sb = new StringBuilder();
			sb.append(this);
			sb.append(": current synchronous head = ").append(this.syncHead);
			sb.append(", conflicting head = ").append(flow);
			throw new IllegalStateException(sb.toString());
		}
		this.syncHead = flow;
	}

	/**
	 * Outside a chain any task is accepted; inside one, markVisited returns true only the first
	 * time a flowlet id is seen for the task, so each flowlet runs at most once per synchronous
	 * task.
	 */
	final boolean canAccept(FlowletTask task) {
		// not currently in a synchronous task, accept anything
		if (this.syncHead == null) return true;
		// otherwise, ensure this task is only run once
		return task.markVisited(this);
	}
	
	/**
	 * Does nothing unless a chain is active; otherwise it completes the task on every flow that
	 * markVisited recorded, setting the task as current around each completion call.
	 */
	final void finishSynchronous(FlowletTask task) throws YitaException, InterruptedException {
		if (syncHead == null)
			return;
		// synchronous execution finished, complete the task on every flow it touched
		for (FlowImpl flow : task.getFlows()) {
			PartitionRuntime partition = flow.context;
			// set task in runtime
			partition.setCurrentTask(task);
			// let flowlet know about end of execution
			partition.completeTask(task);
			// unset task in runtime
			partition.setCurrentTask(null);
		}
	}

	/**
	 * A release without a head only logs a warning, with an exception attached for its stack
	 * trace, and still clears the field.
	 */
	private final void releaseSyncHead() {
		if (syncHead == null)
			logger.warn(this + ": spurious synchronous end", new IllegalStateException());
		syncHead = null;
	}

	@SuppressWarnings("unchecked")
	private final <K, V> boolean pushByType(PushEdge<K, V> edge, FlowType type, K k, V v) throws IOException {
		switch (type) {
		case SYNCHRONOUS:
			return pushSynchronous((Edge<K, V>) edge, k, v);
		case LOCAL:
			return pushLocal(edge, k, v);
		case GLOBAL:
			return pushGlobal(edge, k, v);
		}

		// A type without a case returns false, which makes push fall back.
		return false;
	}

	@SuppressWarnings("unchecked")
	private final <K, V> boolean pushSynchronous(Edge<K, V> edge, K k, V v) throws IOException {
		final Flowlet flowlet = edge.getTargetFlowlet();
		final JobRuntime jobRuntime = context.getJobRuntime();
		final int partition_id = context.getPartitionId();
		final PartitionRuntime target = jobRuntime.getRuntime(flowlet.getId(), partition_id);
		if (target == null) {
			// no synchronous path from here, need to use fallback
			return false;
		}

		final PushSlot<K, V> target_slot = (PushSlot<K, V>) edge.getTarget();
		final FlowImpl target_flow = target.getFlowHandle();

		PushPort<K, V> source_port = (PushPort<K, V>) edge.getSource();
		// The route is handed over before the data so that the target's inRoute and ackRequired
		// describe this record when it is processed.
		target_flow.onRouteReceived(this.routeWithTracking(k, v, source_port.getPolicy(), source_port, target_slot, jobRuntime.getFlowletRuntime(flowlet), partition_id));

		/*
		 * The target runs under our sync head, or under this flow if we are
		 * not already part of a synchronous chain.
		 */
		target_flow.claimSyncHead(syncHead == null ? this : syncHead);

		// The release sits in finally so that an exception from the target does not leave its
		// syncHead set and block later claims.
		try {
			target.pushDataInTask(context.getCurrentTask(), target_slot, k, v);
		} finally {
			target_flow.releaseSyncHead();
		}
		return true;
	}

	private final <K, V> boolean pushLocal(PushEdge<K, V> edge, K k, V v) throws IOException {
		final FlowletRuntime target = context.getJobRuntime().getFlowletRuntime(edge.getTargetFlowlet());
		final int[] local_partition_ids = target.getPartitionIds();
		// A target flowlet with no local partitions makes LOCAL fail over to the fallback.
		if (local_partition_ids.length <= 0)
			return false;

		if (edge.isBroadcasting()) {
			// append to accumulate buffer
			for (int local_partition_id : local_partition_ids) {
				// Broadcast sends one route per local partition; each is aggregated at once,
				// before outRoute is rebuilt for the next partition.
				Route route = this.routeWithTracking(k, v, edge.getSource().getPolicy(), edge.getSource(), edge.getTarget(), target, local_partition_id);
				context.getInboundQueue().aggregate(k, v, route );
			}

		} else {
			// append to aggregator
			final int partition_hash = edge.getPartitioner().getPartitionHash(k, v, context.getPartitionId(), local_partition_ids.length);
			// The remainder can be negative: hash -7 with 3 local ids gives -1, so index -1 + 3 =
			// 2 is used.
			final int local_partition_index = partition_hash % local_partition_ids.length;
			final int local_partition_id = local_partition_index >= 0 ? local_partition_ids[local_partition_index] : local_partition_ids[local_partition_index + local_partition_ids.length];
			Route route = this.routeWithTracking(k, v, edge.getSource().getPolicy(), edge.getSource(), edge.getTarget(), target, local_partition_id);
			context.getInboundQueue().aggregate(k, v, route);
		}

		return true;
	}

	private final <K, V> boolean pushGlobal(PushEdge<K, V> edge, K k, V v) throws IOException {
		final FlowletRuntime target = context.getJobRuntime().getFlowletRuntime(edge.getTargetFlowlet());
		// Global partition ids are 0 to partitionCount - 1, unlike local ids, which come from the
		// runtime's id list.
		final int partition_count = target.getFlowlet().getPartitionCount();

		if (edge.isBroadcasting()) {
			// append to accumulate buffer
			for (int global_partition_id = 0; global_partition_id < partition_count; ++global_partition_id) {
				Route route = this.routeWithTracking(k, v, edge.getSource().getPolicy(), edge.getSource(), edge.getTarget(), target, global_partition_id);
				context.getOutboundQueue().aggregate(k, v,route);
			}

		} else {
			// append to single aggregator
			int global_partition_index = edge.getPartitioner().getPartitionHash(k, v, context.getPartitionId(), partition_count) % partition_count;
			// Corrects a negative remainder: hash -5 with 4 partitions gives -1, which becomes 3.
			if (global_partition_index < 0)
				global_partition_index += partition_count;
			Route route = this.routeWithTracking(k, v, edge.getSource().getPolicy(), edge.getSource(), edge.getTarget(), target, global_partition_index);
			context.getOutboundQueue().aggregate(k, v, route);
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	private final  <K, V> Route routeWithTracking(K k, V v, PushPolicy policy, Bindable<K, V> bindable,Bindable<K, V> target, FlowletRuntime flowletRuntime,
			int partitionIndex)  {
		// Stays 0 for routes that carry no tracking key.
		long key = 0;
		// if record pushed to streaming or flush node, it will become ack parent now
		PushPolicy.PushPolicyType policyType = policy.getPolicyType();

		// reset things
		outRoute.hasParent = false;
		// Only non-batch pushes inherit the incoming parents; batch pushes leave hasParent false,
		// so their records carry no ack or flush ancestry.
		if ((policyType != PushPolicy.PushPolicyType.BATCH) && inRoute.hasParent) {
			// copy ack parent for internal node which is not streaming
			outRoute.copy(inRoute);
		}

		if (policyType == PushPolicy.PushPolicyType.STREAMING || policyType == PushPolicy.PushPolicyType.FLUSH) {
			// A Kafka reader reuses the key that recordStreamingSource put on outRoute; any other
			// source draws a random key.
			if (getFlowlet() instanceof  KafkaResourceReader) {
				// kafka reader keeps the tracking key already set on the outgoing route
				key = outRoute.trackingKeyID;
			} else {
				key = ThreadLocalRandom.current().nextLong();
			}

			if (policyType == PushPolicy.PushPolicyType.STREAMING) {
				// first create a ack object for this ack tree
				PendingAck<K, V> ack = new PendingAck<K, V>();
				ack.key = k;
				ack.value = v;
				ack.startTime = System.currentTimeMillis();
				ack.trackingKey = key;
				ack.policy = (PushPolicy.RealTimeStreamingPolicy<K, V>)policy;
				// The entry is keyed by the tracking key; drawing the same key again would replace
				// the earlier entry.
				this.pendingAcks.put(key, ack);
			}

			// When the incoming record already belongs to an ack tree, the new parent is added
			// next to the inherited ones; otherwise it becomes the only parent.
			if (ackRequired) {
				this.addFlushParent(policy, policyType, key);
			} else {
				this.setFlushParent(policy, policyType, key);
			}


		} else if (ackRequired && policyType != PushPolicy.PushPolicyType.BATCH) {
			// not streaming node, if it is a ack node (ack required), add parent information
			key = ThreadLocalRandom.current().nextLong();
			// This key is XOR-ed into the node's accumulator and sent downstream; when the child
			// later acks with the same key, the two cancel out.
			this.trackingKey = this.trackingKey ^ key;
			outRoute.trackingKeyID = key;
			outRoute.hasParent = true;
		}

		// fill other fields
		return fillRoute(k, v, outRoute, bindable, target, flowletRuntime, partitionIndex);
	}

	/**
	 * Writes the source and destination ids, plus the serialization cache indexes of the key and
	 * value classes; a null key or value uses the NullReference index, so the receiver can tell it
	 * was null.
	 */
	private final <K, V> Route fillRoute(K k, V v, Route theRoute, Bindable<K, V> bindable, Bindable<K, V> target, FlowletRuntime flowletRuntime, int partitionIndex) {
		theRoute.sourceFlowletID = context.getFlowletId();
		theRoute.sourcePartitionID = context.getPartitionId();
		theRoute.sourcePortID = 	bindable.getId();
		theRoute.destFlowletID = flowletRuntime.getId();
		theRoute.destPartitionID = partitionIndex;
		theRoute.destPortID = target.getId();
		SerializationCache cache = context.getCurrentThread().getSerializationCache();
		if (k != null) {
			int keyId = cache.getSerialization(k.getClass()).getCacheIndex();
			theRoute.keyID = keyId;
		} else {
			int keyId = cache.getSerialization(NullReference.class).getCacheIndex();
			theRoute.keyID = keyId;
		}
		if (v != null) {
			int valueId = cache.getSerialization(v.getClass()).getCacheIndex();
			theRoute.valueID = valueId;
		} else {
			int valueId = cache.getSerialization(NullReference.class).getCacheIndex();
			theRoute.valueID = valueId;
		}
		return theRoute;
	}

	/**
	 * Switches the route to the list form: the first call also turns the single tracking parent
	 * fields into a FragmentRecord, so both the old and the new parents are kept.
	 */
	private final void addFlushParent(PushPolicy policy, PushPolicy.PushPolicyType policyType,  long key) {
		// add new flush parent
		this.trackingKey = this.trackingKey ^ key;
		outRoute.trackingKeyID = key;

		FragmentRecord tmp = new FragmentRecord();
		// The length field carries the flush time of the parent.
		tmp.length = ((PushPolicy.FlushPolicy)policy).getFlushTime();

		if (policyType == PushPolicy.PushPolicyType.STREAMING) {
			tmp.offset = key;
			tmp.sourceId = context.getFlowletId();
			tmp.partitionIndex = context.getPartitionId();
			tmp.parentType = Route.ParentType.ACK_PARENT_TYPE;
		} else {
			tmp.parentType = Route.ParentType.FLUSH_PARENT_TYPE;
		}

		if (outRoute.keyParents != null) {
			outRoute.keyParents.add(tmp);
		} else {
			outRoute.hasParent = true;
			outRoute.keyParents = new ArrayList<FragmentRecord>();
			outRoute.keyParents.add(tmp);
			// copy ack tree
			tmp = new FragmentRecord();
			tmp.sourceId = outRoute.trackingNodeID;
			tmp.offset = outRoute.trackingParentID;
			tmp.partitionIndex = outRoute.trackingPartitionID;
			tmp.length = outRoute.trackingFlushTime;
			tmp.parentType = outRoute.trackingParentType;
			outRoute.keyParents.add(tmp);
		}
	}

	/**
	 * Makes this node the route's only parent and clears keyParents; for FLUSH with an existing
	 * parent the smaller flush time wins, so 500 over an existing 200 keeps 200.
	 */
	private final void setFlushParent(PushPolicy policy, PushPolicy.PushPolicyType policyType, long key) {
		// update flush time for flush node
		long flushTime = ((PushPolicy.FlushPolicy)policy).getFlushTime();
		if (policyType == PushPolicy.PushPolicyType.FLUSH && outRoute.hasParent) {
			if (flushTime < outRoute.trackingFlushTime) {
				outRoute.trackingFlushTime = flushTime;
			}
		} else {
			outRoute.trackingFlushTime = flushTime;
		}

		outRoute.keyParents = null;
		outRoute.hasParent = true;
		if (policyType == PushPolicy.PushPolicyType.STREAMING) {
			outRoute.trackingParentID = key;
			outRoute.trackingKeyID = key;
			outRoute.trackingNodeID = context.getFlowletId();
			outRoute.trackingPartitionID = context.getPartitionId();
			outRoute.trackingParentType = Route.ParentType.ACK_PARENT_TYPE;
		} else {
			// A flush parent keeps the inherited tracking node, parent id and partition, and
			// changes only the type and the flush time.
			outRoute.trackingParentType = Route.ParentType.FLUSH_PARENT_TYPE;
		}
	}

	final <K, V> void deliver(PushSlot<K, V> slot, K k, V v) throws IOException {
		assert slot.getFlowlet().equals(getFlowlet());
		slot.accept(k, v, context.getFlowHandle());
	}

	final <K, V> V retrieve(PullSlot<K, V> slot, K k) throws IOException {
		assert slot.getFlowlet().equals(getFlowlet());
		return slot.retrieve(k, context.getFlowHandle());
	}

	@SuppressWarnings("unchecked")
	final <K, V> DedicatedFlow<K, V> dedicatedFlowFor(ProducerPushPort<?, ?> producer) {
		// Ids outside the array raise AssertionError; an in-range id that no producer uses returns
		// null.
		assert producer != null;
		final int id = producer.getId();
		if (0 <= id && id < dedicatedFlows.length)
			return (DedicatedFlow<K, V>) dedicatedFlows[id];
		throw new AssertionError("illegal producer " + producer);
	}

	private final <K, V> DedicatedFlow<K, V> createDedicatedFlow(PushPort<K, V> source) {
		return new DedicatedPushFlow<K, V>(this.context, source);
	}

	@Override
	public String toString() {
		return description;
	}

	final int getFlowletId() {
		return flowletId;
	}



	private final class PendingAck<K, V> {
		K key;
		V value;
		long trackingKey;
		long startTime;
		PushPolicy.RealTimeStreamingPolicy<K, V> policy;
	}


	/**
	 * Runs for every incoming record: it recomputes ackRequired, copies parented routes into
	 * inRoute and zeroes the key accumulator; a null or parentless route only clears
	 * inRoute.hasParent.
	 */
	public final void onRouteReceived( Route route) {
		this.ackRequired = false;
		if (route != null && route.hasParent) {
			// check need add ack parent
			if (route.keyParents != null) {
				for (FragmentRecord record : route.keyParents) {
					if (record.parentType == Route.ParentType.ACK_PARENT_TYPE) {
						this.ackRequired = true;
						break;
					}
				}
			} else {
				if (route.trackingParentType == Route.ParentType.ACK_PARENT_TYPE) {
					this.ackRequired = true;
				}
			}
			// add pending parent into local data structure
			inRoute.copy(route);
			// make a copy for saving value
			savedTrackingKey = inRoute.trackingKeyID;
			this.trackingKey = 0;
		} else {
			inRoute.hasParent = false;
			this.ackRequired = false;
		}

	}

	@SuppressWarnings("unchecked")
	final <K, V> void onAck(Long key, long value, long finishTime, int eagerAckTpIndex, long eagerAckOffset) throws IOException {
		// kafka resource readers hand finished acks to their reader instead of the streaming policy
		PendingAck<K, V> pendingAck = (PendingAck<K, V>) this.pendingAcks.get(key);
		if (!(this.getFlowlet() instanceof KafkaResourceReader)) {
			if (pendingAck != null) {
				long waitingTime = finishTime - pendingAck.startTime;
				PushPolicy.RealTimeStreamingPolicy<K, V> policy = pendingAck.policy;
				Flow controlFlow = getPartition().getBridge().flow();
				// An ack arriving after the real-time constraint removes the entry and fails the
				// record; later acks for that key are then ignored.
				if (waitingTime > policy.getRealTimeConstraint()) {
					// remove from pending list since timeout
					logger.debug("ACK timeout, elapsed time {}ms, contraint {}ms", waitingTime, policy.getRealTimeConstraint());
					this.pendingAcks.remove(key);
					policy.fail(pendingAck.key, pendingAck.value, controlFlow);
				} else {
					// Worked example: the root registers key K, and the child emits c1 and sends
					// c1^K; the pending value becomes K^(c1^K) = c1, and the grandchild's ack c1
					// brings it to 0, which completes the record.
					pendingAck.trackingKey = pendingAck.trackingKey ^ value;
					if (pendingAck.trackingKey == 0) {
						logger.debug("ACK finish.");
						this.pendingAcks.remove(key);
						policy.complete(pendingAck.key, pendingAck.value, controlFlow);
					}
					logger.debug("ACK is not complete yet.");
				}
			}
		} else {
			// Kafka reader acks have no timeout; on reaching zero, the topic partition index and
			// offset go to the reader's ack listener.
			NewConsumerKafkaReaderProvider.KafkaAckListener listener = (NewConsumerKafkaReaderProvider.KafkaAckListener)((ResourceReader.ResourceReaderPartition) getPartition()).getReader();
			if (pendingAck != null) {
				pendingAck.trackingKey = pendingAck.trackingKey ^ value;
				if (pendingAck.trackingKey == 0) {
					logger.debug("ACK finish, topicPartition {}, offset {}", eagerAckTpIndex, eagerAckOffset);
					this.pendingAcks.remove(key);
					listener.handleAckFinish(eagerAckTpIndex, eagerAckOffset);
				}
			}
		}
	}

	final void removeAcked(HashSet<Long> ackedTrackingKeys) {
		for (Long trackingKey : ackedTrackingKeys) {
			this.pendingAcks.remove(trackingKey);
		}
	}

	/**
	 * Sends acks only when the incoming record is in an ack tree; the ack's source is the port
	 * that the record arrived on.
	 */
	final void aggregateAcks() throws IOException {
		if (this.ackRequired) {
			ackRoute.sourceFlowletID = inRoute.destFlowletID;
			ackRoute.sourcePartitionID = inRoute.destPartitionID;
			ackRoute.sourcePortID = inRoute.destPortID;
			// compute finished tracking key for current node
			this.trackingKey = this.trackingKey ^ savedTrackingKey;
			if (inRoute.keyParents == null) {
				ackRoute.trackingParentID = inRoute.trackingParentID;
				ackRoute.destFlowletID = inRoute.trackingNodeID;
				ackRoute.destPartitionID = inRoute.trackingPartitionID;
				ackRoute.streamingSourceOffset = inRoute.streamingSourceOffset;
				ackRoute.streamingSourcePartitionId = inRoute.streamingSourcePartitionId;
				context.getCurrentThread().getAckAggregator().aggregate(ackRoute, this.trackingKey, System.currentTimeMillis());
				// Single-parent form sends one ack, to the tracking node, and resets the
				// accumulator.
				this.trackingKey = 0;
			} else {
				// for each ancestor, find streaming node, then send ack
				for (FragmentRecord tmp : inRoute.keyParents) {
					if (tmp.parentType == Route.ParentType.ACK_PARENT_TYPE) {
						ackRoute.trackingParentID = tmp.offset;
						// In list form, offset holds the parent key and sourceId the flowlet id,
						// while modifiedTime and blockIndex carry the streaming source offset and
						// partition id.
						ackRoute.destFlowletID = (int) tmp.sourceId;
						ackRoute.destPartitionID = tmp.partitionIndex;
						ackRoute.streamingSourceOffset = tmp.modifiedTime;
						ackRoute.streamingSourcePartitionId = tmp.blockIndex;
						context.getCurrentThread().getAckAggregator().aggregate(ackRoute, this.trackingKey, System.currentTimeMillis());
					}
				}
			}
		}
	}

	final boolean hasNoPendingAcks() {
		return this.pendingAcks.isEmpty();
	}

	/**
	 * Must be called before the push it describes: routeWithTracking reads trackingKeyID back as
	 * the key for Kafka readers, and the next outgoing route carries the source partition and
	 * offset.
	 */
	public final void recordStreamingSource(int tpId, long offset, long key) {
		// carried by the next outgoing route
		this.outRoute.streamingSourcePartitionId = tpId;
		this.outRoute.streamingSourceOffset = offset;
		this.outRoute.trackingKeyID = key;
		logger.debug("emit tuple");
	}
}
