/*
 * Extends ConcurrentLinkedQueue so that each offered item releases one semaphore permit, and poll
 * removes an item only after acquiring a permit without blocking. Because offer enqueues before it
 * releases, a held permit means an item is already in the queue. add, addAll and remove are routed
 * through offer and poll to keep the count in step, and isEmpty is refused.
 */
package cn.com.nordeno.yita.queue;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * A concurrent queue with a counting semaphore added. The semaphore counts the items offered, and
 * poll() only takes an item once it has acquired a permit.
 */
@InterfaceAudience.Private
public class SemaphoreQueue<E> extends ConcurrentLinkedQueue<E> {
    /**
     * Released once per offer and acquired once per successful poll; it starts at zero.
     */
    Semaphore semaphore = new Semaphore(0);

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException(
                "isEmpty is not valid on a ConcurrentLinkedSemaphoreQueue."
                        + " Always use poll() to get an item, as this is optimized.");
    }
    
    @Override
    public boolean add(E item) {
        return this.offer(item);
    }

    @Override
    public boolean addAll(Collection<? extends E> items) {
        // Adding the queue to itself is rejected.
        if (items == this) {
            throw new IllegalArgumentException();
        }
        boolean changed = false;
        for (E item : items) {
            changed |= this.offer(item);
        }
        return changed;
    }

    @Override
    public boolean offer(E item) {
        super.offer(item);
        semaphore.release();
        return true;
    }

    @Override
    public E poll() {
        // tryAcquire returns at once, so poll gives null instead of waiting when no permit is
        // free.
        if (semaphore.tryAcquire()) {
            return super.poll();
        }
        
        return null;
    }

    @Override
    public E remove() {
        E item = poll();
        if (item == null) {
            throw new NoSuchElementException();
        }
        
        return item;
    }
}
