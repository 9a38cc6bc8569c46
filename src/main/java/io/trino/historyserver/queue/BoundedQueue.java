/*
 * A thread-safe FIFO with a fixed capacity: producers call offer and consumers block in poll. An
 * AtomicInteger tracks the element count alongside a ConcurrentLinkedQueue, and a Semaphore gets
 * one permit per added element so poll can wait instead of spinning. When full, DROP rejects the
 * new element and OVERWRITE evicts the oldest; either loss is counted in droppedCount.
 */
package io.trino.historyserver.queue;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class BoundedQueue<E> {
    private static final int DEFAULT_CAPACITY = 10_000;
    private static final OverflowPolicy DEFAULT_POLICY = OverflowPolicy.DROP;

    private final ConcurrentLinkedQueue<E> queue = new ConcurrentLinkedQueue<>();
    private final Semaphore available = new Semaphore(0);
    private final int capacity;
    private final OverflowPolicy policy;
    private final AtomicInteger size = new AtomicInteger();
    private final AtomicLong droppedCount = new AtomicLong();

    public BoundedQueue() {
        this(DEFAULT_CAPACITY, DEFAULT_POLICY);
    }

    public BoundedQueue(int capacity) {
        this(capacity, DEFAULT_POLICY);
    }

    public BoundedQueue(int capacity, OverflowPolicy policy) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        this.capacity = capacity;
        this.policy = policy;
    }

    public boolean offer(E element) {
        return switch (policy) {
            case DROP -> offerDrop(element);
            case OVERWRITE -> offerOverwrite(element);
        };
    }

    private boolean offerDrop(E element) {
        int current;
        // The CAS loop reserves a slot before adding, so concurrent producers cannot together push
        // size past capacity; a failed compareAndSet rereads size and retries. Example: capacity 2
        // and size 2 fail the check, and the element is counted as dropped.
        do {
            current = size.get();
            if (current >= capacity) {
                droppedCount.incrementAndGet();
                return false;
            }
        } while (!size.compareAndSet(current, current + 1));
        queue.add(element);
        // The permit is released only after the add, so the element it stands for is already in
        // the queue.
        available.release();
        return true;
    }

    private boolean offerOverwrite(E element) {
        // Adds first and evicts afterwards. Example: capacity 3 and size 3 make newSize 4, so the
        // head is polled and size returns to 3.
        queue.add(element);
        int newSize = size.incrementAndGet();
        available.release();
        if (newSize > capacity) {
            E evicted = queue.poll();
            if (evicted != null) {
                size.decrementAndGet();
                droppedCount.incrementAndGet();
                // Balance the semaphore: we added one permit but removed an element
                available.tryAcquire();
            }
        }
        return true;
    }

    // Blocks until an element is available
    public E poll() throws InterruptedException {
        E element;
        // Waits until some offer has released a permit. Under OVERWRITE an eviction can take the
        // element that a permit stood for, so an empty poll waits for the next permit.
        do {
            available.acquire();
            element = queue.poll();
        } while (element == null);
        // The counter falls only once a non-null element is taken, matching the increment in
        // offer.
        size.decrementAndGet();
        return element;
    }

    public int size() {
        return size.get();
    }

    public long getDroppedCount() {
        return droppedCount.get();
    }

    public int getCapacity() {
        return capacity;
    }
}
