package com.jaltatia.ScsCommander.VoicemailDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.VoicemailManager.ScsVoicemailManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.utils.FileFetcher;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Voicemail Download Manager
 *
 *  Responsible for:
 *  Caching of Voicemail attachments to SD Card.
 *
 *  Cache store is cleared when user changes.
 *  Checks the download mode and connectivity state before downloading.
 *  <p/>
 *  Single thread running the download.
 *  After each successful download a timer of 3 sec is armed, after the timer is expired, another attachment is chosen.
 *  In case of failure the download is pushed to the end of the PendingDownloads list and retried after 30 sec.
 *  <p/>
 *  The pending download list is regenerated whenever the voicemail manager is queried.
 */

public class VoicemailDownloadManager implements CommanderMgrComponentIf {

    /**
     * Delay after a successful download before the next pending voicemail is picked.
     */
    private static final int SHORT_TIMEOUT_IN_MSECS = 3000;
    /**
     * Delay before retrying after a failed or unstartable download.
     */
    private static final int RETRY_TIMEOUT_IN_MSECS = 30000;

    private static ScsLog Log = new ScsLog(VoicemailDownloadManager.class);
    private ScsCommander mApp;

    // Name of the Cache directory for storing voicemail attachments
    private static final String VOICEMAIL_CACHE_SUBDIR = "vmcache";

    // Prefix for temporary attachment during download
    private static final String VM_FILE_PREFIX = "vmm";

    // Extension for voicemail attachment
    private static final String VM_FILE_EXTENSION = ".wav";

    // Intent names.
    public static final String VM_DOWNLOAD_MODE_CHANGE_INTENT =
            "com.jaltatia.ScsCommander.VoicemailDownloadManager.VM_DOWNLOAD_MODE_CHANGE_INTENT";

    public static final String VM_DOWNLOAD_RESULT_INTENT =
            "com.jaltatia.ScsCommander.VoicemailDownloadManager.VM_DOWNLOAD_RESULT_INTENT";

    private static final String TIMER_INTENT =
            "com.jaltatia.ScsCommander.VoicemailDownloadManager.TimerIntent";

    // user selected preference for downloading voicemail attachments
    public enum VmDownloadMode {
        NEVER("NEVER"),
        ALWAYS("ALWAYS"),
        WIFIONLY("WIFIONLY");

        VmDownloadMode(String value) {
            mStringVmDownloadMode = value;
        }

        public String getString() {
            return mStringVmDownloadMode;
        }

        private String mStringVmDownloadMode;
    }

    /**
     * Used until the preferences are read in the constructor.
     */
    private VmDownloadMode mCurrentMode = VmDownloadMode.WIFIONLY;

    // to keep a record of cached files
    private HashSet<String> mCachedVoicemails = new HashSet<String>();

    // class definition to keep track of download lists
    public class VMDownloadInfo {
        public VMDownloadInfo(String url, String vmId) {
            mUrl = url;
            mVmId = vmId;
        }

        public VMDownloadInfo() {
        }

        public String getUrl() {
            return mUrl;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public void setVmId(String vmId) {
            mVmId = vmId;
        }

        public String getVmId() {
            return mVmId;
        }

        private String mUrl;
        private String mVmId;
    }

    private InsomniousTimer mTimer;
    // List of pending downloads, insertion ordered to maintain fast removal and insertion to end of list
    private LinkedHashMap<String, VMDownloadInfo> mPendingDownloads = new LinkedHashMap<String, VMDownloadInfo>();

    // Reference counter used as a per-file lock by concurrent fetches of the same voicemail
    class Counter {
        private int mCounter;

        synchronized int getValue() {
            return mCounter;
        }

        synchronized void increment() {
            mCounter++;
        }

        synchronized void decrement() {
            mCounter--;
        }

        @Override
        protected void finalize() throws Throwable {
            Log.d("ScsCommander", "Counter finalize " + this.toString());
            super.finalize();
        }

        @Override
        public String toString() {
            return super.toString() + "@" + this.getValue();
        }

        ;

        Counter() {
            Log.d("ScsCommander", "Counter ctor " + this.toString());
            mCounter = 0;
        }
    }
    ;

    // map of voicemail file name to count of fetches running for that file
    // the counter of a file is locked during its fetch, ensuring mutual exclusion per file name
    // the map itself is accessed while synchronized on it
    private HashMap<String, Counter> mDownloadsInProgress = new HashMap<String, Counter>();

    private boolean mIsInitialized = false;
    private boolean mIsOperational = false;

    private boolean mbIsReconcileMessageRecieved = false;

    private String mServerName;
    private String mUserName;
    private String mPassword;

    private String mCurrentUserHash;

    /**
     * information about currently running download
     */
    private VMDownloadInfo mCurrentBackgroundDownload;

    /**
     * background thread to execute currently running download
     */
    private Thread mCurrentBackgroundDownloadThread;

    /*
    * Constructor is called by Commander manager
    */
    public VoicemailDownloadManager(ScsCommander aApplication) {
        mApp = aApplication;

        // Timer expiries go through the same dispatcher as broadcast intents and are recognised by
        // the TIMER_INTENT action.
        mUser = new InsomniousTimer.InsomniousTimerUser() {
            @Override
            public void onTimerExpired(Intent intent) {
                onReceiveBroadcastIntent(intent);
            }
        };

        mTimer = new InsomniousTimer(mUser);
        readCurrentDownloadMode(false);
    }

    /*
    * Reads the download mode from the preferences, announcing a change when requested.
    */
    private boolean readCurrentDownloadMode(boolean bNotify) {
        boolean modeChanged = false;
        VmDownloadMode oldMode = mCurrentMode;

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        String vmDwnldMode = myPrefs.getString("VOICEMAIL_MODE", VmDownloadMode.WIFIONLY.getString());

        Log.d("ScsCommander", "readCurrentDownloadMode vmDwnldMode : " + vmDwnldMode);

        try {
            // Unknown or malformed stored values fall back to WIFIONLY.
            mCurrentMode = VmDownloadMode.valueOf(vmDwnldMode);
        } catch (Exception e) {
            Log.e("ScsCommander", "readCurrentDownloadMode unknown mode: " + vmDwnldMode);

            // recover
            mCurrentMode = VmDownloadMode.WIFIONLY;
        }

        // A broadcast goes out only when the caller asks for it and the mode really changed. The
        // constructor reads the mode silently.
        if (bNotify && !mCurrentMode.equals(oldMode)) {
            announceDownloadModeChange(oldMode, mCurrentMode);
            modeChanged = true;
        }

        return modeChanged;
    }

    /*
     * Distribute changes in Voicemail Download Mode
     */
    private void announceDownloadModeChange(VmDownloadMode old, VmDownloadMode newMode) {
        Log.d("ScsCommander", "announceDownloadModeChange from " + old.name() + " to " + newMode.name());

        Intent intent = new Intent();
        intent.setAction(VoicemailDownloadManager.VM_DOWNLOAD_MODE_CHANGE_INTENT);
        intent.putExtra("old_kind", old);
        intent.putExtra("new_kind", newMode);
        mApp.sendBroadcast(intent);

    }

    /*
     * Helper
     */
    private VmDownloadMode getCurrentDownloadMode() {
        return mCurrentMode;
    }

    /*
     * Read the Voicemail Download Hash from persistent storage
     */
    private void readCurrentUserHash() {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Null when no hash has ever been stored.
        mCurrentUserHash = myPrefs.getString("VM_DNLD_CURRENT_USER_HASH", null);
    }

    /*
     * Update voicemail download hash and persist it.
     */
    private void updateCurrentUserHash() {
        // calculate it from the current credentials
        mCurrentUserHash = calculateCurrentUserHash();
        // now persist it
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // commit() writes synchronously, so the hash is on disk before the cache is used under it.
        myPrefs.edit().putString("VM_DNLD_CURRENT_USER_HASH", mCurrentUserHash).commit();
    }

    /**
     * returns hash of voicemail download cache store
     *
     * @return String representing hash code
     */
    private String getCurrentUserHash() {
        return mCurrentUserHash;
    }

    /**
     * calculates hash of voicemail download cache store
     *
     * @return String representing hash code
     */
    private String calculateCurrentUserHash() {
        // The hash covers server, password and user name. A change to any one of them, including
        // only the password, produces a new hash, and the cache is purged. The int is rendered as
        // unsigned hex, e.g. -1 becomes "ffffffff".
        int hashCode = (mServerName.concat(mPassword).concat(mUserName)).hashCode();
        return Integer.toHexString(hashCode);
    }

    /**
     * This function reads user credentials and generates a Hash from it and persists it.
     * Previous persisted user hash is read and compared, if there is a mismatch then cache is purged.
     *
     * @return true when current user was invalid and cache was purged.
     */
    private synchronized boolean updateUserSettingsValidateCache() {
        boolean userChanged = false;

        Log.i("ScsCommander", "updateUserSettingsValidateCache");

        mUserName = mApp.getUserName();

        // helps in initialization.
        if (mUserName == null) {
            // Null credentials become "" so that String.concat in calculateCurrentUserHash does
            // not throw.
            mUserName = "";
        }

        mServerName = mApp.getUserEnteredServerName();
        // helps in initialization.
        if (mServerName == null) {
            mServerName = "";
        }
        mPassword = mApp.getPassword();

        // helps in initialization.
        if (mPassword == null) {
            mPassword = "";
        }

        // read it from settings file
        readCurrentUserHash();

        // This is not a valid cache
        String userHash = calculateCurrentUserHash();
        // On first run nothing is persisted, so the stored hash is null, equals() is false and the
        // empty cache is purged once.
        if (!userHash.equals(getCurrentUserHash())) {
            Log.i("ScsCommander", "updateUserSettingsValidateCache hash mismatch "
                    + userHash + ":" + getCurrentUserHash());

            userChanged = true;
            // The files are removed and the timer and pending list reset before the new hash is
            // persisted. Files named with the old hash would be deleted by the next scan anyway.
            cleanVoicemailFiles();
            disarmTimer();
            mPendingDownloads.clear();
            updateCurrentUserHash();
        }

        return userChanged;
    }

    /**
     * @param intervalMsec delay before the timer intent is delivered
     */
    private void armTimer(long intervalMsec) {
        Log.d("ScsCommander", "armTimer in ms: " + intervalMsec);
        Intent intent = new Intent(VoicemailDownloadManager.TIMER_INTENT);
        mTimer.armTimer(intervalMsec, intent);
    }

    private void disarmTimer() {
        Log.d("ScsCommander", "disarmTimer");
        mTimer.disarmTimer();
    }

    /**
     * Initialize the Voicemail Download Manager
     * <p/>
     * It forgets the running download, clears the list of pending downloads
     * clears in memory cached voicemail attachment names
     * read in preferences
     * purge cache if needed
     * read cached voicemails
     * register broadcast receivers
     */
    private synchronized void initialize() {
        Log.d("ScsCommander", "initialize " + mIsInitialized);
        // The flag keeps the receiver from being registered twice. terminate() unregisters it only
        // while the flag is set, since Android throws when unregistering a receiver that is not
        // registered.
        if (mIsInitialized) {
            return;
        }
        mIsInitialized = true;
        mIsOperational = false;
        mCurrentBackgroundDownload = null;
        mCurrentBackgroundDownloadThread = null;

        // cleanup state
        disarmTimer();
        mPendingDownloads.clear();
        mCachedVoicemails.clear();

        // get the current user hash
        updateUserSettingsValidateCache();

        readCurrentDownloadMode(true);

        // purge the cache if needed
        if (getCurrentDownloadMode().equals(VmDownloadMode.NEVER)) {
            Log.d("ScsCommander", "initialize perform clean entering mode NEVER");
            cleanVoicemailFiles();
        }

        // read voicemails downloaded already
        scanVoicemailCacheDirectory();

        IntentFilter intents = new IntentFilter();
        intents.addAction("com.jaltatia.ScsCommander.VOICEMAIL_MESSAGE_COUNT_CHANGED");
        intents.addAction("com.jaltatia.ScsCommander.VOICEMAIL_FOLDER_RECONCILIATION_DONE");
        mApp.registerReceiver(mReciever, intents);
    }

    /**
     * terminates download manager. Operation is atomic.
     * <p/>
     * interrupts running download thread
     * clears pending downlod list
     * clears memory cached voicemail list
     * clears internal state
     */
    private synchronized void terminate() {
        Log.d("ScsCommander", "terminate " + mIsInitialized);
        if (!mIsInitialized) {
            return;
        }
        mIsInitialized = false;
        mIsOperational = false;
        mbIsReconcileMessageRecieved = false;
        disarmTimer();
        mPendingDownloads.clear();
        mCachedVoicemails.clear();
        mApp.unregisterReceiver(mReciever);

        // Stop the current download
        if (mCurrentBackgroundDownloadThread != null) {
            Log.d("ScsCommander", "terminate interrupting thread " + mCurrentBackgroundDownloadThread.getId());
            // After the interrupt the thread's fields are cleared below, so whatever its fetch
            // returns is discarded by the thread checks.
            mCurrentBackgroundDownloadThread.interrupt();
        }

        mCurrentBackgroundDownload = null;
        mCurrentBackgroundDownloadThread = null;
    }

    /**
     * Decides whether a voicemail list change requires querying the voicemail manager again.
     * Read state changes, moves and new list notifications do not require a query.
     *
     * @param type kind of voicemail list change
     * @return true when the voicemail manager must be queried
     */
    private boolean isVmMgrQueryRequired(ScsVoicemailManager.VmCountChangeType type) {
        Log.d("ScsCommander", "VmDownloadManager isQuery required for changeType: " + type.toString());

        boolean timerNeeded = true;

        switch (type) {
            case MarkAsRead:
            case MarkAsUnread:
            case MovedIn:
            case MovedOut:
            case NewVmList:
                timerNeeded = false;
                break;
            default:
                break;
        }

        return timerNeeded;
    }

    /**
     * Called in case of timer being expired
     * Also in case of voicemail manager broadcast intents
     *
     * @param intent
     */
    private void onReceiveBroadcastIntent(Intent intent) {
        Log.d("ScsCommander", "onReceiveBroadcastIntent");
        if (intent.getAction().equals("com.jaltatia.ScsCommander.VOICEMAIL_FOLDER_RECONCILIATION_DONE")) {
            Log.d("ScsCommander", "onReceiveBroadcastIntent ReconciliationDone event recieved");
            onVoicemailMgrReconcileDoneEventRecieved();
        } else if (intent.getAction().equals("com.jaltatia.ScsCommander.VOICEMAIL_MESSAGE_COUNT_CHANGED")) {
            String changeType = intent.getStringExtra("vm_count_change_type");
            // The extra must hold the exact name of a VmCountChangeType constant; valueOf throws
            // on any other value and on null.
            ScsVoicemailManager.VmCountChangeType type = ScsVoicemailManager.VmCountChangeType.valueOf(changeType);
            onVoicemailCountChangeNotification(type);
        } else
        // check to start a new Download
        if (intent.getAction().equals(VoicemailDownloadManager.TIMER_INTENT)) {
            checkStartNewDownload();
        }
    }

    private synchronized void onVoicemailMgrReconcileDoneEventRecieved() {
        Log.d("ScsCommander", "onVoicemailMgrReconcileDoneEventRecieved");
        // The query runs before the flag is set. The method is synchronized, so no count change
        // can slip in between the two.
        queryVoicemailManager();
        mbIsReconcileMessageRecieved = true;
    }

    /**
     * Reacts to voicemail list change event recieved by Voicemail Manager
     *
     * @param type VmCountChangeType enum containing type of vm list change
     *             Queries the voicemail manager when the change requires it.
     */
    private synchronized void onVoicemailCountChangeNotification(ScsVoicemailManager.VmCountChangeType type) {
        Log.d("ScsCommander", "onVoicemailCountChangeNotification changeType: " + type);

        // ignore changes until the reconciliation is done
        if (!mbIsReconcileMessageRecieved) {
            Log.d("ScsComamnder", "onVoicemailCountChangeNotification reconcile event not yet recieved");
            return;
        }
        if (isVmMgrQueryRequired(type)) {
            queryVoicemailManager();
        } else {
            Log.d("ScsCommander", "onVoicemailCountChangeNotification query is not required for ChangeType: " + type);
        }
    }

    private synchronized void onNetworkConnected() {
        Log.d("ScsCommander", "onNetworkConnected");
    }

    private synchronized void onNetworkDisconnected() {
        Log.d("ScsCommander", "onNetworkDisconnected");
    }

    /**
     * Media is mounted
     * Check if download can be started
     */
    private synchronized void onMediaMounted() {
        Log.d("ScsCommander", "onMediaMounted");
        // The scan needs read access only, but a download also needs read-write access, which
        // checkStartNewDownload checks itself.
        if (ScsCommander.isExternalStorageReadyForReading()) {
            scanVoicemailCacheDirectory();
        }

        checkStartNewDownload();
    }

    /**
     * Media is unmounted
     * All cached files are considered missing
     */
    private synchronized void onMediaUnMounted() {
        Log.d("ScsCommander", "onMediaUnMounted");
        // if we get back media, the cache directory is scanned again
        mCachedVoicemails.clear();
    }

    /**
     * returns status of download manager availability
     *
     * @return true if download manager is available
     */
    protected boolean isOperational() {
        return mIsOperational;
    }

    /**
     * returns status of download in progress
     *
     * @return true if download is in progress, false if not
     */
    protected boolean isDownloadInProgress() {
        return mCurrentBackgroundDownload != null;
    }


    /**
     * Checks preconditions for starting new download and makes sure we have a file in Pending downloads list
     * <p/>
     * Disarms the old timer
     * Fetch the file to download
     * Pushes the VmInfo to Current Download and starts the download
     *
     * @return true if a download was started
     */
    private synchronized boolean checkStartNewDownload() {

        Log.d("ScsCommander", "checkStartNewDownload");

        // disarm timer
        disarmTimer();

        if (getCurrentDownloadMode().equals(VmDownloadMode.NEVER)) {
            Log.d("ScsCommander", "checkStartNewDownload no downloads in mode NEVER");
            return false;
        }

        if (getCurrentDownloadMode().equals(VmDownloadMode.WIFIONLY) && !mApp.isActiveNetworkWiFi()) {
            Log.d("ScsCommander", "checkStartNewDownload no downloads in mode WIFIONLY while not on WIFI");
            return false;
        }

        if (isDownloadInProgress()) {
            Log.d("ScsCommander", "checkStartNewDownload another download in progress");
            return false;
        }

        if (!ScsCommander.isExternalStorageReadyReadWrite()) {
            Log.d("ScsCommander", "checkStartNewDownload SDCard not mounted for RW");
            return false;
        }

        if (!isOperational()) {
            Log.d("ScsCommander", "checkStartNewDownload not operational");
            return false;
        }

        // Are there files to download
        // this is a pure FIFO list, failed downloads are pushed to its end
        Iterator<String> iter = mPendingDownloads.keySet().iterator();
        if (!iter.hasNext()) {
            Log.d("ScsCommander", "checkStartNewDownload no files to download");
            return false;
        }
        // Get  the first file from the pending download list
        String nextFile = iter.next();
        mCurrentBackgroundDownload = mPendingDownloads.get(nextFile);

        // On a false result the current download is cleared and a retry is armed after 30 seconds.
        boolean resultPossible = startNewDownload(mCurrentBackgroundDownload);
        if (resultPossible) {
            return true;
        } else {
            // clear the one that was earlier in review.
            mCurrentBackgroundDownload = null;
            mCurrentBackgroundDownloadThread = null;

            // Retry after some time
            armTimer(VoicemailDownloadManager.RETRY_TIMEOUT_IN_MSECS);
            return false;
        }
    }

    /**
     * starts a thread that fetches the file
     * <p/>
     * upon success the file is deleted from pending downlod list
     * and the timer is started with 3 sec
     * if download failed for some reason... it is pushed to last of pending download list
     * and the timer is started with 30 sec.
     */
    private synchronized boolean startNewDownload(VMDownloadInfo next) {
        // Id and url are copied before the thread starts, so the fetch does not depend on
        // mCurrentBackgroundDownload, which other calls may clear.
        final String vmId = next.getVmId();
        final String url = next.getUrl();

        Log.d("ScsCommander", "startNewDownload " + vmId);

        // Further downloads will be triggered through timer
        mCurrentBackgroundDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d("ScsCommander", "run thread " + Thread.currentThread().getId());
                // if the current background download thread is not this thread,
                // the download is stale and is abandoned
                if (mCurrentBackgroundDownload != null &&
                        mCurrentBackgroundDownloadThread != null &&
                        Thread.currentThread().getId() == mCurrentBackgroundDownloadThread.getId()) {
                    File vmFile;
                    if (!ScsCommander.isExternalStorageReadyReadWrite()) {
                        Log.d("ScsCommander", "startNewDownload SD is not mounted for RW");
                        vmFile = null;
                    } else {
                        vmFile = VoicemailDownloadManager.this.fetchVmFileSync(url, vmId, VmFetchOrigin.DownloadManager);
                    }
                    // download is done, check the results and take appropriate action
                    if (vmFile != null) {

                        Log.d("ScsCommander", "startNewDownload.run success " + vmFile.getAbsolutePath());

                        synchronized (VoicemailDownloadManager.this) {

                            // Rechecked under the manager lock because terminate() or another
                            // download start may have replaced the current thread while the fetch
                            // ran unlocked.
                            if (mCurrentBackgroundDownload != null &&
                                    mCurrentBackgroundDownloadThread != null &&
                                    Thread.currentThread().getId() == mCurrentBackgroundDownloadThread.getId()) {
                                // SUCCESS
                                mPendingDownloads.remove(vmId);
                                mCurrentBackgroundDownload = null;
                                mCurrentBackgroundDownloadThread = null;
                                armTimer(VoicemailDownloadManager.SHORT_TIMEOUT_IN_MSECS);
                            } else {
                                // implies stale thread
                                Log.w("ScsCommander", "startNewDownload.run thread mismatch "
                                        + Thread.currentThread().getId());
                            }
                        }
                    } else {
                        // we failed to download.
                        Log.d("ScsCommander", "startNewDownload.run failure " + vmId);

                        synchronized (VoicemailDownloadManager.this) {
                            if (mCurrentBackgroundDownload != null &&
                                    mCurrentBackgroundDownloadThread != null &&
                                    Thread.currentThread().getId() == mCurrentBackgroundDownloadThread.getId()) {
                                // FAILURE
                                // push this file to last
                                mPendingDownloads.remove(vmId);
                                mPendingDownloads.put(vmId, mCurrentBackgroundDownload);
                                mCurrentBackgroundDownload = null;
                                mCurrentBackgroundDownloadThread = null;
                                armTimer(VoicemailDownloadManager.RETRY_TIMEOUT_IN_MSECS);
                            } else {
                                // implies stale thread
                                Log.w("ScsCommander", "startNewDownload.run thread mismatch "
                                        + Thread.currentThread().getId());
                            }
                        }
                    }
                }
            }
        }, "VmDwnld-" + next.getVmId());

        // Started while holding the manager lock. The thread's synchronized blocks cannot run
        // until this method and its caller release it.
        mCurrentBackgroundDownloadThread.start();
        return true;
    }

    /**
     * Erase all files in the cache directory
     */
    private synchronized void cleanVoicemailFiles() {
        Log.d("ScsCommander", "cleanVoicemailFiles");

        mCachedVoicemails.clear();

        String vmCacheDir = getVMCacheDirectoryName(mApp);

        if (vmCacheDir != null) {
            Log.d("ScsCommander", "cleanVoicemailFiles cache directory name: " + vmCacheDir);

            File vmCacheDirObj = new File(vmCacheDir);
            if (vmCacheDirObj.exists()) {
                File[] files = vmCacheDirObj.listFiles();
                if (files != null) {
                    for (File vfile : files) {
                        Log.d("ScsComamnder", "cleanVoicemailFiles deleting file " + vfile.getAbsolutePath());
                        vfile.delete();
                    }
                } else {
                    Log.e("ScsComamnder", "cleanVoicemailFiles cache directory does not exists");
                }
            } else {
                Log.e("ScsCommander", "cleanVoicemailFiles VM cache directory missing: " + vmCacheDir);
            }
        } else {
            Log.e("ScsCommander", "cleanVoicemailFiles cache directory is null");
        }
    }

    /**
     * Adds the current user's files in the vmcache directory to the cached list,
     * deletes all other files and all files in mode NEVER
     */
    private synchronized void scanVoicemailCacheDirectory() {
        Log.d("ScsCommander", "scanVoicemailCacheDirectory mode: " + mCurrentMode.name());

        String vmCacheDir = getVMCacheDirectoryName(mApp);

        if (vmCacheDir != null) {
            Log.d("ScsCommander", "scanVoicemailCacheDirectory cache directory name: " + vmCacheDir);

            File vmCacheDirObj = new File(vmCacheDir);
            if (vmCacheDirObj.exists()) {
                File[] files = vmCacheDirObj.listFiles();
                if (files != null) {
                    for (File vfile : files) {
                        Log.d("ScsComamnder", "scanVoicemailDirectory inspecting file " + vfile.getAbsolutePath());
                        String filename = vfile.getName();
                        // The hash must already be set (updateUserSettingsValidateCache runs first
                        // in initialize). Files of previous users and "_" temporary files do not
                        // match the prefix and are deleted. In mode NEVER every file is deleted.
                        if (filename.startsWith(getCurrentUserHash())
                                && !mCurrentMode.equals(VmDownloadMode.NEVER)) {
                            mCachedVoicemails.add(filename);
                        } else {
                            Log.d("ScsComamnder", "scanVoicemailDirectory deleting file " + vfile.getAbsolutePath());
                            vfile.delete();
                        }
                    }
                } else {
                    Log.e("ScsComamnder", "scanVoicemailCacheDirectory cache directory does not exists");
                }
            } else {
                Log.e("ScsCommander", "scanVoicemailCacheDirectory VM cache directory missing: " + vmCacheDir);
            }
        } else {
            Log.e("ScsCommander", "scanVoicemailCacheDirectory cache directory is null");
        }
    }

    /**
     * Upon Successful Voicemail attachment download
     * adds the file name to mCachedVoicemails when the file is to be kept and the manager is operational.
     * This function could be called from thread
     *
     * @param aFile
     * @param needToKeep
     */
    private synchronized void onVoicemailDownload(File aFile, boolean needToKeep) {
        Log.d("ScsCommander", "onVoicemailDownload file: " + aFile.getAbsolutePath());

        if (!needToKeep) {
            Log.d("ScsCommander", "onVoicemailDownload not keeping the file mode: " +
                    mCurrentMode.name() + " keep: " + needToKeep);
            return;
        }
        // A file finished while not operational stays on disk without being listed. A later scan
        // adds it back if its name carries the current user hash.
        if (!isOperational()) {
            Log.d("ScsCommander", "onVoicemailDownload not operational do not add");
            return;
        }

        Log.d("ScsCommander", "onVoicemailDownload add to cache: " + aFile.getAbsolutePath());
        // add the filename to the cache list, bare filename only
        mCachedVoicemails.add(aFile.getName());
    }

    private File renameFile(File aOldFile, File aNewFile) {
        if (!aOldFile.renameTo(aNewFile)) {
            Log.w("ScsCommander", "renameFile failed to rename old: " +
                    aOldFile.getAbsolutePath() + " new : " + aNewFile.getAbsolutePath());

            return aOldFile;
        }

        Log.d("ScsCommander", "renameFile success old: " +
                aOldFile.getAbsolutePath() + " new : " + aNewFile.getAbsolutePath());


        return aNewFile;
    }

    /**
     * Function to check presence of the voicemail in cache directory
     *
     * @param message
     * @return true when the voicemail attachment is in cache store
     */
    public boolean isVoicemailCached(ScsVoicemailMessage message) {
        Log.d("ScsCommander", "isVoicemailCached for vm: " + message.getUniqueStringId());

        boolean retVal = false;

        String fileName = getVoicemailFileName(message.getUniqueStringId());
        if (fileName != null) {
            Log.d("ScsCommander", "isVoicemailCached file : " + fileName);
            retVal = isVoicemailCached(fileName);
        }

        return retVal;
    }

    /**
     * returns true when voicemail attachment is there in cache store. false otherwise
     *
     * @param vmFileName file name of voicemail 
     * @return true when voicemail file is in cache store, false otherwise
     */
    public synchronized boolean isVoicemailCached(String vmFileName) {

        Log.d("ScsCommander", "isVoicemailCached for " + vmFileName);
        boolean retVal = false;
        if (vmFileName != null) {
            // check the local list of cached files
            if (mCachedVoicemails.contains(vmFileName)) {
                // Does file exists on disk too
                File vFile = new File(getAbsoluteFileName(vmFileName));
                if (vFile.exists()) {
                    retVal = true;
                } else {
                    // Refresh the file list
                    Log.d("ScsCommander", "isVoicemailCached file is missing, correcting cache " + vFile.getAbsolutePath());
                    mCachedVoicemails.remove(vmFileName);

                    retVal = false;
                }
            }
        } else {
            Log.d("ScsCommander", "isVoicemailCached voicemail is null");
            retVal = false;
        }

        return retVal;
    }

    /**
     * light weight function to return cached vms of a folder from voicemail manager
     *
     * @param mailslist
     * @param type
     */
    private synchronized void getVoicemails(List<ScsVoicemailMessage> mailslist, VoicemailFolder.Type type) {
        Log.d("ScsCommander", "getVoicemails for folder : " + type);

        ScsVoicemailManager vmailMgr = mApp.getVoicemailManager();
        if (vmailMgr == null) {
            Log.d("ScsCommander", "getVoicemails VmManager is null");
            return;
        }
        List<ScsVoicemailMessage> vmList = vmailMgr.getVoicemailMessages(type);
        mailslist.addAll(vmList);
        // now sort it
        Collections.sort(mailslist, new ScsVoicemailMessage.UnReadFirstComparator());
    }

    /**
     * Query and update Pending downloads
     * 1) compare the list from local cache
     * 2) add all voicemail names that are not in cache to pending downloads
     * 3) Delete the locally cached files that are not in the voicemail manager list
     */
    private synchronized void queryVoicemailManager() {
        Log.d("ScsCommander", "queryVoicemailManager");
        // get all messages from voicemail manager and fill the pending list
        Set<String> vmFileNames = new HashSet<String>();

        // Get the local list
        ScsVoicemailManager vmailMgr = mApp.getVoicemailManager();
        if (vmailMgr == null) {
            Log.e("ScsCommander", "queryVoicemailManager VmMgr is null");
            return;
        }
        Set<VoicemailFolder.Type> vmailFolders = vmailMgr.getVoicemailFolderTypes();
        // With no folders the query returns before clearing, so the pending list and the cached
        // files are left untouched.
        if (vmailFolders.size() == 0) {
            Log.d("ScsCommander", "queryVoicemailManager empty folders list");
            return;
        }

        // The pending list is rebuilt from scratch on every query. The running download is not in
        // the pending list's control: it completes, or on failure is put back at the end.
        mPendingDownloads.clear();

        // iterate thru the folders and get message lists
        for (VoicemailFolder.Type folder : vmailFolders) {
            Log.d("ScsComander", "queryVoicemailManager for folder: " + folder);
            List<ScsVoicemailMessage> vmList = new ArrayList<ScsVoicemailMessage>();
            getVoicemails(vmList, folder);
            if (vmList.size() == 0) {
                Log.d("ScsCommander", "queryVoicemailManager empty vm list for folder: " + folder);
                continue;

            }
            // iterate thru the list to generate download infos for vms not in cache
            for (ScsVoicemailMessage vm : vmList) {
                String filename = getVoicemailFileName(vm.getUniqueStringId());
                if (filename != null) {
                    // add this file to voicemail server list
                    vmFileNames.add(filename);
                    if (!isVoicemailCached(filename)) {
                        Log.d("ScsCommander", "queryVoicemailManager vm not in cache: " + vm.getUniqueStringId());
                        VMDownloadInfo vmDownloadInfo = getVoicemailDownloadInfo(vm, filename);
                        // Keys are voicemail ids, not file names. A voicemail seen twice keeps its
                        // first position and the latest download info.
                        mPendingDownloads.put(vm.getUniqueStringId(), vmDownloadInfo);

                    } else {
                        Log.d("ScsCommander", "queryVoicemailManager vm in cache : " + vm.getUniqueStringId());
                    }
                } // end if filename
                else {
                    Log.e("ScsCommander", "queryVoicemailManager filename is null vm: " + vm.getUniqueStringId());
                }
            } // end for vm list
        } // end for folders

        Log.d("ScsCommander", "queryVoicemailManager voicemails: " + vmFileNames.size());
        Log.d("ScsCommander", "queryVoicemailManager cached vm files: " + mCachedVoicemails.size());
        // cached files not on voicemailManager
        HashSet<String> staleFiles = (HashSet<String>) mCachedVoicemails.clone();
        staleFiles.removeAll(vmFileNames);
        deleteVoicemailFiles(staleFiles);
        // check if file shall be downloaded now
        checkStartNewDownload();
    }

    /**
     * delete a  voicemail file
     */
    private synchronized boolean deleteFile(String filename) {
        Log.d("ScsComamnder", "delete vm file: " + filename);
        if (filename != null) {
            File stale = new File(getAbsoluteFileName(filename));
            if (stale.exists()) {
                if (stale.delete()) {
                    Log.d("ScsCommander", "deleteFile deleted " + stale.getAbsolutePath());
                    return true;
                } else {
                    Log.e("ScsCommander", "deleteFile failed to delete " + stale.getAbsolutePath());
                }
            } else {
                Log.e("ScsCommander", "deleteFile does not exist " + stale.getAbsolutePath());
            }
        }//end if filename!=null
        return false;
    }

    private synchronized void deleteVoicemailFiles(Set<String> filenames) {
        Log.d("ScsCommander", "deleteVoicemailFiles size: " + filenames.size());

        for (String filename : filenames) {

            if (deleteFile(filename)) {
                // remove it from cached list
                mCachedVoicemails.remove(filename);
            }
        }
    }

    private VMDownloadInfo getVoicemailDownloadInfo(ScsVoicemailMessage vm, String filename) {
        Log.d("ScsCommander", "getVoicemailDownloadInfo for message: " + vm.getUniqueStringId());
        VMDownloadInfo vminfo = new VMDownloadInfo();
        vminfo.setVmId(vm.getUniqueStringId());
        vminfo.setUrl(vm.getLink());
        return vminfo;
    }

    private String getAbsoluteFileName(String fileName) {
        String retVal = null;
        String vmCacheDir = getVMCacheDirectoryName(mApp);

        if (vmCacheDir != null) {
            // Null when the external directory is not available; callers must handle a null path.
            retVal = vmCacheDir + File.separator + fileName;
        }

        return retVal;
    }

    private String getAbsoluteVoicemailFilename(String vmId) {
        String retVal = null;

        String vmCacheDir = getVMCacheDirectoryName(mApp);

        if (vmCacheDir != null) {
            String fileName = getVoicemailFileName(vmId);
            retVal = vmCacheDir + File.separator + fileName;
        }

        return retVal;
    }

    private String getAbsoluteVoicemailTempFilename(String vmId) {
        String retVal = null;
        String vmCacheDir = getVMCacheDirectoryName(mApp);

        if (vmCacheDir != null) {
            String fileName = getVoicemailFileName(vmId);
            // The temporary name is the cache name prefixed with "_". Hex user hashes never start
            // with "_", so scanVoicemailCacheDirectory deletes any partial download left behind.
            retVal = vmCacheDir + File.separator + "_" + fileName;
        }
        return retVal;
    }

    private String getVoicemailFileName(String vmId) {
        Log.d("ScsCommander", "getVoicemailFileName for vm: " + vmId);
        String retVal;
        // the user hash prefix keeps files of different users apart
        StringBuilder sb = new StringBuilder();
        // Cache file name is user hash + vmId + ".wav". For example, hash "1a2b3c" and vmId "42"
        // give "1a2b3c42.wav". The prefix is how scanVoicemailCacheDirectory tells the current
        // user's files from others.
        sb.append(getCurrentUserHash());
        sb.append(vmId).append(VoicemailDownloadManager.VM_FILE_EXTENSION);
        retVal = sb.toString();
        return retVal;
    }

    /**
     * function to return download cache dir name
     *
     * @param context
     * @return full qualified path of cache dir that could be null
     */
    public static String getVMCacheDirectoryName(Context context) {
        // The cache directory is resolved from the application instance.
        return ScsCommander.getExternalDirectory(ScsCommander.getInstance(), VoicemailDownloadManager.VOICEMAIL_CACHE_SUBDIR);
    }

    private BroadcastReceiver mReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBroadcastIntent(intent);
        }
    };

    private InsomniousTimer.InsomniousTimerUser mUser;

    @Override
    public String getComponentName() {
        return VoicemailDownloadManager.class.getSimpleName();
    }

    @Override
    public synchronized boolean onApplicationSettingsChanged(ScsCommander appContext) {
        Log.d("ScsCommander", "onApplicationSettingsChanged");

        boolean userSwitched = updateUserSettingsValidateCache();
        readCurrentDownloadMode(true);
        // purge the cache
        if (getCurrentDownloadMode().equals(VmDownloadMode.NEVER)) {
            Log.d("ScsCommander", "onApplicationSettingsChanged perform clean entering mode NEVER");
            cleanVoicemailFiles();
            // cleanVoicemailFiles has just emptied the cached list, so the pending list is rebuilt
            // for the same user. A switched user was already reset by
            // updateUserSettingsValidateCache.
            if (userSwitched == false && this.isOperational()) {
                queryVoicemailManager();
            }

        }

        // read voicemails downloaded already
        scanVoicemailCacheDirectory();

        // check for pending voicemails now
        checkStartNewDownload();

        // Always reports false to the caller.
        return false;
    }

    @Override
    public void onApplicationReconnect(ScsCommander appContext, ScsAgentService.LocalBinder binder) {
        // A reconnect may carry new credentials, so the cache is revalidated against them.
        updateUserSettingsValidateCache();
    }

    @Override
    public void onApplicationStarted(ScsCommander appContext) {
        initialize();
    }

    @Override
    public void onApplicationRestarted(ScsCommander appContext) {
        initialize();
    }

    @Override
    public void onScsAgentServiceBound(ScsCommander appContext, ScsAgentService.LocalBinder binder) {
    }

    @Override
    public void onScsAgentServiceUnbound(ScsCommander appContext) {
    }

    @Override
    public void onUserImInfoObtained(ScsCommander appContext, ScsUserImInfo userImInfo) {
    }

    @Override
    public synchronized void onXmppConnected(ScsCommander appContext,
                                             XmppConnection appXmppConnection,
                                             boolean connectionFlag) {
        // A new connection makes the manager non-operational until onAppOperational. Pending work
        // is dropped until the next reconciliation triggers a query.
        disarmTimer();
        mPendingDownloads.clear();
        mIsOperational = false;
        mbIsReconcileMessageRecieved = false;
    }

    @Override
    public void onAppOperational(ScsCommander appContext, ServerInformation aServerInformation) {
        mIsOperational = true;
    }

    @Override
    public synchronized void onXmppDisconnected(ScsCommander appContext) {
        mIsOperational = false;
        disarmTimer();
        mPendingDownloads.clear();
        mbIsReconcileMessageRecieved = false;
    }

    @Override
    public void onApplicationShutdown(ScsCommander appContext, ScsCommander.AppShutdownOrigin origin) {
        terminate();
    }

    @Override
    public void onMediaMounted(ScsCommander appContext) {
        // Media and network events are ignored outside initialize() and terminate().
        if (!mIsInitialized) {
            return;
        }
        onMediaMounted();
    }

    @Override
    public void onMediaUnMounted(ScsCommander appContext) {
        if (!mIsInitialized) {
            return;
        }
        onMediaUnMounted();
    }

    @Override
    public void onNetworkConnected(ScsCommander appContext) {
        if (!mIsInitialized) {
            return;
        }
        onNetworkConnected();
    }

    @Override
    public void onNetworkDisconnected(ScsCommander appContext) {
        if (!mIsInitialized) {
            return;
        }
        onNetworkDisconnected();
    }

    /**
     * private class to return results and status types of file fetch
     *
     * @see VoicemailDownloadManager :: fetchVmFileSync(String, String)
     */
    private class FileWithDetails {
        public File mFile = null;
        /**
         * Defaults mean success with an unknown target. Each path below overwrites what applies.
         */
        public VmFetchTarget mTarget = VmFetchTarget.Unknown;
        public ScsResult mResult = ScsResult.SCS_OK;
    };

    /**
     * Enumeration for status of voicemail attachment obtained
     */
    public enum VmFetchTarget {
        FoundInCache, FoundInCacheSecondTry, RetainedInCache, SavedToSd, SavedToInternal, Unknown
    };

    /**
     * Enumeration for origin of voicemail attachment fetch request
     */
    public enum VmFetchOrigin {
        EventHistoryAttachEmail, ExternalVMPlayer, VmPlayer, DownloadManager
    };

    /**
     * Fetches the voicemail attachment of a message.
     * Must not be called from the UI thread.
     *
     * @param vmMsg  voicemail message
     * @param origin One of the values of VmFetchOrigin
     * @return handle to file containing voicemail attachment or null
     */
    public File fetchVmFileSync(ScsVoicemailMessage vmMsg, VmFetchOrigin origin) {
        return fetchVmFileSync(vmMsg.getLink(), vmMsg.getUniqueStringId(), origin);
    }

    /**
     * Wrapper over fetchVmFileSync(String, String)
     * announces the voicemail fetch result
     *
     * @param url         String containing url for voicemail attachment
     * @param vmMetaData  String containing the voicemail id
     * @param origin      One of the values of VmFetchOrigin
     * @return handle to file containing voicemail attachment
     */
    public File fetchVmFileSync(String url, String vmMetaData, VmFetchOrigin origin) {
        // Both ends are truncated to whole seconds before subtracting. For example, 1999 ms and
        // 3001 ms give 1 and 3, reported as 2 seconds. elapsedRealtime keeps counting during deep
        // sleep.
        long startTime = SystemClock.elapsedRealtime() / 1000;
        FileWithDetails result = fetchVmFileSync(url, vmMetaData);
        long endTime = SystemClock.elapsedRealtime() / 1000;
        long elapsedTimeSec = endTime - startTime;
        announceFetchVmResult(elapsedTimeSec, result, origin, vmMetaData, url);
        // Null whenever the fetch failed or was refused; the reason is only in the broadcast.
        return result.mFile;
    }

    /**
     * Utility function to announce voicemail attachment fetch result
     *
     * @param sec    Time in seconds
     * @param elem   FileWithDetails instance containing details about fetched voicemail attachment
     * @param origin One of the values of VmFetchOrigin
     * @param id     String containing  voicemail id
     * @param url    String containing  voicemail attachment link
     */
    private void announceFetchVmResult(long sec, FileWithDetails elem, VmFetchOrigin origin, String id, String url) {

        Log.d("ScsCommander", "announceFetchVmResult from " + origin.name() +
                " rc: " + elem.mResult.name() + " to: " + elem.mTarget.name() + " id: " + id + " url: " + url);

        Intent vmDownloadResultIntent = new Intent(VoicemailDownloadManager.VM_DOWNLOAD_RESULT_INTENT);
        vmDownloadResultIntent.putExtra("time_sec", sec);
        vmDownloadResultIntent.putExtra("source", origin);
        // The result is sent as an ordinal, while source and target are sent as Serializable
        // enums. Receivers must decode the ordinal with the same ScsResult constant order.
        vmDownloadResultIntent.putExtra("scs_result", elem.mResult.ordinal());
        vmDownloadResultIntent.putExtra("target",  elem.mTarget);
        vmDownloadResultIntent.putExtra("vm_handle", id);
        vmDownloadResultIntent.putExtra("voicemail_message", url);
        mApp.sendBroadcast(vmDownloadResultIntent);
    }

    /**
     * Performs actual voicemail attachment fetch operation
     * <p/>
     * Refuses to run on the UI thread.
     * Thread safety is enforced using the map of ongoing downloads
     * <p/>
     * Returns a file object on success and null on failure.
     * If the SD card can not be written, the file is kept in a temporary internal file.
     * If the mode is NEVER, the file is saved as a temporary file on the SD card.
     * Otherwise it is retained in the SD cache.
     *
     * @param url
     * @param vmId
     * @return details holding the file, or null as file on failure
     */
    private FileWithDetails fetchVmFileSync(String url, String vmId) {

        Log.d("ScsCommander", "fetchVmFileSync Vmid: " + vmId + " url: " + url);

        FileWithDetails result = new FileWithDetails();
        String fileName = getVoicemailFileName(vmId);
        File vFile = null;
        String tmpFileName = getAbsoluteVoicemailTempFilename(vmId);
        String fileNameWithPath = getAbsoluteVoicemailFilename(vmId);

        if (fileName != null) {
            // ensure it is not in cache
            if (isVoicemailCached(fileName)) {
                Log.d("ScsCommander", "fetchVmFileSync found in cache : " + fileNameWithPath);
                vFile = new File(fileNameWithPath);
                result.mTarget = VmFetchTarget.FoundInCache;
            } else {
                //Download the file
                Log.d("ScsCommander", "fetchVmFileSync not in cache ... retrieving: " + fileNameWithPath);

                // Check if not running on UI thread
                if (ScsCommander.isUiThread()) {
                    // Refused on the UI thread before any network work, returning
                    // SCS_INTERNAL_ERROR with a null file.
                    Log.w("ScsCommander", "fetchVmFileSync bad idea to call this from UI thread", new Exception("call from UI thread"));
                    result.mResult = ScsResult.SCS_INTERNAL_ERROR;
                    return result;
                }

                // Checked before taking any lock, so a non-operational manager never touches
                // mDownloadsInProgress.
                if (!isOperational()) {
                    Log.d("ScsCommander", "fetchVmFileSync not operational bailing out : " + fileNameWithPath);
                    result.mResult = ScsResult.SCS_INVALID_STATE;
                    return result;
                }

                Counter counter;
                // The counter is created and incremented under the map lock, before its own
                // monitor is taken. This way a fetch finishing at the same moment sees a count
                // above 1 and cannot drop the entry another caller is about to wait on.
                synchronized (mDownloadsInProgress) {
                    if (!mDownloadsInProgress.containsKey(fileName)) {
                        mDownloadsInProgress.put(fileName, new Counter());
                    }

                    counter = mDownloadsInProgress.get(fileName);
                    counter.increment();

                    Log.d("ScsCommander", "fetchVmFileSync lock : " + counter.toString());
                }
                // Enforce lock now
                synchronized (counter) {

                    Log.d("ScsCommander", "fetchVmFileSync inside locked area : " + counter.toString());

                    // Check if its now available Which means it was downloaded thru another call
                    if (isVoicemailCached(fileName)) {
                        Log.d("ScsCommander", "fetchVmFileSync found in cache : " + fileName);
                        vFile = new File(fileNameWithPath);
                        result.mTarget = VmFetchTarget.FoundInCacheSecondTry;
                    } else {
                        // check if SD is mounted
                        if (!ScsCommander.isExternalStorageReadyReadWrite()) {
                            Log.d("ScsCommander", "fetchVmFileSync SD not mounted for RW");
                            // use the internal store method
                            FileFetcher fileFetcher = new FileFetcher();
                            if (mApp.isDebugBuild()) {
                                mApp.getScsUserFeedbackRenderer().provideUserFeedback("VM TMP DNLD " + vmId +
                                        " " + mPendingDownloads.size(), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
                            }
                            // Files fetched to internal storage or as temporary SD files are
                            // passed with needToKeep false. They never enter mCachedVoicemails,
                            // and releaseVmFile deletes them.
                            vFile = fileFetcher.fetchWorldReadableTempFileInternalStore(url,
                                    mUserName, mPassword, fileName, null, "audio/*", mApp.getValidateCerts());
                            if (vFile != null) {
                                onVoicemailDownload(vFile, false);
                                result.mTarget = VmFetchTarget.SavedToInternal;
                            } else {
                                Log.e("ScsCommander", "fetchVmFileSync fetch failed " + vmId);
                                result.mResult = ScsResult.SCS_DECLINED;
                            }
                        } else {
                            if (getCurrentDownloadMode().equals(VmDownloadMode.NEVER)) {
                                // file is saved as a temporary file on the SD card and not kept in cache
                                FileFetcher fileFetcher = new FileFetcher();
                                if (mApp.isDebugBuild()) {
                                    mApp.getScsUserFeedbackRenderer().provideUserFeedback("VM RAND DNLD " + vmId +
                                            " " + mPendingDownloads.size(), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
                                }
                                vFile = fileFetcher.fetchTempFileExternalStore(url,
                                        mUserName, mPassword, VoicemailDownloadManager.VM_FILE_PREFIX + vmId, VM_FILE_EXTENSION, "audio/*", mApp.getValidateCerts());
                                if (vFile != null) {
                                    onVoicemailDownload(vFile, false);
                                    result.mTarget = VmFetchTarget.SavedToSd;
                                } else {
                                    Log.d("ScsCommander", "fetchVmFileSync fetch failed " + vmId);
                                    result.mResult = ScsResult.SCS_NOT_AVAILABLE;
                                }

                            }
                            // download mode is ALWAYS or WIFIONLY
                            else {
                                FileFetcher fileFetcher = new FileFetcher();
                                if (mApp.isDebugBuild()) {
                                    mApp.getScsUserFeedbackRenderer().provideUserFeedback("VM DNLD " + vmId +
                                            " " + mPendingDownloads.size(), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
                                }
                                vFile = fileFetcher.fetchFileExternalStore(url,
                                        mUserName, mPassword, tmpFileName, null, "audio/*", mApp.getValidateCerts());

                                if (vFile != null) {
                                    // If the rename fails, the temporary "_" file is returned and
                                    // registered under its own name instead of the cache name.
                                    File resultFile = renameFile(vFile, new File(fileNameWithPath));
                                    onVoicemailDownload(resultFile, true);
                                    vFile = resultFile;
                                    result.mTarget = VmFetchTarget.RetainedInCache;
                                } else {
                                    Log.d("ScsCommander", "fetchVmFileSync fetch failed " + fileNameWithPath);
                                    result.mResult = ScsResult.SCS_UNKNOWN_ERROR;
                                }
                            }
                        }//end if  ScsCommander.isExternalStorageReadyReadWrite()

                    }//end else for isVmCached()
                } // end locked section
                // The entry for a file stays in the map while any fetch of that file sits between
                // its increment and this block, so counter2 is the same object this call locked.
                // When the count is 1 the entry is removed rather than decremented. A later fetch
                // of the same file then starts with a fresh Counter.
                synchronized (mDownloadsInProgress) {
                    Counter counter2 = mDownloadsInProgress.get(fileName);
                    // decrement the count and remove if refCount goes to zero
                    if (counter2.getValue() == 1) {
                        mDownloadsInProgress.remove(fileName);
                    } else {
                        counter2.decrement();
                    }
                    Log.d("ScsCommander", "fetchVmFileSync done with lock : " + counter2.toString());
                }
            }//end else for isVmCached()
        }//end if filename!=null
        else {
            result.mResult = ScsResult.SCS_NOT_FOUND;
            return result;
        }

        result.mFile = vFile;
        return result;
    }


    public synchronized boolean releaseVmFile(String path) {
        Log.d("ScsCommander", "releaseVmFile path : " + path);
        File file = new File(path);
        boolean deleted = false;
        // if the file is not cached, delete it to release the resource
        if (mCachedVoicemails.contains(file.getName())) {
            //does nothing till the file is in cache
        } else {
            Log.d("ScsCommander", "releaseVmFile deleting : " + path);
            file.delete();
            deleted = true;
        }
        return deleted;
    }
}
