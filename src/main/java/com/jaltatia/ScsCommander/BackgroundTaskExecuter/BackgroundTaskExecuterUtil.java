package com.jaltatia.ScsCommander.BackgroundTaskExecuter;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Executes tasks on a background worker thread so as to facilitate UI thread 
 * responsiveness.
 *  
 * This version has no ScsCommander dependencies so it can be used in any place.
 * This class does not handle the synchronization of multiple initialize() & terminate()
 * calls, users of this class are expected to not let that happen.
 *  
 * One background worker thread processes all requests.
 */
public class BackgroundTaskExecuterUtil 
{
    private static ScsLog Log = new ScsLog(BackgroundTaskExecuterUtil.class);
    
    // used for naming worker threads so each start can be told apart
    private static int smInitCount = 0;
    // Background task worker thread, there will be one worker thread to process tasks
    private WorkerThread mWorkerThread;
    // List of background tasks to be processed by the worker thread
    private LinkedBlockingQueue<BackgroundTask<?>> mTaskQueue = new LinkedBlockingQueue<BackgroundTask<?>>();
    
    // runtime flag to track if this comp has been started or not to service
    // requests
    private boolean mbStarted = false;
    
    public BackgroundTaskExecuterUtil() {
        Log.d("ScsCommander", "ctor this: " + this);
    }
    
    /**
     * Add the background task to be executed, this is intended for use by
     * client code.
     * API can run in any thread context; tasks are queued even if
     * task processing has not yet been started 
     * @param bgTask
     * @return SCS_OK if queued, SCS_INTERNAL_ERROR if interrupted while queuing
     */
    public ScsResult addTask(BackgroundTask<?> bgTask) {
        // The queue has no capacity bound, so put never waits for room and fails only when the
        // calling thread is interrupted.
        try {
            mTaskQueue.put(bgTask);
        } catch (InterruptedException e) {
            return ScsResult.SCS_INTERNAL_ERROR;
        }
        return ScsResult.SCS_OK;
    }
    
    /**
     * Does the necessary initialization so that the executor
     * can start processing tasks. 
     * This method is intentionally public to facilitate usage of 
     * this class when running in a non-Android operational environment.
     * Otherwise managed by the CommanderMgrComponentIf 
     */
    public synchronized void initialize() {
        Log.d("ScsCommander", "initialize this: " + this);
        // Repeated calls while started are ignored until teminate clears the flag.
        if (mbStarted == true) {
            // already initialized
            return;
        }
        mbStarted = true;
        int initCount;
        // smInitCount is static and shared by all instances, so the class lock guards it; the
        // instance lock held by this method does not. The first start names its thread
        // "BackgroundTaskExecuterUtilThread-0", the next "-1".
        synchronized (BackgroundTaskExecuterUtil.class) {
            initCount = smInitCount++;
        }

        // The previous worker is asked to stop again; it is not joined before the new thread
        // starts.
        if (mWorkerThread != null && mWorkerThread.isAlive()){
        	Log.e("ScsCommander", "initialize: old thread is still alive.  Attempt to terminate it again");
            mWorkerThread.terminate();
        }
        // create new worker thread
        mWorkerThread = new WorkerThread("BackgroundTaskExecuterUtilThread-" + initCount);
        // start task processing thread
        mWorkerThread.start();

     }
    
    /**
     * Teminates processing of any tasks.
     * This method is intentionally public to facilitate usage of 
     * this class when running in a non-Android operational environment.
     * Otherwise managed by the CommanderMgrComponentIf 
     */
    public synchronized void teminate() {
        Log.d("ScsCommander", "teminate this: " + this);
        // Calling this before initialize, or twice, does nothing.
        if (!mbStarted) {
            return;
        }

        // terminate worker thread
        mWorkerThread.terminate();
        mbStarted = false;

    }
    
    /**
     * Implementation of the background worker thread that awaits new 
     * background tasks and processes them
     */
    private class WorkerThread extends Thread {
        boolean mbDone = false;
        public WorkerThread(String name) {
            super(name);
        }
        
        @Override
        public void run() {
            Log.d("ScsCommander", "WorkerThread:::run started: " + this.getId());
            // Each pass handles at most one task; the loop ends only after terminate sets mbDone.
            while (!mbDone) {
                // get the next task to run
                BackgroundTask<?> curTask = null;
                try {
                    try {
                        BackgroundTask<?> task = mTaskQueue.take();
                        // Once terminate has set mbDone, the taken task is not run but is put
                        // back so a later worker can run it; usually this is the no-op task
                        // terminate queued.
                        if (mbDone) {
                            mTaskQueue.offer(task);
                            Log.d("ScsCommander", "WorkerThread:::run done " + this.getName());
                        } else {
                            curTask = task;
                        }
                    } catch (InterruptedException e) {
                        // The interrupt from terminate lands here; the loop then rechecks mbDone.
                        Log.d("ScsCommander", "WorkerThread:::interrupted " + this.getName());
                    }
                    if (curTask != null) {
                        // Tasks run one at a time on this thread, in the order they were queued.
                        curTask.run();
                    }
                }
                catch (Exception ex) {
                    // prevent any one error from ruining other operations downstream
                    ex.printStackTrace();
                    // A failing task is logged and the loop goes on to the next one, so one error
                    // does not stop the worker.
                    if (curTask != null) {
                        Log.e("ScsCommander",     // tag
                                "WorkerThread:::exception " + ex.getMessage() + " while executing " + curTask,
                                ex);   // throwable
                    }
                }
            }
            
        }
        /**
         * Invoked to shutdown the work thread
         */
        public void terminate() {
            Log.d("ScsCommander", "WorkerThread:::terminate : " + this.getId());
            // Set before waking the thread so the loop sees it as soon as take returns.
            mbDone = true;
            
            // issue an empty task to break out of take() if the
            // worker thread is currently waiting on no tasks
            BackgroundTask<Void> dummyTask = new BackgroundTask<Void>(null) {
                @Override
                public void run() {
                    // NO OP
                }
            };
            // The no-op task wakes a blocked take. If the interrupt gets there first, it stays
            // queued and a later worker runs it with no effect.
            addTask(dummyTask);
            
            // interrupt the current blocked take since adding the current task
            // is subject to a race condition
            this.interrupt();
        }
        
    }
}
