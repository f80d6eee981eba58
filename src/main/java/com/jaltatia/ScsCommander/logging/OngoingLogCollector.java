/*
 * Runs a long-lived logcat process that writes rotating log files, and reports its lifecycle to a
 * client tagged with a fixed handle. The setters configure directory, prefix, filter, rotate size
 * and file count, and all of them must hold non-null or non-zero values before start(). start()
 * checks them; then a background thread kills any leftover logcat process, builds the command line
 * for the device's Android level and launches it through AsyncProgramExecutor. The executor's
 * callbacks write or delete a ".pid" file beside the logs and forward each event to the client.
 * mStartPending and mStopRequested, guarded by the instance lock, let stop() cancel a start that
 * has not launched yet.
 */
package com.jaltatia.ScsCommander.logging;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.utils.AsyncProgramExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Start/stop logcat execution with rotate files
 */
public class OngoingLogCollector implements AsyncProgramExecutor.AsyncProgramExecutorClient {

    private static ScsLog Log = new ScsLog(OngoingLogCollector.class);

    /**
     * Used both as the head of the command line and as the process name passed to
     * AsyncProgramExecutor when looking for leftover or live processes.
     */
    private static final String LOGCAT_COMMAND = "logcat";

    /**
     * When trying to kill an orphan process, how much times check if it is killed before fail the operation
     */
    private static final int MAX_KILL_RETRIES = 10;

    private final OngoingLogCollectorClient mClient;

    /**
     * Passed back unchanged in every client callback, so one client can tell several collectors
     * apart.
     */
    private final int mHandle;

    /**
     * Assigned only inside doStart under the instance lock, and stays null until a launch happens.
     */
    private AsyncProgramExecutor mExecutor;

    /**
     * True from start() until doStart has finished preparing, so stop() knows there is a launch it
     * can still cancel.
     */
    private boolean mStartPending;

    private boolean mStopRequested;

    /**
     * Value for logcat's -r option; zero makes checkParams fail.
     */
    private int mFileRotateSize;

    private int mNumRotateFiles;

    private String mLogDir;

    private String mFilePrefix;

    private String mLogFilter;

    /**
     * Built by prepareExecution_before_4_4 or prepareExecution4_4, and set to null when
     * checkParams rejects the settings.
     */
    private String mCommand;

    public OngoingLogCollector(OngoingLogCollectorClient client, int handle) {
        mClient = client;
        mHandle = handle;
    }

    public void setLogRotateSize(int size) {
        mFileRotateSize = size;
    }

    public void setNumberLogFilesToRetain(int num) {
        mNumRotateFiles = num;
    }

    public void setLogFilesDirectory(String dir) {
        mLogDir = dir;
    }

    public void setLogFilesPrefix(String prefix) {
        mFilePrefix = prefix;
    }

    public void setLogFilter(String logFilter) {
        mLogFilter = logFilter;
    }

    /**
     * start the actual logging execution
     * @return true is an attempt was made to make the operation, false otherwise
     */
    public boolean start() {
        Log.d("ScsCommander", "start");
        // Checked here on the caller's thread so bad settings give an immediate false;
        // prepareExecution checks them again on the background thread.
        if (checkParams() == false) {
            return false;
        }
        // Flags are reset before the thread exists, so a stop() issued right after start() sees
        // the pending start and cancels it.
        synchronized (this) {
            mStartPending = true;
            mStopRequested = false;
        }

        // kill orphan processes in background, then execute the operation with pid store.
        // report user when a pid is achieved.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doStart();
            }
        }, "OngoingLogCollectorThread").start();
        // True only means the thread was started; later failures are only logged, and the client
        // gets no callback for them.
        return true;
    }

    private void doStart() {
        Log.d("ScsCommander", "doStart");
        // prepareExecution can block while it kills orphans, and it runs outside the lock so
        // stop() can still get in meanwhile.
        if (prepareExecution() == true) {
            synchronized (this) {
                mStartPending = false;
                // The stop check and the executor creation share the lock with stop(), so either
                // stop() sees mExecutor or this start is abandoned.
                if (mStopRequested) {
                    Log.d("ScsCommander", "doStart cancelled by stop");
                    return;
                }
                // Assigned on the background thread; a stop() that arrives before this line
                // cancels the start instead.
                mExecutor = new AsyncProgramExecutor(mCommand, this);
                Log.d("ScsCommander", "start " + mCommand);
                // With dir "/sdcard/logs" and prefix "main", stderr goes to
                // "/sdcard/logs/main.err" and stdout to "/sdcard/logs/main.out"; the log itself is
                // written by logcat through its -f file.
                mExecutor.setRedirectErrorsToFile(mLogDir + File.separator + mFilePrefix + ".err");
                mExecutor.setRedirectOutputToFile(mLogDir + File.separator + mFilePrefix + ".out");
                mExecutor.start();
            }
        }
        else {
            synchronized (this) {
                mStartPending = false;
            }
            // on initialization failure will not attempt execution
            Log.e("ScsCommander", "doStart fails - failed to initialize");
        }
    }

    /*
     * on some cases crashes occur and the process is never terminated. use pid stored on file to monitor if the
     * previous op is down.
     */
    private String getPersistentPidFileName() {
        if (mLogDir == null || mFilePrefix == null) {
            Log.e("ScsCommander", "getPersistentPidFileName dir or prefix is null");
            return null;
        }
        return mLogDir + File.separator + mFilePrefix + ".pid";
    }

    /**
     * Replaces any existing file and writes the pid as decimal text, so 1234 becomes "1234"; a
     * failure is logged and gives false.
     */
    private synchronized boolean persistPid(int pid) {
        Log.d("ScsCommander", "persistPid pid: " + pid + " into " + getPersistentPidFileName());
        File pidFile = new File(getPersistentPidFileName());
        if (pidFile.exists() == true) {
            pidFile.delete();
        }
        try {
            pidFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ScsCommander", "persistPid cannot create pid file " + pid);
            return false;
        }

        try {
            FileWriter fw = new FileWriter(pidFile);
            try {
                fw.write(Long.toString(pid));
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("ScsCommander", "persistPid cannot create output stream for pid file " + pid);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ScsCommander", "persistPid cannot write into pid file " + pid);
            return false;
        }
        return true;
    }

    private synchronized void clearPid() {
        Log.d("ScsCommander", "clearPid from " + getPersistentPidFileName());
        File pidFile = new File(getPersistentPidFileName());
        if (pidFile.exists() == true) {
            pidFile.delete();
        }
    }

    /**
     * Returns 0 when the file is missing, empty, larger than an int can index, unreadable, or not
     * a number.
     */
    private synchronized int getPersistedPid() {
        Log.d("ScsCommander", "getPersistedPid from " + getPersistentPidFileName());
        File pidFile = new File(getPersistentPidFileName());
        if (pidFile.exists() == false) {
            Log.d("ScsCommander", "getPersistedPid does not exist");
            return 0;
        }
        long size = pidFile.length();
        // Keeps the length within int range so the char buffer can be allocated with an exact
        // cast.
        if (size <= 0 || size > Integer.MAX_VALUE) {
            Log.w("ScsCommander", "getPersistedPid invalid size " + size);
            return 0;
        }
        char[] chars = new char[(int)size];
        long num;
        try {
            FileReader fr = new FileReader(pidFile);
            num = fr.read(chars);
            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ScsCommander", "persistPid cannot read from pid file ");
            return 0;
        }

        // A short read is only warned about; the unfilled '\0' chars then make Integer.decode
        // throw, and the result is 0.
        if (num != size) {
            Log.w("ScsCommander", "persistPid inconsistent read " + size + " vs " + num);
        }
        int pid = 0;
        try {
            pid = Integer.decode(String.copyValueOf(chars));
        }
        catch (NumberFormatException e) {
            Log.e("ScsCommander", "persistPid cannot convert chars into pid " + String.copyValueOf(chars));
        }
        return pid;
    }

    /*
     * Check if there is a previous instance of ongoing log collection was made, and kill its process.
     * this function is blocking until verification completes.
     * in case that previous process is not killable, it is reported and no call for subsequent execution is made.
     * this method uses pid of processes as known.
     */
    private boolean killOrphanProcesses() {
        Log.d("ScsCommander", "killOrphanProcesses");
        // Each successful kill resets retry, so several orphans are removed one after another;
        // only consecutive failed kills count. If one orphan survives every kill, retry reaches
        // MAX_KILL_RETRIES (10), the loop exits with that pid still set, and false is returned.
        int orphanPid = getOrphanProcess();
        int retry = 0;
        while (orphanPid != 0 && retry < MAX_KILL_RETRIES) {
            Log.w("ScsCommander", "killOrphanProcesses detected orphan process with pid: " + orphanPid);
            // previous instance of the process is still running, kill and reexecute.
            android.os.Process.killProcess(orphanPid);

            // verify process is gone
            if (checkProcessIsRunning(orphanPid) == false) {
                retry = 0;
            }
            else {
                Log.w("ScsCommander", "killOrphanProcesses unable to kill previous instance of logcat pid: " + orphanPid);
                retry++;
            }
            orphanPid = getOrphanProcess();
        }
        if (retry >= MAX_KILL_RETRIES && orphanPid != 0) {
            Log.e("ScsCommander", "killOrphanProcesses unable to kill previous instance of logcat pid: " + orphanPid);
            return false;
        }
        return true;
    }

    private boolean checkParams() {
        // Only null strings and zero numbers are rejected; negative sizes or counts pass.
        if (mLogDir == null || mFilePrefix == null || mLogFilter == null || mFileRotateSize == 0 ||
                mNumRotateFiles == 0) {
            mCommand = null;
            Log.e("ScsCommander", "checkParams fails dir: " + mLogDir + " prefix: " + mFilePrefix + " filter: " + mLogFilter
                    + " size: " + mFileRotateSize + " num: " + mNumRotateFiles);
            return false;
        }

        // make sure directory exists
        File d = new File(mLogDir);
        // The mkdirs result is not used; exists() decides instead, so a directory that already
        // exists also passes.
        d.mkdirs();
        if (d.exists() == false) {
            Log.e("ScsCommander", "checkParams failed to create directory " + d.getAbsolutePath());
            return false;
        }
        return true;
    }

    private boolean prepareExecution() {
        // Chooses between two command-line styles for logcat depending on the device's Android
        // version.
        if (ScsCommander.isAndroid4Dot4Device()) {
            return prepareExecution4_4();
        }
        return prepareExecution_before_4_4();
    }

    private boolean prepareExecution_before_4_4() {
        Log.d("ScsCommander", "prepareExecution_before_4_4 dir: " + mLogDir + " prefix: " + mFilePrefix + " filter: " + mLogFilter
                + " size: " + mFileRotateSize + " num: " + mNumRotateFiles);

        if (checkParams() == false) {
            return false;
        }

        // terminate possible orphan processes
        if (killOrphanProcesses() == false) {
            Log.e("ScsCommander", "prepareExecution_before_4_4 failed to kill orphans");
            return false;
        }

        // Example with dir "/sdcard/logs", prefix "main", size 1024, count 4 and filter "*:V"
        // gives "logcat -f /sdcard/logs/main -r 1024 -n 4 -v time  *:V"; the filter goes last so
        // it can hold several space-separated filterspecs.
        mCommand = new StringBuffer(LOGCAT_COMMAND)
                .append(" -f ")
                .append(mLogDir +  File.separator + mFilePrefix)
                .append(" -r ")
                .append(mFileRotateSize)
                .append(" -n ")
                .append(mNumRotateFiles)
                .append(" -v time ") // verbose include time of message.
                .append(" ") // for proper additional command tokenizer.
                .append(mLogFilter).toString();
        return true;
    }

    private boolean prepareExecution4_4() {
        Log.d("ScsCommander", "prepareExecution4_4 dir: " + mLogDir + " prefix: " + mFilePrefix + " filter: " + mLogFilter
                + " size: " + mFileRotateSize + " num: " + mNumRotateFiles);

        if (checkParams() == false) {
            return false;
        }

        // terminate possible orphan processes
        if (killOrphanProcesses() == false) {
            Log.e("ScsCommander", "prepareEprepareExecution4_4xecution failed to kill orphans");
            return false;
        }

        // Values are attached directly to their flags here; the same example gives "logcat -vtime
        // -f/sdcard/logs/main -r1024 -n4 *:V".
        mCommand = new StringBuffer(LOGCAT_COMMAND)
                .append(" ")
                .append("-vtime ")
                .append(" -f")
                .append(mLogDir + File.separator + mFilePrefix)
                .append(" -r")
                .append(mFileRotateSize)
                .append(" -n")
                .append(mNumRotateFiles)
                .append(" ") // for proper additional command tokenizer.
                .append(mLogFilter).toString();
        return true;
    }

    public boolean stop() {
        Log.d("ScsCommander", "stop");
        synchronized (this) {
            boolean result = false;
            if (mExecutor != null) {
                // Returns false when no executor exists and no start is pending.
                result = mExecutor.terminate();
            }
            // doStart sees this flag after preparation and returns before creating an executor,
            // although orphan killing may still be running.
            if (mStartPending) {
                mStopRequested = true;
                result = true;
            }
            return result;
        }
    }


    /********************************************************************
     * Below is the implementation of the AsyncProgramExecutorClient callbacks.
     */
    @Override
    public void onCommandExecutionStarted(int pid) {
        Log.i("ScsCommander", "onCommandExecutionStarted " + pid);
        // The pid file is written before the client is told, so it already exists by the time the
        // client reacts.
        persistPid(pid);
        if (mClient != null) {
            mClient.onCommandExecutionStarted(mHandle, pid);
        }
    }

    @Override
    public void onCommandExecutionFinished(int exitCode) {
        Log.i("ScsCommander", "onCommandExecutionFinished " + exitCode + " cmd: " + mCommand);
        // The pid file is removed once the process ends, so it never outlives the process it
        // names.
        clearPid();
        if (mClient != null) {
            mClient.onCommandExecutionFinished(mHandle, exitCode);
        }
    }

    @Override
    public void onCommandExecutionError() {
        // Unlike the finished callback, an error leaves the pid file in place.
        Log.e("ScsCommander", "onCommandExecutionError " + mCommand);
        if (mClient != null) {
            mClient.onCommandExecutionError(mHandle);
        }
    }

    /*
     * verify that a specific pid is still running
     */
    private boolean checkProcessIsRunning(int pid) {
        return AsyncProgramExecutor.isPidAlive(pid, LOGCAT_COMMAND);
    }

    /*
     * get pid of previous instance of the process
     */
    private int getOrphanProcess() {
        Log.d("ScsCommander", "getOrphanProcess");
        // 0 means no leftover process was found; killOrphanProcesses stops looping on 0.
        int orphanPid = AsyncProgramExecutor.getPidOfOrphan(LOGCAT_COMMAND);
        Log.d("ScsCommander", "getOrphanProcess returning: " + orphanPid);
        return orphanPid;
    }


    /**
     * Interface to be implemented by client
     */
    public interface OngoingLogCollectorClient {
        /**
         * The handle is the value given to the constructor.
         */
        public void onCommandExecutionStarted(int handle, int pid);
        public void onCommandExecutionFinished(int handle, int exitCode);
        public void onCommandExecutionError(int handle);
    }
}
