/*
 * Runs the app's ongoing logcat capture. It reads the log level and size limit from the default
 * shared preferences and starts an OngoingLogCollector that writes rotated files into the app's
 * log directory. It restarts or stops that collector when those preferences change or when
 * external storage is mounted or unmounted. Component lifecycle callbacks drive initialize and
 * terminate, and the collector reports back through a client whose callbacks carry a handle; a
 * callback whose handle no longer matches mAppCollectionHandle is ignored. The level is static so
 * isLoggable works without an instance, and level, limit and Smack-debug changes are broadcast as
 * intents.
 */
package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.logging.OngoingLogCollector;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;

public class ScsLogManager implements CommanderMgrComponentIf {

	/**
	 * Levels are declared from most to least verbose, and isLoggable compares ordinals, so this
	 * order is part of the behaviour; each level carries a one-letter code that is stored in the
	 * preference and matched by fromString.
	 */
	public enum LogLevel {
		VERBOSE("V"), DEBUG("D"), INFO("I"), WARN("W"), ERROR("E"), FATAL("F"), SILENT("S");

		private static final int MAX_ANDROID_DEBUG_LEVELS = 16;
		/**
		 * Indexed by android.util.Log priority constants; only the six slots filled in the static
		 * block hold a level, every other slot stays null.
		 */
		private static LogLevel[] androidLevelMap = new LogLevel[MAX_ANDROID_DEBUG_LEVELS];

		/**
		 * An index outside the array returns null through the caught exception, and an in-range
		 * priority with no mapping also returns null.
		 */
		public static LogLevel fromAndroidLogLevel(int androidLevel) {
			try {
				return androidLevelMap[androidLevel];
			} catch (IndexOutOfBoundsException err) {
				return null;
			}
		}

		private LogLevel(String string) {
			level = string;
		}

		public String getLevel() {
			return level;
		}

		/**
		 * Matching ignores case, so "w" and "W" both give WARN; null or an unknown code returns
		 * null.
		 */
		public static LogLevel fromString(String text) {
			if (text != null) {
				for (final LogLevel level : LogLevel.values()) {
					if (text.equalsIgnoreCase(level.level)) {
						return level;
					}
				}
			}
			return null;
		}

		private String level;

		/**
		 * Maps Android logcat priorities to log levels
		 */

		static {
			// Logcat's ASSERT priority has no same-named level and is mapped to FATAL; the
			// remaining priorities map by name.
			androidLevelMap[android.util.Log.ASSERT] = FATAL;
			androidLevelMap[android.util.Log.DEBUG] = DEBUG;
			androidLevelMap[android.util.Log.ERROR] = ERROR;
			androidLevelMap[android.util.Log.INFO] = INFO;
			androidLevelMap[android.util.Log.VERBOSE] = VERBOSE;
			androidLevelMap[android.util.Log.WARN] = WARN;
		}

	}

	private static ScsLog Log = new ScsLog(ScsLogManager.class);

	private static final String TAG = "ScsCommander";

	public static final String LOG_LEVEL_CHANGE_INTENT = "com.jaltatia.ScsCommander.ScsLogManager.LOG_LEVEL_CHANGE_INTENT";
	public static final String LOG_LIMIT_CHANGE_INTENT = "com.jaltatia.ScsCommander.ScsLogManager.LOG_LIMIT_CHANGE_INTENT";
	public static final String LOG_SMACK_LEVEL_CHANGE_INTENT = "com.jaltatia.ScsCommander.ScsLogManager.LOG_SMACK_LEVEL_CHANGE_INTENT";

	public static final String LOG_LEVEL_KEY = "LOG_LEVEL_KEY";
	public static final String LOG_LIMIT_KEY = "LOG_LIMIT_KEY";
	public static final String SMACK_DEBUG_KEY = "SMACK_DEBUG_KEY";

	private static final int KBYTES = 1024;

	/**
	 * Main application objects
	 * 
	 */

	private final ScsCommander mApp;
	private OngoingLogCollector mAppLogCollector;

	private static final LogLevel DEFUALT_LOG_LEVEL = LogLevel.DEBUG;
	private static final String DEFUALT_LOG_LEVEL_STRING = DEFUALT_LOG_LEVEL.getLevel();

	/**
	 * Static and shared by all callers of isLoggable and getLogLevel; replaced by initialize and
	 * by level-preference changes.
	 */
	private static LogLevel mLogLevel = DEFUALT_LOG_LEVEL;
	/**
	 * Holds the preference number multiplied by KBYTES, so the default "16" becomes 16384.
	 */
	private static int mLogLimitKbytes;
	private static final String LOGFILE_PREFIX = "commander.log";
	private static final int LOG_APP_LOG_RETAIN_FILES = 6;
	private final static int APP_LOG_COLLECTION_HANDLE = 2341;
	public static final String DEFUALT_LOG_LIMIT_STRING = "16";

	private static final int JB_API_LEVEL = 16;

	private boolean mSmackLogging = false;
	private boolean mIsInitialized = false;
	private boolean mIsLogEverything = false;
	/**
	 * Incremented before each new collector and on each stop, so every collector gets a fresh
	 * handle and callbacks from a stopped one no longer match.
	 */
	private int mAppCollectionHandle = APP_LOG_COLLECTION_HANDLE;

	/**
	 * Only the Smack flag and the filter mode are set here; preferences are read and collection is
	 * started later by initialize.
	 */
	ScsLogManager(ScsCommander app) {
		mApp = app;
		mSmackLogging = PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(SMACK_DEBUG_KEY, false);
		verifyLogFilter();
	}

	/**
	 * Broadcast receiver that logs received intents.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveBroadcastIntent(intent);
		}
	};

	private void onReceiveBroadcastIntent(Intent intent) {
		Log.d(TAG, "onReceiveBroadcastIntent intent: " + intent);
	}

	private void announceLogLevelChange(LogLevel oldLevel, LogLevel newLevel) {
		Log.d(TAG, "announceLogLevelChange from " + oldLevel.name() + " to " + newLevel.name());
		Intent uIIntent = new Intent();
		uIIntent.setAction(LOG_LEVEL_CHANGE_INTENT);
		uIIntent.putExtra("old_kind", oldLevel.name());
		uIIntent.putExtra("new_kind", newLevel.name());
		mApp.sendBroadcast(uIIntent);
	}

	private void announceSmackLogLevelChange(boolean oldLevel, boolean newLevel) {
		Log.d(TAG, "announceSmackLogLevelChange from " + oldLevel + " to " + newLevel);
		Intent uIIntent = new Intent();
		uIIntent.setAction(LOG_SMACK_LEVEL_CHANGE_INTENT);
		uIIntent.putExtra("old_kind", oldLevel);
		uIIntent.putExtra("new_kind", newLevel);
		mApp.sendBroadcast(uIIntent);
	}

	private void announceLogLimitChange(int oldLimit, int newLimit) {
		Log.d(TAG, "announceLogLevelChange from " + oldLimit + " to " + newLimit);
		Intent uIIntent = new Intent();
		uIIntent.setAction(LOG_LIMIT_CHANGE_INTENT);
		uIIntent.putExtra("old_kind", oldLimit);
		uIIntent.putExtra("new_kind", newLimit);
		mApp.sendBroadcast(uIIntent);
	}

	/**
	 * Called on mount and unmount alike; the current storage state decides between retrying a
	 * start and stopping.
	 */
	private void handleMediaEvent() {
		Log.d(TAG, "handleMediaEvent");
		if (ScsCommander.isExternalStorageReadyReadWrite()) {
			retryStartOngoingAppLogCollection();
		} else {
			stopOngoingAppLogCollection();
		}
	}

	/**
	 * A SILENT setting is treated as DEBUG here. Example: with level INFO (ordinal 2), Log.WARN
	 * maps to WARN (ordinal 3), and 3 >= 2 gives true, while Log.DEBUG maps to ordinal 1 and gives
	 * false.
	 */
	public static boolean isLoggable(int androidLogLevel) {
		final LogLevel targetLevel = LogLevel.fromAndroidLogLevel(androidLogLevel);
		LogLevel currentLevel = getLogLevel();
		currentLevel = (currentLevel == LogLevel.SILENT ? DEFUALT_LOG_LEVEL : currentLevel);
		return (targetLevel.ordinal() >= currentLevel.ordinal());
	}

	/**
	 * On API level 16 and above the wildcard per-level filter is used and every level change
	 * restarts collection; below it, a fixed tag list is used.
	 */
	private void verifyLogFilter() {
		final int currentApiVersion = Build.VERSION.SDK_INT;
		if (currentApiVersion >= JB_API_LEVEL) {
			Log.d(TAG, "initialize post JB API Level: " + currentApiVersion);
			mIsLogEverything = true;
		} else {
			mIsLogEverything = false;
		}
	}

	/**
	 * Repeated calls after the first return at once until terminate runs. When storage is not
	 * ready, the start fails and a later media-mount event retries it through handleMediaEvent.
	 */
	synchronized void initialize() {
		Log.d(TAG, "initialize " + mIsInitialized);
		if (mIsInitialized) {
			return;
		}
		mIsInitialized = true;
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		appPrefs.registerOnSharedPreferenceChangeListener(mChangeListener);
		mLogLevel = readLogLevelSetting(appPrefs);
		mLogLimitKbytes = readKbLogLimitSetting(appPrefs);
		Log.e(TAG, "initialize level: " + mLogLevel + " kb size: " + mLogLimitKbytes);
		if (mLogLevel != LogLevel.SILENT) {
			boolean startedAppLog = startOngoingAppLogCollection();
			if (!startedAppLog) {
				Log.e(TAG, "initialize can't start log collection - wait for media mount event");
			}
		}
		verifyLogFilter();
	}

	/**
	 * Undoes initialize: stops listening for preference changes and stops any running collector;
	 * it does nothing when not initialized.
	 */
	synchronized void terminate() {
		Log.d(TAG, "terminate " + mIsInitialized);
		if (!mIsInitialized) {
			return;
		}
		mIsInitialized = false;

		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		appPrefs.unregisterOnSharedPreferenceChangeListener(mChangeListener);

		stopOngoingAppLogCollection();
	}

	public static LogLevel getLogLevel() {
		return mLogLevel;
	}

	private synchronized boolean isCollectionInProgress() {
		return mAppLogCollector != null;
	}

	/**
	 * Storage is checked before taking the lock; the in-progress check and the assignment with a
	 * new handle happen together under the lock, so two callers cannot both create a collector.
	 * Returns false on missing storage or an existing collector, otherwise the result of start.
	 */
	private boolean startOngoingAppLogCollection() {

		if (!ScsCommander.isExternalStorageReadyReadWrite()) {
			Log.e(TAG, "startOngoingAppLogCollection external storage not available");
			return false;
		}
		synchronized (this) {
			if (isCollectionInProgress()) {
				Log.e(TAG, "startOngoingAppLogCollection collection is in progress");
				return false;
			}

			mAppLogCollector = new OngoingLogCollector(mAppLogCollectorClient, ++mAppCollectionHandle);
		}
		Log.d(TAG, "startOngoingAppLogCollection " + mAppCollectionHandle);
		mAppLogCollector.setLogFilesDirectory(mApp.getLogDirectory());
		mAppLogCollector.setLogFilesPrefix(LOGFILE_PREFIX);
		mAppLogCollector.setLogFilter(getAppLogFilter());
		mAppLogCollector.setLogRotateSize(getAppLogRotateSize());
		mAppLogCollector.setNumberLogFilesToRetain(getAppNumLogRetainFiles());
		return mAppLogCollector.start();
	}

	private int getAppLogRotateSize() {
		// The limit is split across the retained files plus the current one, with integer
		// division: 16384 / (6 + 1) = 2340.
		return mLogLimitKbytes / (getAppNumLogRetainFiles() + 1);
	}

	private int getAppNumLogRetainFiles() {
		return LOG_APP_LOG_RETAIN_FILES;
	}

	/**
	 * Builds the logcat filter spec for the current log level.
	 */
	private String getAppLogFilter() {
		// In this mode the filter depends on the current level, which is why
		// onApplicationLogLevelChanged restarts collection whenever the level changes.
		if (mIsLogEverything) {
			LogLevel loggingLevel = getLogLevel();
			switch (loggingLevel) {
			case VERBOSE:
				return "*:V";
			case DEBUG:
				return "*:D";
			case INFO:
				return "*:I";
			case WARN:
				return "*:W";
			case ERROR:
				return "*:E";
			case FATAL:
				return "*:F";
			case SILENT:
			default:
				return "*:S";
			}
		} else {
			// Listed tags are captured at verbose, and every other tag only at warning and above,
			// whatever the configured level.
			return "ScsCommander:V DEBUG:V libc:V PlatformServicesImpl:V SIPSignalingEngine:V ClientPlatform:V SIP:V AudioTrack:V SCPMediaEngine:V WebRTCMediaEngine:V ACRA:V SMACK:V *:W";
		}
	}

	/**
	 * The handle is bumped before stopping, so finish or error callbacks from the stopped
	 * collector do not match and cannot clear a collector started later. Returns false when
	 * nothing is running.
	 */
	private boolean stopOngoingAppLogCollection() {

		Log.d(TAG, "stopOngoingAppLogCollection " + mAppCollectionHandle);
		synchronized (this) {
			if (!isCollectionInProgress()) {
				Log.w(TAG, "stopOngoingAppLogCollection no in-progress collection");
				return false;
			}
			++mAppCollectionHandle;
			mAppLogCollector.stop();
			mAppLogCollector = null;
		}
		return true;
	}

	/**
	 * Only the current collector is dropped; a later media-mount event is what restarts
	 * collection.
	 */
	protected void onAppLogCollectionError(int handle) {
		Log.w(TAG, "onAppLogCollectionError " + handle);
		if (handle == mAppCollectionHandle) {
			Log.w(TAG, "onAppLogCollectionError wait for media mount event");
			mAppLogCollector = null;
		}
	}

	/**
	 * Starts only when logging is not SILENT and nothing is running. The nested start takes the
	 * same monitor again, which Java allows for the owning thread.
	 */
	private void retryStartOngoingAppLogCollection() {
		Log.d(TAG, "retryStartOngoingAppLogCollection");
		synchronized (this) {
			if (mLogLevel != LogLevel.SILENT) { // logging is enabled - if we are not in progress start
				if (!isCollectionInProgress()) { // try to start
					boolean startedAppLog = startOngoingAppLogCollection();
					if (!startedAppLog) {
						Log.e(TAG, "retryStartOngoingAppLogCollection can't start log collection");
					} else {
						Log.d(TAG, "retryStartOngoingAppLogCollection started log collection");
					}
				}
			}
		}
	}

	/**
	 * Only logs the collector's handle and process id; no state changes here.
	 */
	protected void onAppLogCollectionStarted(int handle, int pid) {
		Log.i(TAG, "onAppLogCollectionStarted " + handle + " pid: " + pid);
	}

	/**
	 * A finish from a stale handle is logged but leaves the current collector in place.
	 */
	protected void onAppLogCollectionFinished(int handle, int exitCode) {
		Log.i(TAG, "onAppLogCollectionFinished " + handle + " code: " + exitCode);
		if (handle == mAppCollectionHandle) {
			Log.d(TAG, "onAppLogCollectionFinished " + handle + " code: " + exitCode);
			mAppLogCollector = null;
		}
	}

	/**
	 * Forwards the collector's three callbacks, each with its handle, to the handle-checking
	 * methods of this class.
	 */
	private OngoingLogCollector.OngoingLogCollectorClient mAppLogCollectorClient = new OngoingLogCollector.OngoingLogCollectorClient() {

		@Override
		public void onCommandExecutionStarted(int handle, int pid) {
			onAppLogCollectionStarted(handle, pid);
		}

		@Override
		public void onCommandExecutionFinished(int handle, int exitCode) {
			onAppLogCollectionFinished(handle, exitCode);
		}

		@Override
		public void onCommandExecutionError(int handle) {
			onAppLogCollectionError(handle);
		}
	};

	private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			ScsLogManager.this.onSharedPreferenceChanged(sharedPreferences, key);

		}
	};

	/**
	 * Only the level and limit keys are handled here; the Smack debug key is picked up by
	 * onApplicationSettingsChanged.
	 */
	private void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (LOG_LEVEL_KEY.equals(key)) {
			final LogLevel newLoggingLevel = readLogLevelSetting(sharedPreferences);
			onApplicationLogLevelChanged(newLoggingLevel);
		} else if (LOG_LIMIT_KEY.equals(key)) {
			int newLogLimitSize = readKbLogLimitSetting(sharedPreferences);
			onApplicationLogLimitChanged(newLogLimitSize);
		}
	}

	/**
	 * Returns early when the level is unchanged. The broadcast is sent before mLogLevel is
	 * replaced, and in wildcard mode stop-then-retry rebuilds the filter; retry skips the start
	 * when the new level is SILENT. In fixed-filter mode only moves into or out of SILENT stop or
	 * start collection.
	 */
	private synchronized void onApplicationLogLevelChanged(LogLevel newLevel) {
		ScsLogManager.LogLevel oldLevel = getLogLevel();
		Log.d(TAG, "onApplicationLogLevelChanged old: " + oldLevel + " new: " + newLevel);
		if (oldLevel.equals(newLevel)) {
			return;
		}
		announceLogLevelChange(oldLevel, newLevel);

		mLogLevel = newLevel;
		if (mIsLogEverything) {
			// reset log filter
			stopOngoingAppLogCollection();
			retryStartOngoingAppLogCollection();
		} else {
			if (oldLevel != LogLevel.SILENT && newLevel == LogLevel.SILENT) {
				stopOngoingAppLogCollection();
			}
			if (oldLevel == LogLevel.SILENT && newLevel != LogLevel.SILENT) {
				boolean startedAppLog = startOngoingAppLogCollection();
				if (!startedAppLog) {
					Log.e(TAG, "onApplicationLogLevelChanged can't restart log collection - wait for media mount event");
				}
			}
		}

	}

	/**
	 * Dividing by KBYTES turns the stored value back into the preference number, so 16384 is
	 * announced as 16. A restart is needed to apply the new rotate size.
	 */
	private synchronized void onApplicationLogLimitChanged(int limitKb) {
		int oldLimit = mLogLimitKbytes;
		Log.d(TAG, "onApplicationLogLimitChanged old: " + oldLimit + " new: " + limitKb);
		if (oldLimit == limitKb) {
			return;
		}

		announceLogLimitChange(oldLimit / KBYTES, limitKb / KBYTES);

		mLogLimitKbytes = limitKb;
		stopOngoingAppLogCollection();
		retryStartOngoingAppLogCollection();
	}

	private LogLevel readLogLevelSetting(SharedPreferences sharedPreferences) {
		// An unknown stored code makes fromString, and so this method, return null.
		final String newLoggingLevelString = sharedPreferences.getString(LOG_LEVEL_KEY, DEFUALT_LOG_LEVEL_STRING);
		final LogLevel newLoggingLevel = LogLevel.fromString(newLoggingLevelString);
		return newLoggingLevel;
	}

	/**
	 * A non-numeric value gives 0, which makes the rotate size 0 / 7 = 0.
	 */
	private int readKbLogLimitSetting(SharedPreferences sharedPreferences) {
		final String limitSizeString = sharedPreferences.getString(LOG_LIMIT_KEY, DEFUALT_LOG_LIMIT_STRING);
		try {
			return Integer.parseInt(limitSizeString) * KBYTES;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public void onScsAgentServiceBound(ScsCommander commander, ScsAgentService.LocalBinder binder) {
	}

	@Override
	public void onScsAgentServiceUnbound(ScsCommander commander) {
	}

	@Override
	public String getComponentName() {
		return ScsLogManager.class.getSimpleName();
	}

	/**
	 * Returns true when the Smack debug setting changed and a reconnect is requested.
	 */
	@Override
	public boolean onApplicationSettingsChanged(ScsCommander commander) {
		// The broadcast carries the old flag before the field is updated, so a later call returns
		// true only if the preference changes again.
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		final boolean smackLogging = appPrefs.getBoolean(SMACK_DEBUG_KEY, false);
		if (mSmackLogging != smackLogging) {
			Log.d(TAG, "onApplicationSettingsChanged requesting reconnect " + smackLogging);
			announceSmackLogLevelChange(mSmackLogging, smackLogging);
			mSmackLogging = smackLogging;
			return true;
		}
		return false;
	}

	@Override
	public void onApplicationStarted(ScsCommander commander) {
		initialize();
	}

	@Override
	public void onApplicationReconnect(ScsCommander commander, ScsAgentService.LocalBinder binder) {
	}

	@Override
	public void onApplicationRestarted(ScsCommander commander) {
		initialize();
	}

	@Override
	public void onApplicationShutdown(ScsCommander commander, ScsCommander.AppShutdownOrigin origin) {
		terminate();
	}

	@Override
	public void onNetworkConnected(ScsCommander commander) {
	}

	@Override
	public void onNetworkDisconnected(ScsCommander commander) {
	}

	@Override
	public void onXmppConnected(ScsCommander commander, XmppConnection connection, boolean isReconnecting) {
		// On a reconnect, the stored flag is reread so it matches the Smack debug preference in
		// force for the new connection.
		if (isReconnecting) {
			SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
			mSmackLogging = appPrefs.getBoolean(SMACK_DEBUG_KEY, false);
			Log.d(TAG, "onXmppConnected smackLog: " + mSmackLogging);
		}

	}

	@Override
	public void onXmppDisconnected(ScsCommander commander) {
	}

	@Override
	public void onAppOperational(ScsCommander commander, ServerInformation serverInformation) {
	}

	@Override
	public void onUserImInfoObtained(ScsCommander commander, ScsUserImInfo userInfoIm) {
	}

	@Override
	public void onMediaMounted(ScsCommander commander) {
		// Media events before initialize, or after terminate, are ignored so collection cannot
		// start while not initialized.
		if (!mIsInitialized) {
			return;
		}
		handleMediaEvent();
	}

	@Override
	public void onMediaUnMounted(ScsCommander commander) {
		// Same guard as onMediaMounted; handleMediaEvent stops collection when storage is no
		// longer read-write.
		if (!mIsInitialized) {
			return;
		}
		handleMediaEvent();
	}
}
