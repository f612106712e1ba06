/*
 * A fixed-shape table of objects indexed by source flowlet, source partition and destination
 * flowlet, sized from the first three levels of the controller's route-count array. Every method
 * synchronizes on the instance, so reads, writes and a full forEach pass never interleave.
 * Out-of-range indices are rethrown with a message that names the first bad index, and forEach
 * replaces each cell with whatever the predicate returns.
 */
package cn.com.nordeno.yita.tracking;

import cn.com.nordeno.yita.completion.TrackingMatrix;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Thread-safe fixed sized matrix.
 */
@InterfaceAudience.Private
public final class TrackingMatrixImpl implements TrackingMatrix
{
    /**
     * Each cell starts null; a null cell means that route holds no data.
     */
    private final Object[][][] cells;

    /**
     * Null levels in the route-count array become empty arrays, so later length checks and loops
     * never meet a null; the destination-partition level of the counts is not used.
     */
    TrackingMatrixImpl(FlowletController controller)
    {
        assert controller != null;

        final long[][][][] routeCounts = controller.getRouteCounts();
        assert routeCounts != null;

        this.cells = new Object[routeCounts.length][][];

        for (int flowletIndex = 0; flowletIndex < this.cells.length; flowletIndex++)
        {
            if (routeCounts[flowletIndex] == null)
            {
                this.cells[flowletIndex] = new Object[0][0];
                continue;
            }

            this.cells[flowletIndex] = new Object[routeCounts[flowletIndex].length][];

            for (int partitionIndex = 0; partitionIndex < this.cells[flowletIndex].length; partitionIndex++)
            {
                if (routeCounts[flowletIndex][partitionIndex] == null)
                {
                    this.cells[flowletIndex][partitionIndex] = new Object[0];
                    continue;
                }

                this.cells[flowletIndex][partitionIndex] = new Object[routeCounts[flowletIndex][partitionIndex].length];
            }
        }
    }

    /**
     * True only when a non-null value is stored; setting a cell to null makes it false again.
     */
    @Override
    public synchronized boolean contains(int srcFlowletID, int srcPartitionID, int dstFlowletID)
    {
        try
        {
            return cells[srcFlowletID][srcPartitionID][dstFlowletID] != null;
        }
        catch (IndexOutOfBoundsException e)
        {
            // find out which of the indices was out of bounds to give a clearer message
            if (!(0 <= srcFlowletID && srcFlowletID < cells.length))
                throw new IndexOutOfBoundsException("illegal srcflowlet index: " + srcFlowletID + " size: " + cells.length + " index: "
                        + srcFlowletID + "," + srcPartitionID + "," + dstFlowletID);
            else if (!(0 <= srcPartitionID && srcPartitionID < cells[srcFlowletID].length))
                throw new IndexOutOfBoundsException("illegal srcpart index: " + srcPartitionID + " size: " + cells[srcFlowletID].length + " index: " + srcFlowletID + "," + srcPartitionID + "," + dstFlowletID);
            else if (!(0 <= dstFlowletID && dstFlowletID < cells[srcFlowletID][srcPartitionID].length))
                throw new IndexOutOfBoundsException("illegal dstflowlet index: " + dstFlowletID + " size: " + cells[srcFlowletID][srcPartitionID].length + " index: " + srcFlowletID + "," + srcPartitionID + "," + dstFlowletID);
            // if we get here, the debug code did not find out which index was illegal, so throw the original exception
            else
                throw e;
        }
    }

    /**
     * An empty cell returns null for any type, while a stored value of another type makes cast
     * throw ClassCastException.
     */
    @Override
    public synchronized <T> T get(final Class<T> expectedType, final int srcFlowletID, final int srcPartitionID, final int dstFlowletID)
    {
        try
        {
            return expectedType.cast(cells[srcFlowletID][srcPartitionID][dstFlowletID]);
        }
        catch (IndexOutOfBoundsException e)
        {
            // find out which of the indices was out of bounds to give a clearer message
            if (!(0 <= srcFlowletID && srcFlowletID < cells.length))
                throw new IndexOutOfBoundsException("illegal srcflowlet index: " + srcFlowletID + " size: " + cells.length + " index: "
                        + srcFlowletID + "," + srcPartitionID + "," + dstFlowletID);
            else if (!(0 <= srcPartitionID && srcPartitionID < cells[srcFlowletID].length))
                throw new IndexOutOfBoundsException("illegal srcpart index: " + srcPartitionID + " size: " + cells[srcFlowletID].length + " index: " + srcFlowletID + "," + srcPartitionID + "," + dstFlowletID);
            else if (!(0 <= dstFlowletID && dstFlowletID < cells[srcFlowletID][srcPartitionID].length))
                throw new IndexOutOfBoundsException("illegal dstflowlet index: " + dstFlowletID + " size: " + cells[srcFlowletID][srcPartitionID].length + " index: " + srcFlowletID + "," + srcPartitionID + "," + dstFlowletID);
            // if we get here, the debug code did not find out which index was illegal, so throw the original exception
            else
                throw e;
        }
    }

    /**
     * Storing null clears the cell, and contains then reports false for it.
     */
    @Override
    public synchronized <T> void set(final T data, final int srcFlowletID, final int srcPartitionID, final int dstFlowletID)
    {
        try
        {
            cells[srcFlowletID][srcPartitionID][dstFlowletID] = data;
        }
        catch (IndexOutOfBoundsException e)
        {
            // find out which of the indices was out of bounds to give a clearer message
            if (!(0 <= srcFlowletID && srcFlowletID < cells.length))
                throw new IndexOutOfBoundsException("illegal srcflowlet index: " + srcFlowletID + " size: " + cells.length + " index: "
                        + srcFlowletID + "," + srcPartitionID + "," + dstFlowletID);
            else if (!(0 <= srcPartitionID && srcPartitionID < cells[srcFlowletID].length))
                throw new IndexOutOfBoundsException("illegal srcpart index: " + srcPartitionID + " size: " + cells[srcFlowletID].length + " index: " + srcFlowletID + "," + srcPartitionID + "," + dstFlowletID);
            else if (!(0 <= dstFlowletID && dstFlowletID < cells[srcFlowletID][srcPartitionID].length))
                throw new IndexOutOfBoundsException("illegal dstflowlet index: " + dstFlowletID + " size: " + cells[srcFlowletID][srcPartitionID].length + " index: " + srcFlowletID + "," + srcPartitionID + "," + dstFlowletID);
            // if we get here, the debug code did not find out which index was illegal, so throw the original exception
            else
                throw e;
        }
    }

    /**
     * Visits cells in flowlet, partition, destination order while holding the lock for the whole
     * pass; a null predicate does nothing.
     */
    @Override
    public synchronized void forEach(final Predicate predicate) throws Exception
    {
        if (predicate == null)
            return;

        for (int flowletIndex = 0, flowletCount = cells.length; flowletIndex < flowletCount; flowletIndex++)
            for (int partitionIndex = 0, partitionCount = cells[flowletIndex].length; partitionIndex < partitionCount; partitionIndex++)
                for (int dstIndex = 0, dstCount = cells[flowletIndex][partitionIndex].length; dstIndex < dstCount; dstIndex++)
                {
                    // Returning the input unchanged keeps the cell, returning null clears it, and
                    // if the predicate throws, the pass stops with the earlier cells already
                    // changed.
                    cells[flowletIndex][partitionIndex][dstIndex] = predicate.evaluate(cells[flowletIndex][partitionIndex][dstIndex], flowletIndex, partitionIndex, dstIndex);
                }
    }
}
