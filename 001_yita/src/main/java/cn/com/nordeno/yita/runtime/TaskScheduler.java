package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Comparator;
import java.util.HashSet;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Schedules tasks on one TaskQueue per workflow group. readyQueue holds queues waiting to be
 * taken; nextTask moves a queue it finds empty into idleQueues.
 */
@InterfaceAudience.Private
public class TaskScheduler extends Scheduler {

    /**
     * Higher load is taken first, so for loads 4 and 2 the 4 queue comes out first. At equal load
     * the queue used longest ago goes first.
     */
    public final static Comparator<TaskQueue> WORKER_ORDER = new Comparator() {
        public int compareWorkers(TaskQueue worker1, TaskQueue worker2) {
            int load1 = worker1.getLoad();
            int load2 = worker2.getLoad();

            long used1 = worker1.getLastUsedTime();
            long used2 = worker2.getLastUsedTime();

            if (load1 == load2) {
                if (used1 > used2) {
                    return 1;
                }
                else {
                    return -1;
                }
            }

            if (load1 > load2) {
                return -1;
            }
            else {
                return 1;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareWorkers((TaskQueue) o1, (TaskQueue) o2);
        }
    };

    final PriorityBlockingQueue<TaskQueue> readyQueue = new PriorityBlockingQueue<TaskQueue>(32, WORKER_ORDER);
    final HashSet<TaskQueue> idleQueues = new HashSet<TaskQueue>();

    final WorkflowGroups groups;
    final TaskQueue[] groupQueues;
    final Object[] workerLocks;

    TaskScheduler(JobRuntime session, Messenger priorities) {
        super(session, priorities);

        groups = new WorkflowGroups(session.getWorkflow());
        int workerCount = groups.getGroupCount();

        // Queues are created on the first dispatch to their group. Locks are made here so each
        // group already has one before its queue exists.
        groupQueues = new TaskQueue[workerCount];
        workerLocks = new Object[workerCount];
        for (int i = 0; i < workerCount; i++) {
            workerLocks[i] = new Object();
        }

    }

    @Override
    public FlowletTask nextTask(FlowThread worker) {
        FlowletTask task = null;
        // Keeps polling ready queues until one yields a task, and returns null once none are
        // ready. An empty queue is marked accepting and parked in idleQueues, so the next
        // dispatch readies it again.
        while (task == null) {
            TaskQueue tq = readyQueue.poll();

            if (tq == null) {
                return null;
            }

            // Same lock order as returnWorker: the worker's lock first, then idleQueues.
            synchronized (workerLocks[tq.index]) {
                task = tq.poll();
                if (task == null) {
                    tq.setAccepting(true);
                    synchronized (idleQueues) {
                        idleQueues.add(tq);
                    }
                }
            }
        }
        return task;
    }

    @Override
    public void schedule(FlowletTask task, int priority) {
        PartitionRuntime holder = task.getPartitionHolder();

        int flowletId = task.getFlowletId();
        int partitionId = task.getPartitionId();

        assert holder != null;
        assert flowletId == holder.getFlowletId();
        assert partitionId == holder.getPartitionId();

        int groupId = groups.getGroup(flowletId, partitionId);
        TaskQueue worker;
        // A new queue starts with its group's minimum load and is accepting, so the returnWorker
        // call below readies it.
        synchronized (workerLocks[groupId]) {
            worker = groupQueues[groupId];
            if (worker == null) {
                worker = new TaskQueue(groupId);
                worker.setLoad(groups.minPriority(priorities, groupId));
                groupQueues[groupId] = worker;
            }
        }

        task.setQueue(worker);
        worker.offer(task);

        returnWorker(worker);
    }

    @Override
    public void complete(FlowletTask task) {
        // A task that runs again re-queues itself on its own worker while it still holds it.
        TaskQueue worker = task.getQueue();
        worker.addTask(task);
    }

    @Override
    public void retire(FlowletTask task) {
        // After each run the worker goes back on readyQueue, so no other thread takes it while
        // a task of its partitions is still running.
        TaskQueue worker = task.getQueue();
        worker.touch();
        readyQueue.add(worker);
    }

    void returnWorker(TaskQueue worker) {
        synchronized (workerLocks[worker.index]) {
            // Only an accepting queue is readied, and accepting is cleared right after. Repeated
            // dispatches therefore do not add it again until takeTask finds it empty.
            if (worker.isAccepting()) {
                synchronized (idleQueues) {
                    idleQueues.remove(worker);
                }
                worker.touch();
                readyQueue.offer(worker);
                worker.setAccepting(false);
            }
        }
    }

}
