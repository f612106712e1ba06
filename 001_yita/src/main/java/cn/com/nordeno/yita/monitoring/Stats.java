/*
 * Collects monitoring data for one job in a single shared instance: job details, master and slave
 * hosts, per-workflow start and end stats, and a static description of each workflow's flowlets
 * and partitions kept by workflow id. startWorkflow registers a workflow and builds its
 * description. Each metric query first calls refreshMetrics, which builds a fresh snapshot of
 * workflow, flowlet and partition metrics from the running workflow and the latest slave
 * heartbeats, then swaps the three references in under one lock. endWorkflow takes a final
 * snapshot and copies its durations into the stored description. After that, queries for that id
 * are answered from the description. addSlave must run before updateHeartbeat, because the
 * heartbeat array does not exist until then.
 */
package cn.com.nordeno.yita.monitoring;

import cn.com.nordeno.yita.DependencyGraph;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.heartbeat.HeartbeatReport;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Stats {
    
    private static final Logger logger = LoggerFactory.getLogger(Stats.class);
    /*
    * Stores stats for Job.
    */
    private final AppInfo jobInfo = new AppInfo();
   /*
    * Stores stats for every workflow. Copied on write, so /data can marshal it while a workflow starts.
    */
    private final List<WorkflowStats> workflowStatsList =
            new CopyOnWriteArrayList<WorkflowStats>();
    /**
     * Holds slaves in registration order, so a slave's index is the id returned by addSlave. Its
     * monitor also guards the replacement of the heartbeat array.
     */
    private final LinkedList<SlaveInfo> slaveInfos = new LinkedList<SlaveInfo>();
    /**
     * The master has a single fixed entry, filled by setMasterHost and setMasterLogUrl.
     */
    private final SlaveInfo masterInfo = new SlaveInfo();
    /**
     * These three maps are keyed by workflow id and are filled together by initWorkflowInfos.
     * Entries stay after the workflow ends, which lets queries for finished workflows still be
     * answered.
     */
    private final Map<Integer, WorkflowInfo> workflowInfos = new ConcurrentHashMap<>();
    private final Map<Integer, FlowletInfo[]> flowletInfosByWorkflow = new ConcurrentHashMap<>();
    private final Map<Integer, PartitionInfo[][]> partitionInfosByWorkflow = new ConcurrentHashMap<>();
    /**
     * Describes the running workflow and is null between endWorkflow and the next startWorkflow.
     */
    private WorkflowStats currentWorkflowStats;
    private Workflow workflow;
    /**
     * The three metric fields form one snapshot for the same workflow. Flowlet arrays are indexed
     * by flowlet id, and partition arrays by [flowlet id][partition id].
     */
    private WorkflowMetric currentWorkflowMetric;
    private FlowletMetric[] flowletMetrics;
    private PartitionMetric[][] partitionMetrics;
    /**
     * Held only while reading or replacing the three snapshot fields together, so readers never
     * mix arrays from two different refreshes.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Null until the first addSlave. Each addSlave replaces it with an array of
     * slaveInfos.size() + 1 slots that keeps the earlier reports.
     */
    private AtomicReferenceArray<HeartbeatReport> heartbeats;

    /**
     * Singleton pattern
     */
    private Stats() {

    }

    /**
     * The instance is created on first use through the holder class, whose static initialisation
     * the JVM runs once and thread-safely.
     */
    public static Stats getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Format a long duration (msec) into a human readable form.
     *
     * @param duration Duration to format.
     * @return Formated duration.
     */
    public static String formatDuration(long duration) {
        // Milliseconds are truncated to whole seconds. For example, 3725000 ms gives 3725 s, which
        // is 1 hour, 2 minutes and 5 seconds. Zero-valued hours and minutes are left out, so 45000
        // ms gives "45 seconds".
        int totalSeconds = (int) (duration / 1000);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 60 / 60;

        return (hours > 0 ? hours + " hours " : "") +
                (minutes > 0 ? minutes + " minutes " : "") +
                seconds + " seconds";
    }

    /**
     * Rebuilds the metric snapshot on every call instead of updating it incrementally. An item the
     * previous snapshot of the same workflow marked finished keeps its frozen duration. Every
     * other item gets the time elapsed since the workflow started.
     */
    private void refreshMetrics() {
        // Reads each shared field once into a local, so a concurrent endWorkflow clearing them
        // cannot change the values partway through the rebuild.
        Workflow currentWorkflow = workflow;
        WorkflowStats currentWorkflowStats = this.currentWorkflowStats;
        PartitionMetric[][] partitionMetrics;
        FlowletMetric[] flowletMetrics;
        WorkflowMetric workflowMetric;
        try {
            lock.lock();
            partitionMetrics = this.partitionMetrics;
            flowletMetrics = this.flowletMetrics;
            workflowMetric = this.currentWorkflowMetric;
        } finally {
            lock.unlock();
        }
        if (currentWorkflow != null && currentWorkflowStats != null) {
            WorkflowMetric newWorkflowMetric = new WorkflowMetric();
            int id = currentWorkflow.getId();
            newWorkflowMetric.setId(id);
            int flowletCount = currentWorkflow.getFlowletCount();
            newWorkflowMetric.setFlowletNum(flowletCount);
            FlowletMetric[] newFlowletMetrics = new FlowletMetric[flowletCount];
            PartitionMetric[][] newPartitionMetrics = new PartitionMetric[flowletCount][];
            // The previous arrays are indexed only when they belong to the same workflow id. On
            // the first refresh of a workflow, every flowlet and partition counts as still
            // running.
            boolean sameWorkflow = workflowMetric != null && workflowMetric.getId() == newWorkflowMetric.getId();
            for (int fid = 0; fid < flowletCount; fid++) {
                int partitionCount = currentWorkflow.getFlowlet(fid).getPartitionCount();
                FlowletMetric newFlowletMetric = new FlowletMetric();
                newFlowletMetric.setId(fid);
                newFlowletMetric.setPartitionNum(partitionCount);
                // Example: a workflow started 90000 ms ago, with a flowlet not yet finished, gets
                // 90000 ms, shown as "1 minutes 30 seconds".
                if (!sameWorkflow || !flowletMetrics[fid].isFinished()) {
                    //not finish
                    newFlowletMetric.setDurationMillis(System.currentTimeMillis() - currentWorkflowStats.startTimeEpoch());
                    newFlowletMetric.setDuration(formatDuration(newFlowletMetric.getDurationMillis()));
                } else {
                    //finish
                    FlowletMetric flowletMetric = flowletMetrics[fid];
                    newFlowletMetric.setDurationMillis(flowletMetric.getDurationMillis());
                    newFlowletMetric.setDuration(flowletMetric.getDuration());
                }

                PartitionMetric[] flowletPartitionMetrics = new PartitionMetric[partitionCount];
                for (int pid = 0; pid < partitionCount; pid++) {
                    PartitionMetric newPartitionMetric = new PartitionMetric();
                    newPartitionMetric.setId(pid);
                    if (!sameWorkflow || !partitionMetrics[fid][pid].isProcessingComplete()) {
                        //not finish
                        newPartitionMetric.setDurationMillis(System.currentTimeMillis() - currentWorkflowStats.startTimeEpoch());
                        newPartitionMetric.setDuration(formatDuration(newPartitionMetric.getDurationMillis()));
                    } else {
                        //finish
                        PartitionMetric partitionMetric = partitionMetrics[fid][pid];
                        newPartitionMetric.setDurationMillis(partitionMetric.getDurationMillis());
                        newPartitionMetric.setDuration(partitionMetric.getDuration());
                    }
                    // Partition progress is taken from the heartbeat array using the workflow,
                    // flowlet and partition ids. It is then rolled up into its flowlet, and after
                    // the inner loop each flowlet is rolled up into the workflow.
                    newPartitionMetric.updateProgress(heartbeats, id, fid, pid);
                    newFlowletMetric.updateProgress(newPartitionMetric);
                    flowletPartitionMetrics[pid] = newPartitionMetric;
                }
                newWorkflowMetric.updateProgress(newFlowletMetric);
                newPartitionMetrics[fid] = flowletPartitionMetrics;
                newFlowletMetrics[fid] = newFlowletMetric;

            }
            // All three new arrays are published together under the lock, so readers see either
            // the whole old snapshot or the whole new one.
            try {
                lock.lock();
                this.partitionMetrics = newPartitionMetrics;
                this.flowletMetrics = newFlowletMetrics;
                this.currentWorkflowMetric = newWorkflowMetric;
            } finally {
                lock.unlock();
            }

        } else {
            // With no running workflow, the snapshot is cleared, so the getters below fall through
            // to the stored descriptions.
            try {
                lock.lock();
                this.partitionMetrics = null;
                this.flowletMetrics = null;
                this.currentWorkflowMetric = null;
            } finally {
                lock.unlock();
            }
        }
    }

    public WorkflowMetric getCurrentWorkflowMetric() {
        refreshMetrics();
        return currentWorkflowMetric;
    }

    /**
     * Uses the live snapshot when its id matches. Otherwise, a known id gets a completed
     * placeholder whose counts are -1, and an unknown id gets null.
     */
    public WorkflowMetric getWorkflowMetric(int workflowId) {
        refreshMetrics();
        WorkflowMetric metric = currentWorkflowMetric;
        if (metric != null && workflowId == metric.getId()) {
            return metric;
        } else if (workflowInfos.containsKey(workflowId)) {
            //the workflow has completed now: use workflow
            WorkflowInfo workflowInfo = workflowInfos.get(workflowId);
            return WorkflowMetric.completed(workflowId,
                    workflowInfo.getFlowletNum());
        } else {
            return null;
        }
    }

    /**
     * The completed path builds one entry per flowlet, using the durations that
     * syncInfosFromMetrics stored when the workflow ended.
     */
    public FlowletMetrics getFlowletMetrics(int workflowId) {
        refreshMetrics();
        WorkflowMetric metric;
        FlowletMetric[] fm;
        try {
            lock.lock();
            metric = currentWorkflowMetric;
            fm = flowletMetrics;
        } finally {
            lock.unlock();
        }
        if (metric != null && workflowId == metric.getId()) {
            return FlowletMetrics.wrap(fm);
        } else if (workflowInfos.containsKey(workflowId)) {
            //the workflow has completed now: use workflow
            FlowletMetric[] flowletMetrics = new FlowletMetric[workflowInfos.get(workflowId).getFlowletNum()];
            for (int i = 0; i < flowletMetrics.length; i++) {
                // Relies on initWorkflowInfos putting an entry into flowletInfosByWorkflow for
                // every id it adds to workflowInfos.
                FlowletInfo flowletInfo = flowletInfosByWorkflow.get(workflowId)[i];
                flowletMetrics[i] = FlowletMetric.completed(flowletInfo.getId(),
                        flowletInfo.getPartitionNum(), flowletInfo.getDurationMillis());
            }
            return FlowletMetrics.wrap(flowletMetrics);
        } else {
            return null;
        }
    }

    /**
     * A flowlet id outside the workflow's range returns null on both the live and the completed
     * path, never an exception.
     */
    public FlowletMetric getFlowletMetric(int workflowId, int flowletId) {
        refreshMetrics();
        WorkflowMetric metric;
        FlowletMetric[] fm;
        try {
            lock.lock();
            metric = currentWorkflowMetric;
            fm = flowletMetrics;
        } finally {
            lock.unlock();
        }
        if (metric != null && workflowId == metric.getId()) {
            if (fm != null && flowletId >= 0 && flowletId < fm.length) {
                return fm[flowletId];
            } else {
                return null;
            }
        } else if (workflowInfos.containsKey(workflowId)) {
            //the workflow has completed now: use workflow
            FlowletInfo[] flowletInfoArray = flowletInfosByWorkflow.get(workflowId);
            if (flowletId >= 0 && flowletId < flowletInfoArray.length) {
                FlowletInfo flowletInfo = flowletInfoArray[flowletId];
                return FlowletMetric.completed(flowletInfo.getId(), flowletInfo.getPartitionNum(),
                        flowletInfo.getDurationMillis());
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns every partition metric of one flowlet. Ids are checked against the live snapshot, or
     * against the stored flowlet's partition count once the workflow has ended.
     */
    public PartitionMetrics getPartitionMetrics(int workflowId, int flowletId) {
        refreshMetrics();
        WorkflowMetric metric;
        PartitionMetric[][] pm;
        try {
            lock.lock();
            metric = currentWorkflowMetric;
            pm = partitionMetrics;
        } finally {
            lock.unlock();
        }
        if (metric != null && workflowId == metric.getId()) {
            if (pm != null && flowletId >= 0 && flowletId < pm.length) {
                return PartitionMetrics.wrap(pm[flowletId]);
            } else {
                return null;
            }
        } else if (workflowInfos.containsKey(workflowId)) {
            //the workflow has completed now: use workflow
            PartitionMetric[] partitionMetrics;
            FlowletInfo[] flowletInfoArray = flowletInfosByWorkflow.get(workflowId);
            if (flowletId >= 0 && flowletId < flowletInfoArray.length) {
                FlowletInfo flowletInfo = flowletInfoArray[flowletId];
                partitionMetrics = new PartitionMetric[flowletInfo.getPartitionNum()];
                for (int i = 0; i < partitionMetrics.length; i++) {
                    // Completed partition metrics carry only the partition id and the duration
                    // saved at endWorkflow.
                    partitionMetrics[i] = PartitionMetric.completed(i,
                            partitionInfosByWorkflow.get(workflowId)[flowletId][i].getDurationMillis());
                }
                return PartitionMetrics.wrap(partitionMetrics);
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Checks the flowlet id and then the partition id. Either one out of range returns null.
     */
    public PartitionMetric getPartitionMetric(int workflowId, int flowletId, int partitionId) {
        refreshMetrics();
        WorkflowMetric metric;
        PartitionMetric[][] pm;
        try {
            lock.lock();
            metric = currentWorkflowMetric;
            pm = partitionMetrics;
        } finally {
            lock.unlock();
        }
        if (metric != null && workflowId == metric.getId()) {
            PartitionMetric[] partitionMetrics;
            if (pm != null && flowletId >= 0 && flowletId < pm.length) {
                partitionMetrics = pm[flowletId];
                if (partitionId >= 0 && partitionId < partitionMetrics.length) {
                    return partitionMetrics[partitionId];
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else if (workflowInfos.containsKey(workflowId)) {
            //the workflow has completed now: use workflow
            FlowletInfo[] flowletInfoArray = flowletInfosByWorkflow.get(workflowId);
            if (flowletId >= 0 && flowletId < flowletInfoArray.length) {
                FlowletInfo flowletInfo = flowletInfoArray[flowletId];
                if (partitionId >= 0 && partitionId < flowletInfo.getPartitionNum()) {
                    return PartitionMetric.completed(partitionId,
                            partitionInfosByWorkflow.get(workflowId)[flowletId][partitionId].getDurationMillis());
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Needs this.workflow to be set, which startWorkflow does before calling this method. Flowlet
     * push and pull links come from a DependencyGraph built over the workflow. Partition entries
     * carry only their id here, and their durations are filled in at endWorkflow. Starting a
     * workflow with an id already seen replaces that id's earlier entries.
     */
    private void initWorkflowInfos() {
        Workflow workflow = this.workflow;
        WorkflowInfo workflowInfo = new WorkflowInfo();
        workflowInfo.setId(workflow.getId());
        workflowInfo.setName(workflow.getName());
        int numOfFlowlet = workflow.getFlowletCount();
        workflowInfo.setFlowletNum(numOfFlowlet);
        FlowletInfo[] flowletInfos = new FlowletInfo[numOfFlowlet];
        PartitionInfo[][] partitionInfos = new PartitionInfo[numOfFlowlet][];
        DependencyGraph dg = new DependencyGraph(workflow);
        for (int fid = 0; fid < numOfFlowlet; fid++) {
            FlowletInfo flowletInfo = new FlowletInfo();
            flowletInfo.setId(fid);
            flowletInfo.setName(workflow.getFlowlet(fid).getName());
            //partitionInfo
            flowletInfo.setPartitionNum(workflow.getFlowlet(fid).getPartitionCount());
            flowletInfo.setPullDependencies(dg.getPullDependencies(fid));
            flowletInfo.setPullDependents(dg.getPullDependents(fid));
            flowletInfo.setPushDependencies(dg.getPushDependencies(fid));
            flowletInfo.setPushDependents(dg.getPushDependents(fid));
            flowletInfos[fid] = flowletInfo;
            int partitionNum = flowletInfo.getPartitionNum();
            PartitionInfo[] flowletPartitionInfos = new PartitionInfo[partitionNum];
            for (int pid = 0; pid < partitionNum; pid++) {
                flowletPartitionInfos[pid] = new PartitionInfo();
                flowletPartitionInfos[pid].setId(pid);
            }
            partitionInfos[fid] = flowletPartitionInfos;
        }
        workflowInfos.put(workflowInfo.getId(), workflowInfo);
        flowletInfosByWorkflow.put(workflowInfo.getId(), flowletInfos);
        partitionInfosByWorkflow.put(workflowInfo.getId(), partitionInfos);
    }

    /**
     * Copies the final durations from the snapshot into the stored flowlet and partition objects
     * in place. Nothing is copied when the snapshot is missing or belongs to another workflow id.
     * A current workflow must be set.
     */
    private void syncInfosFromMetrics() {
        int currentWorkflowId = workflow.getId();
        FlowletInfo[] flowletInfoArray = flowletInfosByWorkflow.get(currentWorkflowId);
        PartitionMetric[][] partitionMetrics;
        FlowletMetric[] flowletMetrics;
        WorkflowMetric workflowMetric;
        try {
            lock.lock();
            partitionMetrics = this.partitionMetrics;
            flowletMetrics = this.flowletMetrics;
            workflowMetric = this.currentWorkflowMetric;
        } finally {
            lock.unlock();
        }
        if (workflowMetric != null && workflowMetric.getId() == currentWorkflowId) {
            // The stored arrays and the snapshot arrays have the same sizes, because both come
            // from the same workflow's flowlet and partition counts.
            int flowletNum = flowletInfoArray.length;
            for (int fid = 0; fid < flowletNum; fid++) {
                FlowletInfo flowletInfo = flowletInfoArray[fid];
                FlowletMetric flowletMetric = flowletMetrics[fid];
                flowletInfo.setDurationMillis(flowletMetric.getDurationMillis());
                flowletInfo.setDuration(flowletMetric.getDuration());
                int partitionNum = flowletInfo.getPartitionNum();
                for (int pid = 0; pid < partitionNum; pid++) {
                    PartitionInfo partitionInfo = partitionInfosByWorkflow.get(currentWorkflowId)[fid][pid];
                    PartitionMetric partitionMetric = partitionMetrics[fid][pid];
                    partitionInfo.setDurationMillis(partitionMetric.getDurationMillis());
                    partitionInfo.setDuration(partitionMetric.getDuration());
                }
            }
        }
    }

    /**
     * Returns the stored object itself, so a caller holding it also sees the durations written
     * later at endWorkflow.
     */
    public WorkflowInfo getWorkflowInfo(int workflowId) {
        return workflowInfos.get(workflowId);
    }

    public FlowletInfos getFlowletInfos(int workflowId) {
        return FlowletInfos.wrap(flowletInfosByWorkflow.get(workflowId));
    }

    /**
     * Unknown workflow ids and out-of-range flowlet ids both return null.
     */
    public FlowletInfo getFlowletInfo(int workflowId, int flowletId) {
        if (!flowletInfosByWorkflow.containsKey(workflowId)) {
            return null;
        } else {
            FlowletInfo[] flowletInfoArray = flowletInfosByWorkflow.get(workflowId);
            if (flowletId >= 0 && flowletId < flowletInfoArray.length) {
                return flowletInfoArray[flowletId];
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the stored partition array of one flowlet, wrapped.
     */
    public PartitionInfos getPartitionInfos(int workflowId, int flowletId) {
        if (!partitionInfosByWorkflow.containsKey(workflowId)) {
            return null;
        } else {
            PartitionInfo[][] pi = partitionInfosByWorkflow.get(workflowId);
            PartitionInfo[] partitionInfoArray;
            if (flowletId >= 0 && flowletId < pi.length) {
                partitionInfoArray = pi[flowletId];
                return PartitionInfos.wrap(partitionInfoArray);
            } else {
                return null;
            }
        }

    }

    /**
     * Checks the workflow id first, then the flowlet id, then the partition id. Any miss returns
     * null.
     */
    public PartitionInfo getPartitionInfo(int workflowId, int flowletId, int partitionId) {
        if (!partitionInfosByWorkflow.containsKey(workflowId)) {
            return null;
        } else {
            PartitionInfo[][] pi = partitionInfosByWorkflow.get(workflowId);
            PartitionInfo[] partitionInfoArray;
            if (flowletId >= 0 && flowletId < pi.length) {
                partitionInfoArray = pi[flowletId];
                if (partitionId >= 0 && partitionId < partitionInfoArray.length) {
                    return partitionInfoArray[partitionId];
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

    }

    /**
     * Fills an AppStats with references to the live job, workflow list, slave list and master
     * objects, then refreshes the job's duration and current time. The current workflow's duration
     * is also refreshed, as long as it has not ended.
     */
    public AppStats getJobStats() {
        AppStats appStats = new AppStats();
        appStats.setJob(jobInfo);
        appStats.setWorkflows(workflowStatsList);
        synchronized (slaveInfos) {
            appStats.setSlaves(slaveInfos);
        }
        appStats.setMaster(masterInfo);
        long now = System.currentTimeMillis();
        jobInfo.updateDuration(now);

        final Date currentTime = new Date();
        // A new DateFormat is made on each call because DateFormat instances are not thread-safe.
        final DateFormat dateFormat = DateFormat.getDateTimeInstance();
        jobInfo.currentTime = dateFormat.format(currentTime);
        jobInfo.currentTimeEpoch = currentTime.getTime();

        WorkflowStats workflowStats = currentWorkflowStats;
        if (workflowStats != null) {
            workflowStats.updateDuration(System.currentTimeMillis());
        }

        return appStats;
    }

    /**
     * Limits the stored workflow, flowlet and partition descriptions to the workflows listed in
     * the job stats. Each map is filled only for ids that have an entry.
     */
    public AppHistoryStats getAppHistoryStats() {
        AppStats appStats = getJobStats();
        AppHistoryStats appHistoryStats = new AppHistoryStats();
        appHistoryStats.setAppStats(appStats);
        Map<Integer, WorkflowInfo> infoMap = new HashMap<>();
        Map<Integer, FlowletInfo[]> flowletInfosMap = new HashMap<>();
        Map<Integer, PartitionInfo[][]> partitionInfosMap = new HashMap<>();
        for (WorkflowStats workflowStats : appStats.getWorkflows()) {
            int workflowId = workflowStats.getId();
            if (workflowInfos.containsKey(workflowId)) {
                infoMap.put(workflowId, workflowInfos.get(workflowId));
            }
            if (flowletInfosByWorkflow.containsKey(workflowId)) {
                flowletInfosMap.put(workflowId, flowletInfosByWorkflow.get(workflowId));
            }
            if (partitionInfosByWorkflow.containsKey(workflowId)) {
                partitionInfosMap.put(workflowId, partitionInfosByWorkflow.get(workflowId));
            }
        }
        appHistoryStats.setWorkflowInfoMap(infoMap);
        appHistoryStats.setFlowletInfosMap(flowletInfosMap);
        appHistoryStats.setPartitionInfosMap(partitionInfosMap);
        return appHistoryStats;
    }

    /**
     * @param jobUid Unique id of job.
     */
    public void setJobUid(String jobUid) {
        jobInfo.uid = jobUid;
    }

    public void setJobName(String jobName) {
        jobInfo.name = jobName;
    }

    public void setJobid(String id) {
        jobInfo.id = id;
    }

    public void setJobStart(Date start) {
        final DateFormat dateFormat = DateFormat.getDateTimeInstance();
        jobInfo.startTime = dateFormat.format(start);
        jobInfo.startTimeEpoch = start.getTime();
    }

    public void setJobEnd(Date end) {
        final DateFormat dateFormat = DateFormat.getDateTimeInstance();
        // The job duration is computed against the given end time, not the current time.
        jobInfo.updateDuration(end.getTime());
        jobInfo.endTime = dateFormat.format(end);
        jobInfo.endTimeEpoch = end.getTime();
    }

    /**
     * The id returned is the slave's index in slaveInfos and its slot in the heartbeat array. For
     * example, the first call returns 0 and makes an array of length 2. The second call returns 1,
     * makes an array of length 3 and copies both earlier slots.
     */
    public int addSlave(String ip, String logUrl) {
        SlaveInfo slave = new SlaveInfo();
        slave.setHost(ip);
        slave.setLogUrl(logUrl);
        int id;
        synchronized (slaveInfos) {
            id = slaveInfos.size();
            slaveInfos.add(slave);
            AtomicReferenceArray<HeartbeatReport> newHeartbeats =
                    new AtomicReferenceArray<HeartbeatReport>(slaveInfos.size() + 1);
            if (heartbeats != null) {
                for (int i = 0; i < heartbeats.length(); i++) {
                    newHeartbeats.set(i, heartbeats.get(i));
                }
            }
            heartbeats = newHeartbeats;
        }

        return id;
    }

    /**
     * Ids out of range are ignored silently.
     */
    public void setSlaveLogUrl(final int slaveID, final String logUrl) {
        if (slaveID >= 0 && slaveID < slaveInfos.size()) {
            slaveInfos.get(slaveID).setLogUrl(logUrl);
        }
    }

    /**
     * The order of steps matters. The refresh captures final durations, the sync stores them, and
     * only then is the current workflow cleared. Once cleared, later refreshes empty the snapshot,
     * and queries for this id are answered from the stored descriptions.
     */
    public void endWorkflow() {
        refreshMetrics();
        syncInfosFromMetrics();
        WorkflowStats workflowStats = currentWorkflowStats;
        if (workflowStats != null) {
            workflowStats.setEnd(new Date());
            currentWorkflowStats = null;
        }
        workflow = null;
    }

    /**
     * The workflow field is set before initWorkflowInfos, because that method reads it. The stats
     * entry is added to the copy-on-write list, so readers iterating the list do not fail while it
     * grows.
     */
    public void startWorkflow(Workflow workflow) {
        currentWorkflowStats = new WorkflowStats();
        currentWorkflowStats.id = workflow.getId();
        currentWorkflowStats.name = workflow.getName();
        currentWorkflowStats.setStart(new Date());
        currentWorkflowStats.flowlets = workflow.getFlowletCount();
        workflowStatsList.add(currentWorkflowStats);
        this.workflow = workflow;
        initWorkflowInfos();
    }

    /**
     * Stores the report under the slave id returned by addSlave. It synchronizes on slaveInfos so
     * the write cannot land in an array that addSlave is replacing.
     */
    public void updateHeartbeat(int slaveID, HeartbeatReport heartbeatReport) {
        synchronized (slaveInfos) {
            heartbeats.set(slaveID, heartbeatReport);
        }
    }

    public void setMasterHost(String host) {
        masterInfo.setHost(host);
    }

    public void setMasterLogUrl(String logUrl) {
        masterInfo.setLogUrl(logUrl);
    }

    /**
     * The status is stored as the state's toString text.
     */
    public void setFinalState(AppState appState) {
        jobInfo.status = appState.toString();
    }

    public void setFinalMessage(String message) {
        jobInfo.message = message;
    }

    // LazyHolder idiom
    private static class InstanceHolder {

        /**
         * Created when InstanceHolder is first loaded, which happens on the first getInstance
         * call.
         */
        private static final Stats INSTANCE = new Stats();
    }
}
