/*
 * Carries one heartbeat's workflow progress as four parallel two-dimensional grids: a completion
 * flag plus processed, sent and received key counts. It serializes them by hand through
 * Externalizable. The factory methods decide whether a workflow section exists at all.
 * writeExternal and readExternal must keep the same field order, because the stream holds no field
 * names or type tags.
 */
package cn.com.nordeno.yita.heartbeat;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class HeartbeatReport implements Externalizable {
    private boolean workflowReady;
    private int workflowId;
    /**
     * The outer and inner lengths of this grid drive serialization, so the three count grids must
     * have the same shape; writeExternal indexes all four with this grid's bounds.
     */
    private boolean[][] isProcessingComplete;
    private long[][] totalProcessedKeys;
    private long[][] totalSentKeys;
    private long[][] totalReceivedKeys;

    /**
     * Externalizable deserialization calls this public no-argument constructor before readExternal
     * fills the fields. empty() also uses it, which leaves the id at 0 rather than the -1 that
     * withoutWorkflowInfo sets.
     */
    public HeartbeatReport() {
    }

    private HeartbeatReport(boolean workflowReady, int workflowId, boolean[][] isProcessingComplete, long[][] totalProcessedKeys, long[][] totalSentKeys, long[][] totalReceivedKeys) {
        super();
        this.workflowReady = workflowReady;
        this.workflowId = workflowId;
        this.isProcessingComplete = isProcessingComplete;
        this.totalProcessedKeys = totalProcessedKeys;
        this.totalSentKeys = totalSentKeys;
        this.totalReceivedKeys = totalReceivedKeys;
    }

    /**
     * Stores the caller's arrays without copying, so later changes to them show up in what is
     * written.
     */
    public static HeartbeatReport withWorkflowInfo(int workflowId, boolean[][] isProcessingComplete, long[][] totalProcessedKeys, long[][] totalSentKeys, long[][] totalReceivedKeys) {
        return new HeartbeatReport(true,
                workflowId,
                isProcessingComplete,
                totalProcessedKeys,
                totalSentKeys,
                totalReceivedKeys);
    }

    public static HeartbeatReport withoutWorkflowInfo() {
        return new HeartbeatReport(false,
                -1,
                null,
                null,
                null,
                null);
    }

    public static HeartbeatReport empty() {
        return new HeartbeatReport();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Wire layout: ready flag, then id, then only when ready a row count. Each row follows as
        // its length and then its cells, each cell being one boolean and three longs in processed,
        // sent, received order. A 2 by 3 grid writes 2, then for each row 3 followed by three
        // cells.
        out.writeBoolean(workflowReady);
        out.writeInt(workflowId);
        if (workflowReady) {
            // When ready, all four arrays must be non-null and each row of the count grids at
            // least as long as the matching completion row.
            out.writeInt(isProcessingComplete.length);
            for (int i = 0; i < isProcessingComplete.length; ++i) {
                out.writeInt(isProcessingComplete[i].length);
                for (int j = 0; j < isProcessingComplete[i].length; ++j) {
                    out.writeBoolean(isProcessingComplete[i][j]);
                    out.writeLong(totalProcessedKeys[i][j]);
                    out.writeLong(totalSentKeys[i][j]);
                    out.writeLong(totalReceivedKeys[i][j]);
                }
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        workflowReady = in.readBoolean();
        workflowId = in.readInt();
        if (workflowReady) {
            // Rows are rebuilt from the lengths in the stream, so ragged grids round-trip. When
            // not ready, the arrays are left as they were, which is null for a freshly constructed
            // instance.
            int n = in.readInt();
            isProcessingComplete = new boolean[n][];
            totalProcessedKeys = new long[n][];
            totalSentKeys = new long[n][];
            totalReceivedKeys = new long[n][];
            for (int i = 0; i < n; ++i) {
                int m = in.readInt();
                isProcessingComplete[i] = new boolean[m];
                totalProcessedKeys[i] = new long[m];
                totalSentKeys[i] = new long[m];
                totalReceivedKeys[i] = new long[m];
                for (int j = 0; j < m; ++j) {
                    isProcessingComplete[i][j] = in.readBoolean();
                    totalProcessedKeys[i][j] = in.readLong();
                    totalSentKeys[i][j] = in.readLong();
                    totalReceivedKeys[i][j] = in.readLong();
                }
            }
        }
    }

    public boolean isWorkflowReady() {
        return workflowReady;
    }

    public int getWorkflowId() {
        return workflowId;
    }

    /**
     * Getters return the stored arrays themselves, so writes through them change this report.
     */
    public boolean[][] getIsProcessingComplete() {
        return isProcessingComplete;
    }

    public long[][] getTotalProcessedKeys() {
        return totalProcessedKeys;
    }

    public long[][] getTotalSentKeys() {
        return totalSentKeys;
    }

    public long[][] getTotalReceivedKeys() {
        return totalReceivedKeys;
    }
}
