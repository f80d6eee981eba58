/*
 * Acts as the Android Application object that owns the app's manager components, the agent service
 * binding and the stored connection settings. createApplicationComponents fills mComponents at the
 * index given by each ApplicationComponents ordinal, and the typed getters read them back by that
 * ordinal. Lifecycle events fan out to every component: start, restart, service bound or unbound,
 * XMPP connected, settings changed, and shutdown in reverse order. initApplicationIfRequired
 * starts and binds the agent service, and the binder callback connects it with the settings cached
 * by cacheConnectionParameters. A five-second timer armed in onCreate runs that init if nothing
 * else has, and crash, trouble and heap reports go through ACRA's ErrorReporter.
 */
package com.jaltatia.ScsCommander;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.jaltatia.ScsCommander.BackgroundTaskExecuter.BackgroundTaskExecuter;
import com.jaltatia.ScsCommander.ContactGroupManager.ContactGroupPersistor;
import com.jaltatia.ScsCommander.DeviceCapabilitiesManager.DeviceCapabilitiesManager;
import com.jaltatia.ScsCommander.DirectoryManager.DirectoryManager;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GeoLocator;
import com.jaltatia.ScsCommander.LocalPresenceManager.LocalPresenceManager;
import com.jaltatia.ScsCommander.ServerCapabilitiesManager.ServerCapabilitiesManager;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactProvider;
import com.jaltatia.ScsCommander.VoicemailDownloader.VoicemailDownloadManager;
import com.jaltatia.ScsCommander.VoicemailManager.ScsVoicemailManager;
import com.jaltatia.ScsCommander.crash.CrashReportSender;
import com.jaltatia.ScsCommander.im.ImConversationManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCommandDictionary;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManager;
import com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManagerIf;
import com.jaltatia.ScsCommander.ui.utils.FloatingMenuButton;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import com.jaltatia.ScsCommander.utils.ObfuscatingSharedPreferences;
import com.jaltatia.ScsCommander.utils.SystemBroadcastEventsHandler;
import com.jaltatia.ScsCommander.voip.VoipCallQosMonitor;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.widget.ScsCommanderWidgetLocalService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ScsCommander application root class. This class controls the lifetime of the service
 * that encapsulates all the service related logic.
 */

// Attach ACRA crash reporter to the application
@ReportsCrashes(
    formKey = "YOUR_ACRA_FORM_KEY",
    mode = ReportingInteractionMode.SILENT,
    resNotifTickerText = R.string.crash_notif_ticker_text,
    resNotifTitle = R.string.crash_notif_title,
    resNotifText = R.string.crash_notif_text,
    resNotifIcon = android.R.drawable.stat_notify_error, // optional. default is a warning sign
    resDialogText = R.string.crash_dialog_text,
    resDialogIcon = android.R.drawable.ic_dialog_info, // optional. default is a warning sign
    resDialogTitle = R.string.crash_dialog_title, // optional. default is your application name
    resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, // optional. when defined, adds a user text
                                                                   // field input with this text resource as a label
    resDialogOkToast = R.string.crash_dialog_ok_toast, // optional. displays a Toast message when the user accepts to
                                                       // send a report.
    includeDropBoxSystemTags=true,
    logcatArguments = { "-t", "1000", "-v", "time" }
    )
    public class ScsCommander extends Application implements Thread.UncaughtExceptionHandler
    {
        public static final String mSplashScreenActivityIntent = "com.jaltatia.ScsCommander.intent.action.SHOW_SPLASH_SCREEN";
        public static final String mSplashScreenActivityEulaAcceptedIntent = "com.jaltatia.ScsCommander.intent.action.EULA_ACCEPTED";
        public static final String mMainApplicationActivityIntent = "com.jaltatia.ScsCommander.intent.action.SHOW_TABBED_FRAME";
        public static final String mCallFacilityWizardActivityIntent = "com.jaltatia.ScsCommander.intent.action.SHOW_CALL_FACILITY_WIZARD";
        // Action of the intent that starts the agent service in initApplicationIfRequired and
        // stops it in cleanupAppService. Both places also call setPackage, so the intent resolves
        // only inside this package.
        public static final String mScsAgentServiceName = "com.jaltatia.ScsCommander.intent.action.CONNECT_SCS";
        public static final String mPromptCallInterceptActivityIntent = "com.jaltatia.ScsCommander.intent.action.PROMPT_CALL_INTERCEPT";
        public static final String mApplicationKillIntent = "com.jaltatia.ScsCommander.intent.action.KILL_APPLICATION";
        public static final String sServerNameSharedPreference = "SERVER_NAME";
        public static final String sServerPortSharedPreference = "SERVER_PORT";
        public static final String sSecondaryServerNameSharedPreference = "SECONDARY_SERVER_NAME";
        public static final String sUsernameSharedPreference = "USERNAME";
        public static final String sPasswordSharedPreference = "PASSWORD";
        public static final String sAutoProvUsedSharedPreference = "AUTO_PROV_USED_KEY";
        // Global certificate-validation flag. getValidateCertsFromSharedPreferences reads it only
        // when the server has no per-server key and ServerCapabilitiesManager reports the server
        // as known.
        public static final String sLegacyCheckCertsSharedPreference = "CHECK_CERTS_KEY";
        public static final int    SHOW_SETTINGS = 1;
        // isFallBackServerPort compares the current port with 8444 and isDefaultWindowsServerPort
        // with 8443. DEFAULT_PORT (9443) is the starting value of mServerPort when settings hold
        // no port.
        public static final int DEFAULT_PORT_SERVER_OLDER_THAN_10 = 8444; 
        public static final int DEFAULT_PORT_WINDOWS_SERVER = 8443; 
        public static final int DEFAULT_PORT = 9443; 
        // announceEulaAccepted broadcasts EULA_ACCEPTED_ACTION. PERMISSONS_ACCEPTED_ACTION is
        // received by the receiver registered in onCreate, which then adds the three
        // permission-dependent components.
        public static final String EULA_ACCEPTED_ACTION = "com.jaltatia.ScsCommander.ScsCommander.EULA_ACCEPTED_ACTION";
        public static final String PERMISSONS_ACCEPTED_ACTION = "com.jaltatia.ScsCommander.ScsCommander.PERMISSONS_ACCEPTED_ACTION";
        public static final String TAG = "ScsCommander";
        // Thresholds compared with Build.VERSION.SDK_INT by isAndroid4DotODevice and
        // isAndroid4Dot4Device.
        private static final int ICS_API_LEVEL_LIMIT = 14;
        private static final int KITKAT_API_LEVEL_LIMIT = 19;
        // Keys in the "eula" preferences file held in mPreferences. APPLICATION_SHUTDOWN_FLAG is
        // the exception: it lives in ScsSharedPreferences, so a manual shutdown is remembered
        // across processes.
        private static final String APPLICATION_ALREADY_INSTALLED = "installed";
        private static final String APPLICATION_SHUTDOWN_FLAG = "APPLICATION_SHUTDOWN_FLAG";
        private static final String INSTALL_ACKED = "INSTALL_ACKED";
        private static final String PREFERENCES_EULA = "eula";
        private static final String PREFERENCE_EMERGENCY_CALL_DISCLAIMER_ACCEPTED = "emergency.call.disclaimer.accepted";
        private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
        private static final String PREFERENCE_GA_EULA_ACCEPTED = "ga.eula_v2.accepted";
        private static final String REPORTS_SUBDIR = "reports";

        // Each constant's ordinal is the index of its component in mComponents.
        // ArrayList.add(index, e) needs index <= size, so createApplicationComponents must add the
        // components in exactly this order, and every getter casts whatever sits at the ordinal.
        // The first 35 entries (LogManager at 0 through ReliableEmailTransferManager at 34) always
        // exist. UniversalContactProvider, LocalPresenceManager and GeoLocator (35 to 37) are
        // added only on a reinstall or after permissions are accepted.
        public static enum ApplicationComponents
        {
              LogManager ,
              DeviceCapabilitiesManager ,
              NativeCrashReportManager,
              BackgroundTaskExecuter ,
              ReliableXmppFileTransferManager,
              CrashReportManager,
              NotificationManager,
              ServerCapabilitiesManager,
              DirectoryManager,
              ContactGroupManager,
              VoicemailManager,
              UserFeedbackRenderer,
              ChatManager,
              ImConversationManager,
              FollowManager,
              ObserverManager,
              ConferenceManager,
              CallLogsManager,
              SelfVcardManager,
              CallIntercept,
              DialPlanManager,
              CallFacilityManager,
              MobileTwinningManager,
              AvatarCacheManager,
              VoicemailDownloadManager,
              RosterUserContactInfoManager,
              TelephonyStateMonitor,
              VoipManager,
              VoipCallQosMonitor,
              BluetoothManager,
              SipCallLifetimeTracker,
              ExternalCallManager,
              AnalyticsManager,
              AppLifeCycleMonitor,
              ReliableEmailTransferManager,
              UniversalContactProvider,
              LocalPresenceManager,
              GeoLocator
        };

        // Class-wide logger. Every Log.d/Log.w/Log.e call in this class goes to ScsLog, not
        // android.util.Log.
        private static ScsLog Log = new ScsLog(ScsCommander.class);      
        // Created in onCreate on the main thread. Until then both runOnUiThread overloads silently
        // drop their runnables.
        private Handler mHandler;

        /** Preferences holding EULA and installation state */
        private SharedPreferences mPreferences;

        /** Indicates whether we are bounded to the service. */
        private boolean mIsBound = false;

        /* Flag indicating whether this app was created */
        private boolean mIsOnCreateCalled = false;

        /** The attribute is used to save, if we are kill the application manually.  */
        private boolean mIsApplicationKilled = false;

        /** Indicates whether the app is fully initialized */
        private boolean mIsApplicationInitialized = false;

        /** Connection parameters */        
        private String mServerName;
        // Starts at DEFAULT_PORT. cacheConnectionParameters replaces it only when settings hold a
        // port; otherwise the previous value, or one set through setServerPort, is kept.
        private int    mServerPort = DEFAULT_PORT; 
        private String mUserName;
        private String mUserPassword;
        private boolean mValidateCerts;
        private String mSecondaryServerName;

        // Target length of the id returned by getUniqueDeviceId.
        private static int    RESOURCE_SUFFIX_LENGTH = 16;


        public enum NetworkConnectionType
        {
            WIFI,
            MOBILE,
            OTHER
        };

        public enum AppShutdownOrigin
        {
            USER_ACTION,
            EULA_REJECTED
        };
        
        /**
         * Indicates whether the splash screen has been shown
         */
        private boolean mSplashScreenShown = false;
        /**
         * Indicate whether hprof file was generated
         */
        private boolean mHprofGenerated = false; 
        public final String mOwnerOfGroupChats = "OWNER_OF_SCS_GROUP_CHATS";

    // Checked exception type nested in the application object; the shown code constructs it
    // nowhere.
    public class AppInstallException extends Exception
    {
        private static final long serialVersionUID = 1234567890L;

        AppInstallException(String message)
        {
            super(message);
        }
    }

    // Passed to generateSilentReportAsync when a second instance is constructed or onCreate runs
    // twice, so the event is reported without crashing the app.
    public class AppInstanceException extends Exception
    {
        private static final long serialVersionUID = 12345821L;

        AppInstanceException(String message)
        {
            super(message);
        }
    }

	
        /** An object representing an internal timer. */
        private InsomniousTimer mTimer;
        /** Debug key signature hash */
        private final static int DEBUG_SIGNATURE_HASH = 1181402497;

        /** Cached debug build property */
        private Boolean mIsDebugBuild = null;
        
        /** Unique instance */
        private static ScsCommander sInstance = null;    

        /** Flag indicating whether it is required to initialize the application or not */
        private boolean mDoNotInitialize = false;
        private static boolean isInitRequired = false;

        /** Insomnious timer handler, intended to restart app in 5 seconds if bootup fails */
        private static final int TIMEOUT_MS = 5000;
      
        /** The intent to be used in the alarm timer */
        private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.ScsCommander.TimerIntent";

        /**
         * InsomniousTimer implementation
         */
        private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser()
        {
            // Callback that InsomniousTimer invokes on expiry. It acts only on intents with
            // TIMER_INTENT, the action armTimer puts in the pending intent.
            @Override
            public void onTimerExpired(Intent intent)
            {
              if ( TIMER_INTENT.equals(intent.getAction()) ) 
              {  
                  ScsCommander.this.handleTimerExpiry();
              }
            }
        };
    
        /** Timer expiry resolver, initiates reconnect attempt */
        protected synchronized void handleTimerExpiry()
        {
            // Runs when the boot-up timeout fires. If the app is still not initialized, it starts
            // init unless the user shut the app down or setDoNotInitializeFlag(true) was called.
            // initApplicationIfRequired is synchronized on the same object, so calling it while
            // holding this lock is reentrant.
            Log.d(TAG, "handleTimerExpiry");

            // Disarmed first so the timer cannot fire again whatever branch follows; onCreate is
            // the only place in this class that arms it.
            disarmTimer(); 

            /** If app is not yet initialized */
            if ( !isApplicationInitialized() )
            {  
                Log.d(TAG, "handleTimerExpiry app not initialized after timeout");
                // The manual-shutdown flag is persisted by onApplicationKill. The timeout
                // therefore never restarts an app the user closed, even in a fresh process.
                if (isAppManualShutdown() == true)
                {
                     Log.d(TAG, "handleTimerExpiry do not initialize - manual shutdown");   
                }   
                else if (mDoNotInitialize == false)
                {
                    Log.d(TAG, "handleTimerExpiry proceed to init app");

                    initApplicationIfRequired();               
                }
                else
                {
                    Log.d(TAG, "handleTimerExpiry do not init app");
                }
            }
        }
  
        /** 
         * Arm the timer
         * @param timeoutMs
         */
        private void armTimer(long timeoutMs)
        {
            // Builds a plain intent carrying TIMER_INTENT. InsomniousTimer hands it back through
            // mUser.onTimerExpired, where the action is matched.
            Log.d(TAG, "Arming timer in ms: " + timeoutMs );
          
            Intent pendingIntent = new Intent(TIMER_INTENT);
            mTimer.armTimer(timeoutMs, pendingIntent);
        }
      
        /** disarm the timer */
        private void disarmTimer()
        {
            Log.d(TAG, "Disarming timer");
          
            mTimer.disarmTimer();
        }

    // The components, indexed by ApplicationComponents ordinal. Fan-out methods visit them in list
    // order; onApplicationShutdown visits them in reverse.
    private ArrayList<CommanderMgrComponentIf> mComponents = new ArrayList<CommanderMgrComponentIf>();

    // Ensures this object adds at most one count to the shared CountingWakeLock. Repeated acquires
    // are ignored, and release happens only if a count is held.
    private boolean mIsHoldingWakeLock = false;

    private synchronized void aquireWakeLock()
    {
        // Called by initApplicationIfRequired on every init. This early return stops a second init
        // before the bind from adding a second count.
        if ( mIsHoldingWakeLock ) return;

        Log.d(TAG,"aquireWakeLock " + toString() );
        CountingWakeLock.acquire();
        mIsHoldingWakeLock = true;
    }

    private synchronized void releaseWakeLock()
    {
        if ( mIsHoldingWakeLock ) 
        {
            Log.d(TAG,"releaseWakeLock " + toString() );
            // The flag is cleared before releasing, so a second call finds nothing to release.
            mIsHoldingWakeLock = false;
            CountingWakeLock.release();
        }
    }

    // Subdirectory names used under external and internal storage. FILES_SUBDIR is used only on
    // the old-API fallback path in getExternalDirectory.
    private static final String CRASH_SUBDIR = "crashes";
    private static final String ANALYTICS_SUBDIR = "crashes_nolog";
    private static final String HPROF_SUBDIR = "hprof";
    private static final String LOG_SUBDIR = "logs";
    private static final String DWNLD_SUBDIR = "downloads";
    private static final String STAGING_SUBDIR = "staging";
    private static final String EMAIL_SUBDIR = "email";
    private static final String FILES_SUBDIR = "files";

    // The external getters return null when external storage yields no directory. The Fallback
    // variants use private internal directories through getInternalDirectory instead.
    public String getLogDirectory() { return ScsCommander.getExternalDirectory(this, LOG_SUBDIR); }
    public String getDownloadDirectory() { return ScsCommander.getExternalDirectory(this, DWNLD_SUBDIR); }
    public String getFallbackDownloadDirectory() { return ScsCommander.getInternalDirectory(this, DWNLD_SUBDIR); }
    public String getStagingDirectory() { return ScsCommander.getExternalDirectory(this, STAGING_SUBDIR); }
    public String getCrashDirectory() { return ScsCommander.getExternalDirectory(this, CRASH_SUBDIR); }
    public String getAnalyticsDirectory() { return ScsCommander.getExternalDirectory(this, ANALYTICS_SUBDIR); }
    public String getHprofDirectory() { return ScsCommander.getExternalDirectory(this, HPROF_SUBDIR); }
    public String getEmailDirectory() { return ScsCommander.getExternalDirectory(this, EMAIL_SUBDIR); }
    
    public String getFallbackEmailDirectory() { return ScsCommander.getInternalDirectory(this, EMAIL_SUBDIR); }

    public String getFallbackLogDirectory() { return ScsCommander.getInternalDirectory(this, LOG_SUBDIR); }
    public String getFallbackStagingDirectory() { return ScsCommander.getInternalDirectory(this, STAGING_SUBDIR); }
    public String getFallbackCrashDirectory() { return ScsCommander.getInternalDirectory(this, CRASH_SUBDIR); }
    public String getFallbackAnalyticsDirectory() { return ScsCommander.getInternalDirectory(this, ANALYTICS_SUBDIR); }
    public String getFallbackHprofDirectory() { return ScsCommander.getInternalDirectory(this, HPROF_SUBDIR); }

    // Builds a 16-character device id from Settings.Secure.ANDROID_ID. If that is null, a random
    // int string is used, which differs on every call. Shorter ids are right-padded with '0':
    // "12345" becomes "1234500000000000", and a negative random value such as "-42" becomes
    // "-420000000000000".
    public String getUniqueDeviceId()
    {
        String res = Settings.Secure.getString( this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

        if ( res == null )
        {
            res = Integer.toString ( ( new Random() ).nextInt() );
        }
        // Longer ids are cut down to a slice taken from their tail.
        if ( res.length() > RESOURCE_SUFFIX_LENGTH )
        {
            res = res.substring ( res.length() - RESOURCE_SUFFIX_LENGTH, res.length() - 1 );
        }
        else if ( res.length() < RESOURCE_SUFFIX_LENGTH )
        {
            char[] cc = new char[ RESOURCE_SUFFIX_LENGTH - res.length() ];
            Arrays.fill(cc, '0');
            res = res + new String( cc );
        }
        return res;
    }

    // Called by mSystemEventHandler; each component gets the event in list order. The three
    // methods below follow the same pattern for unmount and network changes.
    protected void onMediaMounted()
    {
        Log.d(TAG, "onMediaMounted");
        for ( CommanderMgrComponentIf cmci : mComponents )
        {
            Log.d(TAG, "onMediaMounted on comp " + cmci.getComponentName() );
            cmci.onMediaMounted(this);
        }
    }

    protected void onMediaUnMounted()
    {
        Log.d(TAG, "onMediaUnMounted");
        for ( CommanderMgrComponentIf cmci : mComponents )
        {
            Log.d(TAG, "onMediaUnMounted on comp " + cmci.getComponentName() );
            cmci.onMediaUnMounted(this);
        }
    }

    protected void onNetworkConnected()
    {
        Log.d(TAG, "onNetworkConnected");
        for ( CommanderMgrComponentIf cmci : mComponents )
        {
            Log.d(TAG, "onNetworkConnected on comp " + cmci.getComponentName() );
            cmci.onNetworkConnected(this);
        }
    }

    protected void onNetworkDisconnected()
    {
        Log.d(TAG, "onNetworkDisconnected");
        for ( CommanderMgrComponentIf cmci : mComponents ) 
        {
            Log.d(TAG, "onNetworkDisconnected on comp " + cmci.getComponentName() );
            cmci.onNetworkDisconnected(this);
        }
    }

    // The binder field is copied into a local once. A concurrent processServiceDisconnected that
    // nulls mScsAgent between the check and the call therefore cannot cause a
    // NullPointerException.
    public boolean isXmppConnected()
    {
        ScsAgentService.LocalBinder scsAgent = mScsAgent;
        if ( null == scsAgent ) return false;

        return scsAgent.isConnected();

    }

    // Same single-read pattern as isXmppConnected; false whenever no agent service is bound.
    public boolean isOperational()
    {
        ScsAgentService.LocalBinder scsAgent = mScsAgent;
        if ( null == scsAgent ) return false;

        return scsAgent.isOperational();

    }
    
    // Answers from the system events handler, which initApplicationIfRequired starts and
    // onApplicationKill stops.
    public boolean isNetworkConnected()
    {
        return mSystemEventHandler.isNetworkConnected();
    }

    public boolean isActiveNetworkWiFi()
    {
        return mSystemEventHandler.isActiveNetworkWiFi();
    }
    /**
     * Forwards system network and media events to the application components.
     */
    private SystemBroadcastEventsHandler mSystemEventHandler = new SystemBroadcastEventsHandler()
    {

        // Each override forwards one system broadcast to the matching fan-out method of the
        // application, which passes it to every component.
        @Override
        protected void onNetworkDisconnectedEvent()
        {
            Log.d(TAG, "onNetworkDisconnectedEvent");
            ScsCommander.this.onNetworkDisconnected();
        }

        @Override
        protected void onNetworkConnectedEvent()
        {
            Log.d(TAG, "onNetworkConnectedEvent");
            ScsCommander.this.onNetworkConnected();
        }

        @Override
        protected void onMediaUnMountedEvent()
        {
            Log.d(TAG, "onMediaUnMounted");
            ScsCommander.this.onMediaUnMounted();
        }

        @Override
        protected void onMediaMountedEvent()
        {
            Log.d(TAG, "onMediaMounted");
            ScsCommander.this.onMediaMounted();
        }
    };

    

    /**
     * Returns indication whether current build is debug
     * 
     * @return indication whether current build is debug
     */
    public synchronized Boolean isDebugBuild()
    {
        // Computed once and cached. The value is set to false before the lookup, so a
        // NameNotFoundException leaves false and the lookup is not retried. The result is true
        // only if one of the package's signatures has a hashCode equal to DEBUG_SIGNATURE_HASH.
        if ( null == mIsDebugBuild )
        {
            mIsDebugBuild = false;
            try
            {
                Signature[] sigs = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                for ( int i  = 0 ; i < sigs.length ; i++ )
                {
                    Log.d(TAG, "isDebugBuild signature = " + sigs[i].hashCode() );
                    if ( sigs[i].hashCode() == DEBUG_SIGNATURE_HASH )
                    {
                        Log.d(TAG, "isDebugBuild - this is a debug build!" );
                        mIsDebugBuild = true;
                        break;
                    }
                }
            }
            catch ( PackageManager.NameNotFoundException e1 )
            {
                e1.printStackTrace();
            }

        }

        return mIsDebugBuild;
    }

  
  // Receives the agent service binder after doBindService. The cast assumes the service hands back
  // its ScsAgentService.LocalBinder, as a service in this process does.
  private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
           processOnServiceConnected( (ScsAgentService.LocalBinder) service );    
        }
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            processServiceDisconnected();
        }
    };

    
    // Hands the activity to the user feedback renderer component and returns its result code.
    // onApplicationInitResult later routes the activity result back to the same component.
    public int InitWithHelperActivity(Activity context)
    {
        return getScsUserFeedbackRenderer().initializeWithActivity(context);        
    }

    public void onApplicationInitResult(Activity context, int requestCode, int resultCode, Intent data)
    {
        getScsUserFeedbackRenderer().onInitResult(context, requestCode, resultCode, data);
    }

    // Clears the binder before notifying components, so any of them calling getScsAgent during
    // onScsAgentServiceUnbound sees null. It also releases the wake lock taken by
    // initApplicationIfRequired if the bind ends this way.
    public void processServiceDisconnected(){
        
        Log.d(TAG, "processServiceDisconnected - not bound to service");        
        
        mScsAgent = null;
        onScsAgentServiceUnbound();  
        
        releaseWakeLock();
    }

    // The binder is stored before components are told, so getScsAgent already returns it inside
    // onScsAgentServiceBound. Connect then uses the credentials cached by
    // cacheConnectionParameters. Releasing the wake lock here ends the awake period that
    // initApplicationIfRequired began before startService and bind.
    public void processOnServiceConnected(ScsAgentService.LocalBinder service){
        Log.d(TAG, "processOnServiceConnected - now bound to service");                    
        this.mScsAgent = service;
        onScsAgentServiceBound();
        mScsAgent.connect( getUserEnteredServerName() , getUserName() , getPassword() ); 
        
        releaseWakeLock();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d(TAG,"onConfigurationChanged " + newConfig.locale.toString() );
        super.onConfigurationChanged(newConfig);
    }


  // sInstance always ends up as the most recently constructed object. When one already exists, the
  // silent report is sent through the older instance, because getInstance still returns it until
  // the assignment below.
  public ScsCommander()
  {
      Log.d(TAG, "ctor " + this );
      if ( sInstance != null )
      {
          Log.w(TAG, "ctor unexpected extra instance " + "this: " + this + " old: " + sInstance );
          getInstance().generateSilentReportAsync( new AppInstanceException("More than one app instance " + this + ":" + sInstance ) );
      }
    sInstance = this;
  }

  // Pre-increments, so the first handle returned is 2. On int overflow the counter wraps through
  // negative values; when it reaches 0 it is bumped once more, so 0, the invalid handle, is never
  // returned. Example: from -1, the increment gives 0 and the skip gives 1.
  public synchronized int getNextHandle() 
  { 
      mNextHandle++;
      //Use 0 to indicates invalid handle
      if ( 0 == mNextHandle )
      {
          mNextHandle++;
      }
      return mNextHandle; 
  }

  private int mNextHandle = 1;

    // Compares the main looper with the calling thread's looper. Threads without a looper get null
    // from myLooper and so yield false.
    public static boolean isUiThread()
    {
        if ( Looper.getMainLooper().equals( Looper.myLooper() ) )
        {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate()
    {
        Log.d(TAG, "onCreate test123" +this);


        synchronized (this)
        {
            // Guards against onCreate running twice on one object. The second call only reports
            // silently and returns before any setup.
            if (mIsOnCreateCalled)
            {
                Log.w ( TAG, "onCreate called more than once " + this );
                getInstance().generateSilentReportAsync( new AppInstanceException("App.onCreate called more than once " + this ) );

                return;
            }
            mIsOnCreateCalled = true;
        }

        mHandler = new Handler();

        // Installs this object as the default uncaught-exception handler and keeps the handler
        // that was in place after ACRA.init. uncaughtException can then add its heap dump and
        // still chain to that handler.
        ACRA.init(this);
        mDfltExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // getCrashDirectory creates the external directory as a side effect. When it returns null,
        // the fallback call creates the internal one; the returned paths are not used here.
        if (getCrashDirectory() == null)
        {
            Log.w(TAG, "generateSilentReport crash directory is null - use fallback");
            getFallbackCrashDirectory();
        }

        // Prefixes crash report ids with the process id, so reports from different process runs
        // are told apart.
        String crashIdPrefix = "crash_" + android.os.Process.myPid();

        CrashReportSender sender = new CrashReportSender(crashIdPrefix);
        ErrorReporter.getInstance().setReportSender(
                sender
                );
        final String pid = Integer.toString(android.os.Process.myPid());
        ErrorReporter.getInstance().putCustomData("UCCProcessId", pid);

        /** Obfuscate password if saved in the legacy plain format */
        obfuscatePassword();
        mPreferences  = getSharedPreferences(PREFERENCES_EULA,0);
        super.onCreate();

        /**
         * Add application version to the ACRA report
         */      
        String version = getResources().getString(R.string.version_unavailable);
        // Falls back to the "version unavailable" resource when package info cannot be read. The
        // result goes both to the log and to every ACRA report as UCCVersion.
        PackageInfo packageInfo;
        try
        {
            packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            version = getResources().getString(R.string.version) + " " +packageInfo.versionName;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            Log.e (TAG, e.toString());
        }

        Log.d(TAG, "<<<<<<<<<<<<<Application (" + version +") launched>>>>>>>>>>>>");
         ErrorReporter.getInstance().putCustomData("UCCVersion", version);  

         // Components are created before the timer, and mTimer must exist before armTimer uses it.
         // If nothing calls initApplicationIfRequired within TIMEOUT_MS, handleTimerExpiry does.
         createApplicationComponents();
         mTimer = new InsomniousTimer(mUser);

         armTimer(TIMEOUT_MS);

         // Registered on the application for PERMISSONS_ACCEPTED_ACTION only; every broadcast it
         // receives goes to onReceiveBroadcastIntent.
         BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
         {
             @Override
             public void onReceive(Context context, Intent intent)
             {
                 onReceiveBroadcastIntent(intent);
             }
         };     

         IntentFilter intentFilter = new IntentFilter();                 
         intentFilter.addAction( ScsCommander.PERMISSONS_ACCEPTED_ACTION );                  
         registerReceiver(broadcastReceiver,intentFilter);           
    }

    // Appends the three permission-dependent components at ordinals 35 to 37. ArrayList.add throws
    // if an index exceeds the size, so this relies on the list holding exactly the components
    // before them. Each new component is started directly, since the general onApplicationStarted
    // loop may already have run. applicationInstalled is then recorded so that the next launch
    // creates them in createApplicationComponents.
    private void onReceiveBroadcastIntent(Intent intent)
    {
        Log.d( TAG,"onReceiveBroadcastIntent: received " + intent.getAction() );
        if ( intent.getAction().equals(ScsCommander.PERMISSONS_ACCEPTED_ACTION) )
        {     
            mComponents.add( ApplicationComponents.UniversalContactProvider.ordinal(), new UniversalContactProvider(this) );

            mComponents.add( ApplicationComponents.LocalPresenceManager.ordinal(), new LocalPresenceManager(this) );

            mComponents.add( ApplicationComponents.GeoLocator.ordinal(), new GeoLocator(this) );

            mComponents.get(mComponents.size()-3).onApplicationStarted(this);
            mComponents.get(mComponents.size()-2).onApplicationStarted(this);
            mComponents.get(mComponents.size()-1).onApplicationStarted(this);
            getInstance().applicationInstalled();            
        }
      
    }

    // Posts to the main-thread handler created in onCreate; the runnable is dropped if the handler
    // does not exist yet. The overload below does the same with a delay in milliseconds.
    public void runOnUiThread(Runnable r)
    {
        Handler handler = mHandler;
        if ( null == handler ) return;

        handler.post(r);
    }

    public void runOnUiThread(Runnable r,long delayMillis)
    {
        Handler handler = mHandler;
        if ( null == handler ) return;

        handler.postDelayed(r,delayMillis);
    }

    // Persisted flag, false when absent. onApplicationKill sets it and initApplicationIfRequired
    // clears it.
    public boolean isAppManualShutdown()
    {
        return ScsSharedPreferences.getInstance().getBoolean(
            APPLICATION_SHUTDOWN_FLAG, false
            );
    }

    // commit writes synchronously, so the flag is on disk before the caller continues.
    private synchronized void setAppManualShutdownFlag( boolean flag )
    {
        Log.d(TAG, "setAppManualShutdownFlag " + flag);
        ScsSharedPreferences.getInstance().edit().putBoolean(APPLICATION_SHUTDOWN_FLAG, flag).commit();
    }

    // Read only by handleTimerExpiry. It suppresses the timeout-driven init but not explicit calls
    // to initApplicationIfRequired.
    public synchronized void setDoNotInitializeFlag( boolean flag )
    {
        Log.d(TAG, "setDoNotInitializeFlag " + flag);
        mDoNotInitialize = flag;
    }

    // Adds each component at its enum ordinal, in the enum's declaration order, so each add lands
    // exactly at the end of the list. Inserting or reordering a line here without changing the
    // enum makes the typed getters cast the wrong object.
    private void createApplicationComponents()
    {
        Log.d(TAG,"createApplicationComponents");

        mComponents.add(ApplicationComponents.LogManager.ordinal(), new ScsLogManager(this));
        mComponents.add(ApplicationComponents.DeviceCapabilitiesManager.ordinal(), new DeviceCapabilitiesManager(this));
        mComponents.add(ApplicationComponents.NativeCrashReportManager.ordinal(), new NativeCrashReportManager(this));
        mComponents.add(ApplicationComponents.BackgroundTaskExecuter.ordinal(), new BackgroundTaskExecuter(this));
        mComponents.add(ApplicationComponents.ReliableXmppFileTransferManager.ordinal(), new ReliableXmppFileTransferManager(this));
        mComponents.add(ApplicationComponents.CrashReportManager.ordinal(), new CrashReportManager(this));
        mComponents.add(ApplicationComponents.NotificationManager.ordinal(), new ScsNotificationManager(this));
        mComponents.add(ApplicationComponents.ServerCapabilitiesManager.ordinal(), new ServerCapabilitiesManager(this));
        mComponents.add(ApplicationComponents.DirectoryManager.ordinal(), new DirectoryManager(this));
        mComponents.add(ApplicationComponents.ContactGroupManager.ordinal(), new ContactGroupPersistor(this));
        mComponents.add(ApplicationComponents.VoicemailManager.ordinal(), new ScsVoicemailManager(this));
        mComponents.add(ApplicationComponents.UserFeedbackRenderer.ordinal(), new ScsUserFeedbackRenderer(this));
        mComponents.add(ApplicationComponents.ChatManager.ordinal(), new ScsChatManager(this) );
        mComponents.add(ApplicationComponents.ImConversationManager.ordinal(), new ImConversationManager(this) );
        mComponents.add(ApplicationComponents.FollowManager.ordinal(), new ScsFollowManager(this) );
        mComponents.add(ApplicationComponents.ObserverManager.ordinal(), new ObserverManager(this) );
        mComponents.add(ApplicationComponents.ConferenceManager.ordinal(), new ConferenceManager(this));
        mComponents.add(ApplicationComponents.CallLogsManager.ordinal(), new CallLogsManager(this) );
        mComponents.add(ApplicationComponents.SelfVcardManager.ordinal(), new SelfVcardManager(this) );
        mComponents.add(ApplicationComponents.CallIntercept.ordinal(), new ScsCallInterceptor(this) );
        mComponents.add(ApplicationComponents.DialPlanManager.ordinal(), new ScsDialPlanManager(this) );
        mComponents.add(ApplicationComponents.CallFacilityManager.ordinal(), new CallFacilityManager(this) );
        mComponents.add(ApplicationComponents.MobileTwinningManager.ordinal(), new MobileTwinningManager(this) );
        mComponents.add(ApplicationComponents.AvatarCacheManager.ordinal(), new AvatarCacheManager(this) );
        mComponents.add(ApplicationComponents.VoicemailDownloadManager.ordinal(), new VoicemailDownloadManager(this) );
        mComponents.add(ApplicationComponents.RosterUserContactInfoManager.ordinal(), new RosterUserContactInfoManager(this) );
        mComponents.add(ApplicationComponents.TelephonyStateMonitor.ordinal(), new TelephonyStateMonitor(this) );
        mComponents.add(ApplicationComponents.VoipManager.ordinal(), new VoipManager(this) );
        mComponents.add(ApplicationComponents.VoipCallQosMonitor.ordinal(), new VoipCallQosMonitor(this) );
        mComponents.add(ApplicationComponents.BluetoothManager.ordinal(), new BluetoothManager(this) );
        mComponents.add(ApplicationComponents.SipCallLifetimeTracker.ordinal(), new SipCallLifetimeTracker(this) );
        mComponents.add(ApplicationComponents.ExternalCallManager.ordinal(), new ExternalCallManager(this) );
        mComponents.add(ApplicationComponents.AnalyticsManager.ordinal(), new AnalyticsManager(this));
        mComponents.add(ApplicationComponents.AppLifeCycleMonitor.ordinal(), new AppLifeCycleMonitor(this));
        mComponents.add(ApplicationComponents.ReliableEmailTransferManager.ordinal() , new ReliableEmailTransferManager(this) ); 
        
        // True once applicationInstalled has been recorded in an earlier run. The
        // permission-dependent components are then created up front rather than waiting for the
        // broadcast.
        if ( isApplicationReinstalling() )
        {
            mComponents.add(ApplicationComponents.UniversalContactProvider.ordinal(), new UniversalContactProvider(this) );
            mComponents.add(ApplicationComponents.LocalPresenceManager.ordinal(), new LocalPresenceManager(this) );
            mComponents.add(ApplicationComponents.GeoLocator.ordinal(), new GeoLocator(this) );
        }
    }

  // Connection settings are cached before any component starts, so components reading getUserName
  // or getServerPort during start see current values. The trailing
  // getValidateCertsFromSharedPreferences discards its result. Its only effect is on an unknown
  // server with no per-server key: there it stores the default under that key.
  private void onApplicationStarted()
  {
      Log.d(TAG,"onApplicationStarted");

      cacheConnectionParameters();

      for ( CommanderMgrComponentIf cmci : mComponents )
      {
          cmci.onApplicationStarted(this);
      }

      getValidateCertsFromSharedPreferences();

  }


  // Each component receives the newly stored binder through getScsAgent.
  private void onScsAgentServiceBound()
  {
      Log.d(TAG,"onScsAgentServiceBound");
      for ( CommanderMgrComponentIf cmci : mComponents )
      {
          Log.d(TAG,"onScsAgentServiceBound on comp " + cmci.getComponentName() );
          cmci.onScsAgentServiceBound(this,getScsAgent());
      }
  }

  private void onScsAgentServiceUnbound()
  {
      Log.d(TAG,"onScsAgentServiceUnbound");
      for ( CommanderMgrComponentIf cmci : mComponents )
      {
          Log.d(TAG,"onScsAgentServiceUnbound on comp " + cmci.getComponentName() );
          cmci.onScsAgentServiceUnbound(this);
      }
  }

  // With all 38 components present, index 37 (GeoLocator) is told first and LogManager at index 0
  // last, the reverse of creation order.
  private void onApplicationShutdown( AppShutdownOrigin origin )
  {
      Log.d(TAG,"onApplicationShutdown " + origin.name() );

      /**
       * For shutdown, iterate over components in reversed order.
       * This is probably better than telling everyone at the same time
       */

      for ( int i = mComponents.size() - 1; i >= 0; i-- )
      {
          CommanderMgrComponentIf cmci = mComponents.get(i);
          Log.d(TAG,"onApplicationShutdown on comp " + cmci.getComponentName() );
          cmci.onApplicationShutdown(this,origin);
      }
  }

  // Restart path after onApplicationKill. Settings are re-cached, and components get
  // onApplicationRestarted instead of onApplicationStarted.
  private void onApplicationReinitialized()
  {
      Log.d(TAG,"onApplicationReinitialized");

      cacheConnectionParameters();


      for ( CommanderMgrComponentIf cmci : mComponents )
      {
          Log.d(TAG,"onApplicationReinitialized on comp " + cmci.getComponentName() );
          cmci.onApplicationRestarted(this);
      }
  }

  // Public fan-out entry points called from outside this class. Each passes its arguments to every
  // component in list order.
  public void onUserImInfoObtained( ScsUserImInfo imInfo )
  {
      Log.d(TAG,"onUserImInfoObtained");
      for ( CommanderMgrComponentIf cmci : mComponents )
      {
          Log.d(TAG,"onUserImInfoObtained on comp " + cmci.getComponentName() );
          cmci.onUserImInfoObtained(this,imInfo);
      }
  }


  public void onXmppConnected( XmppConnection conn , boolean reconnect )
  {
      Log.d(TAG,"onXmppConnected");
      for ( CommanderMgrComponentIf cmci : mComponents )
      {
          Log.d(TAG,"onXmppConnected on comp " + cmci.getComponentName() );
          cmci.onXmppConnected(this,conn,reconnect);
      }
  }

  // Only the server information is forwarded to components; the connection argument is not passed
  // on.
  public void onAppOperational( XmppConnection conn , ServerInformation srv )
  {
      Log.d(TAG,"onAppOperational");
      for ( CommanderMgrComponentIf cmci : mComponents )
      {
          Log.d(TAG,"onAppOperational on comp " + cmci.getComponentName() );
          cmci.onAppOperational(this, srv);
      }
  }

  public void onXmppDisconnected()
  {
      Log.d(TAG,"onXmppDisconnected");
      for ( CommanderMgrComponentIf cmci : mComponents ) 
      {
          Log.d(TAG,"onXmppDisconnected on comp " + cmci.getComponentName() );
          cmci.onXmppDisconnected(this);
      }
  }

  // Returns false with no side effects when the app is initialized and not killed. Otherwise it
  // takes the wake lock and clears the manual-shutdown flag. It then runs the first-start branch
  // if never initialized, or the restart branch if killed. Finally it starts and binds the agent
  // service, and the wake lock is released once the binder arrives or the service disconnects.
  // Being synchronized, it cannot run concurrently from the timer and from a UI caller.
  public synchronized boolean initApplicationIfRequired()
  {
      Log.d(TAG,"initApplicationIfRequired");

      boolean proceed = false;

      if ( isApplicationKilled() || !isApplicationInitialized() )
      {
          proceed = true;
      }

      if ( false == proceed )
      {
          return false; ///< No need to initialize
      }

      aquireWakeLock();


      setAppManualShutdownFlag(false);


      // Init subcomponents if needed
      if ( ! isApplicationInitialized() )
      {
          mSystemEventHandler.start(this);
          onApplicationStarted();
          setIsApplicationInitialized( true );
      }

      // After a kill, mIsApplicationInitialized is still true, so only this branch runs. The
      // events handler is restarted because onApplicationKill stopped it.
      if ( isApplicationKilled() )
      {
          mSystemEventHandler.start(this);

          onApplicationReinitialized();
          setIsApplicationKilled( false );
      }  

      // Starting the service as well as binding keeps it running independently of the binding;
      // doBindService then delivers the binder through mConnection.
      Intent intent = new Intent(ScsCommander.mScsAgentServiceName);
      intent.setPackage(getPackageName());
      this.startService(intent);

      doBindService();
      ScsCommandDictionary.Init(this);
      ScsCommanderWidgetLocalService.initilize(getApplication());

      return true;
  }

  // Releases this object's wake-lock count under memory pressure, even if the bind has not
  // completed.
  @Override
  public void onLowMemory()
  {
      Log.d(TAG,"onLowMemory");      
      super.onLowMemory();

      releaseWakeLock();
  }


  @Override
  public void onTerminate()
  {
      Log.d(TAG,"onTerminate");
      // onTerminate() is for testing only. In production, cached processes are terminated by the kernel.
      super.onTerminate();

      releaseWakeLock();
  }

  // mIsBound records that bindService was called, so doUnbindService knows to unbind. The binder
  // itself arrives later in mConnection.onServiceConnected.
  private void doBindService(){
      bindService( new Intent(this, ScsAgentService.class) , mConnection, Context.BIND_AUTO_CREATE);
      mIsBound = true;
  }

  // Android does not call onServiceDisconnected for an unbind the app requests itself, so the
  // binder field is cleared here directly.
  private void doUnbindService()
  {
      if(mIsBound)
      {
          unbindService(mConnection);
          mIsBound = false;
          Log.d(TAG,"Calling unbind service - not bound to service anymore");  
          mScsAgent = null;
      }
  }

  public ScsAgentService.LocalBinder getScsAgent()
  {
      return mScsAgent;
  } 
  private ScsAgentService.LocalBinder mScsAgent;

  // This method is only intended to be used for getting an instance of the ScsCommander object directly.
  // In Android there may be several instances of the ScsCommander object.
  public static ScsCommander getInstance()
  {
      return sInstance;
  }

  // Disconnects, lets every component react with the same binder, then reconnects with the cached
  // credentials. Without a binder it falls back to initApplicationIfRequired, which connects once
  // the bind completes. That fallback does nothing if the app is initialized and not killed.
  public void applicationReconnect()
  {
      Log.d(TAG, "applicationReconnect");

      ScsAgentService.LocalBinder scsAgent = getScsAgent();
      if ( scsAgent != null )
      {
          scsAgent.disconnect();

          for ( CommanderMgrComponentIf cmci : mComponents )
          {
              Log.d(TAG, "applicationReconnect on comp " + cmci.getComponentName() );
              cmci.onApplicationReconnect(this, scsAgent);
          }

          scsAgent.connect( getUserEnteredServerName() , getUserName() , getPassword() );
      }
      else
      {
          Log.w(TAG, "applicationReconnect SCS service in null" );
          initApplicationIfRequired();
      }
  }

  // Re-caches settings first so every later comparison uses the new values. It returns early if
  // the app is not running or no agent is bound. Every component is asked, even after one has
  // requested a reconnect, so each sees the change. A reconnect also follows if the agent's own
  // parameters differ from the new settings.
  public void onApplicationSettingsChange() 
  {
      Log.d(TAG,"onApplicationSettingsChange");

      cacheConnectionParameters();

      ScsAgentService.LocalBinder scsAgent = getScsAgent();

      if ( this.isApplicationInitialized() == false || this.isApplicationKilled() || (scsAgent == null) )
      {
          Log.w(TAG,"onApplicationSettingsChange app is not initialized - abort" );
          return;
      }  

      boolean reconnect = false;

      for ( CommanderMgrComponentIf cmci : mComponents )
      {
          Log.d(TAG,"onApplicationSettingsChange on comp " + cmci.getComponentName() );
          if ( cmci.onApplicationSettingsChanged(this) )
          {
              reconnect = true;
          }
      }

      if ( scsAgent != null )
      {
          if ( haveScsAgentParametersChanged( scsAgent ) )
          {
              Log.d(TAG,"onApplicationSettingsChange scsAgent params changed reconnect ");
              scsAgent.onScsAgentParametersChanged();
              reconnect = true;
          }
          
          if ( reconnect )
          {
              applicationReconnect();
          }
          else
          {
              Log.i(TAG,"Application settings changed no request to reconnect");
          }
      }
  }

  // The server is unchanged if the agent's server matches either the primary or the secondary
  // name. For example, agent on "b" with primary "a" and secondary "b" means no change. The
  // secondary is read fresh from preferences; user, password, port and certificate flag come from
  // the cached values.
  private boolean haveScsAgentParametersChanged( ScsAgentService.LocalBinder scsAgent )
  {
      String server = scsAgent.getServerName();
      Log.i(TAG,"haveScsAgentParametersChanged :: scsAgent.getServerName() =  " + server);
      Log.i(TAG,"haveScsAgentParametersChanged :: user-entered server name is  =  " + getUserEnteredServerName());
      Log.i(TAG,"haveScsAgentParametersChanged :: secondary server name in Shared pref =  " + getSecondaryServerNameFromSharedPreferences());
      if ( getUserEnteredServerName().equals( server ) == false && getSecondaryServerNameFromSharedPreferences().equals( server ) == false)
      {
          return true;
      }

      String user = scsAgent.getUserName();
      if ( getUserName().equals( user ) == false )
      {
          return true;
      }

      String pass = scsAgent.getPassword();
      if ( getPassword().equals( pass ) == false )
      {
          return true;
      }

      if ( this.getServerPort() != scsAgent.getServerPort() )
      {
          return true;
      }
      //Check if validate certificate set to different value
      if(this.getValidateCerts() != scsAgent.getValidateCerts())
     {
    	  return true;
      }

      return false;
  }

  /**
   * Tears down the service after unbinding from it.
   */
  private void cleanupAppService(){
      Log.d(TAG,"cleanupAppService");      
      ScsAgentService.LocalBinder scsAgent = getApplication().getScsAgent();
      if ( scsAgent != null )
      {
          scsAgent.disconnect();
      }

      doUnbindService(); 

      try{

          Intent intent = new Intent(ScsCommander.mScsAgentServiceName);
          intent.setPackage(ScsCommander.PACKAGE_NAME);
          stopService(intent);      
      }
      catch(Exception e)
      {
      }
  }

  /**
   * Abnormal exit processing, mainly to not leave orphan sessions pending
   */
  public void onApplicationKill( AppShutdownOrigin origin )
  {
      Log.d(TAG,"Application killer engaged " + origin.name() + " ... executing");

      /** Dismiss the floating menu button if present on application exit */
      FloatingMenuButton.getInstance().dismiss();

      setAppManualShutdownFlag(true);  

      cleanupAppService();

      mSystemEventHandler.stop(this); 

      //Notify other components about termination
      sendBroadcast( new Intent(mApplicationKillIntent) );

      onApplicationShutdown(origin);

      setIsApplicationKilled( true ); 

      setSplashScreenShown(false);

      releaseWakeLock();
  }

  // These synchronized accessors guard the two lifecycle flags shared by the timer callback, the
  // broadcast callbacks and UI callers.
  private synchronized void setIsApplicationKilled( boolean is )
  {
      this.mIsApplicationKilled = is;
  }

  private synchronized void setIsApplicationInitialized( boolean is )
  {
      this.mIsApplicationInitialized = is;
  }

  private synchronized boolean isApplicationKilled()
  {
      return mIsApplicationKilled;
  } 

  private synchronized boolean isApplicationInitialized()
  {
      return mIsApplicationInitialized;
  } 


    // Each typed getter casts the element at its enum ordinal. A list out of step with the enum
    // gives a ClassCastException or the wrong component.
    public ReliableXmppFileTransferManager getReliableXmppFileTransferManager() {

        return (ReliableXmppFileTransferManager) mComponents.get(ApplicationComponents.ReliableXmppFileTransferManager.ordinal());
    }

    public ReliableEmailTransferManager getReliableEmailTransferManager()
    {
        return (ReliableEmailTransferManager) mComponents.get(ApplicationComponents.ReliableEmailTransferManager.ordinal());
    }

    public CrashReportManager getCrashReportManager()
    {
        return (CrashReportManager) mComponents.get(ApplicationComponents.CrashReportManager.ordinal());
    }

    public ScsLogManager getLogManager()
    {
        return (ScsLogManager) mComponents.get(ApplicationComponents.LogManager.ordinal());
    }

    public ScsVoicemailManager getVoicemailManager()
    {
        return (ScsVoicemailManager) mComponents.get(ApplicationComponents.VoicemailManager.ordinal());
    }

    public SelfVcardManager getSelfVcardManager()
    {
        return (SelfVcardManager) mComponents.get(ApplicationComponents.SelfVcardManager.ordinal());
    }

    // This getter, getGeoLocator and getUniversalContactProvider throw IndexOutOfBoundsException
    // until the permission-dependent components have been added.
    public LocalPresenceManager getLocalPresenceManager()
    {
        return (LocalPresenceManager) mComponents.get(ApplicationComponents.LocalPresenceManager.ordinal());
    }

    public GeoLocator getGeoLocator()
    {
        return (GeoLocator) mComponents.get(ApplicationComponents.GeoLocator.ordinal());
    }


    public ScsNotificationManagerIf getNotificationManager()
    {
        return (ScsNotificationManagerIf) mComponents.get(ApplicationComponents.NotificationManager.ordinal());
    }

    public ScsChatManager getChatManager()
    {
        return (ScsChatManager) mComponents.get(ApplicationComponents.ChatManager.ordinal());
    }

    public ImConversationManager getImConversationManager()
    {
        return (ImConversationManager) mComponents.get(ApplicationComponents.ImConversationManager.ordinal());
    }

    public ScsFollowManager getFollowManager()
    {
        return (ScsFollowManager) mComponents.get(ApplicationComponents.FollowManager.ordinal());
    }

    public ObserverManager getObserverManager()
    {
        return (ObserverManager) mComponents.get(ApplicationComponents.ObserverManager.ordinal());
    }

    public ConferenceManager getConferenceManager()
    {
        return (ConferenceManager) mComponents.get(ApplicationComponents.ConferenceManager.ordinal());
    }

    public CallLogsManager getCallLogsManager()
    {
        return (CallLogsManager) mComponents.get(ApplicationComponents.CallLogsManager.ordinal());
    }

    public CallFacilityManager getCallFacilityManager()
    {
        return (CallFacilityManager) mComponents.get(ApplicationComponents.CallFacilityManager.ordinal());
    }

    public MobileTwinningManager getMobileTwinningManager()
    {
        return (MobileTwinningManager) mComponents.get(ApplicationComponents.MobileTwinningManager.ordinal());
    }

    public NativeCrashReportManager getNativeCrashReportManager()
    {
        return (NativeCrashReportManager) mComponents.get(ApplicationComponents.NativeCrashReportManager.ordinal());
    }

    public BackgroundTaskExecuter getBackgroundTaskExecuter()
    {
        return (BackgroundTaskExecuter) mComponents.get(ApplicationComponents.BackgroundTaskExecuter.ordinal());
    }

    public ScsDialPlanManager getDialPlanManager()
    {
        return (ScsDialPlanManager) mComponents.get(ApplicationComponents.DialPlanManager.ordinal());
    }

    public DirectoryManager getDirectoryManager()
    {
        return (DirectoryManager) mComponents.get(ApplicationComponents.DirectoryManager.ordinal());
    }

    public AvatarCacheManager getAvatarCacheManager()
    {
        return (AvatarCacheManager) mComponents.get(ApplicationComponents.AvatarCacheManager.ordinal());
    }

    public ServerCapabilitiesManager getServerCapabilitiesManager()
    {
        return (ServerCapabilitiesManager) mComponents.get(ApplicationComponents.ServerCapabilitiesManager.ordinal());
    }
    public DeviceCapabilitiesManager getDeviceCapabilitiesManager()
    {
        return (DeviceCapabilitiesManager) mComponents.get(ApplicationComponents.DeviceCapabilitiesManager.ordinal());
    }


    public ContactGroupPersistor getContactGroupManager()
    {
        return (ContactGroupPersistor)mComponents.get(ApplicationComponents.ContactGroupManager.ordinal());
    }

    public UniversalContactProvider getUniversalContactProvider() 
    {
        return (UniversalContactProvider)mComponents.get(ApplicationComponents.UniversalContactProvider.ordinal());
    }

    public ScsCallInterceptor getCallInterceptor()
    {
        return (ScsCallInterceptor)mComponents.get(ApplicationComponents.CallIntercept.ordinal());
    }

    public ScsUserFeedbackRenderer getScsUserFeedbackRenderer()
    {
    	return (ScsUserFeedbackRenderer)mComponents.get(ApplicationComponents.UserFeedbackRenderer.ordinal());
    }
    
    public VoicemailDownloadManager getVoicemailDownloadManager()
    {
    	return (VoicemailDownloadManager)mComponents.get(ApplicationComponents.VoicemailDownloadManager.ordinal());
    }
    
    public  RosterUserContactInfoManager getRosterUserContactInfoManager() {
        return (RosterUserContactInfoManager)mComponents.get(ApplicationComponents.RosterUserContactInfoManager.ordinal());
    }

    public TelephonyStateMonitor getTelephonyStateMonitor() 
    {
        return (TelephonyStateMonitor)mComponents.get(ApplicationComponents.TelephonyStateMonitor.ordinal());
    }

    public VoipManager getVoipManager()
    {
        return (VoipManager)mComponents.get(ApplicationComponents.VoipManager.ordinal());
    }

    public VoipCallQosMonitor getVoipCallQosMonitor()
    {
        return (VoipCallQosMonitor)mComponents.get(ApplicationComponents.VoipCallQosMonitor.ordinal());
    }

    public BluetoothManager getBluetoothManager()
    {
        return (BluetoothManager)mComponents.get(ApplicationComponents.BluetoothManager.ordinal());
    }

    public SipCallLifetimeTracker getSipCallLifetimeTracker()
    {
        return (SipCallLifetimeTracker)mComponents.get(ApplicationComponents.SipCallLifetimeTracker.ordinal());
    }

    public ExternalCallManager getExternalCallManager()
    {
        return (ExternalCallManager)mComponents.get(ApplicationComponents.ExternalCallManager.ordinal());
    }

    public AnalyticsManager getAnalyticsManager()
    {
        return (AnalyticsManager)mComponents.get(ApplicationComponents.AnalyticsManager.ordinal());
    }

    public AppLifeCycleMonitor getAppLifeCycleMonitor()
    {
    	return (AppLifeCycleMonitor)mComponents.get(ApplicationComponents.AppLifeCycleMonitor.ordinal());
    }

    // Snapshots stored settings into fields, so getters return consistent values until the next
    // call. mServerName is assigned before getValidateCertsFromSharedPreferences runs, because
    // that method keys its lookup on the current server name. With no port in settings,
    // mServerPort keeps its previous value rather than resetting to DEFAULT_PORT.
    private synchronized void cacheConnectionParameters()
  {
    Log.d( TAG,"cacheConnectionParameters" );
    mServerName = getUserEnteredServerNameFromSharedPreferences();
    mUserName = getUserNameFromSharedPreferences();
    mUserPassword = getPasswordFromSharedPreferences(); 
    mValidateCerts = getValidateCertsFromSharedPreferences();
    mSecondaryServerName = getSecondaryServerNameFromSharedPreferences();
    /**
     * Use the port entered in settings, if any
     */
    if ( isUserSpecifiedPortInSettings() )
    {
    	mServerPort = getUserEnteredPortFromSharedPreferences(); 
    }
    Log.d( TAG,"cacheConnectionParameters user entered server name is : " + mServerName );
    Log.d( TAG,"cacheConnectionParameters port: " + mServerPort);
    Log.d( TAG,"cacheConnectionParameters user: " + mUserName);
    //the password is not logged since this is a security risk
    Log.d( TAG,"cacheConnectionParameters certs: " + mValidateCerts);
    Log.d( TAG,"cacheConnectionParameters SecondaryServerName is: " + mSecondaryServerName);
  }
    
    // These getters return the cached snapshot, not the live preferences, so changes saved by the
    // setters below take effect at the next cacheConnectionParameters.
    public synchronized String getUserEnteredServerName()
  {
    return mServerName;
  }
    
  public synchronized int getServerPort() 
    { 
        return mServerPort; 
    }

    public synchronized void setServerPort(int serverPort) 
    { 
        mServerPort = serverPort; 
    }

    public synchronized String getUserName()
    {
    	return mUserName;
    }
    
    public synchronized String getPassword() 
    {
    	return mUserPassword;
    }
    
    public synchronized boolean getValidateCerts()
  {
    return mValidateCerts;
  }
    public synchronized String getSecondaryServerName()
    {
      return mSecondaryServerName;
    }

    /**
     * Returns the value of property 'auto prov used for' from shared preferences.
     * 
     * @return the value of property 'auto prov used for' from shared preferences.
     */
    public boolean getAutoProvUsedFromSharedPreferences()
    {
      // Reads the auto-provisioning flag from the default preferences; false when absent.
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

      
      boolean autoProvUsed = sharedPref.getBoolean(sAutoProvUsedSharedPreference, false);
      return autoProvUsed;
      
    }
    
    /**
     * Sets in shared preferences value of property 'auto prov used for'
     * 
     * @param autoProvUsed property 'auto prov used for' value to set in shared preferences
     */
    public void setAutoProvUsedInSharedPreferences( boolean autoProvUsed )
    {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putBoolean( sAutoProvUsedSharedPreference, autoProvUsed);
      editor.commit();
    }
    
    /**
     * Returns value the value of property 'user entered server name' from shared preferences.
     * 
     * @return the value of property 'user entered server name' from shared preferences.
     */
    private String getUserEnteredServerNameFromSharedPreferences()
    {
      // Returns the stored name trimmed, or "" when absent, so callers never get null.
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      String serverName = sharedPref.getString(sServerNameSharedPreference, "");    
      serverName = serverName.trim();      
      return serverName;
    }
    
    /**
     * Sets in shared preferences value of property 'user entered server name'
     * 
     * @param serverName property 'user entered server name' value to set in shared preferences
     */
    public void setUserEnteredServerNameInSharedPreferences( String serverName )
    {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      SharedPreferences.Editor editor = sharedPref.edit();
      // Stores the value trimmed; a null argument throws NullPointerException at trim.
      editor.putString(sServerNameSharedPreference, serverName.trim());
      editor.commit();
    }

    /**
     * Sets in shared preferences value of property 'user entered port '
     *
     * @param port property 'user entered port' value to set in shared preferences
     */
    public void setUserEnteredPortInSharedPreferences( int port )
    {
      // Stores the port as an int. getUserEnteredPortFromSharedPreferences returns -1 when none is
      // stored, and isUserSpecifiedPortInSettings treats -1 as "no port".
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putInt( sServerPortSharedPreference, port);
      editor.commit();
    }
    
    /**
     * gets value of property 'user entered port' from shared preferences
     * returns -1 if no port set
     */
    public int getUserEnteredPortFromSharedPreferences()
    {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      int port = sharedPref.getInt( sServerPortSharedPreference, -1);
     
      return port;
    }
    
    /**
     * Returns the value of property 'user name' from shared preferences.
     * This method also replaces all spaces from the user name with '_' because spaces are not allowed in user names.
     * 
     * @return the value of property 'user name' from shared preferences.
     */
    private String getUserNameFromSharedPreferences()
    {
      // Trims, then replaces each remaining space with '_'. For example, " john doe " becomes
      // "john_doe"; "" is returned when absent.
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      String userName = sharedPref.getString(sUsernameSharedPreference, "");    
      userName = userName.trim().replace(' ', '_');
      return userName;      
    }
  
    /**
     * Sets in shared preferences value of property 'secondary server name'
     * 
     * @param secondaryservername property 'secondary server name'   value to set in shared preferences
     */
    public void setSecondaryServerNameInSharedPreferences(String secondaryservername)
    {
      // Unlike the other setters, this one also updates the cached field immediately, so
      // getSecondaryServerName reflects it before the next cacheConnectionParameters.
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putString(sSecondaryServerNameSharedPreference, secondaryservername.trim());
      editor.commit();
      this.mSecondaryServerName=secondaryservername;
    }
    
    /**
     * Returns the value of property 'secondary server name' from shared preferences.
     * 
     * @return the value of property 'secondary server name' from shared preferences.
     */
    private String getSecondaryServerNameFromSharedPreferences()
    {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      String secondaryservername = sharedPref.getString(sSecondaryServerNameSharedPreference, "");    
      secondaryservername = secondaryservername.trim();
      return secondaryservername;      
    }

    /**
     * Sets in shared preferences value of property 'user name'
     * 
     * @param username property 'user name' value to set in shared preferences
     */
    public void setUserNameInSharedPreferences(String username)
    {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putString(sUsernameSharedPreference, username.trim());
      editor.commit();
    }
    
    /**
     * Returns the value of property 'validate certs' from shared preferences.
     * @return the value of property 'validate certs' from shared preferences
     */
    public boolean getValidateCertsFromSharedPreferences()
    {
      // Starts from the resource default. With no server name, that default is returned. A stored
      // per-server key wins. Otherwise a server known to ServerCapabilitiesManager uses the legacy
      // global key. An unknown server gets the default, which is then written under the per-server
      // key so later calls find it. If the capabilities manager is null, the default is returned
      // and nothing is written.
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      /**
       * Default value for validateCerts comes from resources
       */
      boolean validateCerts = getResources().getBoolean(R.bool.default_check_certs_value);
      
      String serverName = getUserEnteredServerName();
      Log.d( TAG,"getValidateCertsFromSharedPreferences:  user entered server name is : " + getUserEnteredServerName() );
      Log.d( TAG,"getValidateCertsFromSharedPreferences: secondary server is :" + getSecondaryServerName());
      boolean prefExist = false;
      if(serverName!=null&&serverName.length()>0)
      {
        
        String keyedPref = ScsSharedPreferences.getServerKeyedCertificateValidationSettingKey();
        prefExist = sharedPref.contains(keyedPref);
        if(prefExist)
        {
          // user entered server preference exist
          validateCerts = sharedPref.getBoolean(keyedPref, validateCerts);
          Log.d( TAG,"getValidateCertsFromSharedPreferences: recalled setting for " + getUserEnteredServerName() + " = " + validateCerts );
          Log.d( TAG,"getValidateCertsFromSharedPreferences: secondary server is :" + getSecondaryServerName());
        }
        else
        {
          Log.d( TAG,"getValidateCertsFromSharedPreferences: don't exist for user entered server name " + getUserEnteredServerName() );
          Log.d( TAG,"getValidateCertsFromSharedPreferences: secondary server is :" + getSecondaryServerName());
          //user entered server name doesnt exist 
          //find out if it is known server by getServerCapabilitiesMgr class
          ServerCapabilitiesManager scmgr = this.getServerCapabilitiesManager();
          
          if ( scmgr != null )
          {
            if ( scmgr.isCurrentServerKnownToApp() )
            {
              //use legacy approach - use global pref value for cert settings
              validateCerts = sharedPref.getBoolean(sLegacyCheckCertsSharedPreference, validateCerts);
              Log.d( TAG,"getValidateCertsFromSharedPreferences: server is grandfathered - using old pref " + validateCerts);
            }
            else
            {
              sharedPref.edit().putBoolean(keyedPref, validateCerts).commit();
              Log.d( TAG,"getValidateCertsFromSharedPreferences: server not know to app - using new default: " + validateCerts);
            }
          }
        }  
      }
      return validateCerts;
      
    }
    
    /**
     * Sets in shared preferences value of property 'validate certs'.
     * The setting is per user-entered servername
     * 
     * @param validateCerts indicates whether certs should be verified or not
     */
    public void setValidateCertsInSharedPreferences( boolean validateCerts )
    {
      // Writes under the per-server key from ScsSharedPreferences. With no cached server name, it
      // only logs an error and stores nothing.
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      String serverName = getUserEnteredServerName();
      Log.d( TAG,"setValidateCertsInSharedPreferences: user entered server name is : " + getUserEnteredServerName() + "; new setting: " + validateCerts );
      Log.d( TAG,"setValidateCertsInSharedPreferences: secondary server name is : " + getSecondaryServerName() );
      if(serverName!=null&&serverName.length()>0)
      {
        String certSettingKey = ScsSharedPreferences.getServerKeyedCertificateValidationSettingKey();
        sharedPref.edit().putBoolean(certSettingKey, validateCerts).commit(); 
      }
      else
      {
        Log.e( TAG,"setValidateCertsInSharedPreferences: server name not set" + serverName );
      }
    }
    
    // Reads the per-server lock flag; the result is false when absent or when no server name is
    // cached.
    public boolean isValidateCertsSettingLocked()
    {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      
      String serverName = getUserEnteredServerName();
      Log.d( TAG,"isValidateCertsSetting:  user entered server name is : " + getUserEnteredServerName() );
      Log.d( TAG,"isValidateCertsSetting: secondary server is :" + getSecondaryServerName());
      if(serverName!=null&&serverName.length()>0)
      {
        String keyedPref = ScsSharedPreferences.getServerKeyedLockCertificateValidationSettingKey();
        
        //by default cert settings are unlocked
        boolean validateCertsIsLocked = sharedPref.getBoolean(keyedPref, false);
        return validateCertsIsLocked ;
      }
      else
      {
        Log.e( TAG,"isValidateCertsSetting: server name not set" + serverName );
        return false;
      }
    }
    
    public void lockValidateCertsSetting()
    {
      changeValidateCertsLockSetting(true);
    }
    
    public void unlockValidateCertsSetting()
    {
      changeValidateCertsLockSetting(false); 
    }
    
    // Shared body of lockValidateCertsSetting and unlockValidateCertsSetting. Like the validate
    // setter, it writes nothing when no server name is cached.
    private void changeValidateCertsLockSetting( boolean isLocked )
    {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
      String serverName = getUserEnteredServerName();
      Log.d( TAG,"changeValidateCertsLockSetting:  user entered server name : " + getUserEnteredServerName());
      Log.d( TAG,"changeValidateCertsLockSetting: secondary server is :" + getSecondaryServerName());
      if(serverName!=null&&serverName.length()>0)
      {
        String lockSettingKey = ScsSharedPreferences.getServerKeyedLockCertificateValidationSettingKey();
        sharedPref.edit().putBoolean(lockSettingKey, isLocked).commit(); 
      }
      else
      {
        Log.e( TAG,"setValidateCertsInSharedPreferences:  user-entered server name not set" + serverName );
      } 
    }

    private void obfuscatePassword()
    {
        String savedPwd = oldGetPassword();

        if ( savedPwd != null )
        {
            Log.d(TAG, "obfuscatePassword processing" );
            setPasswordInSharedPreferences( savedPwd );
            oldResetPassword();
        }
    }

    private String oldGetPassword()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        String password = sharedPref.getString(sPasswordSharedPreference, null);    
        return password;
    }

    private void oldResetPassword()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.remove(sPasswordSharedPreference);
        edit.commit();
    }

    private String getPasswordFromSharedPreferences()
    {
        ObfuscatingSharedPreferences sharedPref = ObfuscatingSharedPreferences.getInstance();
        String password = sharedPref.getString(sPasswordSharedPreference, "");    
        return password;
    }

    public void setPasswordInSharedPreferences(String password)
    {
        ObfuscatingSharedPreferences sharedPref = ObfuscatingSharedPreferences.getInstance();
        sharedPref.edit().putString(sPasswordSharedPreference, password).commit();
    }

    // Integer.decode also accepts hex ("0x") and octal (leading 0) forms of the resource string;
    // the result is compared with the current cached or set port.
    public boolean isDefaultServerPort() 
    {
        boolean result = getServerPort() == (Integer.decode(getString(R.string.default_server_port)).intValue());
        return result;
    }

    // The earlier EULA flag under its own key. isEulaAccepted reads a separate key, so accepting
    // one does not imply the other.
    public boolean isBetaEulaAccepted()
    {
        return mPreferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);        
    }

    public boolean isEulaAccepted()
    {
        return mPreferences.getBoolean(PREFERENCE_GA_EULA_ACCEPTED, false);        
    }
    
    public boolean isApplicationReinstalling()
    {
        return mPreferences.getBoolean(APPLICATION_ALREADY_INSTALLED, false);          
    }

    // The "old_kind" extra tells receivers whether the earlier EULA had also been accepted.
    private void announceEulaAccepted()
    {
        Intent broadcastedIntent = new Intent( EULA_ACCEPTED_ACTION );
        broadcastedIntent.putExtra("old_kind", isBetaEulaAccepted() ) ;
        sendBroadcast(broadcastedIntent);
    }

    public void acceptEula()
    {
        Log.d(TAG, "acceptEula");
        mPreferences.edit().putBoolean(PREFERENCE_GA_EULA_ACCEPTED, true).commit();
        announceEulaAccepted();
    }

    // Sets the flag that isApplicationReinstalling reads, so later launches create the
    // permission-dependent components at startup.
    public void applicationInstalled()
    {
        Log.d(TAG, "applicationInstalled");
        mPreferences.edit().putBoolean(APPLICATION_ALREADY_INSTALLED, true).commit();
    }
    
    public boolean isEmergencyCallDisclaimerAccepted()
    {
        return mPreferences.getBoolean(PREFERENCE_EMERGENCY_CALL_DISCLAIMER_ACCEPTED, false);
    }

    public void acceptEmergencyCallDisclaimer()
    {
        Log.d(TAG, "acceptEmergencyCallDisclaimer");
        mPreferences.edit().putBoolean(PREFERENCE_EMERGENCY_CALL_DISCLAIMER_ACCEPTED, true).commit();
    }
  

    /*
     * Returns true if the launch intent was caused by UCC custom scheme
     * @param Intent intent
     @ return boolean 
     */
    public static boolean isApplicationCustomSchemaLaunchIntent(Intent intent)
    {   
        // True only for an ACTION_VIEW intent whose scheme equals the custom_uri_scheme resource.
        // Null intent, action or scheme all give false.
        if (intent != null)
        {
            String action = intent.getAction();

            if (action != null)
            {
                if (action.equals(android.content.Intent.ACTION_VIEW))
                {
                    String scheme = intent.getScheme();

                    if (scheme != null && scheme.equals(ScsCommander.getInstance().getString(R.string.custom_uri_scheme)))
                    {
                        return true;
                    }
                }
            } 
        }

        return false;
    }

    /*
     * Returns true if the launch intent was caused by one of the Facebook feed
     * @param Intent intent
     @ return boolean 
     */
    public static boolean isApplicationFacebookFeedLaunchIntent(Intent intent)
    {
        // True only when the action equals the facebook_launch_action_ScsCommander resource
        // string.
        if (intent != null)
        {
            String action = intent.getAction();

            if (action != null)
            {
                if (action.equals(ScsCommander.getInstance().getResources().getString(R.string.facebook_launch_action_ScsCommander)))
                {
                    return true;
                }
            } 
        }

        return false;
    }

    /*
     * Returns true if the launch state is valid application launch state
     * @param Intent intent
     * @ return boolean 
     */
    public static boolean isValidApplicationEntryPoint(Intent intent)
    {   
        // A null intent throws NullPointerException at getAction. Otherwise it accepts MAIN, the
        // splash-screen action, the custom scheme, a tel-scheme view/dial/call, or the Facebook
        // action. The tel check goes through sInstance.
        String action = intent.getAction();

        if (action == null)
        {
            return false;
        }

        if ( (action.equals(android.content.Intent.ACTION_MAIN)) || 
             (action.equals(ScsCommander.mSplashScreenActivityIntent)) ||   
             (isApplicationCustomSchemaLaunchIntent(intent)) ||
             (sInstance.isLaunchedFromChooser(intent)) ||
             (isApplicationFacebookFeedLaunchIntent(intent)))
        {
            return true;
        }

        return false;
    }

    /*
     * Returns true if the launch intent was caused by a VIEW, DIAL or CALL action with the tel scheme
     * @param Intent intent
     @ return boolean 
     */
    private boolean isLaunchedFromChooser(Intent intent)
    {
        // True for VIEW, DIAL or CALL intents whose scheme equals the tel_uri_scheme resource.
        if (intent != null && intent.getAction() != null)
        {
            String action = intent.getAction();

            if ( action.equals(android.content.Intent.ACTION_VIEW)   || 
                 action.equals(android.content.Intent.ACTION_DIAL) || 
                 action.equals(android.content.Intent.ACTION_CALL) )
            {
                String scheme = intent.getScheme();

                if (scheme != null && scheme.equals(ScsCommander.getInstance().getString(R.string.tel_uri_scheme)))
                {
                    return true;
                }
            }
        }

        return false;
    }

    // Shared by both storage checks, so at most one silent report per process is sent for a
    // mounted medium with no resolvable directory. The check and set happen together inside the
    // class lock.
    private static boolean mSilentReportSent = false; 

    // Calling getExternalDirectory with a null subdirectory resolves the base external files
    // directory. The result is true only when the state is MEDIA_MOUNTED and that directory
    // resolves; read-only and all other states give false.
    public static boolean isExternalStorageReadyReadWrite()
    {
        String extDirPath = getExternalDirectory(getInstance(), null); 
        boolean res = false;
        String state = Environment.getExternalStorageState();
        Log.d(TAG, "isExternalStorageReadyReadWrite state: "  + state );
        if ( Environment.MEDIA_MOUNTED.equals(state) )
        {   
            if ( extDirPath == null )
            {
                Log.w(TAG, "isExternalStorageReadyReadWrite external dir is null despite RW mounted state");
                synchronized (ScsCommander.class)
                {
                    if ( !ScsCommander.mSilentReportSent )
                    {
                        ScsCommander.mSilentReportSent = true;
                        getInstance().generateSilentReportAsync( new Exception("isExternalStorageReadyReadWrite external dir is null despite RW mounted state") );
                    }
                }
            }
            else
            {
                res = true;
            }   
        }   
        else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {    
        } 

        return res;
    }      


    // Like the read-write check, but MEDIA_MOUNTED_READ_ONLY also counts, as long as the directory
    // resolves.
    public static boolean isExternalStorageReadyForReading()
    {
        String extDirPath = getExternalDirectory(getInstance(), null); 
        boolean res = false;
        String state = Environment.getExternalStorageState();
        Log.d(TAG, "isExternalStorageReadyForReading state: "  + state );
        if ( Environment.MEDIA_MOUNTED.equals(state) )
        {   
            if ( extDirPath == null )
            {
                Log.w(TAG, "isExternalStorageReadyForReading external dir is null despite mounted RW state");
                synchronized (ScsCommander.class)
                {
                    if ( !ScsCommander.mSilentReportSent )
                    {
                        ScsCommander.mSilentReportSent = true;
                        getInstance().generateSilentReportAsync( new Exception("isExternalStorageReadyForReading external dir is null despite RW mounted state") );
                    }
                }
            }
            else
            {
                res = true;
            }   
        }   
        else  if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {   

            if ( extDirPath == null )
            {
                Log.w(TAG, "isExternalStorageReadyForReading external dir is null despite mounted RO state");
                synchronized (ScsCommander.class)
                {
                    if ( !ScsCommander.mSilentReportSent )
                    {
                        ScsCommander.mSilentReportSent = true;
                        getInstance().generateSilentReportAsync( new Exception("isExternalStorageReadyForReading external dir is null despite RO mounted state") );
                    }
                }
            }
            else
            {
                res = true;
            }
        }
        return res;
    }

    
    /**
	 * This function is to check the device running on Android 4.0 OS .It will
	 * return true for OS version 4.0,It will return false for OS version
	 * less than 4.0(eg., 2.3.4)
	 * 
	 * @return Boolean
	 */
	public static boolean isAndroid4DotODevice() 
	{
		// True when SDK_INT is at least 14, e.g. 15 gives true and 10 gives false.
		Log.d("ScsComamnder", "isAndroid4DotODevice");
		boolean res = true;
		
		int api_level = Build.VERSION.SDK_INT;
		
		Log.d(TAG, "device API Level: " + api_level);

		if (api_level < ICS_API_LEVEL_LIMIT) 
		{
			res = false;
		}
		
		return res;
	}

    /**
     * This function is to check the device running on Android 4.4 OS . It will
     * return true for OS version 4.4, It will return false for OS version less than 4.4
     *
     * @return Boolean
     */
    public static boolean isAndroid4Dot4Device()
    {
        // True when SDK_INT is at least 19, e.g. 18 gives false.
        Log.d("ScsComamnder", "isAndroid4Dot4Device");
        boolean res = true;

        int api_level = Build.VERSION.SDK_INT;

        Log.d(TAG, "device API Level: " + api_level);

        if (api_level < KITKAT_API_LEVEL_LIMIT)
        {
            res = false;
        }

        return res;
    }

    /**
     * This function is to generate silent report asynchronously
     *
     * @param Throwable object
     * @return void
     */
    public void generateSilentReportAsync(final Throwable e)
    {
        // Each call starts a new named thread. Because generateSilentReport is synchronized on the
        // application object, concurrent reports run one at a time.
        class TheThread extends Thread
        {
            private Throwable mE = null;

            TheThread(final String title, final Throwable e)
            {
                super(title);
                mE = e;
            }

            @Override
            public void run()
            {
                generateSilentReport(mE); 
            }
        };

        TheThread t = new TheThread("SilentReportGenerator", e);
        t.start();
    }

    /**
     * This function is to generate analytics report asynchronously
     *
     * @param String object
     * @return void
     */
    public void generateAnalyticsReportAsync(final String msg)
    {
        // Sets the message as ErrorReporter custom data and then sends a report without a heap
        // dump. generateTroubleReport removes that custom data afterwards, so it does not reach
        // later reports.
        Log.d(TAG, "generateAnalyticsReportAsync: " + msg);
        final String customMessage = msg;

        Thread t = new Thread( new Runnable() { public void run() { 
            ErrorReporter.getInstance().putCustomData("UCCCustomMessage", customMessage);
            ScsCommander.this.generateTroubleReport(false); 
        } }, "CustomMessageReportGenerator" );
        t.start();
    }

    /**
     * This function is to generate silent report Synchronously
     *
     * @param Throwable object
     * @return void
     */
    synchronized void generateSilentReport( Throwable e )
    {
        // Dumps the heap before the report, so the dump reflects the state at the time of the
        // error. It makes sure a crash directory exists, has ACRA send the exception silently,
        // then broadcasts the NewReport action for listeners.
        Log.d(TAG,"generateSilentReport e: " + e.getMessage() );
        ScsCommander.getInstance().generateHprofFile();
        if ( getCrashDirectory() == null )
        {
            Log.w(TAG, "generateSilentReport crash directory is null - use fallback");
            getFallbackCrashDirectory();
        }

        ErrorReporter.getInstance().handleSilentException(e);

        Intent intent = new Intent( "com.jaltatia.ScsCommander.CrashReportManager.NewReport" );
        ScsCommander.getInstance().sendBroadcast(intent);
    }

    // Runs a full trouble report, heap dump included, on its own thread.
    public void generateTroubleReportAsync() {
        Thread t = new Thread( new Runnable() { public void run() {
            ScsCommander.this.generateTroubleReport(true);
        } }, "TroubleReportGenerator" );

        t.start();
    }

    // With expectHprof, a heap dump is written and the crash directory ensured. Without it, the
    // report is marked UCCLoglessTroubleReport. handleSilentException is given null, so the report
    // carries no exception. Both custom keys are removed afterwards so they do not carry into
    // later reports.
    private void generateTroubleReport( boolean expectHprof ) {
        Log.d(TAG,"generateTroubleReport ");

        if ( expectHprof )
        {
            ScsCommander.getInstance().generateHprofFile();
            if ( getCrashDirectory() == null )
            {
                Log.w(TAG, "generateTroubleReport crash directory is null - use fallback");
                getFallbackCrashDirectory();
            }
        }
        else {
            ErrorReporter.getInstance().putCustomData("UCCLoglessTroubleReport", "true");
        }
        ErrorReporter.getInstance().handleSilentException(null);

        ErrorReporter.getInstance().removeCustomData("UCCCustomMessage");
        ErrorReporter.getInstance().removeCustomData("UCCLoglessTroubleReport");
    }
    
    // Runs generateHprofFile on a separate thread; the synchronized method still serializes it
    // with other dumps.
    public void generateHprofFileAsync() {
    	  
  	  Thread t = new Thread( new Runnable() { public void run() { generateHprofFile(); } }, "HprofFileGenerator" );
  	  t.start();
    }
    
   // Names the dump hprof_<pid>_<millis>.hprof, e.g. pid 1234 gives hprof_1234_<current
   // millis>.hprof, in the external hprof directory. With no directory it only logs; an
   // IOException from the dump is logged and not rethrown.
   public synchronized void generateHprofFile()
    {
        try {
          String hprofDir = getHprofDirectory();
          if ( hprofDir != null )
          {
            new File(hprofDir).mkdirs();
            File hprof = new File( hprofDir, 
                "hprof_" + 
                android.os.Process.myPid() + 
                "_" + 
                Calendar.getInstance().getTimeInMillis() +
                ".hprof");

            Debug.dumpHprofData(hprof.getAbsolutePath());
            Log.e( TAG,"generateHprofFile dropping hprof: " + hprof.getAbsolutePath() );
          }
          else
          {
            Log.e( TAG,"generateHprofFile can't drop  hprof file - dir is null" );
          }
        } catch (IOException e) {
          Log.e( TAG,"generateHprofFile Error dropping hprof: " + e.getMessage() );
          e.printStackTrace();
        }
    }

    // The handler that was installed before onCreate replaced it; uncaughtException chains to it
    // when it is not null.
    private Thread.UncaughtExceptionHandler mDfltExceptionHandler; 

    // Walks the cause chain looking for an OutOfMemoryError and, on the first one in this process,
    // writes one heap dump; mHprofGenerated blocks further dumps. The do/while(false) lets break
    // skip the dump, then the previous default handler is called. Any Throwable raised here is
    // caught and logged so the handler itself never throws.
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        synchronized (this)
        {
            Log.e(TAG, "uncaughtException ex: " + e.getMessage() , e );

            try {
                do {

                    Throwable cause = e;
                    boolean oom = false;
                    while ( cause != null && oom == false )
                    {
                        if (   cause instanceof OutOfMemoryError )
                        {
                            oom = true;
                            Log.e(TAG, "uncaughtException Caught OutOfMemory Exception: " + cause.getMessage() );
                        }

                        cause = cause.getCause();
                    }
                    if ( oom )
                    {
                        synchronized (this)
                        {
                            if ( mHprofGenerated ) break;

                            mHprofGenerated = true;
                        }

                        generateHprofFile();
                    }

                } while (false);

                if ( mDfltExceptionHandler != null )
                {
                    mDfltExceptionHandler.uncaughtException(t, e);
                }

            }
            catch (Throwable ex)
            {   
                Log.e(TAG, "uncaughtException while processing uncaught exception e: " + ex.getMessage() );
                ex.printStackTrace();
            }
        }
    }

    // Cleared by onApplicationKill, so a restart after a kill shows the splash screen again.
    public void setSplashScreenShown(boolean splashScreenShown)
    {
        this.mSplashScreenShown = splashScreenShown;
    }

    public boolean hasSplashScreenShown()
    {
        return mSplashScreenShown;
    }


    // Uses getExternalFilesDir, which on API levels without it throws NoSuchMethodError. In that
    // case the path is built as <external root>/files/<subDir>, e.g. ".../files/logs" for
    // LOG_SUBDIR. The directory is created with mkdirs, and null is returned when no external
    // location is available.
    @SuppressLint("NewApi")
    public static String getExternalDirectory( Application a, String subDir )
    {
        File f = null;
        try
        {
            f = a.getExternalFilesDir(subDir);
        }
        catch (final NoSuchMethodError e)
        {
            Log.i(TAG, "getExternalDirectory getExternalFilesDir does not extis - API level 7");
            f = Environment.getExternalStorageDirectory();
            if ( f  != null )
            {
                f = new File( f.getAbsoluteFile() +  
                        File.separator +
                        FILES_SUBDIR +
                        File.separator +
                        subDir );
            }
        }

        if ( f != null )
        {
            f.mkdirs();
            return f.getAbsolutePath();
        }
        Log.w(TAG, "getExternalDirectory getExternalFilesDir returns null");
        return null;
    }

    // A null subDir gives the app's files directory; otherwise Context.getDir provides a private
    // directory for that name. Either way mkdirs runs and the absolute path is returned.
    public static String getInternalDirectory( Application a, String subDir )
    {
        File f = null;

        if ( subDir == null )
        {
            f = a.getFilesDir();
        }
        else {
            f = a.getDir(subDir, Context.MODE_PRIVATE);
        }

        if ( f != null )
        {
            f.mkdirs();
            return f.getAbsolutePath();
        }
        Log.w(TAG, "getInternalDirectory getFilesDir returns null");
        return null;
    }

    // Halves x while it is above 1 and fails on the first odd value. For example, 12 goes to 6,
    // then 3, and gives false; 8 goes to 4, 2, 1 and gives true. 1, 0 and negative values return
    // true because the loop never runs.
    public static boolean isPowerOfTwo( long x )
    {
        while ( x > 1 ) /* While x is > 1 it must be even */
        {
            if ( (x % 2) != 0 )
            {
                return false;
            }
            x /= 2;
        }
        return true;
    }

    // Package used by cleanupAppService to target the stop-service intent.
    private static final String PACKAGE_NAME = "com.jaltatia.ScsCommander";

    // Registers a one-shot receiver for a unique action built from this object's and br's
    // toString. That action goes into the started intent as "receipt_requested_action". When a
    // broadcast with it arrives, the receiver unregisters itself and passes the "original_intent"
    // extra to br.
    public void startActivity(Intent intent, final BroadcastReceiver br)
    {
        Log.d(TAG,"startActivity callback " + br.toString() );

        final String action = toString() + br.toString();

        IntentFilter f = new IntentFilter();
        f.addAction(action);
        getApplicationContext().registerReceiver(
                new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.d(TAG,"startActivity::onReceive intent: " + intent.getAction() + " br: " + br.toString() + " this: " + this );
                        unregisterReceiver(this);
                        Intent original_intent = (Intent)intent.getParcelableExtra("original_intent");
                        br.onReceive(context, original_intent);
                    }


                }, f);

        intent.putExtra("receipt_requested_action",action);

        startActivity(intent);
    }

    // Reads TEXT_TO_SPEECH_OPTION_KEY from the default preferences; false when absent.
    public boolean isTextToSpeechEnabled()
    {
        boolean txtToSpch = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        //Reading the database entry of TEXT_TO_SPEECH_OPTION_KEY key 
        txtToSpch = sharedPrefs.getBoolean("TEXT_TO_SPEECH_OPTION_KEY",false);
        return txtToSpch;
    }
    public boolean isFallBackServerPort()
    {
        return (getServerPort() == DEFAULT_PORT_SERVER_OLDER_THAN_10);
    }
    // Changes only the cached name, not preferences. The next cacheConnectionParameters overwrites
    // it with the stored value.
    public synchronized void setUserEnteredServerName(String serverName)
    {
    	this.mServerName = serverName;
    	
    }
    
    //Default port of Windows servers
    public boolean isDefaultWindowsServerPort()
    {
        return (getServerPort() == DEFAULT_PORT_WINDOWS_SERVER);
    }

    // -1 is the "no port" value returned by getUserEnteredPortFromSharedPreferences, so any stored
    // port, even 0, counts as user-specified.
    public boolean isUserSpecifiedPortInSettings()
    {
    	if(getUserEnteredPortFromSharedPreferences()!=-1)
    	{
    		Log.d(TAG, "isUserSpecifiedPortInSettings is true");
    		return true;
    	}
    	else
    	{
    		Log.d(TAG, "isUserSpecifiedPortInSettings is false");
    		return false;
    	}

	}
    
    /**
     * REST URL prefix used when the port is the one entered in settings by the user.
     */
    private String mUserEnteredPortRestUrlPrefix = null;
    
    /**
     * Sets the REST URL prefix used when the port is the one entered in settings by the user.
     * @param urlPrefix
     */
    public void setUserEnteredPortRestPrefix(String urlPrefix)
    {
    	// Stores the prefix in memory only, so it is not kept across processes.
    	mUserEnteredPortRestUrlPrefix = urlPrefix;
    }
    
    public String getUserEnteredPortRestPrefix()
    {
    	return mUserEnteredPortRestUrlPrefix;
    }

    // Returns this object typed as ScsCommander, which cleanupAppService uses to reach
    // getScsAgent.
    public ScsCommander getApplication()
    {
      return this;
    }
    
}
