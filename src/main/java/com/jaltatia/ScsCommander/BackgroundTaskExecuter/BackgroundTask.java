package com.jaltatia.ScsCommander.BackgroundTaskExecuter;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;

/**
 * Defines a runnable background task and optionally a handler of the result
 * of that task.
 * Upon the completion of the task a class implementing a background task can
 * optionally post a result (depending on what makes sense for the task)
 */
public abstract class BackgroundTask<T> {
    
    /**
     * Null means results are dropped; postResult checks for it before delivering.
     */
    AsyncResultHandler<T> mResultHandler;
    
    public BackgroundTask(AsyncResultHandler<T> resultHandler) {
        mResultHandler = resultHandler;
    }
    
    
    /**
     * Posts the result data given the success result
     * @param success
     * @param result must be of proper type of the designated type parameter
     */
    final protected void postResult(ScsResult success, T result) {
        // A task built with a null handler may still call postResult, and the result is then
        // discarded.
        if (mResultHandler != null) {
            mResultHandler.postResult(success, result);
        }
    }

    
    /**
     * This method gets called by a worker thread and needs to be implemented
     * by subclass implementer
     */
    public abstract void run();

}
