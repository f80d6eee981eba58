/*
 * Keeps the app's SIP, STUN/TURN and service settings in one private SharedPreferences file, and
 * holds process-wide flags and window configs in static fields. init must run first: it loads the
 * static mPrefs once per process, so every instance reads and writes the same file, and on that
 * first load it marks the service state STARTED. Getters fall back to a default when a key is
 * absent, and preference writes use a synchronous commit. Ports and bandwidth are stored
 * inconsistently: some as ints, others as strings parsed on read.
 */
package com.calmelio.beehd.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.calmelio.beehd.defs.RvV2oipClientWindowConfig;
import com.calmelio.beehd.defs.RvV2oipCompileTimeCondition;

import java.text.SimpleDateFormat;

public class GlobalStorage{
    public final static boolean bEnableRoot = false;

    public static RvV2oipCompileTimeCondition sCompileTimeCondition;
	/**
	 * Replaced by every init call; getAppVersion later uses it to look up the package.
	 */
	private static Context mContext = null;
	private static ScsLog Log = new ScsLog(GlobalStorage.class);
	// Default preference values
	private final String LOG_TAG = GlobalStorage.class.getName();
	private final String LOCAL_IP_KEY = "local ip";
	private final String LOCAL_IP_DEFAULT = "0.0.0.0";
	private final String SERVICE_STATE_KEY = "service key";
	public final String MAX_TOTAL_BANDWIDTH = "1024000";
	public final int REGISTRAR_PORT_DEFAULT = 5060;
	public final int OUTBOUND_PROXY_PORT_DEFAULT = 5060;
	public final String AUTH_USERNAME_DEFAULT = "user1";
	public final String AUTH_PASSWORD_DEFAULT = "";
	public final String STUN_PORT_DEFAULT = "3478";
	public final String STUN_USERNAME_DEFAULT = "";
	public final String STUN_PASSWORD_DEFAULT = "";
	public final String TURN_USERNAME_DEFAULT = "";
	public final String TURN_PASSWORD_DEFAULT = "";
	public static final int SERVICE_STATE_FAILED = -1;
	public static final int SERVICE_STATE_STARTED = 0;
	public static final int SERVICE_STATE_RUNNING = 1;
	public static final int SERVICE_STATE_STOPPED = 2;
	public final String PREF_FILE_NAME = "Preferences.pref"; // Preferences File Name
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // ISO 8601
		
	/**
	 * Static and loaded only while null, so a later init with another Context keeps the first
	 * preference file.
	 */
	public static SharedPreferences mPrefs = null;
	/**
	 * Process-wide status flags with no accessors; any code may read or write them directly.
	 */
	public static boolean bRegisteredToSip = false;
	public static boolean bSipError = false;
	public static boolean bVideoActUseVideo = true; // if true video activity will use video, if false it will be voice-only
	
	private static boolean bFirstInit = true;

	public static String strLastInCallerName = null;
	public static boolean bGotRoot = false;
	public static boolean bConfigurationChanged = false;
	
	/**
	 * Shared static window configs for remote and preview views, created once at class load.
	 */
	public static RvV2oipClientWindowConfig remoteWindowConfig = new RvV2oipClientWindowConfig();
	public static RvV2oipClientWindowConfig previewWindowConfig = new RvV2oipClientWindowConfig();	

	public int init(Context context)
	{
		mContext = context;
		if(mPrefs == null) {
			// Mode 0 is MODE_PRIVATE.
			mPrefs = mContext.getSharedPreferences(PREF_FILE_NAME, 0);
			bRegisteredToSip = false;
			if (bFirstInit){
				// Needs mPrefs set just above, because setServiceState does nothing while it is
				// null.
				setServiceState(SERVICE_STATE_STARTED);	// not registered to SIP yet
				bFirstInit = false;
			}
		}
		
		// Gives getUsername its fallback; until init runs, that fallback is null.
		if (defaultUserName == null){
			defaultUserName = "user";
		}
		return 0;
	}
	 
	public int getMaxTotalBandwidth()
	{
	    // Bandwidth is stored as text and parsed, so the default "1024000" yields 1024000 and a
	    // non-numeric value throws NumberFormatException.
	    return Integer.parseInt(mPrefs.getString("maxTotalBandwidth", MAX_TOTAL_BANDWIDTH));
	}
	public boolean getUseSecureTransport()
	{
		// Only the exact, case-sensitive value "TLS" returns true; a missing key falls back to
		// "UDP" and returns false.
		return mPrefs.getString("sip_transportType", "UDP").contentEquals("TLS") ? true : false;
	}
	
	
	public void setUseSecureTransport()
	{
		mPrefs.edit().putString("sip_transportType","TLS").commit();
	}

	public String getRegistrarAddress()
	{
		return new String(mPrefs.getString("sip_registrarIpDomain", LOCAL_IP_DEFAULT));
	}
	
	public void setRegistrarAddress(String value)
	{
		mPrefs.edit().putString("sip_registrarIpDomain",value).commit();
	}
	
	public int getRegistrarPort()
	{
		// The registrar port is stored as an int, unlike the STUN port; a value saved under this
		// key as another type makes getInt throw ClassCastException.
		return mPrefs.getInt("sip_registrarPort", REGISTRAR_PORT_DEFAULT);
	}
	
	public void setRegistrarPort(int RegPort)
	{
		mPrefs.edit().putInt("sip_registrarPort", RegPort).commit();
	}
	
	public String getOutboundProxyName()
	{
		return mPrefs.getString("sip_outboundProxyAddress", LOCAL_IP_DEFAULT);
	}

	public void setOutboundProxyName(String outboundProxyName)
	{
		mPrefs.edit().putString("sip_outboundProxyAddress", outboundProxyName).commit();
	}

	public int getOutboundProxyPort()
	{
		return mPrefs.getInt("sip_outboundProxyPort", OUTBOUND_PROXY_PORT_DEFAULT);
	}

	public void setOutboundProxyPort(int outboundProxyPort)
	{
		mPrefs.edit().putInt("sip_outboundProxyPort", outboundProxyPort).commit();
	}

	private static String defaultUserName = null;
	public String getUsername()
	{
		return mPrefs.getString("sip_username", defaultUserName);
	}

	public void setUsername(String username)
	{
		mPrefs.edit().putString("sip_username", username).commit();
	}

	public String getUsernameAuth()
	{
		return mPrefs.getString("sip_usernameAuth", AUTH_USERNAME_DEFAULT);
	}
	
	public void setUsernameAuth(String usernameAuth)
	{
		mPrefs.edit().putString("sip_usernameAuth", usernameAuth).commit();
	}

	public String getPassword()
	{
		return mPrefs.getString("sip_password", AUTH_PASSWORD_DEFAULT);
	}

	public void setPassword(String password)
	{
		mPrefs.edit().putString("sip_password", password).commit();
	}

	public String getStunServerAddress()
	{
		return mPrefs.getString("sip_stunServerAddress", LOCAL_IP_DEFAULT);
	}
	
	public int getStunServerPort()
	{
		// The STUN port is kept as a string, so the default "3478" parses to 3478.
		return Integer.parseInt(mPrefs.getString("sip_stunServerPort", STUN_PORT_DEFAULT));
	}
	
	public String getStunUsername()
	{
		return mPrefs.getString("sip_stunUsername", STUN_USERNAME_DEFAULT);
	}

	public String getStunPassword()
	{
		return new String(mPrefs.getString("sip_stunPassword", STUN_PASSWORD_DEFAULT));
	}

	public String getTurnServerAddress()
	{
		return mPrefs.getString("sip_iceTurnServerAddress", LOCAL_IP_DEFAULT);
	}
	
	public String getTurnUsername()
	{
		return mPrefs.getString("sip_iceTurnServerUserName", TURN_USERNAME_DEFAULT);
	}

	public String getTurnPassword()
	{
		return new String(mPrefs.getString("sip_iceTurnServerPassword", TURN_PASSWORD_DEFAULT));
	}
	
	public int getServiceState() 
	{
		// A missing state reads as STARTED.
		return mPrefs.getInt(SERVICE_STATE_KEY, SERVICE_STATE_STARTED);
	}
	
	public static String getStateName(int state)
	{
		switch (state)
		{
		case SERVICE_STATE_FAILED:
			return "FAILED";
		case SERVICE_STATE_STARTED:
			return "STARTED";
		case SERVICE_STATE_RUNNING:
			return "RUNNING";
		case SERVICE_STATE_STOPPED:
			return "STOPPED";
		}
		
		// Unknown codes come back as their decimal text, e.g. 7 gives "7".
		return ("" + state);
	}
	
	public void setServiceState(int state)
	{
		if(mPrefs != null)
		{
			// Logs the transition, e.g. "setServiceState STARTED -> RUNNING" when moving from 0 to
			// 1.
			Log.d(LOG_TAG, "setServiceState " + getStateName(getServiceState()) + " -> " + getStateName(state));
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt(SERVICE_STATE_KEY, state);
			editor.commit();
		}
	}	
	
	public String getLocalIp() 
	{
		return new String(mPrefs.getString(LOCAL_IP_KEY, LOCAL_IP_DEFAULT));
	}

	public void setLocalIp(String ip) 
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(LOCAL_IP_KEY, ip);
		editor.commit();
	}
	
	public boolean getFirstRun(){
		// Read, then cleared: true only on the first call ever for this preference file, since the
		// committed false persists across restarts.
		boolean bFirstRun = mPrefs.getBoolean("firstRun", true);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("firstRun", false);
		editor.commit();
		
		return bFirstRun;
	}
	
	public String getAppVersion()
	{
		String version = "";
		
		try {
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName; 
	    }
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A package that is not found yields "unknown" instead of failing.
			version = "unknown";
		}

        // Reads the static sCompileTimeCondition, which this class never assigns, so it must be
        // set before this call. When software video is on, "-sw" is appended.
        if (sCompileTimeCondition.mbSoftwareVideo)
            version += "-sw";

		return version;
	}
	
	private static boolean bVideoTestMode = false;
	/**
	 * A static test-mode flag kept out of preferences, so it is back to false in a new process.
	 */
	public static void setVideoTestMode (boolean bInVideoTestMode){
		bVideoTestMode = bInVideoTestMode;
	}
	
	public static boolean getVideoTestMode (){
		return bVideoTestMode;
	}
}
