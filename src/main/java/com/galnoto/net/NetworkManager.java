/*
 * Runs network tasks on four separate thread pools: a general pool, a secondary pool and two pools
 * for store-page fetches, one per fetch reason. On each pool's worker thread the task's onStart
 * runs before the task and onFinish after it, so callers can poll the task's status. Three pools
 * record accepted tasks in history lists so that the matching clear method can pull tasks that are
 * still queued out of the pool. The two fetch pools also drop each task from their list once it
 * has run.
 */
package com.galnoto.net;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkManager {
    
    private static final String TAG = "NetworkManager";
    
    /**
     * Every pool queues on an unbounded LinkedBlockingQueue, so ThreadPoolExecutor never starts
     * threads beyond corePoolSize; this pool runs up to ten tasks at once and the other three run
     * one at a time.
     */
    private Executor mExecutorMain = new Executor(10, 10);
    private Executor mExecutorSecondary = new Executor(1, 2);
    
    // Tasks fetching the Google Play page use their own executors.
    private Executor mExecutorGooglePlayFetch = new GooglePlayFetchExecutor(1, 2, FetchReason.INVALID_ICON_URL);
    private Executor mExecutorDescriptionFetch = new GooglePlayFetchExecutor(1, 1, FetchReason.JUST_FOR_DESCRIPTION);
    
    
    /**
     * These lists exist only to remove tasks that are still waiting. The two fetch lists are
     * locked on themselves because worker threads prune them in afterExecute.
     */
    private ArrayList<NetworkTask> mTaskHistoryInSecondary = new ArrayList<NetworkTask>();    
    private ArrayList<NetworkTask> mTaskHistoryInGooglePlayFetch = new ArrayList<NetworkTask>();
    private ArrayList<NetworkTask> mTaskHistoryInDescriptionFetch = new ArrayList<NetworkTask>();

    
    public NetworkManager(boolean is_small_heap) {
    }
    
    public void shutDownNow() {
        // shutdownNow interrupts running tasks and drops queued ones. Later execute calls throw
        // RejectedExecutionException, which every method below swallows, so tasks submitted after
        // shutdown are silently dropped.
        mExecutorMain.shutdownNow();
        mExecutorSecondary.shutdownNow();
        mExecutorGooglePlayFetch.shutdownNow();
        mExecutorDescriptionFetch.shutdownNow();
    }
    
    // Add task to Executor queue for main executor
    public void executeTaskInMain(NetworkTask task) {        
        try {
            mExecutorMain.execute(task);
        } catch (RejectedExecutionException e) {}        
    }
    
    // Add task to Executor queue for secondary executor.
    // Accepted tasks are remembered so that clearTasksInSecondary can remove them from the queue.
    public void executeTaskInSecondary(NetworkTask task) {
        try {
            mExecutorSecondary.execute(task);
            // The task is recorded only after the pool has accepted it, so a rejected task never
            // lands in this history.
            mTaskHistoryInSecondary.add(task);
        } catch (RejectedExecutionException e) {}            
    }
    
    public void clearTasksInSecondary() {
        // ThreadPoolExecutor.remove only takes a task out of the queue, so tasks that are already
        // running or finished are unaffected; the whole history is then emptied either way.
        for(NetworkTask task:mTaskHistoryInSecondary)
            mExecutorSecondary.remove(task);    
        mTaskHistoryInSecondary.clear();
    }
    
    // Add task to Executor queue for Google Play page fetching in order to extract some properties of an app
    // (namely, the icon_url).
    public void executeGooglePlayFetchTask(NetworkTask task) {
        try {
            mExecutorGooglePlayFetch.execute(task);            
        } catch (RejectedExecutionException e) {}        
        // The lock is needed because this pool's afterExecute removes entries from the same list
        // on a worker thread.
        synchronized(mTaskHistoryInGooglePlayFetch) {
            mTaskHistoryInGooglePlayFetch.add(task);
        }
    }
    
    public void clearTasksInGooglePlayFetch() {
        // Holding the lock for the whole loop keeps afterExecute from changing the list
        // mid-iteration, which would throw ConcurrentModificationException.
        synchronized(mTaskHistoryInGooglePlayFetch) {
            for(NetworkTask task:mTaskHistoryInGooglePlayFetch)
                mExecutorGooglePlayFetch.remove(task);
            mTaskHistoryInGooglePlayFetch.clear();
        }
    }
    
    // Add tasks fetching descriptions.
    public void executeDescriptionTask(NetworkTask task) {
        try {
            mExecutorDescriptionFetch.execute(task);
        } catch (RejectedExecutionException e) {}
        synchronized(mTaskHistoryInDescriptionFetch) {
            mTaskHistoryInDescriptionFetch.add(task);
        }
    }
    
    public void clearTasksInDescriptionFetch() {
        synchronized(mTaskHistoryInDescriptionFetch) {
            for(NetworkTask task:mTaskHistoryInDescriptionFetch)
                mExecutorDescriptionFetch.remove(task);
            mTaskHistoryInDescriptionFetch.clear();
        }
    }
    
    /**
     * Every runnable handed to these pools comes from the execute methods above, so the casts in
     * both hooks hold. Both hooks run on the worker thread, and afterExecute runs even when the
     * task throws.
     */
    private class Executor extends ThreadPoolExecutor {
        public Executor(int corePoolSize, int maximumPoolSize) {
            super(corePoolSize, maximumPoolSize, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        
        protected void beforeExecute(Thread thread, Runnable runnable) {
            NetworkTask task = (NetworkTask) runnable;
            task.onStart();
        }
    
        protected void afterExecute(Runnable runnable, Throwable throwable) {
            NetworkTask task = (NetworkTask) runnable;
            task.onFinish();
        }
    }
    
    // Currently there are only two possible reasons for fetching GooglePlay page.
    public enum FetchReason {
        INVALID_ICON_URL,
        JUST_FOR_DESCRIPTION
    }
    
    /**
     * The fetch reason decides which history list this pool prunes. The pool built with
     * INVALID_ICON_URL must therefore be the one whose tasks go into
     * mTaskHistoryInGooglePlayFetch, and likewise for descriptions.
     */
    private class GooglePlayFetchExecutor extends Executor {
        
        private FetchReason mFetchReason;
        
        public GooglePlayFetchExecutor(int corePoolSize, int maximumPoolSize, FetchReason fetch_reason) {
            super(corePoolSize, maximumPoolSize);
            mFetchReason = fetch_reason;
        }
            
        // Overriding afterExecute to get rid of the stored task in the matching task history.
        protected void afterExecute(Runnable runnable, Throwable throwable) {
            // The parent hook runs first, so the task is already marked finished when it leaves
            // its history.
            super.afterExecute(runnable, throwable);
            switch(mFetchReason) {
            case INVALID_ICON_URL: {
                synchronized(mTaskHistoryInGooglePlayFetch) {
                    mTaskHistoryInGooglePlayFetch.remove(runnable);
                }
            } break;
            case JUST_FOR_DESCRIPTION: {
                synchronized(mTaskHistoryInDescriptionFetch) {
                    mTaskHistoryInDescriptionFetch.remove(runnable);
                }
            }
            }
        }     
    }    

}
