/*
 * Maps every partition of every flowlet in a workflow to a host slot and answers lookups in both
 * directions. The mapping lives in an AllocationTable. By default that table is built lazily from
 * the instance's slave count: slave-type flowlets are spread round-robin and the others go to an
 * extra master slot. fromByteBuffer instead installs a table decoded from the toByteBuffer format,
 * and update drops the cached table so that the next lookup rebuilds the default one. Lookups read
 * the cache with double-checked locking and record the table they used in snapshot.
 */
package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.util.GrowableByteArray;
import cn.com.nordeno.yita.util.GrowableIntArray;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * YITA PartitionAllocation.
 */
@InterfaceAudience.Public
public class PartitionAllocation {
    static final Logger LOG = LoggerFactory.getLogger(PartitionAllocation.class);
    private final Workflow workflow;
    /**
     * Volatile for the unlocked read in getSnapshot; null means the next lookup rebuilds the
     * default table.
     */
    private volatile AllocationTable cache = null;
    private AllocationTable snapshot = null;

    @InterfaceAudience.Private
    PartitionAllocation(Workflow workflow) {
        if (workflow == null) {
            throw new NullPointerException();
        }
        this.workflow = workflow;
    }

    @InterfaceAudience.Private
    public ByteBuffer toByteBuffer() throws IOException {
        return getSnapshot().serialize();
    }

    @InterfaceAudience.Private
    public void fromByteBuffer(ByteBuffer buf) throws IOException {
        // Replaces whatever table was cached, including a default one; a later update discards it
        // again.
        setCache(new AllocationTable(buf, workflow));
    }


    @InterfaceAudience.Private
    public final int getAllocation(int flowletID, int partitionID) {
        // IDs are not range-checked here, so bad ones surface as ArrayIndexOutOfBoundsException.
        return getSnapshot().getSlave(flowletID, partitionID);
    }

    @InterfaceAudience.Private
    public final int[] getAllocation(int flowletID) {
        // Returns the table's own array, not a copy.
        return getSnapshot().getFlowletAllocation(flowletID);
    }

    public final int getAllocatedHostCount() {
        return getSnapshot().getSlaveCount();
    }

    @InterfaceAudience.Private
    public final List<Integer> getPartitionIDs(final int slaveID, final int flowletID) {
        // Read-only view, since AbstractList rejects set and add, over the IDs captured when the
        // list is created; a later update or fromByteBuffer does not change it.
        return new AbstractList<Integer>() {
            private final int[] partitionIds = getSnapshot().getPartitionIds(slaveID, flowletID);

            public Integer partitionIdAt(int index) {
                if (0 <= index && index < partitionIds.length) {
                    return partitionIds[index];
                }
                else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("illegal index: ").append(index);
                    sb.append(" size: ").append(partitionIds.length);
                    throw new IndexOutOfBoundsException(sb.toString());
                }
            }

            @Override
            public int size() {
                return partitionIds.length;
            }

            @Override
            public Integer get(int index) {
                return partitionIdAt(index);
            }
        };
    }

    @InterfaceAudience.Private
    public final int[] getPartitionIDArray(int slaveID, int flowletID) {
        int[] pids = getSnapshot().getPartitionIds(slaveID, flowletID);
        // Copies the IDs so that callers can change the result without touching the table.
        return Arrays.copyOf(pids, pids.length);
    }

    @InterfaceAudience.Private
    public final int getAllocatedPartitionCount(int slaveID) {
        return getSnapshot().getPartitionCountForSlave(slaveID);
    }

    @InterfaceAudience.Private
    public void update() {
        synchronized (this) {
            cache = null;
        }
    }

    private AllocationTable getSnapshot() {
        AllocationTable at;
        // The unlocked read of the volatile field serves the common case, and the second read
        // under the lock stops two threads from both building a table.
        if ((at = cache) == null) {
            synchronized (this) {
                if ((at = cache) == null) {
                    at = cache = new AllocationTable(YITA.getInstance().getNumSlaves(), workflow);
                }
            }
        }
        snapshot = at;
        return at;
    }

    private void setCache(AllocationTable at) {
        synchronized (this) {
            cache = at;
            snapshot = cache;
        }
    }

    @InterfaceAudience.Private
    static class AllocationTable {

        /**
         * slaves[flowlet][partition] holds the slot index, and partitionIds[slot][flowlet] holds
         * the partition IDs placed in that slot.
         */
        int[][] slaves;
        GrowableIntArray[][] partitionIds;
        int slaveCount;
        int partitionTotal;

        /**
         * Sizes both indexes from the workflow and counts partitionTotal, which the decoder uses
         * as the number of entries to read; numSlaves here already includes any master slot.
         */
        private AllocationTable(Workflow job, int numSlaves) {
            assert job != null;
            assert numSlaves > 0;

            this.slaveCount = numSlaves;
            final int flowletCount = job.getFlowletCount();
            this.slaves = new int[flowletCount][];
            for (int i = 0; i < flowletCount; i++) {
                Flowlet f = job.getFlowlet(i);
                final int partitionCount = f.getPartitionCount();
                this.slaves[i] = new int[partitionCount];
                partitionTotal += partitionCount;
            }
            this.partitionIds = new GrowableIntArray[numSlaves][flowletCount];
            for (int i = 0; i < numSlaves; i++) {
                for (int j = 0; j < flowletCount; j++) {
                    this.partitionIds[i][j] = new GrowableIntArray(0);
                }
            }
        }

        AllocationTable(int numSlaves, Workflow job) {
            // One extra slot is added when the workflow is master-allocated, and it gets index
            // numSlaves.
            this(job, (job.isMasterAllocated() ? numSlaves + 1 : numSlaves));
            for (Flowlet f : job) {
                final int fid = f.getId();
                final int partitionCount = f.getPartitionCount();
                // With 3 slaves, partitions 0 to 4 of a slave-type flowlet go to slots 0, 1, 2, 0,
                // 1, while partitions of other flowlets all go to slot 3.
                for (int pid = 0; pid < partitionCount; pid++) {
                    // slave-allocated flowlets are spread round-robin, the rest go to the master slot
                    int s = (AllocationType.SLAVE.equals(f.getAllocationType()) ? pid % numSlaves : numSlaves);
                    slaves[fid][pid] = s;
                    // IDs are appended to each slot in ascending pid order.
                    partitionIds[s][fid].write(pid);
                }
            }
            for (int i = 0; i < slaveCount; i++) {
                final int flowletCount = job.getFlowletCount();
                for (int j = 0; j < flowletCount; j++) {
                    this.partitionIds[i][j].trim();
                    // Sorting in place keeps the arrays returned by getPartitionIds ascending.
                    Arrays.sort(this.partitionIds[i][j].getArray());
                }
            }
        }

        AllocationTable(ByteBuffer data, Workflow job) throws IOException {
            // The stored count already includes any master slot, so it is passed through without
            // adding one.
            this(job, data.getInt());
            // Reads exactly one key and slot pair per partition of the workflow, so the buffer
            // must come from a workflow with the same flowlets and partition counts.
            for (int i = 0; i < partitionTotal; ++i) {
                int id = data.getInt();
                int s = data.getInt();
                // Unpacks the key written by serialize into the high 16 bits for the flowlet and
                // the low 16 for the partition; key 131077 (0x20005) gives flowlet 2, partition 5.
                int fid = id >>> 16;
                int pid = id & 0xffff;
                slaves[fid][pid] = s;
                partitionIds[s][fid].write(pid);
            }
            for (int i = 0; i < partitionIds.length; ++i) {
                GrowableIntArray[] arr = partitionIds[i];
                for (int j = 0; j < partitionIds[i].length; ++j) {
                    arr[j].trim();
                    // Sorting restores ascending order whatever order the entries arrived in.
                    Arrays.sort(arr[j].getArray());
                }
            }
        }

        ByteBuffer serialize() throws IOException {
            final GrowableByteArray buf = new GrowableByteArray(0);
            // Adapter that routes DataOutputStream writes into the growable byte buffer.
            OutputStream os = new OutputStream() {
                @Override
                public void write(byte[] b) {
                    this.write(b, 0, b.length);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    buf.write(b, off, len);
                }

                @Override
                public void write(int b) {
                    buf.write((byte) b);
                }
            };
            DataOutputStream dos = new DataOutputStream(os);
            // Layout: the slot count, then for each flowlet and partition a packed key (flowlet <<
            // 16 | partition) and its slot, all as big-endian ints; 2 flowlets of 3 partitions
            // take 4 + 6 * 8 = 52 bytes.
            dos.writeInt(slaveCount);
            for (int i = 0; i < slaves.length; ++i) {
                for (int j = 0, len = slaves[i].length; j < len; ++j) {
                    dos.writeInt((i << 16) | j);
                    dos.writeInt(slaves[i][j]);
                }
            }
            // The buffer's limit is set to the number of bytes written, size(), not the length of
            // the backing array.
            return ByteBuffer.wrap(buf.getArray(), 0, buf.size());
        }

        int getSlave(int fid, int pid) {
            return slaves[fid][pid];
        }

        int[] getPartitionIds(int slaveID, int fid) {
            // A slot or flowlet outside the table raises IndexOutOfBoundsException with the
            // requested ID and the count.
            if (!(0 <= slaveID && slaveID < partitionIds.length)) {
                throw new IndexOutOfBoundsException("requested slave ID: " + slaveID + " slave count: " + partitionIds.length);
            }
            if (!(0 <= fid && fid < partitionIds[slaveID].length)) {
                throw new IndexOutOfBoundsException("requested flowlet ID: " + fid + " flowlet count: " + partitionIds[slaveID].length);
            }
            return partitionIds[slaveID][fid].getArray();
        }

        int[] getFlowletAllocation(int fid) {
            if (!(0 <= fid && fid < slaves.length)) {
                throw new IndexOutOfBoundsException("invalid flowlet ID: " + fid + " count: " + partitionIds.length);
            }
            return slaves[fid];
        }

        int getSlaveCount() {
            return slaveCount;
        }

        /**
         * Sums the partitions placed in this slot across all flowlets; an out-of-range slot throws
         * ArrayIndexOutOfBoundsException.
         */
        int getPartitionCountForSlave(int slaveID) {
            int count = 0;
            for (int i = 0, len = partitionIds[slaveID].length; i < len; ++i) {
                count += partitionIds[slaveID][i].count();
            }
            return count;
        }

        @Override
        public int hashCode() {
            return Arrays.deepHashCode(this.slaves) + Arrays.deepHashCode(this.partitionIds);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof AllocationTable)) {
                return false;
            }
            AllocationTable at = (AllocationTable) o;
            // Compares the placement in both directions; slaveCount and partitionTotal are not
            // compared on their own.
            return (Arrays.deepEquals(this.slaves, at.slaves) && Arrays.deepEquals(this.partitionIds, at.partitionIds));
        }
    }
}
