package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment allocator distribute fragments round robin.
 */

@InterfaceAudience.Private
public class DefaultFragmentAllocator {

    static final Logger LOG = LoggerFactory.getLogger(DefaultFragmentAllocator.class);

    private List<? extends FragmentInfo> fragments = null;

    public DefaultFragmentAllocator(Collection<? extends FragmentInfo> fragments) {
        // A null collection is treated as empty, which yields an empty allocation map.
        this.fragments = fragments == null ? new ArrayList<FragmentInfo>()
                : fragments instanceof List ? (List<? extends FragmentInfo>) fragments
                : new ArrayList<FragmentInfo>(fragments);
    }

    public Map<Integer, List<? extends FragmentInfo>> getFragments(int partitionCount) {
        return distributeRoundRobin(partitionCount);
    }

    /**
     * Fragment i goes to partition i % partitionCount. Five fragments over two partitions give 0 ->
     * [f0, f2, f4] and 1 -> [f1, f3]. Partitions left without fragments get no entry: two
     * fragments over four partitions yield keys 0 and 1 only.
     */
    Map<Integer, List<? extends FragmentInfo>> distributeRoundRobin(int partitionCount) {
        Map<Integer, List<? extends FragmentInfo>> result = new HashMap<Integer, List<? extends FragmentInfo>>(partitionCount);

        int partitionId = 0;
        for (FragmentInfo fragment : this.fragments) {
            List<FragmentInfo> existing = (List<FragmentInfo>)result.get(partitionId);
            if (existing == null) {
                existing = new ArrayList<FragmentInfo>();
                result.put(partitionId, existing);
            }
            existing.add(fragment);
            result.put(partitionId, existing);

            partitionId++;
            if(partitionId == partitionCount) {
                partitionId = 0;
            }
        }
        return result;
    }
}
