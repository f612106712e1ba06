package cn.com.nordeno.yita.sim.msc;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.Configuration;

import java.util.Arrays;

/**
 * Table of {@link SharedJobState job states} keyed by job ID.
 */
@InterfaceAudience.Private
class JobStateTable {

  /**
   * Initialized upon creation and not modified thereafter.
   */
  private final Configuration configuration;

  /**
   * A variable length array backing the {@link #getOrCreateJobState(int)}
   * method of this class.  Released entries are set to <code>null</code>
   * and reused; the array grows by one when no free slot exists.
   */
  private SharedJobState[] jobStates = new SharedJobState[2];

  /** The most recently created state. */
  private volatile SharedJobState lastJobState;

  JobStateTable(final Configuration configuration) {
    assert configuration != null;
    this.configuration = configuration;
  }

  /**
   * Returns the {@link SharedJobState job state} with the given
   * <code>jobID</code>.  If the cached state does not match and no such
   * state exists in the array, a new one is constructed, cached, stored at
   * the first free position in the array, and returned.
   *
   * @param jobID
   *   the job identifier
   * @return <code>SharedJobState.{@link
   *     SharedJobState#getJobID() getJobID}() == jobID</code>
   */
  public SharedJobState getOrCreateJobState(final int jobID) {

    SharedJobState cached, jobState;

    // Lock-free fast path for repeated lookups of the most recently created job.
    if ((cached = this.lastJobState) == null || cached.getJobID() != jobID) {

      synchronized (this) {

        // Re-check now under lock
        if ((cached = this.lastJobState) == null
             || cached.getJobID() != jobID) {

          int count;
          final int capacity = (count = this.jobStates.length);
          int firstFreeIndex = 0;

          // Look for an existing entry, while computing the first free index
          // following the leading run of occupied entries:
          for (int i = 0; i < capacity; ++i) {
            if ((jobState = this.jobStates[i]) != null) {

              if (jobState.getJobID() == jobID)
                return jobState;
              else if (i == firstFreeIndex)
                ++firstFreeIndex;
            }
          }

          // Lengthen the array if there is no free index:
          if (firstFreeIndex >= count) {
            // Grows by one slot when every slot is occupied. For example, a full array of length 2
            // becomes length 3, and the new job goes at index 2.
            this.jobStates = Arrays.copyOf(this.jobStates, count + 1);
          }

          // Our job ID was not found in the array, so create a new entry,
          // cache it, and assign it to the first free index:
          this.lastJobState = jobState = new SharedJobState(this.configuration, jobID);
          this.jobStates[firstFreeIndex] = jobState;

          return jobState;
        }

        return cached;
      }
    }

    return cached;
  }

  /**
   * Places a <code>null</code> value at the position in {@link #jobStates}
   * of the element whose job ID is <code>jobID</code>.  Has no effect if
   * no such element exists.
   *
   * @param jobID the job unique identifier passed to {@link #getOrCreateJobState}
   */
  public void releaseJobState(final int jobID) {
    // Removes only the first matching entry, and the array never shrinks.
    synchronized (this) {
      int count = this.jobStates.length;
      for (int i = 0; i < count; ++i) {
        if (this.jobStates[i] != null
            && this.jobStates[i].getJobID() == jobID) {
          this.jobStates[i] = null;
          return;
        }
      }
    }
  }
}
