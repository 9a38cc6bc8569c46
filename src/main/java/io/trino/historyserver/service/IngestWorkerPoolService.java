/*
 * Runs a fixed pool of daemon threads that drain a bounded queue of ingest events and hand each
 * one to a shared worker. Callers enqueue through submit, which turns events away once the pool is
 * stopped or the queue is full instead of waiting. start must run before stop, since stop walks
 * the thread list that start builds; stop clears the running flag, interrupts and joins the
 * threads, then flushes the DB batcher.
 */
package io.trino.historyserver.service;

import io.trino.historyserver.config.IngestWorkerProperties;
import io.trino.historyserver.model.IngestAdmissionResult;
import io.trino.historyserver.model.IngestEvent;
import io.trino.historyserver.queue.BoundedQueue;
import io.trino.historyserver.utils.IngestUtils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class IngestWorkerPoolService {
    private final BoundedQueue<IngestEvent> ingestQueue;
    private final IngestWorkerProperties workerProperties;
    private final IngestWorker worker;
    private final DbBatcher dbBatcher;

    /**
     * Read by submit on caller threads and written by start and stop, so volatile makes a stop
     * visible to submitters without locking.
     */
    @Getter
    private volatile boolean running;

    private List<Thread> workerThreads;

    public IngestWorkerPoolService(BoundedQueue<IngestEvent> ingestQueue,
                            IngestWorkerProperties workerProperties,
                            IngestWorker worker,
                            DbBatcher dbBatcher) {
        this.ingestQueue = ingestQueue;
        this.workerProperties = workerProperties;
        this.worker = worker;
        this.dbBatcher = dbBatcher;
    }

    @PostConstruct
    public void start() {
        // If validation throws, no thread has been created yet, so startup fails with no partly
        // started pool.
        IngestUtils.validateWorkerPoolProperties(workerProperties);

        int count = workerProperties.getCount();
        workerThreads = new ArrayList<>(count);
        // Set before any thread starts, so submit accepts events as soon as the pool exists.
        running = true;

        for (int i = 0; i < count; i++) {
            Thread thread = new Thread(this::workerLoop);
            // Daemon threads do not keep the JVM alive if stop never runs.
            thread.setDaemon(true);
            thread.setName("ingest-worker-" + thread.threadId());
            workerThreads.add(thread);
            thread.start();
        }

        log.info("Started {} ingest workers", count);
    }

    @PreDestroy
    public void stop() {
        running = false;
        for (Thread thread : workerThreads) {
            // Interrupting makes each workerLoop exit, either at its loop check or through its
            // InterruptedException branch.
            thread.interrupt();
        }
        for (Thread thread : workerThreads) {
            try {
                // Waits up to 30 seconds per thread, so with N workers stop can take up to N times
                // 30 seconds; a thread still alive afterwards is left running.
                thread.join(TimeUnit.SECONDS.toMillis(30));
            } catch (InterruptedException e) {
                // If the stopping thread is itself interrupted, it restores the flag and stops
                // waiting on the remaining threads, but the flush below still runs.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Runs after the joins, so writes submitted by workers during their last events come
        // before the flush.
        dbBatcher.flushAll();
        log.info("Ingest workers stopped");
    }

    public IngestAdmissionResult submit(IngestEvent event) {
        if (!running) {
            return IngestAdmissionResult.REJECTED_WORKERS_STOPPED;
        }
        // A false offer is reported to the caller as a full queue; the event is not kept anywhere.
        if (!ingestQueue.offer(event)) {
            return IngestAdmissionResult.REJECTED_QUEUE_FULL;
        }
        return IngestAdmissionResult.ACCEPTED;
    }

    public int getIngestQueueSize() {
        return ingestQueue.size();
    }

    public int getIngestQueueCapacity() {
        return ingestQueue.getCapacity();
    }

    private void workerLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                IngestEvent event = ingestQueue.poll();
                // A null poll result skips processing and the loop rechecks the interrupt flag.
                if (event != null) {
                    worker.process(event);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error("Unexpected error processing ingest event", e);
                // The worker thread keeps running.
            }
        }
    }
}
