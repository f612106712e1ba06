/*
 * Feeds Kafka records into tuples for one Yita partition and decides which offsets get committed.
 * The constructor either subscribes with RebalanceHandler or assigns Kafka partitions partitionId,
 * partitionId plus the flowlet's partition count, and so on. Each path seeks a start position and
 * stores position minus one in committedOffsets. poll fills bufferedRecords, and emit drains it
 * one tuple at a time. Without acks, an emitted offset counts as done at once. With acks, it waits
 * in pendingAcks until handleAckFinish moves it to finishedOffsets or handleAckExpire retries or
 * abandons it, and commit advances each partition only through a gapless run of finished offsets.
 */
package cn.com.nordeno.yita.resource.kafka;

import cn.com.nordeno.yita.Partition;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.tuple.Tuple;
import cn.com.nordeno.yita.util.LocalTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.kafka.clients.consumer.CommitFailedException;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.forkjoin.ThreadLocalRandom;

@InterfaceAudience.Private
public class NewConsumerCoordination<K,V> implements ConsumerCoordinator {
    /**
     * One emitted record awaiting its ack. retryCount is how many earlier emits of the same offset
     * expired (0 on the first). timestampMillis is the wall-clock emit time that handleAckExpire
     * measures against. token is the random value put in tuple slot 4 and returned when the emit
     * expires.
     */
    class PendingEmit {
        final int retryCount;
        final long timestampMillis;
        final long token;

        public PendingEmit(int retryCount, long timestampMillis, long token) {
            this.retryCount = retryCount;
            this.timestampMillis = timestampMillis;
            this.token = token;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(NewConsumerCoordination.class);
    private final int partitionId;
    private final boolean ackEnabled;
    private final int maxRetries;
    /**
     * Kafka partitions this instance owns; commits and retry seeks walk only these. A rebalance
     * assignment replaces the whole list.
     */
    ArrayList<TopicPartition> assignedPartitions = new ArrayList<>();

    RetryService retryService; // Only used if acks are enabled

    /**
     * Per Kafka partition number, maps each emitted offset that is not yet acked or expired to its
     * PendingEmit. It is allocated only with acks on, and a slot stays null until its partition is
     * set up, so handleAckFinish depends on the partition having been assigned.
     */
    HashMap<Long, PendingEmit>[] pendingAcks;

    // Keeps track of offsets ready for commiting.
    LinkedList<Long>[] finishedOffsets;

    /**
     * Stays false until at least one partition is assigned and seeked; the reader returns no tuple
     * until then, and a revoke sets it false again.
     */
    private boolean initialized = false;
    /**
     * Holds the last offset counted as done per Kafka partition, not the next one to read. Commits
     * send this value, and seekInitialOffset resumes at one past a committed offset, so the two
     * agree. Example: once offsets up to 41 are done, the slot holds 41 and a restart seeks to 42.
     */
    private long[] committedOffsets;

    /**
     * Holds records from the latest poll that are not yet turned into tuples; the reader calls
     * poll only once this is empty.
     */
    private LinkedList<ConsumerRecord<K, V>> bufferedRecords = new LinkedList<>();

    private KafkaReaderConfig config;
    private KafkaConsumer<K, V> consumer;
    private String topic;

    /**
     * Paces commits; readyCommit just returns its isExpire, with the interval taken from config.
     */
    private LocalTimer commitTimer;

    /**
     * Every per-partition array is indexed by Kafka partition number and sized here from the
     * topic's partition count at construction, then grown on rebalance if the topic gains partitions.
     */
    public NewConsumerCoordination(KafkaReaderConfig config, String topic,
                                   Partition partition,
                                   Deserializer<K> keyDeserializer,
                                   Deserializer<V> valDeserializer) {
        partitionId = partition.getId();
        this.config = config;
        this.consumer = new KafkaConsumer<>(config.getKafkaProperties(),
                keyDeserializer, valDeserializer);
        this.topic = topic;
        this.commitTimer = new LocalTimer(0, config.getCommitInterval());
        this.ackEnabled = partition.getWorkflow().isEnableAck();
        this.maxRetries = config.getMaxRetries();


        // Array sizes come from the topic's current partition count, because Kafka partition
        // numbers are used directly as indexes.
        final int partitionsSize = consumer.partitionsFor(topic).size();
        this.committedOffsets = new long[partitionsSize];

        // Ack bookkeeping exists only when the workflow enables acks; the ack-only paths below
        // index these arrays directly.
        if(ackEnabled) {
            pendingAcks = new HashMap[partitionsSize];
            finishedOffsets = new LinkedList[partitionsSize];
            retryService = new RetryService(partitionsSize,
                    config.getInitialDelay(),
                    config.getRetryDelayPeriod(),
                    config.getMaxRetryDelayPeriod()
            );
        }

        // With auto assignment nothing is assigned or seeked here; RebalanceHandler does that
        // during a later poll, such as the one in begin.
        if(config.isAutoAssignment()){
            consumer.subscribe(Arrays.asList(topic), new RebalanceHandler());
        }else{
            // Stripes Kafka partitions over Yita partitions. Example: partitionId 1, a flowlet of
            // 3 partitions and a topic of 8 Kafka partitions gives 1, 4 and 7.
            for (int kafkaPartition = partitionId; kafkaPartition < partitionsSize; kafkaPartition += partition.getFlowlet().getPartitionCount()) {
                TopicPartition topicPartition = new TopicPartition(topic, kafkaPartition);
                assignedPartitions.add(topicPartition);
            }

            // With no matching Kafka partition (for example partitionId 5 and only 4 Kafka
            // partitions), nothing is assigned and initialized stays false, so this reader emits
            // nothing.
            if (assignedPartitions.size() > 0) {
                consumer.assign(assignedPartitions);

                for (TopicPartition tp : assignedPartitions) {
                    int tid = tp.partition();
                    if (ackEnabled) {
                        pendingAcks[tid] = new HashMap<>();
                        finishedOffsets[tid] = new LinkedList<>();
                    }

                    // The group's committed offset, or null if there is none, selects the start
                    // position in seekInitialOffset.
                    OffsetAndMetadata committed = consumer.committed(tp);
                    seekInitialOffset(tp, committed);
                }
                // Manual mode is ready right after construction, because no rebalance listener is
                // registered in this mode.
                this.initialized = true;
            }
            log.debug("Manual Assignment, Yita-Partition {}, get topicPartition {}", partitionId, assignedPartitions.toArray());
        }
    }

    /**
     * Leaves consumer, config, topic and commitTimer unset and acks off.
     */
    public NewConsumerCoordination() {
        this.partitionId = -1;
        this.ackEnabled = false;
        this.maxRetries = 1;
    }

    @Override
    public void begin(){
        // A zero-timeout poll; in auto-assignment mode the group join can happen here, letting
        // RebalanceHandler set initialized.
        consumer.poll(0);
    }

    /**
     * invoke after begin()
     *
     */
    @Override
    public boolean isInitialized(){
        return this.initialized;
    }

    @Override
    public boolean readyCommit(){
        return commitTimer.isExpire();
    }

    @Override
    public void commit() throws CommitFailedException {
        // Acked mode commits only a gapless run of finished offsets; plain mode commits each
        // assigned partition's last emitted or initial offset.
        if(ackEnabled){
            commitAckedOffsets();
        }else{
            commitPlainOffsets();
        }
    }

    @Override
    public boolean isWaitingEmpty(){
        return bufferedRecords.isEmpty();
    }

    @Override
    public void poll(){
        // Seeks run first so that the poll which follows already reads from any due retry offset.
        if(ackEnabled) {
            seekToRetryOffsets();
        }
        pollRecords();
    }

    @Override
    public int emit(Tuple tuple){
        if(ackEnabled){
            // Drains the buffer until one record yields a non-empty tuple. Records that emitRecord
            // skips are still removed from the buffer, and 0 is returned once it runs dry.
            while (!bufferedRecords.isEmpty()) {
                ConsumerRecord<K, V> record = bufferedRecords.pollFirst();
                emitRecord(record, tuple);
                if (tuple.count() != 0) {
                    log.debug("emit [{}]", tuple);
                    return 1;
                }
            }
        }else{
            // Without acks the tuple gets only key and value, and the offset counts as done as
            // soon as it is emitted.
            if(!bufferedRecords.isEmpty()){
                ConsumerRecord<K, V> record = bufferedRecords.pollFirst();
                int tid = record.partition();
                long offset = record.offset();
                tuple.put(0, record.key());
                tuple.put(1, record.value());
                committedOffsets[tid] = offset;
                log.debug("Emmit, offset {}",record.offset() );
                return 1;
            }
        }

        return 0;
    }

    @Override
    public void close(){
        // The finally block closes the consumer even when the last acked commit throws; plain mode
        // commits nothing here.
        try{
            if(ackEnabled){
                commitAckedOffsets();
            }
        }finally {
            consumer.wakeup();
            consumer.close();
        }
    }

    @Override
    public void handleAckFinish(int tid, final long offset) {
        // Acks count only for offsets still pending, so a repeated ack, or a late one for an emit
        // that already expired, is ignored. The offset is appended out of order; advanceOffset
        // needs ascending order, which sortFinishLists and handleAckExpire restore.
        if(pendingAcks[tid].remove(offset) != null){
            finishedOffsets[tid].add(offset);
            log.debug("HandleAckFinish, {}" ,offset);
        }
    }

    @Override
    public HashSet<Long> handleAckExpire(long realTimeConstraint) {
        final HashSet<Long> tokens = new HashSet<>();
        // Skips partition slots that were never set up.
        for (int i = 0; i < pendingAcks.length; i++){
            if (pendingAcks[i] == null)
                continue;
            HashMap<Long, PendingEmit> pendings = pendingAcks[i];
            Iterator<Map.Entry<Long, PendingEmit>> it = pendings.entrySet().iterator();
            LinkedList<Long> doneOffsets = finishedOffsets[i];

            final int tid = i;
            while (it.hasNext()) {
                Map.Entry<Long, PendingEmit> entry = it.next();
                PendingEmit pendingEmit = entry.getValue();
                long elapsedMs = System.currentTimeMillis() - pendingEmit.timestampMillis;
                // Age is measured in wall-clock milliseconds; a constraint of zero expires every
                // pending emit.
                if(elapsedMs >= realTimeConstraint) {
                    final long offset = entry.getKey();
                    int newRetryCount = pendingEmit.retryCount + 1;
                    // Removing through the iterator keeps the walk valid while the map shrinks.
                    it.remove(); // remove from pending acks

                    // notify listener
                    tokens.add(pendingEmit.token);
                    // Example with maxRetries 3: emits carry retryCount 0, 1, 2 and 3, so the
                    // fourth expiry gives newRetryCount 4. The offset is then marked finished,
                    // letting commits move past a record that never got acked.
                    if (newRetryCount > maxRetries) { // too many retries, commit offset
                        doneOffsets.add(offset);
                    } else if (retryService != null) { // schedule a retry
                        retryService.scheduleRetry(tid, offset, newRetryCount);
                    }
                    log.debug("ACK-timeout, offset {}, elapsed time {}ms, contraint {}ms", offset, elapsedMs, realTimeConstraint);
                }
            }
            // Sorted so that advanceOffset sees ascending offsets, including the ones just added
            // here.
            Collections.sort(doneOffsets);
        }
        return tokens;
    }

    @Override
    public void sortFinishLists(){
        for(LinkedList<Long> finishList: finishedOffsets){
            if(finishList == null || finishList.size() == 0){
                continue;
            }
            Collections.sort(finishList);
        }
    }

    /**
     * Sends every assigned partition's value, whether it changed or not.
     */
    private void commitPlainOffsets() throws CommitFailedException{
        Map<TopicPartition, OffsetAndMetadata> toCommit = new HashMap<>();
        for (TopicPartition topicPartition : assignedPartitions) {
            int tid = topicPartition.partition();
            toCommit.put(new TopicPartition(topic, tid), new OffsetAndMetadata(committedOffsets[tid]));
            log.debug("Topic-Partition {}, Seek  to {}" ,tid ,committedOffsets[tid]);
        }
        if (!toCommit.isEmpty()) {
            consumer.commitSync(toCommit);
        }
    }

    /**
     * Only partitions whose committed offset moves forward go into the commit map.
     */
    private void commitAckedOffsets() throws CommitFailedException{
        Map<TopicPartition, OffsetAndMetadata> toCommit = new HashMap<>();
        for (TopicPartition topicPartition : assignedPartitions) {
            int tid = topicPartition.partition();

            int beforeCommit = finishedOffsets[tid].size();
            long newCommit = advanceOffset(tid, finishedOffsets[tid]);
            if (newCommit > committedOffsets[tid]) {
                log.debug("Topic-Partition {}, Seek from {} to {}" ,tid ,committedOffsets[tid],newCommit);
                toCommit.put(new TopicPartition(topic, tid), new OffsetAndMetadata(newCommit));
                committedOffsets[tid] = newCommit;
            }
            log.debug("Yita-Partition {}, Commit offset, finishList size befor {} -> after {}", partitionId, beforeCommit, finishedOffsets[tid].size());
        }
        if (!toCommit.isEmpty()) {
            consumer.commitSync(toCommit);
        }
    }

    /**
     * Walks the ascending finished list from its head, consuming each offset that is exactly one
     * past the current value. Example: committed 9 and list [10, 11, 13] removes 10 and 11 and
     * returns 11, leaving [13] until 12 finishes. A null list returns the committed offset
     * unchanged.
     */
    private long advanceOffset(int tid, LinkedList<Long> finishList) {
        long nextOffset = committedOffsets[tid];
        if(finishList == null){
            return nextOffset;
        }
        Iterator<Long> it = finishList.iterator();
        while (it.hasNext()) {
            long offset = it.next();
            if (offset == nextOffset + 1) {
                nextOffset = offset;
                it.remove();
            } else if(offset > nextOffset + 1) {
                // offset is not nextOffset+1, gap found.
                // give up commit according to order(asc) in circumstance.
                // otherwise, it will be cumbersome to maintain if we compute offset commit as chain merge or LCA
                // and the subsequent fetch nextOffset may be wrong
                log.debug("Found offset to commit [{}]. {}", offset, this);
                return nextOffset;
            } else {
                // Offset is not beyond the committed one; stop here.
                log.warn("Unexpected offset found [{}] (expect large than [{}]). {}", offset, nextOffset, this);
                return nextOffset;
            }
        }
        return nextOffset;
    }

    /**
     * Its callbacks run inside KafkaConsumer.poll in auto-assignment mode.
     */
    private class RebalanceHandler implements ConsumerRebalanceListener {
        @Override
        public void onPartitionsRevoked(Collection<TopicPartition> tps) {

            NewConsumerCoordination.log.debug("TopicPartition revoke on yita-partition {}, topicPartition size {}", NewConsumerCoordination.this.partitionId, tps.size());
            // Before partitions move, finished offsets are committed if the instance was ready; a
            // failed commit only logs a warning and the revoke continues.
            if(NewConsumerCoordination.this.initialized && ackEnabled) {
                try {
                    commitAckedOffsets();
                } catch (CommitFailedException e) {
                    NewConsumerCoordination.log.warn("Yita-Partition {} commit fail, topicPartition count {}", NewConsumerCoordination.this.partitionId, NewConsumerCoordination.this.assignedPartitions.size());
                }
            }
            // Set false even when the commit fails, so the reader emits nothing until the next
            // assignment.
            NewConsumerCoordination.this.initialized = false;
        }

        @Override
        public void onPartitionsAssigned(Collection<TopicPartition> tps) {
            NewConsumerCoordination.this.assignedPartitions = new ArrayList<>(tps);
            // The topic may have grown since construction, so arrays are widened to its current
            // partition count; Arrays.copyOf keeps existing committed values and pads new slots
            // with zero.
            int partitionsSize = consumer.partitionsFor(topic).size();
            if (committedOffsets.length < partitionsSize) {
                committedOffsets = Arrays.copyOf(committedOffsets, partitionsSize);
            }
            if(ackEnabled) {
                if (pendingAcks.length < partitionsSize) {
                    // Replaced rather than copied, because the loop below recreates every slot
                    // anyway.
                    pendingAcks = new HashMap[partitionsSize];
                    finishedOffsets = new LinkedList[partitionsSize];
                }
                // In ack mode all buffered records, pending emits, finished offsets and retry
                // schedules are dropped. Every committed slot is set to -1 before the assigned
                // ones are seeked again.
                bufferedRecords = new LinkedList<>();
                retryService.initialize(partitionsSize);
                for (int i = 0; i < partitionsSize; i++) {
                    pendingAcks[i] = new HashMap<>();
                    finishedOffsets[i] = new LinkedList<>();
                    committedOffsets[i] = -1;
                }
            }

            // Each assigned partition restarts from the group's committed offset or the configured
            // strategy, overwriting its committedOffsets slot.
            for(TopicPartition tp : assignedPartitions){
                OffsetAndMetadata committed = consumer.committed(tp);
                seekInitialOffset(tp, committed);
            }
            if(assignedPartitions.size() > 0){
                NewConsumerCoordination.this.initialized = true;
            }
            NewConsumerCoordination.log.warn("Auto Rebalance on yita-partition {}, topicPartition {}", NewConsumerCoordination.this.partitionId, tps.toArray());
        }
    }

    /**
     * Seeks one partition to its start position and stores position minus one as its committed
     * offset. Example: a committed offset of 41, under a strategy other than EARLIEST or LATEST,
     * seeks 42 and stores 41.
     */
    private void seekInitialOffset(TopicPartition topicPartition, OffsetAndMetadata committed){
        KafkaReaderConfig.FirstPollOffsetStrategy offsetStrategy = config.getFirstPollOffsetStrategy();
        if (committed != null) {
            if (offsetStrategy == KafkaReaderConfig.FirstPollOffsetStrategy.EARLIEST) {
                consumer.seekToBeginning(topicPartition);
            } else if (offsetStrategy == KafkaReaderConfig.FirstPollOffsetStrategy.LATEST) {
                consumer.seekToEnd(topicPartition);
            } else {
                // any other strategy resumes after the committed offset
                consumer.seek(topicPartition, committed.offset() + 1);
            }
        } else {
            if (offsetStrategy == KafkaReaderConfig.FirstPollOffsetStrategy.EARLIEST
                    || offsetStrategy == KafkaReaderConfig.FirstPollOffsetStrategy.UNCOMMITTED_EARLIEST) {
                consumer.seekToBeginning(topicPartition);
            } else {
                // any other strategy starts from the end
                consumer.seekToEnd(topicPartition);
            }
        }

        // position turns a seekToBeginning or seekToEnd into a concrete offset. Subtracting one
        // keeps the last-done convention, so an empty partition at offset 0 stores -1.
        committedOffsets[topicPartition.partition()] = consumer.position(topicPartition) - 1;

        log.debug("Initialize, topic partition {}, offset {}", topicPartition.partition(), committedOffsets[topicPartition.partition()]);
    }

    /**
     * For each assigned partition with a due retry, moves the fetch position back so the retried
     * record is polled again.
     */
    private void seekToRetryOffsets() {
        for (TopicPartition topicPartition : assignedPartitions) {
            int tid = topicPartition.partition();
            long retryOffset = retryService.getRetryOffset(tid);

            if (retryOffset != -1) {
                log.debug("Seek to retryOffset {}, committedOffset {}", retryService.getRetryOffset(tid), committedOffsets[tid] + 1);
                // ensure that seek is greater than last commit
                long seekOffset = Math.max(retryOffset, committedOffsets[tid] + 1);
                // Example: retry offset 5 with committed 7 seeks 8, since 5 is already behind the
                // committed offset; retry offset 9 with committed 7 seeks 9. Re-polled records
                // that are already pending or finished are skipped by emitRecord.
                consumer.seek(new TopicPartition(topic, tid), seekOffset);
            }
        }
    }

    private void pollRecords() {
        // Records are appended partition by partition, not interleaved.
        ConsumerRecords<K, V> records = consumer.poll(config.getPollTimeout());
        log.debug("Yita-Partition [{}] Polled [{}] records from Kafka", partitionId, records.count());
        for (TopicPartition topicPartition : records.partitions()) {
            bufferedRecords.addAll(records.records(topicPartition));
        }
    }

    /**
     * Fills the tuple with key, value, Kafka partition, offset and a fresh token in slots 0 to 4.
     * It resets the tuple instead for a record that is finished, still pending, or scheduled for a
     * retry that is not yet due.
     */
    private void emitRecord(ConsumerRecord<K, V> record, Tuple tuple) {
        int tid = record.partition();
        long offset = record.offset();
        // verify if we have been processed (in case of seek, retry or duplicate message)
        if (finishedOffsets[tid].contains(offset)) {
            log.debug("Record [{}] has already been acked. Skipping", record);
            tuple.reset();
        }else if (pendingAcks[tid].containsKey(offset)) {
            log.debug("Record [{}] has already been emitted. Skipping", record);
            tuple.reset();
        }else {
            // verify if its a retry
            if((retryService.isScheduled(tid, offset)) && !(retryService.isReady(tid, offset)) ) {
                // not ready for retry
                log.debug("Record [{}] is not ready to retry. Skipping", record);
                tuple.reset();
            } else {
                int numFails;
                // A due schedule is removed here, and its fail count travels into the new
                // PendingEmit so that handleAckExpire counts this attempt.
                if(retryService.isReady(tid, offset)) {
                    log.debug("Re-emmit, offset {}",offset);
                    // must be a retry
                    numFails = retryService.remove(tid, offset);
                } else {
                    log.debug("First-emmit, offset {}",offset);
                    // must be 1st attempt
                    numFails = 0;
                }
                long timestampMillis = System.currentTimeMillis();
                // The token identifies this particular emit; a re-emit of the same offset draws a
                // new one.
                final long token = ThreadLocalRandom.current().nextLong();
                tuple.put(0, record.key());
                tuple.put(1, record.value());
                tuple.put(2, tid);
                tuple.put(3,offset);
                tuple.put(4, token);
                // Recorded after the tuple is filled; from now on, re-polled copies of this offset
                // are skipped as pending.
                pendingAcks[tid].put(offset, new PendingEmit(numFails, timestampMillis, token));
            }
        }
    }
}
