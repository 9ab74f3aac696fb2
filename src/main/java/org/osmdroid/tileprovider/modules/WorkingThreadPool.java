/*
 * Keeps one process-wide fixed-size executor for tile requests. The sizes given to the first
 * getInstance call create it, and later calls return it unchanged. stop shuts it down and clears
 * the instance, so the next getInstance builds a new pool.
 */
package org.osmdroid.tileprovider.modules;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single thread pool that handles all the asynchronous tile
 * requests regardless of type and provider.
 *
 */
public class WorkingThreadPool {

    private final static Logger logger = LoggerFactory.getLogger(WorkingThreadPool.class);

    /**
     * Created by getInstance and cleared by stop; both methods lock the class.
     */
    private static WorkingThreadPool instance = null;
    // ===========================================================
    // Fields
    // ===========================================================

    private final ExecutorService mExecutor;

    // ===========================================================
    // Constructors
    // ===========================================================

    public WorkingThreadPool(final int pThreadPoolSize, final int pPendingQueueSize) {
        // A fixed pool keeps exactly pThreadPoolSize threads and queues extra tasks in an
        // unbounded queue.
        mExecutor = Executors.newFixedThreadPool(pThreadPoolSize);
        // pPendingQueueSize is used only in this comparison and is not passed to the executor.
        if (pPendingQueueSize < pThreadPoolSize) {
            logger.warn("The pending queue size is smaller than the thread pool size. Automatically reducing the thread pool size.");
        }
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public ExecutorService service() {
        // Callers submit tasks directly to this executor.
        return mExecutor;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public static synchronized void stop() {
        // shutdown lets tasks already submitted finish but rejects new ones; clearing the instance
        // lets the next getInstance start fresh.
        if (instance != null) {
            instance.mExecutor.shutdown();
            instance = null;
        }
    }

    /**
     * Arguments matter only when no instance exists. For example, a first call with 4 threads
     * followed by a call with 8 still returns the 4-thread pool.
     */
    protected static synchronized WorkingThreadPool getInstance(final int pThreadPoolSize, final int pPendingQueueSize) {
        if (instance == null)
            instance = new WorkingThreadPool(pThreadPoolSize, pPendingQueueSize);
        return instance;
    }

}
