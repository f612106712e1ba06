/*
 * Holds one worker's pending FlowletTasks in a priority queue ordered by TASK_ORDER. It also keeps
 * the scheduling state a scheduler reads and writes: whether the queue accepts new work, its load,
 * and when it was last used. Both insert methods call tryStart on a task before queuing it.
 */
package cn.com.nordeno.yita.runtime;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

@InterfaceAudience.Private
class TaskQueue {

    /**
     * Higher priority comes first. At equal priority the earlier start time wins: tasks with
     * priorities 5 and 3 give 5 first, and two priority-4 tasks started at 100 and 200 give 100
     * first.
     */
    public final static Comparator<FlowletTask> TASK_ORDER = new Comparator() {
        public int compareTasks(FlowletTask task1, FlowletTask task2) {
            int prio1 = task1.getPriority();
            int prio2 = task2.getPriority();

            long startTime1 = task1.getStartTime();
            long startTime2 = task2.getStartTime();

            if (prio1 == prio2) {
                if (startTime1 > startTime2) {
                    return 1;
                }
                else {
                    return -1;
                }
            }

            if (prio1 > prio2) {
                return -1;
            }
            else {
                return 1;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareTasks((FlowletTask) o1, (FlowletTask) o2);
        }
    };

    final int index;

    /**
     * Starts with room for 32 tasks; a PriorityBlockingQueue grows past that as needed.
     */
    private final PriorityBlockingQueue<FlowletTask> queue = new PriorityBlockingQueue<FlowletTask>(32, TaskQueue.TASK_ORDER);

    /**
     * Starts true.
     */
    boolean accepting = true;

    int load = 0;

    /**
     * Stays 0 until touch is first called.
     */
    long lastUsedTime;

    /**
     * A negative index throws IllegalArgumentException.
     */
    TaskQueue(int index) {
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        this.index = index;
    }

    FlowletTask poll() {
        return queue.poll();
    }

    void offer(FlowletTask task) {
        assert task != null;
        task.tryStart();
        queue.add(task);
    }

    void addTask(FlowletTask task) {
        assert task != null;
        task.tryStart();
        queue.add(task);
    }

    boolean isAccepting() {
        return accepting;
    }

    void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    int getLoad() {
        return load;
    }

    void setLoad(int load) {
        this.load = load;
    }

    void touch() {
        lastUsedTime = System.currentTimeMillis();
    }

    long getLastUsedTime() {
        return lastUsedTime;
    }

    /**
     * Hashes by index; equals is not overridden, so equality stays by identity.
     */
    @Override
    public int hashCode() {
        return index;
    }

}
