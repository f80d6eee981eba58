/*
 * Wraps the BeeHD SDK client for the toolkit: the class extends the SDK client and registers
 * itself as that client's callback handler. doInitialize reads the license, the XML configuration
 * and an optional ini override, then constructs the SDK and applies them. doStart and doRestart
 * push the current settings through updateConfig before starting or restarting the stack, and
 * doTerminate destructs it. Because construct() and setCallbacks() run only in doInitialize, the
 * other lifecycle methods depend on it having run first. Calls are kept in mCalls by call id:
 * makeCall adds outgoing calls directly, and callNewEv adds incoming calls through a task posted
 * to the UI thread.
 */
package com.jaltatia.ScsCommander.voip.beehd;

import android.os.Build;
import android.os.Environment;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipToolkit;
import com.calmelio.beehd.api.RvV2oipCall;
import com.calmelio.beehd.api.RvV2oipClient;
import com.calmelio.beehd.api.RvV2oipClientCb;
import com.calmelio.beehd.defs.RvV2oipCallInfo;
import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.calmelio.beehd.defs.RvV2oipCallRejectReason;
import com.calmelio.beehd.defs.RvV2oipCfgGroupType;
import com.calmelio.beehd.defs.RvV2oipCfgParamObj;
import com.calmelio.beehd.defs.RvV2oipClientNotifierData;
import com.calmelio.beehd.defs.RvV2oipClientPermissionType;
import com.calmelio.beehd.defs.RvV2oipClientWindowConfig;
import com.calmelio.beehd.defs.RvV2oipIncomingCallParams;
import com.calmelio.beehd.utils.GlobalStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Extends VoipClient API and implements their call-backs  (capability and error handling).
 */
class RvTkVoipClient
         extends RvV2oipClient
         implements RvV2oipClientCb {
    /**
     * One logger is shared by every instance, and every message in this class is tagged with TAG.
     */
    private static ScsLog Log = new ScsLog(RvTkVoipClient.class);
    private static final String TAG = "ScsCommander";

    /*
     * The list of the calls under management
     */
    private HashMap<String, RvTkVoipCall>  mCalls = new HashMap<String, RvTkVoipCall>();
    
    /*
     *  BeeHD client storage 
     */
    GlobalStorage mStorage;
    
    /**
     * Toolkit that owns this client. It supplies the settings for updateConfig and the
     * raw-resource readers, and it is handed to every call object and UI-thread task created here.
     */
    RvVoipToolkit mTk;

    /**
     * Builds the configuration store on the application instance before anything else, so that
     * updateConfig can later read and write it. It then starts the SDK logger. The compile-time
     * condition is cached in a static GlobalStorage field, so each new client overwrites the value
     * left by the previous one.
     */
    RvTkVoipClient(RvVoipToolkit tk) {
        Log.d(TAG, "ctor " + this);
        
        mStorage = new GlobalStorage();
        mStorage.init(ScsCommander.getInstance());
        mTk  = tk;
                        
        // Parse logger params and start
        // -----------------------------
        startLogger();
        
        // Cache the compile time condition information
        // --------------------------------------------
        GlobalStorage.sCompileTimeCondition = this.getCompileTimeCondition();   
    }
    
    /*
     * Helper methods 
     */


    RvTkVoipCall getCall(final String callId) {
        // Returns null for an unknown id, because HashMap.get does so. An incoming call can also
        // be missing here until its UI-thread registration task has run.
        Log.d(TAG, "getCall " + callId + " noOfCalls " + mCalls.size());
        return mCalls.get(callId);
    }
    
    /**
     * Returns true only when an entry was actually removed, so removing an unknown id, or the same
     * id a second time, returns false.
     */
    boolean removeCall(final String callId) {
        Log.d(TAG, "removeCall " + callId + " noOfCalls " + mCalls.size());
        return mCalls.remove(callId) != null;
    }
    
    /**
     * Counts only registered calls. It is used in the lifecycle log lines to show how many calls
     * were still tracked.
     */
    int getNumberOfCalls() {
        return (mCalls.size());
    }


    // 
    // callbacks
    //
    
    /* 
     * The OnTroubleNotify event is fired when a client indicates that 
     * some notifiable situation has occurred.
     * 
     * @see com.calmelio.beehd.api.RvV2oipClientCb#troubleNotifierEv(com.calmelio.beehd.api.RvV2oipClient, com.calmelio.beehd.defs.RvV2oipClientNotifierData)
     */
    @Override
    public void troubleNotifierEv(RvV2oipClient client, RvV2oipClientNotifierData data) {
        // Logs every notification first; only the five codes tested below trigger further work,
        // and all other codes are only logged.
        Log.w(TAG, "troubleNotifierEv");
        
        // A null payload ends handling here, after the warning above has been logged.
        if (data == null) return;
        
        Log.d(TAG, "troubleNotifierEv desc: " + data.notificationDescription
                   + " code: " + data.notificationCode 
                   + " action: " + data.suggestedAction
                   + " type: " + data.notificationUserAddressed.name()
                   + " sev: " + data.notificationSeverity.name());
        // here you can react to some specific notifications.
        // each event is identified by unique notification code that can be
        // found in RvV2oipClientNotifierData structure.
        
        // This event may arrive outside the UI thread, so the user is notified
        // through runOnUiThread.
        if (data.notificationCode == 2001L) {
            // Each matching code posts a task with mTk to the UI thread, so the toolkit user's
            // callback never runs on the SDK's calling thread.
            ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
                @Override 
                public void run() {
                    Log.d(TAG, "troubleNotifierEv thread processing of 2001");
                    // Code 2001 is forwarded to voipTkStarted() on the user obtained through tk.
                    tk.getUser().voipTkStarted();
                }
            });
        }
        else if (data.notificationCode == 2002L) {
            // Code 2002 is forwarded to voipTkStopped().
            ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
                @Override 
                public void run() {
                    Log.d(TAG, "troubleNotifierEv thread processing of 2002");
                    tk.getUser().voipTkStopped();
                }
            });
        }
        else if (data.notificationCode == 2503L) {
            // Code 2503 is forwarded to voipTkStartFailed().
            ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
                @Override 
                public void run() {
                    Log.d(TAG, "troubleNotifierEv thread processing of 2503");
                    tk.getUser().voipTkStartFailed();
                }
            });
        }
        else if (data.notificationCode == 2509L) {
            // Code 2509 is forwarded to voipTkRestartFailed().
            ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
                @Override 
                public void run() {
                    Log.d(TAG, "troubleNotifierEv thread processing of 2509");
                    tk.getUser().voipTkRestartFailed();
                }
            });
            }
        else if (data.notificationCode == 2530L) {
            // Code 2530 reaches the same voipTkRestartFailed() handler as 2509, so the user sees
            // no difference between the two codes.
            ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
                @Override 
                public void run() {
                    Log.d(TAG, "troubleNotifierEv thread processing of 2530");
                    tk.getUser().voipTkRestartFailed();
                }
            });
        }
    }
       
    // 
    // Unused callbacks
    //
    
    @Override
    public void setVideoWindowEv(RvV2oipClient client, RvV2oipClientWindowConfig winConfig) {
        // Only logs the request; no video window is configured by this client.
        Log.w(TAG, "setVideoWindowEv");
    }

    /**
     * Only logs the request; the flag value is not stored or acted on.
     */
    @Override
    public void setExternalVideoWindowsControlEv(RvV2oipClient client, boolean flag) {
        Log.w(TAG, "setExternalVideoWindowsControlEv");
    }

    /**
     * Only logs the request; the parameter is not applied or kept.
     */
    @Override
    public void setAppCfgParamEv(RvV2oipClient client, RvV2oipClientPermissionType type, RvV2oipCfgParamObj param) {
        Log.w(TAG, "setAppCfgParamEv");
    }

    /**
     * Only logs the request; paramArray is not read or filled.
     */
    @Override
    public void getAppCfgParamsEv(RvV2oipClient client, RvV2oipClientPermissionType type, RvV2oipCfgParamObj[] paramArray) {
        Log.w(TAG, "getAppCfgParamsEv");
    }
    

    // 
    // Rejected calls
    //
    
    @Override
    public void callRejectedEv(RvV2oipClient client, final RvV2oipCallInfo callInfo, final RvV2oipCallRejectReason reason) {
        // A rejected call is only logged. No call object is created, and mCalls is left unchanged.
        Log.w(TAG, "callRejectedEv from " + callInfo.mremotePartyURI + " reason: "  + reason.reason.name() +  " str: " + reason.reasonStr);
    }


    // 
    // Call event
    //

    
    //
    //  Incoming calls - Allocates our Call-object and hands it back to beeHd
    //
    
    @Override
    public RvV2oipCall callNewEv(final RvV2oipIncomingCallParams callInParams) {
        // Hands a new call object back to the SDK synchronously, but defers its registration in
        // mCalls to the UI thread.
        Log.d(TAG, "callNewEv " + callInParams.mremotePartyURI);
        
        // Only SIP calls are accepted. Any other protocol is logged and refused by returning null,
        // and no call object is created for it.
        if (callInParams.mcallProtocol != RvV2oipCallProtocol.SIP_CALL) {
            Log.w(TAG, "callNewEv invalid protocol " + callInParams.mcallProtocol);
            return null;
        }
        
        // Create the call
        // ---------------
        final RvTkVoipCall call = new RvTkVoipCall(mTk, callInParams);
        
        // Register the call on the UI thread
        // ----------------------------------
         ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
            // When callNewEv runs off the UI thread, runOnUiThread queues this task. Until it
            // runs, getCall with the new id returns null and getNumberOfCalls does not include the
            // call.
            @Override 
            public void run() {
                Log.d(TAG, "callNewEvThread");
                // The call is keyed by its own call id, so a later removeCall with that id drops
                // it.
                mCalls.put(call.getCallId(), call);
            }
        }); 
             
        // Done
        return call;
    }
    
    
    // 
    // Call event - OPENAPI
    //
    
    @Override
    public RvV2oipCall openApiCallDialEv( String destUri, String origUri, boolean isConf, String callId ) 
    {
       // Open-API dial requests are only logged. Returning null means no call object is handed
       // back for them.
       Log.w(TAG, "openApiCallDialEv");
       
       return null;
    }

    
    /*
     * BeeHD core ops
     */
       
    void doInitialize() { 
        // Runs in two phases: it first reads the resources into strings, then creates the SDK and
        // applies the license, the XML configuration and the optional ini text, in that order.
        Log.d(TAG, "doInitialize");
        
        // Create the buffers with configuration data
        // ------------------------------------------
        String licenseBuffer = null; 
        // These stay null if their read step is never reached. The license and configuration
        // buffers are still passed to the SDK below, while the ini buffer is applied only when it
        // is non-null.
        String configBuffer = null;
        String iniBuffer = null;

        // All reads share one try block, so a failure at any step, for example copying the SBA
        // file, skips every read after it.
        try {
            // Copy the SBA configuration file and the certificate files for TLS
            mTk.rawFileToFile(R.raw.sbacp, "sbacp.cfg");
            // The TLS certificate files are written out from raw resources alongside the SBA
            // configuration file.
            mTk.rawFileToFile(R.raw.sip_stack_ca_cert, "sip_stack_ca_cert.pem");
            mTk.rawFileToFile(R.raw.localhost_key_cert, "localhost_key_cert.pem"); 
 
            // Get the configuration XML file
            // ------------------------------
            configBuffer = mTk.rawFileToString(R.raw.v2oipclient);

            // Get the license file    
            // --------------------
            licenseBuffer = mTk.rawFileToString(R.raw.license);
                
            // Get the ini configuration file (in order to override values set by the XML configuration file above
            // ---------------------------------------------------------------------------------------------------
            String state = Environment.getExternalStorageState();

            // The ini file is read only when external storage is mounted, or mounted read-only.
            // The file itself is looked up in the app's internal files directory.
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                File root= ScsCommander.getInstance().getFilesDir();
                File iniFile = new File(root, "rvbeehd.ini");
                if (iniFile.exists()) {
                    FileInputStream iniFileStream = new FileInputStream(iniFile);
                    // The buffer is sized by available() and filled with a single read() call.
                    int iniFileLength = iniFileStream.available();
                    byte[] iniFileBuffer = new byte[iniFileLength];
                    iniFileStream.read(iniFileBuffer, 0, iniFileLength);
                    // The bytes are decoded with the platform default charset.
                    iniBuffer = new String(iniFileBuffer);
                    iniFileStream.close();
                }    
            }   
        } catch (FileNotFoundException e) {
            // Read failures are printed and initialisation continues with whatever buffers were
            // filled.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Initialize BeeHd SDK and set configuration
        // ------------------------------------------
        try {
            Log.d(TAG, "doInitialize calling construct()");
            // The construct() result is only logged; a failing code does not stop the steps that
            // follow.
            int constructRet = construct();
            Log.d(TAG, "doInitialize construct() returned: " + constructRet);

            // The callbacks are registered right after construct(). This is what routes
            // troubleNotifierEv, callNewEv and the other overrides to this object.
            setCallbacks(this);
            Log.d(TAG, "doInitialize LicenseBuffer: " + (licenseBuffer != null ? licenseBuffer.length() + " chars" : "null"));
            // The license is applied with developer permission, as are both configuration buffers
            // below.
            int setConfigParamRet = setLicenseBuffer(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, licenseBuffer);
            Log.d(TAG, "doInitialize setConfigParam(LicenseBuffer) returned: " + setConfigParamRet);
            
            Log.d(TAG, "doInitialize ConfigBuffer: " + configBuffer);
            // The XML configuration is applied before the ini text, so the ini text is applied
            // last.
            setConfigParamRet = setConfig(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, configBuffer);
            Log.d(TAG, "doInitialize setConfig() returned: " + setConfigParamRet);
        
            // This is here so we can add configuration parameters that are not
            // specified in our default XML file 
            if (iniBuffer != null) {
                Log.d(TAG, "doInitialize ini buffer : " + iniBuffer);
                setConfigParamRet = setConfig(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, iniBuffer);
                Log.d(TAG, "doInitialize setConfig returned: " + setConfigParamRet);
            }
        } 
        catch (Exception e) {
            // Any exception thrown by the SDK calls is printed and ends initialisation; the steps
            // after the failing call are skipped.
            e.printStackTrace();
            
        }        
    }
    
    /**
     * updateConfig runs outside the try block, so an exception it throws propagates to the caller
     * and start() is never reached.
     */
    void doStart() { 
        Log.d(TAG, "doStart");
        
        // Update the stack configuration
        // ------------------------------
        updateConfig(mTk.getSettings());
        
        // Start the voip stack
        // --------------------
        try {
            // The start() return code is only logged and is not reported to the toolkit.
            int startRet = start();
            Log.d(TAG, "doStart veClient.start() returned: " + startRet);
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Follows the same pattern as doStart: it refreshes the configuration from the current
     * settings and then calls restart() instead of start().
     */
    void doRestart() {
        Log.d(TAG, "doRestart calls: " + getNumberOfCalls());
        
        // Update the stack configuration before restarting
        // ------------------------------------------------
        updateConfig(mTk.getSettings());
        
        try {
            // The value 5 is passed to restart() unchanged, and the result is only logged.
            int ret = restart(5);
            Log.d(TAG, "doStart veClient.start() returned: " + ret);
        } 
        catch (Exception e) {
            e.printStackTrace();
        }  
    }
    
    /**
     * Only logs the number of tracked calls; no SDK method is called here.
     */
    void doStop() { 
        Log.d(TAG, "doStop  calls: " + getNumberOfCalls());
    }
      
    /**
     * Calls destruct() and logs its result. mCalls is not cleared here, so any call objects still
     * tracked remain in the map.
     */
    void doTerminate() { 
        Log.d(TAG, "doTerminate calls: " + getNumberOfCalls());
        
        try {
            int destructRet = destruct();
            Log.d(TAG, "doTerminate veClient.destruct() returned: " + destructRet);
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
     * Utility operations
     */
    
    void updateConfig(VoipToolkit.VoipToolkitSettings settings) {
        // First copies the toolkit settings into mStorage, then writes every SDK parameter from
        // mStorage and the shared preferences. The copy must come first because later reads, such
        // as getUsername, depend on it. If settings is null, an error is logged and the parameters
        // are written from whatever mStorage already holds.
        Log.d(TAG, "updateConfig");
        // Collect latest settings
        // -----------------------
        
        if (settings != null) {
        // Update the  voip stack
        // ----------------------
        //  Configure voip toolkit configuration cache
        mStorage.setRegistrarAddress( settings.getSipDomain() );
        // The outbound proxy name is stored here, but it is written to the SDK below only when the
        // sip_useOutboundProxy preference is on.
        mStorage.setOutboundProxyName( settings.getOutboundProxy() );
        mStorage.setUsername( settings.getSipUsername() );
        mStorage.setPassword( settings.getSipPassword() );
        // The authentication username is set to the same value as the SIP username.
        mStorage.setUsernameAuth( settings.getSipUsername() );
        
        int localPort = settings.getUdpPrivatePort();
        int publicPort = settings.getUdpPublicPort();
        // The registrar port is taken from the private port only when the private and public UDP
        // ports match. For example, ports 5060 and 5060 give 5060, while 5060 and 5070 give 0.
        mStorage.setRegistrarPort( localPort==publicPort?localPort:0);
            
        } else {
            Log.e(TAG, "updateConfig settings null");
        }
        
        // Additional configuration
        setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeSystem, "", "applicationVersion", mStorage.getAppVersion());
        // deviceName comes from the hardware model string that Android reports.
        setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeSystem, "", "deviceName", Build.MODEL);
        // The cloud id is the username with a fixed prefix; username 1001 gives "Android_1001".
        setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeSystem, "", "ClientCloudId", "Android_" + mStorage.getUsername());    

        
        // Select the network interface
        setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNetwork, "", "localAddress", "0.0.0.0");
        
        // Listen for TLS on port 5061 on all local addresses
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeSecurity, "", "sip_tlsLocalAddresses", "0.0.0.0:5061");

      // Reused below for every string-valued preference that is passed through verbatim.
      String value;
      
      
      // Select the codecs 
      // -----------------
      boolean useG722 =  GlobalStorage.mPrefs.getBoolean("useG722", true);
      // Every audio codec preference defaults to true, so a codec stays enabled until the user
      // turns it off. Each boolean is sent as "1" or "0".
      boolean useG722p1 =  GlobalStorage.mPrefs.getBoolean("useG722p1", true);
      boolean useG729 =  GlobalStorage.mPrefs.getBoolean("useG729", true);
      boolean useAMRNB =  GlobalStorage.mPrefs.getBoolean("useAMRNB", true);
      boolean useAMRWB =  GlobalStorage.mPrefs.getBoolean("useAMRWB", true);
      // Read as a string with default "0" and sent without parsing.
      String  sysDelay =  GlobalStorage.mPrefs.getString("SystemDelay", "0");
      
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio, "", "bUseG722", (useG722? "1": "0"));
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio, "", "bUseG722p1", (useG722p1? "1": "0"));
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio, "", "bUseG729", (useG729? "1": "0"));
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio, "", "bUseAMRNB", (useAMRNB? "1": "0"));
      // sAudSysDelay is the only parameter here written with admin permission; all the others use
      // developer permission.
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeAdmin,     RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio, "", "sAudSysDelay", ("" + sysDelay));
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio, "", "bUseAMRWB", (useAMRWB? "1": "0"));
      
      // Setup the DTMF behavior
      // -----------------------
      String dtmfMode =  GlobalStorage.mPrefs.getString("dtmfMode", "0");
      // Hearing DTMF defaults to off, while the DTMF mode string is passed to the SDK unchanged.
      boolean hearDtmf =  GlobalStorage.mPrefs.getBoolean("hearDtmf", false);
      
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio, "", "eDtmfMode", dtmfMode);
      // bHearDtmf goes to the preferences group, unlike eDtmfMode above, which goes to the audio
      // group.
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypePreferences, "", "bHearDtmf", (hearDtmf? "1": "0"));

      
      // BFCP - enable Binary Floor Control Protocol
      // -------------------------------------------
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypePreferences, "", "bfcpEnabled", (GlobalStorage.mPrefs.getBoolean("bfcpEnabled", true)? "1": "0"));
      
      // Select the Video codecs
      // -----------------------
      boolean useh263 = GlobalStorage.mPrefs.getBoolean("useH263", true);
      // Both video codecs default to enabled, in the same way as the audio codecs.
      boolean useh264 = GlobalStorage.mPrefs.getBoolean("useH264", true);
      
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo, "", "bUseH263", (useh263? "1": "0"));
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo, "", "bUseH264", (useh264? "1": "0"));
      
      // Configure Video FIR messaging
      // -----------------------------
      boolean vfuSignaling   = GlobalStorage.mPrefs.getBoolean("bForceVfuInSignaling", false);
      // Both VFU-forcing options default to off.
      boolean vfuMediaChannel =  GlobalStorage.mPrefs.getBoolean("bForceVfuInMediaChannel", false);
      
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo, "", "bForceVfuInSignaling",(vfuSignaling? "1": "0"));
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo, "", "bForceVfuInMediaChannel",(vfuMediaChannel? "1": "0"));
      // The bandwidth limit comes from mStorage rather than from the preferences, and is converted
      // to text by concatenation.
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo, "", "maxTotalBandwidth", ("" + mStorage.getMaxTotalBandwidth()));      
      
      // Setup the Video parameters
      // --------------------------
      value =  GlobalStorage.mPrefs.getString("videoMode", "1");
      // The video mode defaults to "1" and is sent without validation.
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo, "", "videoMode", value);

      // The FEC setting defaults to the text "AUTO" and is sent as-is.
      value =  GlobalStorage.mPrefs.getString("eFecSupport", "AUTO");
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo, "", "eFecSupport", value);
      
      boolean enableNetSense = GlobalStorage.mPrefs.getBoolean("bEnableNetSense", false);
      // NetSense, video itself, stopping incoming video on minimum bitrate, and the bandwidth scan
      // each map one boolean preference to "1" or "0".
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo, "", "bEnableNetSense", (enableNetSense? "1": "0"));
      
      boolean enableVideo = GlobalStorage.mPrefs.getBoolean("useVideo", true);
      // Video is enabled by default, because the useVideo preference defaults to true.
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo, "", "bEnableVideo", (enableVideo? "1": "0"));
      
      boolean bStopIncomingVideoOnMinBitrate = GlobalStorage.mPrefs.getBoolean("bStopIncomingVideoOnMinBitrate", false);
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo, "", "bStopIncomingVideoOnMinBitrate", (bStopIncomingVideoOnMinBitrate? "1": "0"));
      
      boolean bPerformBwScan = GlobalStorage.mPrefs.getBoolean("bPerformBwScan", false);
      // The bandwidth scan defaults to off.
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo, "", "bPerformBwScan", (bPerformBwScan? "1": "0"));
            
      // Allows to use specific identity configuration
      // ---------------------------------------------
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity, "Identity-Sip", "identityUsername", "" + mStorage.getUsername());
      
      // Encryption type
      // ---------------  
      boolean useSSL = mStorage.getUseSecureTransport();
      
      // The transport type is written only when secure transport is off. With secure transport on,
      // sip_transportType keeps whatever value the SDK already holds.
      if (!useSSL) {
          value =  GlobalStorage.mPrefs.getString("sip_transportType", "UDP");
          setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity, "Identity-Sip", "sip_transportType", value);
      }
      // The TLS register mode mirrors the same useSSL flag as "1" or "0".
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity, "Identity-Sip", "sip_tlsRegisterMode", (useSSL? "1": "0")); 
      
      // Configure the registrar and port
      // --------------------------------
      String aServer = mStorage.getRegistrarAddress();
      // The port may be 0 when updateConfig derived it from mismatched private and public ports.
      String aPort = String.valueOf(mStorage.getRegistrarPort());
      
      // Concatenating with "" turns a null username or password into the text "null".
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity, "Identity-Sip", "usernameForAuth", ("" + mStorage.getUsernameAuth()));
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity, "Identity-Sip", "passwordForAuth", ("" + mStorage.getPassword()));  
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity, "Identity-Sip", "sip_RegistrarAddress", aServer);
      // The same port value goes under either the TLS key or the plain registrar key, depending on
      // useSSL.
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity, "Identity-Sip", (useSSL? "sip_registrarTlsPort": "sip_registrarPort"), aPort);
      
      // Outbound proxy
      // --------------
      String aProxyServer = "";
      // When the proxy is disabled, an empty address and port "0" are written, so turning the
      // proxy off replaces any previously set proxy.
      String aProxyPort = "0";
      boolean useProxyServer =  GlobalStorage.mPrefs.getBoolean("sip_useOutboundProxy", false);
      if (useProxyServer) {
          // Load outbound proxy settings from mStorage object
          aProxyServer = mStorage.getOutboundProxyName();
          // The proxy port comes from mStorage; updateConfig never sets it from the toolkit
          // settings.
          aProxyPort = String.valueOf(mStorage.getOutboundProxyPort());
      } 
      Log.d(TAG, "updateConfig: bUseOutboundProxy=" + useProxyServer + " proxy: " + aProxyServer + ":" + aProxyPort);
      
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity, "Identity-Sip", "sip_outboundProxyAddress", aProxyServer);
      setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity, "Identity-Sip", "sip_outBoundProxyPort", aProxyPort);
      
      // STUN server configuration
      // -------------------------      
        String stunServer = "";
        // STUN follows the proxy pattern: when it is disabled, empty values and port "0" are
        // written to the SDK.
        String stunPort = "0";
        String stunUsername = "";
        String stunPassword = "";
        boolean useStun =  GlobalStorage.mPrefs.getBoolean("sip_useStun", false);
        if (useStun) {
            stunServer = mStorage.getStunServerAddress();
            stunPort = String.valueOf(mStorage.getStunServerPort());
            stunUsername = mStorage.getStunUsername();
            stunPassword = mStorage.getStunPassword();
            // The STUN password is not included in either log line, only the server, port and
            // username.
            Log.d(TAG, "STUN server: " + stunServer + ":" + stunPort + ", username: <" + stunUsername + ">");
        } 
        Log.d(TAG, "updateConfig: bUseSTUN=" + useStun + " STUN server: " + stunServer + ":" + stunPort + ", username: <" + stunUsername + ">");
                  
        setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal, "", "sip_stunServerAddress", stunServer);
        setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal, "", "sip_stunServerPort", stunPort);
        setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal, "", "sip_stunUserName", stunUsername);
        setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal, "", "sip_stunPassword", stunPassword);

        // ICE configuration
        // -----------------                             
        String turnServer = mStorage.getTurnServerAddress();
        // The TURN values are read from mStorage even when TURN is disabled.
        String turnUsername = mStorage.getTurnUsername();
        String turnPassword = mStorage.getTurnPassword();                      
        boolean useTurn =  GlobalStorage.mPrefs.getBoolean("sip_useTurn", false);
        boolean bUseICE =  GlobalStorage.mPrefs.getBoolean("sip_iceEnabled", false);
        // Both ICE flags are always written, whatever the TURN settings are.
        boolean bForceICE =  GlobalStorage.mPrefs.getBoolean("sip_forceIce", false);

        Log.d(TAG, "updateConfig: bUseICE=" + bUseICE + " bForceICE=" + bForceICE + " TURN server: " + turnServer + ", username: <" + turnUsername + ">");
        
        setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal, "", "sip_iceEnabled", (bUseICE? "1": "0"));
        setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal, "", "sip_forceIce", (bForceICE? "1": "0"));
        if ( useTurn && !(turnServer.contentEquals("0.0.0.0")) ) {
            setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal, "", "sip_iceTurnServerAddress", turnServer);
            setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal, "", "sip_iceTurnServerUserName", turnUsername);
            setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal, "", "sip_iceTurnServerPassword", turnPassword);
        }
    }
    
    /**
     * Returns the new call's id on success, or null if initialising or dialling fails. Unlike
     * incoming calls, the outgoing call is added to mCalls directly on the calling thread.
     */
    public String makeCall(final String calleeNumber) {
        Log.d(TAG, "makeCall " + calleeNumber);
        
        // Create the call 
        // ---------------
        RvTkVoipCall call = new RvTkVoipCall(mTk, calleeNumber);
        
        // Invoke the call
        // ---------------        
        if (!call.initialize())
            return null;

        // A dial failure terminates the call before returning null; an initialise failure returns
        // null without calling terminate().
        if (!call.dial()) {
            call.terminate();
            return null;
        }

        // Turn the call into a managed call
        // ---------------------------------
        mCalls.put(call.getCallId(), call);
        // The returned id is the same key the call is stored under, so getCall and removeCall
        // accept it.
        return call.getCallId();
     }
    
}
