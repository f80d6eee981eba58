/*
 * Runs as a sticky foreground Android service that manages the client's connection to the server.
 * It first fetches the user's IM account over REST, sometimes as two parallel requests on
 * different ports or REST paths. It then opens the XMPP connection with that account and steps
 * through ConnectionState until the MyBuddy peer reports online. One InsomniousTimer serves as
 * both the reconnect back-off and the three-minute setup watchdog, and timer expiries,
 * connectivity broadcasts and the primary-server-up event all feed the same state machine. Most
 * public methods forward to the IM bot chat session, roster, chat, file-transfer or REST component
 * and return SCS_INVALID_STATE or SCS_NOT_AVAILABLE while that component is null. Events leave as
 * package-scoped broadcasts from the announce methods, and LocalBinder exposes the API to bound
 * clients.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.ConferenceManager.ConferenceActionSource;
import com.jaltatia.ScsCommander.DirectoryManager.DirectoryDeltasListener;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.LocalPresenceManager.LocalPresenceManager;
import com.jaltatia.ScsCommander.MobileTwinningManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.im.ChatParticipant;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ApplicationKillableService;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.CallUserResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ResponseTrackerOwner;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.SetCallFacilityNumberResponseTracker;
import com.jaltatia.ScsCommander.smack.DNSUtil;
import com.jaltatia.ScsCommander.smack.XMPPConnection;
import com.jaltatia.ScsCommander.tools.ScsJidStringUtils;
import com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManagerIf;
import com.jaltatia.ScsCommander.ui.notifications.StatusBarNotificationUpdater;
import com.jaltatia.ScsCommander.utils.AsyncContactImageAndNameLoader;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;
import com.jaltatia.ScsCommander.utils.CountingWifiLock;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import com.jaltatia.ScsCommander.utils.RestCommandUtil;
import com.jaltatia.ScsCommander.utils.ToStringHelper;
import com.jaltatia.ScsCommander.voip.VoipManager;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.Provider;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.acra.ErrorReporter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.renratro.commons.paucparser.messages.NotifyVoicemailMessageStatusChanged;
import org.renratro.commons.paucparser.messages.complextypes.LogLevel;
import org.renratro.commons.paucparser.messages.complextypes.VoicemailFolderType;

/**
 * This class is the main back end service, responsible to handle all the connection to XMPP server.
 */

public class ScsAgentService extends ApplicationKillableService implements MyBuddyTracker.MyBuddyTrackerOwner
{
	/**
	 * Pairs one im-info reply with the port it came from, so that the two parallel replies can be
	 * stored in a map and compared once both have arrived.
	 */
	class ImInfoResult
	{
		private ScsResult mResult;
		private ScsUserImInfo mImInfo;
		private int mPort;

		public ScsResult getResult()
		{
			return mResult;
		}

		public ScsUserImInfo getImInfo()
		{
			return mImInfo;
		}

		public int getPort()
		{
			return mPort;
		}

		public ImInfoResult(final ScsResult result, final ScsUserImInfo imInfo, final int port)
		{
			mResult = result;
			mImInfo = imInfo;
			mPort = port;
		}

		/**
		 * Only the result code and the port go into the text; the IM info object itself is left
		 * out of the log line.
		 */
		@Override
		public String toString()
		{
			String ret = "ScsResult = " + mResult;
			ret += "      Port  = " + mPort;
			return ret;
		}
	}


	private static ScsLog Log = new ScsLog(ScsAgentService.class);

	/**
	 * Format of the connect and disconnect timestamps kept in shared preferences. SimpleDateFormat
	 * holds mutable parse state, so every parse and format below synchronizes on this one shared
	 * instance.
	 */
	private static SimpleDateFormat sFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	/**
	 * Wake-lock hold interval, in milliseconds, passed to InsomniousTimer only when the reconnect
	 * timer is armed; the progress timer is armed without it.
	 */
	private final static int HOLD_WAKE_LOCK_INTERVAL_IN_MSECS = 50;
	/**
	 * Timer intent actions. onReceiveBroadcastIntent compares against the same literal strings
	 * rather than these constants, so a change here must be repeated there.
	 */
	private final static String RECONNECT_TIMER_INTENT = "com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.ReconTimerIntent";
	private final static String CONNECTION_PROGRESS_TIMER_INTENT = "com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.ConProgTimerIntent";
	/**
	 * Preference keys. The methods below mostly use the same literal strings ("discTimestamp",
	 * "connTimestamp", "connCounter", "callFacility", "callFacilityCustom") directly, so renaming
	 * a constant alone does not move the stored data.
	 */
	private final static String XMPP_DISCONNECTED_TIMESTAMP_PREF = "discTimestamp";
	private final static String XMPP_CONNECTED_TIMESTAMP_PREF = "connTimestamp";
	private final static String XMPP_CONNECTION_COUNTER_PREF = "connCounter";
	private final static String CALL_FACILITY_PREF = "callFacility";
	private final static String CALL_FACILITY_CUSTOM_NAME_OR_NUMBER_PREF = "callFacilityCustom";
	public static final String CONNECT_ERROR_MESSAGE = "ConnectErrorMessage";
	// user credentials:
	private String mUserName;
	private String mPassword;
	/**
	 * Replaced by the secondary server while resiliency is SECONDARY and reset to the user-entered
	 * name otherwise. doConnect overwrites the name, user, password and port from ScsCommander on
	 * every attempt.
	 */
	private String mServerName;
	private int mServerPort;
	private boolean mValidateCerts;

	/**
	 * Built for each XMPP attempt in proceedWithXmppConnection and not cleared by doDisconnect, so
	 * the JID and domain getters keep answering from the last configuration after a disconnect.
	 */
	private XmppConnectionConfig mXmppConfig;
	private XmppFileTransferManager mXmppFileTransferManager;
	private XmppChatManager mChatManager;
	/**
	 * Runs the im-info REST request for the current attempt. doConnect creates a new one each
	 * time, and doDisconnect finishes it if it is still running and drops the reference.
	 */
	private ScsUserImInfoRetriever mUserImInfoRetriever;

	/*
	 * 8443 port Support
	 */
	private ScsUserImInfoRetriever mUserImInfoRetriever8443;
	private ScsUserContactInfoRetriever mUserContactInfoRetriever;
	/**
	 * REST client dedicated to the parallel request on port 8443. It is rebuilt on each parallel
	 * attempt and set to null when the 8443 reply reaches onConcurrentImInfoResponse.
	 */
	private RestClient mRestClient8443;
	private ScsUserImInfo mLastGoodUserImInfo; // cached user IM info received from the last successful connect attempt
	/**
	 * Optional number transform used by makeCall and the conference methods when the caller asks
	 * for resolution; while it is null, names and numbers go out unchanged.
	 */
	private DialPlanProvider mDialPlanProvider;

	/**
	 * Exists only between onXmppEstablished and doDisconnect. The many forwarding methods test it
	 * for null, which is how they return SCS_INVALID_STATE before connection or after teardown.
	 */
	private ImBotChatSession mImBotChatSession;
	private MyBuddyTracker mMyBuddyTracker;
	/**
	 * Last full address list, IPv4 and IPv6. A difference from the newly read list makes
	 * queryNetworkConnectivity refresh the DNS servers.
	 */
	private List<String> mLocalIpAddresses;

	/**
	 * Guards that let this service hold at most one acquisition of the counting wake and Wi-Fi
	 * locks; the lock helpers test and set them under the object monitor.
	 */
	private boolean mIsHoldingWakeLock;
	private boolean mIsHoldingWifiLock;
	/**
	 * Set by initialize and cleared by terminate, so that each of them does its work once per
	 * service cycle.
	 */
	private boolean mIsInitialized;
	private final IBinder mBinder = new LocalBinder();

	private XmppConnection mXmppConnection = null;

	/**
	 * Main REST client. It is kept across connects and rebuilt only when the
	 * certificate-validation option changes or the security provider finishes installing.
	 */
	private RestClient mRestClient = null;

	private RosterManager mRosterManager;
	/**
	 * Current step of the connection state machine. It is written only through setConnectionState,
	 * which also starts and stops the setup watchdog.
	 */
	private ConnectionState mConnectionState = ConnectionState.IDLE;
	/**
	 * Back-off memory: the number of consecutive failed attempts and the last delay used.
	 * calculateReconnectTimeout doubles from mCurrentTimeoutMsec, and resetFailedConnectionCounter
	 * restarts the sequence at one second.
	 */
	private int mFailedConnectCounter = 0;
	private long mCurrentTimeoutMsec = 0;
	/**
	 * One timer instance backs both the reconnect delay and the setup watchdog. Both disarm
	 * helpers call the same disarmTimer, so disarming one of them also stops the other.
	 */
	private InsomniousTimer mTimer;
	/**
	 * Counts setup-watchdog expiries since initialize. Reaching ABNORMAL_DISCONNECT_THRESHOLD only
	 * produces an error log, and reconnects keep happening past it.
	 */
	private int mAbnormalConnectCounter = 0;

	//monitored connectivity state
	private NetworkInfo.State mActiveNetState = NetworkInfo.State.UNKNOWN;
	/**
	 * The single IPv4 address treated as active. It is kept while it remains among the device's
	 * addresses, and a change in it is read as roaming by handleNetworkConnectivityEvent. Empty
	 * means there is no address, or several candidates and none chosen yet.
	 */
	private String mLocalActiveIpAddress = "";

	/**
	 * Temporary call facility that getCallFacility returns in place of the stored preference until
	 * it is cleared. setConnectionState clears it whenever an XMPP connection attempt starts.
	 */
	private ScsCallFacility mCallFacilityOverride = null;
	// mbServerInstanceIdChanged here always starts as FALSE (reset)
	private boolean mbServerInstanceIdChanged = false;

	/**
	 * ServerInformation from the last MyBuddy-online report. It is passed to
	 * announceXmppOperational and exposed through LocalBinder.getCachedServerInformation.
	 */
	private ServerInformation mServerInformation = null;

	/**
	 * Parallel im-info replies keyed by port, 9443 and 8443. onConcurrentImInfoResponse decides
	 * once two entries exist, and doConnect empties the map at the start of each attempt.
	 */
	private HashMap<Integer, ImInfoResult> imInfoResultData = new HashMap<>(2);
	/**
	 * Same pairing for a user-chosen port, keyed by the REST path of each request instead of by
	 * port. Also emptied by doConnect.
	 */
	private HashMap<String, ImInfoResult> imInfoResultDataUserEnteredPort = new HashMap<>(2);
	/**
	 * PRIMARY while the user-entered server is targeted and SECONDARY after
	 * toggleServerForResiliency moved to the secondary server.
	 */
	private ResiliencyStatus mResiliencyState = ResiliencyStatus.PRIMARY;

	/**
	 * Delivers timer expiries straight into onReceiveBroadcastIntent, the same dispatcher the
	 * broadcast receiver uses, so timer and system events are handled in one place.
	 */
	private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser() {

		@Override
		public void onTimerExpired(Intent intent)
		{
			onReceiveBroadcastIntent(intent);
		}
	};

	/**
	 * Normal path: IDLE, IM_INFO_IN_PROGRESS, XMPP_CONNECTION_IN_PROGRESS,
	 * XMPP_CONNECTION_ESTABLISHED, XMPP_CONNECTION_WAITING_FOR_MYBUDDY,
	 * CONNECTED_OPERATIONAL_STATE. Failures lead to WAIT_FOR_RECONNECT or WAIT_FOR_NETWORK, and
	 * doDisconnect passes through DISCONNECT_REQUESTED back to IDLE. getXmppState maps these
	 * states to the public ScsXmppConnectionState.
	 */
	private enum ConnectionState
	{
		IDLE,
		WAIT_FOR_RECONNECT,
		WAIT_FOR_NETWORK,
		DISCONNECT_REQUESTED,
		IM_INFO_IN_PROGRESS,
		XMPP_CONNECTION_IN_PROGRESS,
		XMPP_CONNECTION_ESTABLISHED,
		XMPP_CONNECTION_WAITING_FOR_MYBUDDY,
		CONNECTED_OPERATIONAL_STATE
	}

	/**
	 * Records which server mServerName currently targets. toggleServerForResiliency flips it, and
	 * the primary-server-up broadcast resets it to PRIMARY.
	 */
	private enum ResiliencyStatus
	{
		PRIMARY,
		SECONDARY
	}

	/**
	 * Back-off bounds in milliseconds: the first retry waits 1 s and the delay doubles up to 64 s.
	 * The 180 s value limits a stuck setup, and the 15-minute value is the minimum wait for errors
	 * the user has to resolve, such as bad credentials or a missing license.
	 */
	private static final int RECONNECT_TIMEOUT_IN_MSECS = 1000;
	private static final int MAXIMUM_RECONNECT_TIMEOUT_MSEC = 64000;
	private static final int MAXIMUM_CONNECTION_SETUP_TIMEOUT = 180000;
	private static final int LONG_RECONNECT_TIMEOUT_IN_MSECS = 15 * 60 * 1000;
	private static final int INFINITE_RECONNECT_TIMEOUT_IN_MSECS = 29;
	/**
	 * Used only for an error log in processAbnormalConnectionSetupTimeout; it does not stop
	 * further reconnects.
	 */
	private static final int ABNORMAL_DISCONNECT_THRESHOLD = 10;

	/**
	 * Acquires the shared CountingWakeLock only if this service does not already hold it. Repeated
	 * doConnect calls therefore leave a single acquisition outstanding, and releaseWakeLock
	 * returns exactly that one.
	 */
	private synchronized void aquireWakeLock()
	{
		final String TAG = "aquireWakeLock";

		if (mIsHoldingWakeLock) return;

		Log.d("ScsCommander", TAG + " " + toString());
		CountingWakeLock.acquire();
		mIsHoldingWakeLock = true;
	}

	/**
	 * Does nothing when no wake lock is held. This lets every exit path of doConnect,
	 * onImInfoResult, scheduleReconnect and onXmppEstablished call it unconditionally.
	 */
	private synchronized void releaseWakeLock()
	{
		final String TAG = "releaseWakeLock";

		if (!mIsHoldingWakeLock) return;

		Log.d("ScsCommander", TAG + " " + toString());
		mIsHoldingWakeLock = false;
		CountingWakeLock.release();
	}

	/**
	 * Taken once in initialize and released only in terminate, so the Wi-Fi lock spans the whole
	 * initialized life of the service rather than a single connect attempt.
	 */
	private synchronized void aquireWifiLock()
	{
		final String TAG = "aquireWifiLock";

		if (mIsHoldingWifiLock) return;

		Log.d("ScsCommander", TAG + " " + toString());
		CountingWifiLock.acquire();
		mIsHoldingWifiLock = true;
	}

	/**
	 * Counterpart of aquireWifiLock. The flag check keeps a second terminate-path call from
	 * releasing the counting lock twice.
	 */
	private synchronized void releaseWifiLock()
	{
		final String TAG = "releaseWifiLock";

		if (!mIsHoldingWifiLock) return;

		Log.d("ScsCommander", TAG + " " + toString());
		mIsHoldingWifiLock = false;
		CountingWifiLock.release();
	}

	/**
	 * Registered in initialize for the connectivity and agent actions and unregistered in
	 * terminate. It hands every intent to onReceiveBroadcastIntent.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onReceiveBroadcastIntent(intent);
		}
	};

	/**
	 * Arms the shared timer with the reconnect action. Its expiry reaches
	 * onReceiveBroadcastIntent, which reconnects only if the state is still WAIT_FOR_RECONNECT.
	 */
	private void armReconnectTimer(long timeoutInMsec)
	{
		final String TAG = "armReconnectTimer";

		Log.d("ScsCommander", TAG + " in ms: " + timeoutInMsec);

		Intent intent = new Intent(RECONNECT_TIMER_INTENT);
		mTimer.armTimer(timeoutInMsec, intent, HOLD_WAKE_LOCK_INTERVAL_IN_MSECS);
	}

	/**
	 * Called both when the reconnect expiry is handled and from cancelReconnect during
	 * doDisconnect.
	 */
	private void disarmReconnectTimer()
	{
		final String TAG = "disarmReconnectTimer";

		Log.d("ScsCommander", TAG);

		mTimer.disarmTimer();
	}

	/**
	 * Called after a reconnect expiry has been handled, to end the wake-lock hold requested by
	 * armReconnectTimer.
	 */
	private void releaseReconnectTimerWakeLock()
	{
		final String TAG = "releaseReconnectTimerWakeLock";
		Log.d("ScsCommander", TAG);

		mTimer.releaseTimerWakeLock();
	}

	/**
	 * Setup watchdog: setConnectionState arms it for 180 s on entering IM_INFO_IN_PROGRESS, and
	 * its expiry runs processAbnormalConnectionSetupTimeout.
	 */
	private void armProgressTimer(long timeoutInMsec)
	{
		final String TAG = "armProgressTimer";
		Log.d("ScsCommander", TAG + " in ms: " + timeoutInMsec);

		Intent intent = new Intent(CONNECTION_PROGRESS_TIMER_INTENT);
		mTimer.armTimer(timeoutInMsec, intent);
	}

	/**
	 * Called when the state enters XMPP_CONNECTION_IN_PROGRESS, which ends the watchdog once the
	 * im-info step is over.
	 */
	private void disarmProgressTimer()
	{
		final String TAG = "disarmProgressTimer";
		Log.d("ScsCommander", TAG);

		mTimer.disarmTimer();
	}

	/**
	 * Retry with a one-second floor, used after a working or half-built connection is lost; the
	 * actual delay still follows the doubling back-off.
	 */
	private void scheduleReconnect()
	{
		long minTimeout = RECONNECT_TIMEOUT_IN_MSECS;
		scheduleReconnect(minTimeout);
	}

	// Doubles the previous timeout on each failed attempt, capped at the maximum, but never below minTimeout
	private long calculateReconnectTimeout(long minTimeout)
	{
		final String TAG = "calculateReconnectTimeout";
		long timeout;

		// Worked sequence after a reset with a 1000 ms floor: 1000, 2000, 4000, 8000, 16000,
		// 32000, 64000, then 64000 every time after that. A larger floor wins even above the cap:
		// a 900000 ms floor returns 900000 and stores it, and the next doubling of that value is
		// capped back to 64000.
		if (mFailedConnectCounter == 0) {
			timeout = RECONNECT_TIMEOUT_IN_MSECS;
		}
		else {
			timeout = 2 * mCurrentTimeoutMsec;
		}

		if (mFailedConnectCounter > 0 && timeout > MAXIMUM_RECONNECT_TIMEOUT_MSEC) {
			timeout = MAXIMUM_RECONNECT_TIMEOUT_MSEC;
		}

		if (minTimeout > timeout) {
			timeout = minTimeout;
		}

		Log.d("ScsCommander", TAG + " init: " + minTimeout + " cntr: " + mFailedConnectCounter + " tout: " + timeout);

		// Kept as the base for the next doubling. The counter treats this attempt as failed until
		// resetFailedConnectionCounter runs on establishment, a network change or an explicit
		// disconnect.
		mCurrentTimeoutMsec = timeout;
		mFailedConnectCounter++;

		return timeout;
	}

	/**
	 * Sets WAIT_FOR_RECONNECT, which the expiry handler requires before it reconnects, then arms
	 * the back-off delay, and finally releases the connect wake lock so the device may sleep
	 * through the wait.
	 */
	private void scheduleReconnect(long minTimeout)
	{
		setConnectionState(ConnectionState.WAIT_FOR_RECONNECT);

		long actualTimeout = calculateReconnectTimeout(minTimeout);

		armReconnectTimer(actualTimeout);

		releaseWakeLock();
	}

	/**
	 * Used by doDisconnect. Because the timer is shared, this also stops a running setup watchdog.
	 */
	private void cancelReconnect()
	{
		disarmReconnectTimer();
	}

	/**
	 * Each bind returns a new LocalBinder; every one of them calls into this same service
	 * instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder();
	}

	/**
	 * Status texts and the error code shown to clients. The disconnected pair is reset to null and
	 * SCS_OK at each doConnect and on connection, and set again on each failure path.
	 */
	private String mXmppOperationalStatusString;
	private Date mXmppOperationalTimestamp;
	private String mXmppConnectedStatusString;
	private String mXmppDisconnectedStatusString;
	private ScsResult mXmppDisconnectedErrorCode;

	/**
	 * Read from shared preferences, so the value survives service restarts. It is null when never
	 * stored, or after a connection cleared it.
	 */
	public Date getXmppDisconnectedTimestamp()
	{
		return getTimestampFromSharedPreference(XMPP_DISCONNECTED_TIMESTAMP_PREF);
	}

	public String getXmppDisconnectedStatusString()
	{
		return mXmppDisconnectedStatusString;
	}

	public ScsResult getXmppDisconnectedErrorCode()
	{
		return mXmppDisconnectedErrorCode;
	}

	public void setXmppDisconnectedStatusStringAndErrorCode(String statusString, ScsResult errorCode)
	{
		mXmppDisconnectedStatusString = statusString;
		mXmppDisconnectedErrorCode = errorCode;
	}

	/**
	 * Resolves the string resource through the application instance before storing it together
	 * with the code.
	 */
	public void setXmppDisconnectedStatusStringAndErrorCode(int textId, ScsResult errorCode)
	{
		setXmppDisconnectedStatusStringAndErrorCode(ScsCommander.getInstance().getResources().getString(textId), errorCode);
	}

	/**
	 * appendString fills the format argument of the resource text, for example a server name
	 * inside an error message.
	 */
	public void setXmppDisconnectedStatusStringAndErrorCode(int textId, String appendString, ScsResult errorCode)
	{
		setXmppDisconnectedStatusStringAndErrorCode(ScsCommander.getInstance().getResources().getString(textId, appendString), errorCode);
	}

	/**
	 * Saved at a connect only if no value is stored yet and cleared once the connection becomes
	 * operational. It is therefore non-null only during a connected but not yet operational
	 * period.
	 */
	public Date getXmppConnectedTimestamp()
	{
		return getTimestampFromSharedPreference(XMPP_CONNECTED_TIMESTAMP_PREF);
	}

	public String getXmppConnectedStatusString()
	{
		return mXmppConnectedStatusString;
	}

	public void setXmppConnectedStatusString(String statusString)
	{
		mXmppConnectedStatusString = statusString;
	}

	/**
	 * Kept in memory only; it is set when the connection becomes operational and is not cleared by
	 * this class.
	 */
	public Date getXmppOperationalTimestamp()
	{
		return mXmppOperationalTimestamp;
	}

	public String getXmppOperationalStatusString()
	{
		return mXmppOperationalStatusString;
	}

	public void setXmppOperationalStatusString(String statusString)
	{
		mXmppOperationalStatusString = statusString;
	}

	public DialPlanProvider getDialPlanProvider()
	{
		return mDialPlanProvider;
	}

	/**
	 * Installed by clients through LocalBinder. It is applied only when a call or invite asks for
	 * the number to be resolved.
	 */
	public void setDialPlanProvider(DialPlanProvider dialPlanProvider)
	{
		mDialPlanProvider = dialPlanProvider;
	}

	/**
	 * Forwards only while getXmppState reports connected or operational; in any other state
	 * nothing is sent and SCS_INVALID_STATE is returned.
	 */
	public ScsResult publishPresence(XmppPresence xmppPresence, String message, boolean acceptsHunts, UserVCard myOwnVCard)
	{
		if (isConnected()) {
			return mXmppConnection.publishPresence(xmppPresence, message, acceptsHunts, myOwnVCard);
		}

		return ScsResult.SCS_INVALID_STATE;
	}

	/**
	 * Second step of a connect: builds the XMPP configuration from the im-info and starts the
	 * connection. The state change comes first because entering XMPP_CONNECTION_IN_PROGRESS stops
	 * the setup watchdog and clears any call-facility override. onXmppEstablished later moves the
	 * state forward.
	 */
	protected void proceedWithXmppConnection(ScsUserImInfo userImInfo)
	{
		setConnectionState(ConnectionState.XMPP_CONNECTION_IN_PROGRESS);

		mXmppConfig = new XmppConnectionConfig(userImInfo.getJid(), userImInfo.getImPassword(), userImInfo.getMyBuddyJid(), getApplicationContext(), getValidateCerts(), getServerName());

		// When the im-info names the loopback address as XMPP server, the configured server name
		// becomes the outbound proxy, so XMPP is reached through the same host that answered the
		// im-info request.
		if (mXmppConfig.getXmppServer().equals("127.0.0.1")) {
			mXmppConfig.setXmppOutboundProxy(getServerName());
			final String TAG = "proceedWithXmppConnection";
			Log.d("ScsCommander", TAG + " adding XMPP proxy " + getServerName());
		}

		mXmppConnection = new XmppConnection(this);
		mXmppConnection.connect(mXmppConfig);
	}

	/**
	 * Decides what follows an im-info reply. A success with a JID proceeds to XMPP, and a success
	 * without one waits 15 minutes. Known errors choose a message and a delay. Any other error
	 * toggles server or port and, when an earlier good im-info is cached, connects with it anyway.
	 * Replies that arrive outside IM_INFO_IN_PROGRESS are dropped.
	 */
	protected synchronized void onImInfoResult(ScsResult errorCode, ScsUserImInfo userImInfo)
	{
		final String TAG = "onImInfoResult";

		Log.d("ScsCommander", TAG + " " + errorCode);

		// A reply that arrives outside the expected state is ignored, but the wake lock taken by
		// doConnect is still released.
		if (!getConnectionState().equals(ConnectionState.IM_INFO_IN_PROGRESS)) {
			releaseWakeLock();
			Log.w("ScsCommander", TAG + " received IM info not in IM_INFO_IN_PROGRESS state " + getConnectionState().toString());
			return;
		}

		if (errorCode == ScsResult.SCS_OK && userImInfo != null) {

			String statusMessage;

			Log.d("ScsCommander", TAG + " XMPP domain: " + userImInfo.getXmppDomain());
			Log.d("ScsCommander", TAG + " jid: " + userImInfo.getJid());
			Log.d("ScsCommander", TAG + " myBuddy: " + userImInfo.getMyBuddyJid());

			// Before proceeding with the connection, we cache this user IM info
			mLastGoodUserImInfo = userImInfo;

			// Notify other components that user IM info is available:
			ScsCommander.getInstance().onUserImInfoObtained(userImInfo);
			announceUserImInfoAvailable();

			// The server can answer OK without a JID. That means the user has no IM account, so
			// the cached info is discarded and no quick retry is made.
			String jid = userImInfo.getJid();
			if (jid == null || jid.length() == 0) {
				Log.w("ScsCommander", TAG + " user has no IM permissions");

				// Reset cached user IM info because the user has no IM permissions:
				mLastGoodUserImInfo = null;

				statusMessage = getString(R.string.no_im_for_user);
				announceXmppConnectFailed(statusMessage);
				Log.w("ScsCommander", "ScsAgentService connect failed - delay retry");

				// Tears down the retrievers and any partial connection and leaves the state IDLE
				// before scheduleReconnect moves it on to WAIT_FOR_RECONNECT.
				doDisconnect();

				statusMessage = getString(R.string.user_no_im_acount);
				setXmppDisconnectedStatusStringAndErrorCode(statusMessage, ScsResult.SCS_INVALID_PARAMS);

				// The 15-minute floor dominates the back-off: calculateReconnectTimeout returns
				// 900000 ms whatever the failure count, because the cap of 64000 is lower.
				long minTimeout = LONG_RECONNECT_TIMEOUT_IN_MSECS;
				scheduleReconnect(minTimeout);
			}
			else {

				// Connects first and then records any secondary server address for a later
				// resiliency switch; a null address leaves the stored secondary unchanged.
				proceedWithXmppConnection(userImInfo);

				Log.d("ScsCommander", TAG + " :: received ImInfo secondary server address in ImInfo is : " + userImInfo.getSecondaryServerAddress());
				Log.d("ScsCommander", TAG + " :: received ImInfo primary server address in ImInfo is : " + userImInfo.getPrimaryServerAddress());
				if (userImInfo.getSecondaryServerAddress() != null) {
					ScsCommander.getInstance().setSecondaryServerNameInSharedPreferences(userImInfo.getSecondaryServerAddress());
				}
			}
		}
		else {
			// Default message for branches that set none of their own, such as SCS_NOT_IMPLEMENTED
			// or an unrecognized error when no cached im-info exists.
			String statusMessage = getString(R.string.connection_error_retrieve_im_account, getServerNameAndPortString());

			long timeout;

			// Credential, license, compatibility and user-not-found errors need the user to act,
			// so they wait at least 15 minutes instead of retrying every second.
			if (errorCode == ScsResult.SCS_UNAUTHORIZED) {
				Log.w("ScsCommander", TAG + " incorrect credentials [401] - connect failed - delay retry");

				timeout = LONG_RECONNECT_TIMEOUT_IN_MSECS;
				Log.w("ScsCommander", TAG + " :: 401 - check in logs if this is resiliency case, This should not come in case of resiliency");
				statusMessage = getString(R.string.user_credentials_invalid, getServerName());
			}
			else if (errorCode == ScsResult.SCS_NO_LICENSE) {

				Log.w("ScsCommander", TAG + " no license - connect failed [666]- delay retry");

				Log.w("ScsCommander", TAG + " :: 666 - check in logs if this is resiliency case, This should not come in case of resiliency");
				timeout = LONG_RECONNECT_TIMEOUT_IN_MSECS;
				statusMessage = getString(R.string.no_license);
			}
			else if (errorCode == ScsResult.SCS_PASSWORD_WAS_RESET) {

				// Besides scheduling a retry, opens the change-password screen in a new task.
				// FLAG_ACTIVITY_SINGLE_TOP keeps a repeated reset from stacking another copy on
				// top of one already shown.
				Log.w("ScsCommander", TAG + " pawword was reset - connect failed - delay retry");

				timeout = INFINITE_RECONNECT_TIMEOUT_IN_MSECS;
				statusMessage = getString(R.string.password_was_reset);

				Intent resetPasswordIntent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_CHANGE_PASSWORD_SCREEN");
				resetPasswordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				resetPasswordIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				resetPasswordIntent.putExtra("IS_PASSWORD_RESET_EXTRA", true);
				ScsCommander.getInstance().startActivity(resetPasswordIntent);
			}
			else if (errorCode == ScsResult.SCS_INVALID_CERTIFICATE || errorCode == ScsResult.SCS_SSL_ERROR) {
				// Both certificate and SSL errors try to install the Play Services security
				// provider. When that install completes, onProviderInstalled rebuilds mRestClient
				// so that the next retry uses the new provider. An SSL error retries after 1 s, a
				// certificate error after 15 minutes.
				Log.w("ScsCommander", TAG + " invalid server certificate - connect failed - delay retry");
				timeout = LONG_RECONNECT_TIMEOUT_IN_MSECS;

				statusMessage = getString(R.string.SCS_INVALID_CERTIFICATE);
				if (errorCode == ScsResult.SCS_SSL_ERROR) {
					timeout = RECONNECT_TIMEOUT_IN_MSECS;
					statusMessage = getString(R.string.operation_failed);
				}

				Log.w("ScsCommander", "onImInfoResult SSLException:::install GmsCoreOpenSsl");
				GmsCoreOpenSslInstaller gmsProviderInstaller = new GmsCoreOpenSslInstaller();
				gmsProviderInstaller.installGmsProvider();
			}
			else if (errorCode == ScsResult.SCS_CLIENT_INCOMPATIBLE) {
				Log.w("ScsCommander", TAG + " client version incompatible - connect failed - delay retry");
				timeout = LONG_RECONNECT_TIMEOUT_IN_MSECS;
				statusMessage = getString(R.string.client_incompatible, getString(R.string.app_android_market_url));
			}
			else if (errorCode == ScsResult.SCS_USER_NOT_FOUND) {

				Log.w("ScsCommander", TAG + " user not found - connect failed - delay retry");

				timeout = LONG_RECONNECT_TIMEOUT_IN_MSECS;
				statusMessage = getString(R.string.user_not_found, getServerName());
			}
			else if (errorCode == ScsResult.SCS_NOT_IMPLEMENTED) {
				Log.w("ScsCommander", TAG + " not implemented - connect failed - delay retry");

				timeout = LONG_RECONNECT_TIMEOUT_IN_MSECS;
			}
			else {
				// Every remaining error, such as unreachable, timeout or unknown host, is treated
				// as a possible server outage. The server or port is switched first, so the next
				// attempt goes to a different endpoint.
				Log.d("ScsCommander", TAG + " : did not matched any of the result codes rc = " + errorCode + ", for server " + getServerName() + " will toggle server now.");

				toggleServerForResiliency(errorCode);

				// Without cached im-info, retry after one second and choose a more specific
				// message for the three network errors.
				if (mLastGoodUserImInfo == null) {
					// Default one second timeout:
					timeout = RECONNECT_TIMEOUT_IN_MSECS;

					// Special errors to handle:
					if (errorCode == ScsResult.SCS_SERVER_UNREACHABLE || errorCode == ScsResult.SCS_REQUEST_TIMEOUT || errorCode == ScsResult.SCS_UNKNOWN_HOST) {
						if (errorCode == ScsResult.SCS_SERVER_UNREACHABLE) {
							Log.w("ScsCommander", TAG + " server unreachable " + getServerNameAndPortString());
							statusMessage = getString(R.string.connection_error_host_unreachable, getServerNameAndPortString());
							timeout = RECONNECT_TIMEOUT_IN_MSECS;
						}
						else if (errorCode == ScsResult.SCS_REQUEST_TIMEOUT) {
							Log.w("ScsCommander", TAG + " request timeout");
							statusMessage = getString(R.string.connection_error_request_timeout, getServerNameAndPortString());
							timeout = RECONNECT_TIMEOUT_IN_MSECS;
						}
						else if (errorCode == ScsResult.SCS_UNKNOWN_HOST) {
							Log.w("ScsCommander", TAG + " host unknown " + getServerName());
							statusMessage = getString(R.string.connection_error_host_unknown, getServerName());
							timeout = RECONNECT_TIMEOUT_IN_MSECS;
						}
					}
				}
				else {
					// Reuse last user IM info:
					userImInfo = mLastGoodUserImInfo;

					// With cached im-info from an earlier success, a REST failure does not stop
					// the login: XMPP is attempted straight away with the cached account. The
					// early return skips the disconnect and retry at the end.
					Log.i("ScsCommander", TAG + " reusing last IMInfo because of rc: " + errorCode);
					Log.d("ScsCommander", TAG + " XMPP domain: " + userImInfo.getXmppDomain());
					Log.d("ScsCommander", TAG + " jid: " + userImInfo.getJid());
					Log.d("ScsCommander", TAG + " myBuddy: " + userImInfo.getMyBuddyJid());

					ScsCommander.getInstance().onUserImInfoObtained(userImInfo);

					// Notify other components that user IM info is available:
					announceUserImInfoAvailable();
					proceedWithXmppConnection(userImInfo);

					Log.d("==== " + TAG + " mLastGoodUserImInfo mFailedConnectCounter = " + mFailedConnectCounter);

					return;
				}
			}

			// Shared failure tail: broadcast the failure, record text and code for the UI, tear
			// down, then retry after the chosen floor.
			announceXmppConnectFailed(statusMessage);

			// Show the actual error:
			setXmppDisconnectedStatusStringAndErrorCode(statusMessage, errorCode);

			doDisconnect();

			scheduleReconnect(timeout);
		}
	}

	
	
	/**
	 * Selects the channel used by changePassword: the IM bot session or the REST client.
	 */
	public enum ChangePasswordMethod
	{
		PAUC_BASED,
		REST_BASED
	}

	/**
	 * Forgets the cached im-info when credentials or server settings change, so a later REST
	 * failure cannot reconnect with an account that belongs to the old settings.
	 */
	public void onScsAgentParametersChanged()
	{
		Log.d("ScsCommander", "onScsAgentParametersChanged");
		
		// reset the last good user IM info
		mLastGoodUserImInfo = null;
	}
	
	
	/**
	 * Picks the target of the next attempt after an unexplained im-info failure. From PRIMARY with
	 * a stored secondary server, it switches mServerName there and marks SECONDARY. From PRIMARY
	 * without one, it stays on the user-entered server and flips the port unless the user fixed
	 * one. From SECONDARY, it returns to the user-entered server. Ports are written to
	 * ScsCommander, and doConnect reads them back.
	 */
	private void toggleServerForResiliency(ScsResult rc) {
		Log.d("ScsCommander", "toggleServerForResiliency : resiliency status is " + getResiliencyStatus().name());
		
		switch( getResiliencyStatus() )
		{
		case PRIMARY:

	    	Log.d("ScsCommander", "toggleServerForResiliency : result codes rc = " +  rc
	 				 + ", for server " + ScsAgentService.this.getServerName() + " this implies that there is a possibility that Primary Server [user entered server - " 
	 				+ ScsCommander.getInstance().getUserEnteredServerName() + " ] went down." 
	 				);
	 		
			String secondaryServer = ScsCommander.getInstance().getSecondaryServerName();
			
			if(isSecondaryServerDetailsAvailable())
			{
    		Log.d("ScsCommander", "toggleServerForResiliency : This is a resilient client, thus, this time setting server name in ScsAgentService to secondary, : " 
   	    				+ secondaryServer	+ " internally it will be treated as xmppProxy" );
    		
    		// Port example: with no user-set port the secondary server is tried on 9443; with a
    		// user-set port, that port is used for both servers.
    		int serverPort= 9443;
    		
    		if ( ScsCommander.getInstance().isUserSpecifiedPortInSettings() )
    		{
    			// user selected port in Settings page.
    			serverPort = ScsCommander.getInstance().getUserEnteredPortFromSharedPreferences();
    			Log.d("ScsCommander", "toggleServerForResiliency :: use user specified port in settings : " + serverPort);
    		}
    		
    		ScsCommander.getInstance().setServerPort(serverPort);
    			    		
		    ScsAgentService.this.setServerName(secondaryServer);
		    
		    // now, change the resiliency status to secondary
		    ScsAgentService.this.setResiliencyStatus(ResiliencyStatus.SECONDARY);
		    Log.d("ScsCommander", "toggleServerForResiliency : we have set the server name in ScsAgentService as - " + ScsAgentService.this.getServerName() + " so that we can try with secondary server." );
			}
			else
			{
    			Log.d("ScsCommander", "toggleServerForResiliency : This is a NOT resilient client, so we would have to try with same server [ " + ScsAgentService.this.getServerName() + " ] again.");
    			Log.w("ScsCommander", "toggleServerForResiliency :::  Don't have secondary server address, thus we will toggle port.");
    			// Only automatically chosen ports are flipped; a port entered by the user is left
    			// untouched.
    			if (! ScsCommander.getInstance().isUserSpecifiedPortInSettings())
    			{
    				// only toggle the port if there hasn't been a port entered by the user. 
    				ScsAgentService.this.togglePort();
    			}
    			ScsAgentService.this.setServerName(ScsCommander.getInstance().getUserEnteredServerName() );    			
    			ScsAgentService.this.setResiliencyStatus(ResiliencyStatus.PRIMARY);
    			break;
			} 				              		
            break;
		case SECONDARY :
    		Log.w("ScsCommander", "toggleServerForResiliency resiliency status is SECONDARY, we will NOT toggle the port to 8444, but try on default ports for windows and linux : ");
    		Log.d("ScsCommander", "toggleServerForResiliency :  result codes rc = " +  rc
    				 + ", for server " + ScsAgentService.this.getServerName() + " and secondary server name is " +
    				 ScsCommander.getInstance().getSecondaryServerName()
    				 + " thus set the server name in ScsAgentService back to " + ScsCommander.getInstance().getUserEnteredServerName());
    		int serverPort= 9443;
    		if ( ScsCommander.getInstance().isUserSpecifiedPortInSettings() )
    		{
    			// user selected port in Settings page.
    			serverPort = ScsCommander.getInstance().getUserEnteredPortFromSharedPreferences();
    			Log.d("ScsCommander", "toggleServerForResiliency SECONDARY :: use user specified port in settings : " + serverPort);
    		}
    		
    		ScsCommander.getInstance().setServerPort(serverPort);
            // Back on PRIMARY, the next failure switches to the secondary again, so repeated
            // failures alternate between the two servers while a secondary is known.
            ScsAgentService.this.setServerName(ScsCommander.getInstance().getUserEnteredServerName());
            ScsAgentService.this.setResiliencyStatus(ResiliencyStatus.PRIMARY);
            
			break;

		}
		
		Log.d("ScsCommander", "toggleServerForResiliency done : resiliency status became " +  getResiliencyStatus().name());
	}
	

	protected synchronized void onContactInfoResult(ScsResult result,
			ScsUserContactInfo userInfo) {
		// deprecated, no longer in use
		Log.w("ScsCommander", "onContactInfoResult IS DEPRECATED " + result);
		
	}

	/**
	 * Null until a contact-info retriever exists; otherwise returns whatever that retriever last
	 * cached.
	 */
	public ScsUserContactInfo getCachedUserContactInformation() {
		if (mUserContactInfoRetriever == null) {
			return null;
		}
		return mUserContactInfoRetriever.getUserContactInfo();
	}

	/**
	 * Null before the first successful im-info, after an empty-JID reply, after a parameter change
	 * and after terminate.
	 */
	public ScsUserImInfo getCachedUserImInformation() {
		if (mLastGoodUserImInfo == null) {
			return null;
		}
		return mLastGoodUserImInfo; 
	}

	/**
	 * Like the other bot-session wrappers below, returns SCS_INVALID_STATE while mImBotChatSession
	 * is null. Otherwise the session's immediate result is returned and the data arrives later
	 * through the listeners tagged with requestId.
	 */
	public ScsResult getDirectoryDeltas(ScsDirectoryType directoryType, int fromRevision, ScsResultListener listener, DirectoryDeltasListener deltasListener, int requestId)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.getDirectoryDeltas(directoryType, fromRevision, listener, deltasListener, requestId);
	}
	
	/**
	 * Requests the personal directory in one go rather than by revision; results arrive through
	 * both listeners.
	 */
	public ScsResult getPersonalDirectory(ScsResultListener listener, DirectoryDeltasListener deltasListener, int requestId)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.getPersonalDirectory(listener, deltasListener, requestId);
	}
	
	/**
	 * Asks for the current revision of one directory, which a caller can later pass to
	 * getDirectoryDeltas as fromRevision.
	 */
	public ScsResult getCurrentDirectoryVersion(ScsDirectoryType directoryType, ScsResultListener listener, int requestId)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.getCurrentDirectoryVersion(directoryType, listener, requestId);
	}
	
		
	/**
	 * Replaces the override only when the new one is non-null and its facility type differs from
	 * the current override; otherwise nothing changes and no event is sent. SCS_OK is returned in
	 * every case. A change in the custom name or number alone, with the same type, is ignored.
	 */
	public ScsResult setCallFacilityOverride(ScsCallFacility callFacilityOverride) {

		if (callFacilityOverride != null  // new one is valid
			&&
				(mCallFacilityOverride == null
				||
				(callFacilityOverride.getCallFacility()  != mCallFacilityOverride.getCallFacility() )//  new one is different than old
				)
			)
		{
			mCallFacilityOverride = callFacilityOverride;
			announceCallFacilityChange(callFacilityOverride);
		}
		
		return ScsResult.SCS_OK;
	}

	/**
	 * After removal, the broadcast carries the facility that now applies, which is the stored user
	 * choice.
	 */
	public ScsResult clearCallFacilityOverride() {
		
		if (mCallFacilityOverride != null)
		{
			mCallFacilityOverride = null;
			announceCallFacilityChange( getCallFacility() );
		}
		
		return ScsResult.SCS_OK;
	}

	/**
	 * Persists the facility type with a synchronous commit, drops any override and announces the
	 * change. The custom name or number is not written here; setCallFacilityNumber stores it.
	 */
	public ScsResult setCallFacility(ScsCallFacility callFacility) {

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(ScsCommander.getInstance()
						.getApplicationContext());
		Editor editor = sharedPrefs.edit();

		String callFacilityString = callFacility.getCallFacility().toString();
		editor.putString("callFacility", callFacilityString);

		editor.commit();
		Log.d("ScsCommander", "new call facility is " + callFacilityString);

		clearCallFacilityOverride(); // for sanity. If we are setting a call
										// facility directly, let's clear any
										// "override" that was set up before.
		announceCallFacilityChange( callFacility );

		return ScsResult.SCS_OK;
	}

	/**
	 * The override, if any, wins over the stored user choice.
	 */
	public ScsCallFacility getCallFacility() {
		
		if (mCallFacilityOverride != null)
		{
			return mCallFacilityOverride;
		}
		return getUserSelectedCallFacility();
	}

	/**
	 * Reads the server-keyed preference first and falls back to the plain "callFacility" key, then
	 * to cell when neither exists. For name_or_number, the custom text comes from
	 * "callFacilityCustom" and is empty if never set.
	 */
	public ScsCallFacility getUserSelectedCallFacility() {
		
		Context context = ScsCommander.getInstance()
				.getApplicationContext();
		
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// if there are no server-based preferences, keep on using the default ones. 
		String callFacilityString =   sharedPrefs.getString(ScsSharedPreferences.getServerKeyedPreferenceKey("callFacility"), null );
		if (callFacilityString == null  )
		{
			callFacilityString =  sharedPrefs.getString(
					"callFacility",
					ScsCallFacility.Facility.cell.toString() );
		}
		
		ScsCallFacility callFacility = new ScsCallFacility(callFacilityString);

		// special handling for "custom" string case.
		if (callFacility.getCallFacility() == ScsCallFacility.Facility.name_or_number)
		{
			// name_or_number
			callFacility.setNameOrNumber(sharedPrefs.getString("callFacilityCustom", ""));			
		}
		return callFacility;
	}

	/**
	 * Builds a facility from an Android phone type instead of from preferences. The custom name or
	 * number is filled in from preferences only when the type maps to name_or_number.
	 */
	public ScsCallFacility getCallFacility(int androidPhoneType)
			throws Exception {
		ScsCallFacility callFacility = new ScsCallFacility(
				ScsCallFacility.Facility.fromAndroidPhoneType(androidPhoneType));
		// special handling for "custom" string case.
		if (callFacility.getCallFacility() == ScsCallFacility.Facility.name_or_number)
		{
			// name_or_number
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(ScsCommander.getInstance()
							.getApplicationContext());
			String callFacilityNumber = sharedPrefs.getString(
					"callFacilityCustom", "");
			callFacility.setNameOrNumber(callFacilityNumber);			
		}
		return callFacility;
	}

	/**
	 * Looks the facility up through ScsCommander's agent and renders it as text with the
	 * application context.
	 */
	public String getCallFacilityString() {
		return ScsCommander.getInstance().getScsAgent().getCallFacility()
				.getCallFacilityAsString(getContext());
	}

	/**
	 * Two paths. A custom name or number is saved locally and answered at once through a response
	 * tracker with SCS_OK. Any other facility is sent to the server through the bot session and
	 * answered asynchronously. The tracker owner ignores expiry because the local response is sent
	 * before the method returns.
	 */
	public ScsResult setCallFacilityNumber(ScsCallFacility facility,
			String callFacilityNumber, ScsResultListener resultListener,
			int resultKey) {

		ScsResult result = ScsResult.SCS_INVALID_STATE;
		if (facility.getCallFacility() == ScsCallFacility.Facility.name_or_number) 
		{
			// a custom name or number is stored locally instead of on Core,
			// and the response is sent to the listener right away.

			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(ScsCommander.getInstance()
							.getApplicationContext());
			Editor editor = sharedPrefs.edit();
			editor.putString("callFacilityCustom",
					callFacilityNumber);

			editor.commit();

			ResponseTracker tracker = new SetCallFacilityNumberResponseTracker(
					new ResponseTrackerOwner() {

						public void onExpired(ResponseTracker tracker) {
						}
					}, getContext(), resultListener, resultKey, "");

			tracker.sendResponse(ScsResult.SCS_OK);
			result = ScsResult.SCS_OK;
		}
		else
		{
			if (mImBotChatSession == null) {
				return ScsResult.SCS_INVALID_STATE;
			}
			result = mImBotChatSession.setCallFacilityNumber(facility,callFacilityNumber, resultListener, resultKey);
		}		

		return result;
	}

	/**
	 * Asks the server for the numbers stored per facility. There is no local path here, unlike
	 * setCallFacilityNumber, so the bot session is required.
	 */
	public ScsResult queryCallFacilityNumbers(ScsResultListener resultListener, int resultKey) {
		
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		
		return mImBotChatSession.queryCallFacilityNumbers(resultListener, resultKey);
	}

	/**
	 * Lists the users this user follows; the answer comes back through resultListener with
	 * resultKey.
	 */
	public ScsResult queryFollowedUsers(ScsResultListener resultListener, int resultKey) {

		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}

		return mImBotChatSession.queryFollowedUsers(resultListener, resultKey);
	}

	/**
	 * Sends the domain-information query as a connectivity probe; it has the same null guard as
	 * the plain query below.
	 */
	public ScsResult testConnectivityWithQueryDomainInformation(
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.testConnectivityWithQueryDomainInformation(
				resultListener, resultKey);
	}

	public ScsResult queryDomainInformation(ScsResultListener resultListener,
			int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryDomainInformation(resultListener,
				resultKey);
	}

	/**
	 * Server-information query; the probe variant further down uses the same guard.
	 */
	public ScsResult queryServerInformation(ScsResultListener resultListener,
			int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryServerInformation(resultListener,
				resultKey);
	}

	public ScsResult testConnectivityWithQueryServerInformation(
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.testConnectivityWithQueryServerInformation(
				resultListener, resultKey);
	}

	/**
	 * Lists this user's established calls; the call ids returned are the ones transferCall,
	 * disconnectCall and the recording methods take.
	 */
	public ScsResult queryEstablishedCalls(ScsResultListener resultListener,
			int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryEstablishedCalls(resultListener,
				resultKey);
	}

	/**
	 * Hands the call id and destination to the bot session; no dial-plan transform is applied to
	 * the destination here.
	 */
	public ScsResult transferCall(String callId, String destination,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.transferCall(callId, destination,
				resultListener, resultKey);
	}

	public ScsResult disconnectCall(String callId,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.disconnectCall(callId, resultListener,
				resultKey);
	}


	/**
	 * Records a specific call by id, unlike startRecordingCall further down, which takes no call
	 * id.
	 */
	public ScsResult startCallRecording(String callId,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.startCallRecording(callId, resultListener, resultKey);
	}

	public ScsResult stopCallRecording(String callId,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.stopCallRecording(callId, resultListener, resultKey);
	}

	/**
	 * Reads the twinning number from the server; announceTwinningNumberChanged broadcasts later
	 * changes.
	 */
	public ScsResult queryMobileTwinningNumber(
		 ScsResultListener resultListener, int resultKey)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryMobileTwinningNumber(resultListener, resultKey);
	}
	
	public ScsResult queryMobileTwinningAllowed(
			ScsResultListener resultListener, int resultKey)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryMobileTwinningAllowed(resultListener, resultKey);
	}
	
	/**
	 * Reads the telephony do-not-disturb setting from the server.
	 */
	public ScsResult queryTelephonyDndSetting(
			ScsResultListener resultListener, int resultKey)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryTelephonyDndSetting(resultListener, resultKey);
	}
	
	/**
	 * The DND flag and the action source are passed to the session unchanged.
	 */
	public ScsResult setTelephonyDndState(
			boolean dnd,
			ScsResultListener resultListener, int resultKey, MobileTwinningManager.TwinningActionSource source)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.setTelephonyDndState(dnd, resultListener, resultKey, source);
	}
    
    /**
     * Dispatches by method. PAUC_BASED needs the bot session and REST_BASED needs the REST client,
     * and each returns SCS_INVALID_STATE when its channel is missing. A null method falls through
     * to the last branch and yields SCS_INTERNAL_ERROR.
     */
    public ScsResult changePassword(String oldPassword, String newPassword,
    		ChangePasswordMethod method,
    		ScsResultListener resultListener, int resultKey)
    {
    	ScsResult res = ScsResult.SCS_INVALID_STATE;;
    	
    	if ( method == ChangePasswordMethod.PAUC_BASED )
    	{
    		if (mImBotChatSession == null) {
    			return ScsResult.SCS_INVALID_STATE;
    		}
    		res = 	mImBotChatSession.changePassword(oldPassword, newPassword, resultListener, resultKey);
    	}
    	else if ( method == ChangePasswordMethod.REST_BASED )
    	{
    		if (mRestClient == null)
    		{
    			return ScsResult.SCS_INVALID_STATE;
    		}
    		res = mRestClient.changeUserPassword(oldPassword, newPassword, resultListener, resultKey);
    	}
    	else
    	{
    		Log.e("ScsCommander", "changePassword: invalid method : " + method);
    		return ScsResult.SCS_INTERNAL_ERROR;
    	}
    	return res;
    }
    
    /**
     * Fetches the server's password rules, for example so a change-password screen can check input
     * first.
     */
    public ScsResult queryPasswordComplexityRules(
    		ScsResultListener resultListener, int resultKey)
    {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryPasswordComplexityRules(resultListener, resultKey);		
    }

    /**
     * Roster changes requested here go through the bot session to the server, unlike
     * createRosterEntry, which edits the local roster manager.
     */
    public ScsResult addToRoster(String userId, ScsResultListener resultListener, int resultKey)
    {
    	if (mImBotChatSession == null)
    	{
    		return ScsResult.SCS_INVALID_STATE;
    	}
    	return mImBotChatSession.addToRoster(userId, resultListener, resultKey);
    }
    
    public ScsResult deleteFromRoster(String userId, ScsResultListener resultListener, int resultKey)
    {
    	if (mImBotChatSession == null)
    	{
    		return ScsResult.SCS_INVALID_STATE;
    	}
    	return mImBotChatSession.deleteFromRoster(userId, resultListener, resultKey);
    }
	/**
	 * Hands an established call over by id through the bot session.
	 */
	public ScsResult handoffCall(String callId,
			ScsResultListener resultListener, int resultKey) {
		
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.handoffCall(callId, resultListener, resultKey);
	}

	/**
	 * The deactivate flag and the facility text are passed to the session unchanged together with
	 * the source tag.
	 */
	public ScsResult setMobileTwinningNumber(
			boolean deactivate,
			String callFacility,
			ScsResultListener resultListener, int resultKey, MobileTwinningManager.TwinningActionSource source) {
		
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		
		
		return mImBotChatSession.setMobileTwinningNumber(deactivate, callFacility, resultListener, resultKey, source);
	}

	/**
	 * Every location request below needs the bot session and returns SCS_INVALID_STATE without it.
	 */
	public ScsResult requestDeleteLocationInfo(ArrayList<String> userList,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.requestDeleteLocationInfo(userList, resultListener, resultKey);
	}

	public ScsResult requestStartLocationInfoUpdates(String userName,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.requestStartLocationInfoUpdates(userName, resultListener, resultKey);
	}

	public ScsResult requestStopLocationInfoUpdates(String userName,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.requestStopLocationInfoUpdates(userName, resultListener, resultKey);
	}

	/**
	 * The provideContactInfo flag is forwarded with the location unchanged.
	 */
	public ScsResult sendLocationUpdate(ScsLocation location,
			boolean provideContactInfo,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.sendLocationUpdate(location, provideContactInfo, resultListener, resultKey);
	}

	public ScsResult queryLocation(String userId,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryLocation(userId, resultListener, resultKey);
	}

	/**
	 * Only a masked placeholder goes into the crash-report data; the real password is kept in
	 * mPassword for the connect.
	 */
	public void setPassword(String password) {
        ErrorReporter.getInstance().putCustomData("UCCPassword", "**********");
		mPassword = password;
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * Unlike the password, the user name itself is added to the crash-report data.
	 */
	public void setUserName(String userName) {
		ErrorReporter.getInstance().putCustomData("UCCUserName", userName);
		mUserName = userName;
	}
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return mUserName;
	}


	/**
	 * Also recorded in the crash-report data. Both doConnect and the resiliency toggling call it,
	 * so reports show the server targeted last.
	 */
	public void setServerName(String serverName)
	{
        ErrorReporter.getInstance().putCustomData("UCCServerName", serverName);
		mServerName = serverName;
	}

	public String getServerName()
	{
		return mServerName;
	}

	public List<String> getLocalIpAddresses()
	{
		return getLocalIpAddresses(true);
	}

	/**
	 * Example: server name "host" with port 9443 gives "host:9443". With a null or empty name, the
	 * quoted not-configured text is returned instead.
	 */
	public String getServerNameAndPortString()
	{
		String strNotSet = "\"" + getContext().getResources().getString(R.string.SCS_SERVER_NOT_CONFIGURED) + "\"";
		
		if (mServerName != null && mServerName.length() > 0)
			return	mServerName + ":" + mServerPort;
		else
			return strNotSet;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	REST API
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ScsResult getUserContactInformation(ScsResultListener callBack, int requestId)
	{
		// The REST calls need mRestClient, which exists from the first doConnect until terminate.
		if (mRestClient == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mRestClient.getUserContactInformation(callBack, requestId);
	}

	/**
	 * Direct REST im-info request with a caller-supplied time zone. It is separate from the
	 * retriever-based im-info used during connect.
	 */
	public ScsResult getUserImInformation(ScsResultListener callBack, int requestId, String timeZone)
	{
		if (mRestClient == null)
			return ScsResult.SCS_INVALID_STATE;

		return mRestClient.getUserImInformation(callBack, requestId, timeZone);
	}

	/**
	 * VoIP account details over REST; it uses the same REST client as the im-info call.
	 */
	public ScsResult getUserVoipInformation(ScsResultListener callBack, int requestId)
	{
		if (mRestClient == null)
			return ScsResult.SCS_INVALID_STATE;

		return mRestClient.getUserVoipInformation(callBack, requestId);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	//	VOICEMAIL
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ScsResult getUserVoicemailMessages(VoicemailFolder.Type type, ScsResultListener callBack, int requestId)
	{
		// Lists the messages of one folder through the bot session; the folder type is passed on
		// unchanged.
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.getUserVoicemailFolderStatus(callBack, requestId, type);
	}


	/**
	 * Fetches one message by id from the given folder.
	 */
	public ScsResult getUserVoicemailMessage(String messageId, VoicemailFolder.Type type, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.getUserVoicemailMessage(messageId, type, callBack, requestId);
	}

	/**
	 * Read and unread flags are changed on the server by message id.
	 */
	public ScsResult markVoicemailAsRead(String messageId, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.markVoicemailAsRead(messageId, callBack, requestId);
	}

	public ScsResult markVoicemailAsUnread(String messageId, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.markVoicemailAsUnread(messageId, callBack, requestId);
	}

	/**
	 * Acts on every participant at once; the action source is passed through for the session's own
	 * use.
	 */
	public ScsResult unmuteAllConferenceParticipants(ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.unmuteAllConferenceParticipants(callBack, requestId, actionSource);
	}

	public ScsResult muteAllConferenceParticipants(ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.muteAllConferenceParticipants(callBack, requestId, actionSource);
	}

	/**
	 * Lists the voicemail folders themselves, not their messages.
	 */
	public ScsResult getUserVoicemailFolders(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.getUserVoicemailFolders(callBack, requestId);
	}

	/**
	 * Asks whether a voicemail is currently being left, matching the LEAVING_VOICEMAIL event
	 * announced further down.
	 */
	public ScsResult getVoicemailBeingDepositedStateInfo(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.getVoicemailBeingDepositedStateInfo(callBack, requestId);
	}

	/**
	 * Moves one message; the folder type goes to the session unchanged.
	 */
	public ScsResult moveVoicemailToFolder(String messageId, VoicemailFolder.Type fromFolder, ScsResultListener callBack, int requestId)	
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.moveVoicemailToFolder(messageId, fromFolder, callBack, requestId);
	}

	/**
	 * Deletes by message id through the bot session.
	 */
	public ScsResult deleteVoicemail(String messageId, ScsResultListener callBack, int requestId)	
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.deleteVoicemail(messageId, callBack, requestId);
	}
	

	/**
	 * Batch lookup by JID list; LocalBinder also offers a single-JID form that wraps one JID in a
	 * list.
	 */
	public ScsResult getUserContactInfo(ArrayList<String> alUserJids, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return mImBotChatSession.getUserContactInfo(alUserJids, callBack, requestId);
	}

	/**
	 * Roster-manager calls return SCS_NOT_AVAILABLE, false, 0, empty collections or null while no
	 * roster manager exists, which is before XMPP establishment and after doDisconnect.
	 */
	public ScsResult getUserVCard(String jid, ScsResultListener callBack, int requestId)
	{
	    return	mRosterManager == null ? ScsResult.SCS_NOT_AVAILABLE :
	    		mRosterManager.getUserVCardAsync(jid, callBack, requestId);
	}
	
	/**
	 * Publishes an avatar through the roster manager, with the reply arriving asynchronously.
	 */
	public ScsResult setUserAvatar(String jid, byte[] imageBytes, ScsResultListener callBack, int requestId)
	{
		return	mRosterManager == null ? ScsResult.SCS_NOT_AVAILABLE :
				mRosterManager.setUserAvatarAsync(jid, imageBytes, callBack, requestId);
	}


	/**
	 * Returns a copy, so callers can read the entry without touching roster state.
	 */
	public ContactDescriptor getRosterEntryCopy(String jid) {
		return mRosterManager == null ? null : mRosterManager.getRosterEntryCopy(jid);
	}

	/**
	 * Edits the local roster through the roster manager; false while disconnected.
	 */
	public boolean createRosterEntry(String jid, String alias, String[] rosterGroups) {
		return mRosterManager == null ? false : mRosterManager.createRosterEntry(jid, alias, rosterGroups);
	}

	public boolean removeRosterEntry(String jid) {
		return mRosterManager == null ? false : mRosterManager.removeRosterEntry(jid);
	}

	/**
	 * Fills the caller's list rather than returning a new one.
	 */
	public ScsResult getRosterCopy(List<ContactDescriptor> list) {
		return mRosterManager == null ? ScsResult.SCS_NOT_AVAILABLE : mRosterManager.getRosterCopy(list);
	}

	public int getRosterGroupCount() {
		return mRosterManager == null ? 0 : mRosterManager.getGroupCount();
	}

	public Set<String> getRosterGroupNames() {
		return mRosterManager == null ? Collections.<String>emptySet() : mRosterManager.getGroupNames();
	}

	/**
	 * Unlike the other roster getters, this one throws instead of returning a default, so callers
	 * must catch the exception while disconnected.
	 */
	public int getRosterGroupMemberCount(String groupName, boolean bForceUpdate) throws  Exception {
		if (mRosterManager == null)
			throw new Exception("Roster is null");
		return mRosterManager.getGroupMemberCount(groupName, bForceUpdate);
	}

	public List<String> getUsersByRosterGroupName(String groupName) {
		return mRosterManager == null ? Collections.<String>emptyList() : mRosterManager.getUsersByGroupName(groupName);
	}

	public String getRosterDisplayNameFromJid(String jid) {
		// Returns an empty string while disconnected; the flag true is passed to the roster
		// manager's lookup.
		return mRosterManager == null ? "" : mRosterManager.getDisplayName(jid, true);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	//	CONFERENCE - INVITE
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public ScsResult	inviteToConferenceBridge(String userName, boolean resolve, ScsResultListener callBack, int requestId, ConferenceActionSource actionSource,
													int subCommandId, int conferenceParticipantType)
	{
		// With resolve set and a dial plan installed, the user name is rewritten by the dial plan
		// before the invite; otherwise it goes out unchanged.
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		
		if (resolve && mDialPlanProvider != null)
			userName = mDialPlanProvider.transform(userName);
		
		return	mImBotChatSession.inviteToConferenceBridge(userName, callBack, requestId, actionSource, subCommandId, conferenceParticipantType);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	CONFERENCE - MISC
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ScsResult	stopRecordingCall(ScsResultListener callBack, int requestId)
	{
		// Records the current conference call; no call id is taken, unlike stopCallRecording.
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.stopRecordingCall(callBack, requestId);
	}
	
	public ScsResult	startRecordingCall(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.startRecordingCall(callBack, requestId);
	}
	
	/**
	 * Follow and unfollow are forwarded by user id.
	 */
	public ScsResult	unfollowUser(String userId, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.unfollowUser(userId, callBack, requestId);
	}
	
	public ScsResult	followUser(String userId, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.followUser(userId, callBack, requestId);
	}
	
	/**
	 * Lock and unlock carry the action source through to the session.
	 */
	public ScsResult	unlockConferenceBridge(ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.unlockConferenceBridge(callBack, requestId, actionSource);
	}
	
	public ScsResult	lockConferenceBridge(ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.lockConferenceBridge(callBack, requestId, actionSource);
	}
	
	/**
	 * The sub-command id and participant type are passed with the user name unchanged.
	 */
	public ScsResult	disconnectConferenceParticipant(String userName, ScsResultListener callBack, int requestId, ConferenceActionSource actionSource,
											int subCommandId, int conferenceParticipantType)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.disconnectConferenceParticipant(userName, callBack, requestId, actionSource,
																		subCommandId, conferenceParticipantType);
	}
	
	/**
	 * Mutes and unmutes one participant by user name.
	 */
	public ScsResult	unmuteConferenceParticipant(String userName, ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.unmuteConferenceParticipant(userName, callBack, requestId, actionSource);
	}
	
	public ScsResult	muteConferenceParticipant(String userName, ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.muteConferenceParticipant(userName, callBack, requestId, actionSource);
	}
	
	/**
	 * Participant list arrives through the callback tagged with requestId.
	 */
	public ScsResult	listConferenceParticipants(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.listConferenceParticipants(callBack, requestId);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	CONFERENCE - CALLING CONFERENCE
	///////////////////////////////////////////////////////////////////////////////////////////////

    public ScsResult    callConferenceBridge(ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
    {
        // Uses the current call facility, so an override set earlier takes priority over the
        // stored choice.
        if (mImBotChatSession == null)
            return ScsResult.SCS_INVALID_STATE;
        else
            return  mImBotChatSession.callConferenceBridge(getCallFacility(), callBack, requestId, actionSource);
    }

	/**
	 * Explicit facility form; the caller's facility replaces both the override and the stored
	 * choice.
	 */
	public ScsResult	callConferenceBridge(ScsCallFacility callFacility, ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.callConferenceBridge(callFacility, callBack, requestId, actionSource);
	}
	
	public ScsResult	callConferenceBridge(String userName, boolean resolve, ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		// Calls the bridge at an explicit name or number by wrapping it in a name_or_number
		// facility, after the optional dial-plan transform.
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

        if (resolve && mDialPlanProvider != null)
            userName = mDialPlanProvider.transform(userName);

         ScsCallFacility	callFacility = new ScsCallFacility(ScsCallFacility.Facility.name_or_number);

        callFacility.setNameOrNumber(userName);
		
		return	mImBotChatSession.callConferenceBridge(callFacility, callBack, requestId, actionSource);
	}

	

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	CALL FEATURES
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ScsResult	listenInOnVoicemail(String userId, ScsResultListener callBack, int requestId)
	{
		// Both this and pickupCall use the current call facility, override included.
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.listenInOnVoicemail(userId, getCallFacility(), callBack, requestId);
	}
	
	public ScsResult	pickupCall(String userId, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.pickupCall(userId, getCallFacility(), callBack, requestId);
	}
	
	/**
	 * Missed calls come from the bot session; the call-log wrappers below follow the same pattern.
	 */
	public ScsResult	getMissedCalls(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.getMissedCalls(callBack, requestId);
	}
	

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	LOGGING
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ScsResult	logOnServer(ArrayList<String> alLogs, LogLevel.LogLevelEnum logLevel, ScsResultListener callBack, int requestId)
	{
		// Sends log lines at the given level to the server through the bot session.
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.logOnServer(alLogs, logLevel, callBack, requestId);
	}
	

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	CALL LOG
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public ScsResult	getInboundCalls(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.getInboundCalls(callBack, requestId);
	}

	/**
	 * Forwards to the session's getOutgoingCalls.
	 */
	public ScsResult	getOutboundCalls(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.getOutgoingCalls(callBack, requestId);
	}

	public ScsResult	getCallLogs(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.getCallLogs(callBack, requestId);
	}

	
	/**
	 * The caller's extra entries are sent along with the request for the session to remove too.
	 */
	public ScsResult	clearMissedCallLogs(ScsResultListener callBack, ArrayList<CallLogEntry> alAdditionalLogEntriesToRemove, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.clearMissedCallLogs(callBack, alAdditionalLogEntriesToRemove, requestId);
	}

	public ScsResult	clearInboundCallLogs(ScsResultListener callBack, ArrayList<CallLogEntry> alAdditionalLogEntriesToRemove, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.clearInboundCallLogs(callBack, alAdditionalLogEntriesToRemove, requestId);
	}

	public ScsResult	clearOutboundCallLogs(ScsResultListener callBack, ArrayList<CallLogEntry> alAdditionalLogEntriesToRemove, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.clearOutboundCallLogs(callBack, alAdditionalLogEntriesToRemove, requestId);
	}
	
	/**
	 * General form that takes the log type explicitly; the three wrappers above fix the type.
	 */
	public ScsResult	clearCallLogs(ScsResultListener callBack, ArrayList<CallLogEntry> alAdditionalLogEntriesToRemove, CallLogEntry.CallLogEntryType callLogEntryType,
		int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.clearCallLogs(callBack, alAdditionalLogEntriesToRemove, callLogEntryType, requestId);
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//	FIND USER
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ScsResult findUser(String searchString, ScsResultListener callBack, int requestId)
	{
		// Server-side user search with the raw search text.
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.findUser(searchString, callBack, requestId);
	}
	

	
	///////////////////////////////////////////////////////////////////////////////
	//	SCS-COMMANDER COMMANDS UTILITY METHODS
	///////////////////////////////////////////////////////////////////////////////
	
	public ScsCommandInstance getCommand(String commandLine)
	{
		// Splits on whitespace. The first token names the command in ScsCommandDictionary, and the
		// whole token list, command name included, goes to validateParams. An empty or blank line,
		// an unknown name or bad parameters all give null. Example: "x 1 2" yields params [x, 1,
		// 2].
		StringTokenizer tokenizer = new StringTokenizer(commandLine);
		
		if (tokenizer.countTokens() <= 0)
			return null;
			
		ArrayList<String> alParams = new ArrayList<String> ();
			
		while (tokenizer.hasMoreElements())
			alParams.add(tokenizer.nextToken());

		ScsCommand scsCommand = ScsCommandDictionary.getCommand(alParams.get(0));
		
		if (scsCommand == null)
			return null;
			
		if (!scsCommand.validateParams(alParams))
			return null;

		return new ScsCommandInstance (scsCommand, alParams);
	}
	
	/**
	 * Same parsing as getCommand but reports the reason: SCS_INVALID_PARAMS for an empty line or
	 * bad parameters, SCS_COMMAND_NOT_FOUND for an unknown name.
	 */
	public ScsResult isValidCommand (String commandLine)
	{
		StringTokenizer tokenizer = new StringTokenizer(commandLine);
		
		if (tokenizer.countTokens() <= 0)
			return ScsResult.SCS_INVALID_PARAMS;
		
		ArrayList<String> alParams = new ArrayList<String> ();
		
		while (tokenizer.hasMoreElements())
			alParams.add(tokenizer.nextToken());
		
		ScsCommand scsCommand = ScsCommandDictionary.getCommand(alParams.get(0));
		
		if (scsCommand == null)
			return ScsResult.SCS_COMMAND_NOT_FOUND;
		
		if (!scsCommand.validateParams(alParams))
			return ScsResult.SCS_INVALID_PARAMS;
		
		return ScsResult.SCS_OK;
	}
	
	
	/**
	 * Runs an instance already parsed by getCommand, with this service as the target.
	 */
	public ScsResult executeCommand(ScsCommandInstance commandInstance, ScsResultListener scsResultListener, int requestId)
	{
		return	commandInstance.executeCommand(this, scsResultListener, requestId);
	}
	
	
	/**
	 * Parses like isValidCommand, but a failed parameter check here returns SCS_COMMAND_NOT_FOUND
	 * rather than SCS_INVALID_PARAMS.
	 */
	public ScsResult executeCommand (String commandLine, ScsResultListener scsResultListener, int requestId)
	{
		StringTokenizer tokenizer = new StringTokenizer (commandLine);
		
		if (tokenizer.countTokens() <= 0)
			return ScsResult.SCS_INVALID_PARAMS;
		
		ArrayList<String> alParams = new ArrayList<String>();
		
		while (tokenizer.hasMoreElements())
			alParams.add(tokenizer.nextToken());
		
		ScsCommand scsCommand = ScsCommandDictionary.getCommand(alParams.get(0));
		
		if (scsCommand == null)
			return ScsResult.SCS_COMMAND_NOT_FOUND;
		
		if (!scsCommand.validateParams(alParams))
			return ScsResult.SCS_COMMAND_NOT_FOUND;
		
		return scsCommand.executeCommand(this, scsResultListener, requestId, alParams);
	}
	
	/**
	 * The dial plan transforms the name only when it is flagged dialable, and the tracker gets
	 * both the dialed and the original name. VoIP calls are placed locally and return SCS_OK every
	 * time, with the real outcome sent through the tracker. Every other facility goes to the bot
	 * session.
	 */
	public ScsResult makeCall(String name, boolean isDialableNumber, ScsCallFacility callFacility, ScsCallContext callContext, ScsResultListener resultListener, int requestId) {
		String originalName = name;
		String dialName = (isDialableNumber && mDialPlanProvider != null ? mDialPlanProvider.transform(originalName) : originalName);

		if (callFacility.getCallFacility() == ScsCallFacility.Facility.voip)
		{
			VoipManager voip = ScsCommander.getInstance().getVoipManager();
			ResponseTracker callTracker = new CallUserResponseTracker(new ResponseTrackerOwner() {
			
				public void onExpired(ResponseTracker responseTracker) {
					//Nothing TODO
				}
			}, getContext(), resultListener, requestId, ""/*TODO - call id */, dialName, originalName, callFacility.getCallFacilityAsString(getContext()), callFacility.getCallFacility(), callContext);

			// The checks run from coarsest to finest: manager missing, feature unsupported,
			// inactive, unregistered. The first one that fails answers the listener with its own
			// code and text.
			if (voip == null)
			{
				Log.e("ScsCommander", "makeCall: voip mgr is null");
				callTracker.sendResponse(ScsResult.SCS_INVALID_STATE, getString(R.string.operation_failed));
			}
			else if (!voip.isFeatureSupported())
			{
				Log.e("ScsCommander", "makeCall: voip not supported");
				callTracker.sendResponse(ScsResult.SCS_NOT_IMPLEMENTED, getString(R.string.voip_feature_not_supported));
			}
			else if (!voip.isFeatureActive())
			{
				Log.e("ScsCommander", "makeCall: voip not active");
				callTracker.sendResponse(ScsResult.SCS_NOT_AVAILABLE, getString(R.string.voip_feature_not_active));
			}
			else if (!voip.isRegistered())
			{
				Log.e("ScsCommander", "makeCall: voip not registered");
				callTracker.sendResponse(ScsResult.SCS_NOT_REGISTERED, getString(R.string.voip_feature_not_active));
			}
			else
			{
				ScsResult result = voip.makeCall(dialName);
				if (result == ScsResult.SCS_OK)
				{
					callTracker.sendResponse(result, getString(R.string.call_command_from, dialName, callFacility.getCallFacilityAsString(getContext())));
				}
				else
				{
					callTracker.sendResponse(result, result.getLocalizedString());
				}
			}
			return ScsResult.SCS_OK;
		}

		// Non-VoIP facilities need the server to set up the call, hence the session check.
		if (mImBotChatSession == null)
		{
			return ScsResult.SCS_INVALID_STATE;
		}

		return mImBotChatSession.makeCall(dialName, originalName, callFacility, resultListener, requestId, callContext);
	}

    /**
     * check if XMPP connection is operational
     */
    public boolean isOperational() {
        // True only once MyBuddy is online after connect; isConnected also accepts the connected
        // but waiting states.
        return getConnectionState().equals(ConnectionState.CONNECTED_OPERATIONAL_STATE);
    }
    
    /**
     * checks the high level and user visible xmpp state
     * @return - true if connected or operational
     */
    public boolean isConnected() {
        return getXmppState().equals(ScsXmppConnectionState.XMPP_CONNECTED) ||
                getXmppState().equals(ScsXmppConnectionState.XMPP_OPERATIONAL);

    }
    
    /**
     * Collapses the nine internal states into public ones. Both established states count as
     * connected and WAIT_FOR_RECONNECT as failed. IDLE, DISCONNECT_REQUESTED and WAIT_FOR_NETWORK
     * count as not connected, and the two in-progress states as connecting. The default branch
     * returns null, so a new enum value must be added here or isConnected will throw on equals.
     */
    public ScsXmppConnectionState getXmppState( ) {
    	switch (getConnectionState()) {
    	case XMPP_CONNECTION_ESTABLISHED:
    	case XMPP_CONNECTION_WAITING_FOR_MYBUDDY:
    		return ScsXmppConnectionState.XMPP_CONNECTED;
    	case CONNECTED_OPERATIONAL_STATE:
    		return ScsXmppConnectionState.XMPP_OPERATIONAL;
    	case WAIT_FOR_RECONNECT:
            return ScsXmppConnectionState.XMPP_CONNECTION_FAILED;
        case WAIT_FOR_NETWORK:
            return ScsXmppConnectionState.XMPP_NOT_CONNECTED;
        case XMPP_CONNECTION_IN_PROGRESS:
        case IM_INFO_IN_PROGRESS:
            return ScsXmppConnectionState.XMPP_CONNECTING;
       
        case IDLE:
        case DISCONNECT_REQUESTED:
            return ScsXmppConnectionState.XMPP_NOT_CONNECTED;

    	default:
    		Log.e("ScsCommander", "getXmppState - state unaccounted for "+getConnectionState());    		
    		return null;
    	}
    }
    		
	@Override
	public void onLowMemory() {
		Log.d("ScsCommander", "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("ScsCommander", "OnCreate");
	}

	/**
	 * Makes the next failure start the back-off again at one second.
	 */
	private void resetFailedConnectionCounter()
	{
		mFailedConnectCounter = 0;
	}

	/**
	 * Runs once until terminate. The flag is tested and set under the monitor, and the rest runs
	 * outside it. It registers the receiver, creates the timer, resets counters, refreshes DNS,
	 * takes the Wi-Fi lock and promotes the service to the foreground with the current status-bar
	 * notification.
	 */
	protected void initialize() {
		synchronized (this) {
			if (mIsInitialized)
			{
				return;
			}

			mIsInitialized = true;
		}
		
		Log.d("ScsCommander", "initialize");		
		setConnectionState(ConnectionState.IDLE);
		IntentFilter intentFilter = new IntentFilter();		
		intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL");
		intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED");
		intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED");
		intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECT_FAILED");
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_PRIMARY_SERVER_UP");	
        // The export flag exists from Android 13. RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps away from this receiver, while older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	getContext().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
        	getContext().registerReceiver(mReceiver, intentFilter);
        }
        
		// The timer is created here, which is why every path that arms it goes through doConnect,
		// and therefore initialize, first.
		mTimer = new InsomniousTimer(mUser);
		mAbnormalConnectCounter = 0;
		resetFailedConnectionCounter();
		performDnsResolverRefresh();
		aquireWifiLock();
		
		ScsNotificationManagerIf mgr = ScsCommander.getInstance().getNotificationManager();
		Log.d("ScsCommander", "mgr classname "+mgr.getClass().getName());
		Notification foregroundNotice = mgr.getCurrentStatusBarNotification();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			Log.d("ScsCommander", "Channel Id "+foregroundNotice.getChannelId()+"  ");
		}
		// startForeground requires a notification. Using the status-bar updater's id means later
		// updates to that notification also change the foreground one.
		startForeground(StatusBarNotificationUpdater.NOTIFY_ID,foregroundNotice);
	}


	/**
	 * Reverses initialize once. It disconnects, unregisters the receiver, stops the timer, shuts
	 * down the REST client, drops the cached im-info and the back-off, and releases both locks.
	 * Unregistering here lets a later initialize register the receiver again.
	 */
	protected void terminate() {
		synchronized (this) {
			if (!mIsInitialized)
			{
				return;
			}

			mIsInitialized = false;
		}

		Log.d("ScsCommander", "teminate");
		doDisconnect();

		getContext().unregisterReceiver(mReceiver);

		mTimer.disarmTimer();
		
		if (mRestClient != null) {
			mRestClient.shutdownClient();
			mRestClient = null;
		}

		mLastGoodUserImInfo = null;
		resetFailedConnectionCounter();
		
		AsyncContactImageAndNameLoader.getInstance().destroy();
		
		releaseWakeLock();
		releaseWifiLock();
	}

	/**
	 * Single dispatcher for receiver and timer intents. The four XMPP status actions this service
	 * broadcasts itself are received but ignored. Timer actions drive the watchdog and the
	 * reconnect, connectivity changes go to handleNetworkConnectivityEvent, and primary-server-up
	 * switches back to the primary server.
	 */
	protected void onReceiveBroadcastIntent(Intent intent) {

		if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED")) {
			//ignore for now
		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECT_FAILED")) {
			//ignore for now
		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED")) {
			//ignore for now
		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL")) {
			//ignore for now
		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.ConProgTimerIntent")) {
			processAbnormalConnectionSetupTimeout();
		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.ReconTimerIntent")) {
			// The reconnect runs only from WAIT_FOR_RECONNECT. Going to IDLE first is needed
			// because doConnect refuses any other state; in other states the expiry is only
			// logged.
			disarmReconnectTimer();
			if (getConnectionState().equals(ConnectionState.WAIT_FOR_RECONNECT)) {
				setConnectionState(ConnectionState.IDLE);
				doConnect(getServerName());
			} else {
				Log.e("ScsCommander", "timer expiry in state "+getConnectionState().name());
			}
			releaseReconnectTimerWakeLock();
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			handleNetworkConnectivityEvent(intent);
		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_PRIMARY_SERVER_UP")) {
			Log.d("ScsCommander", "onReceiveBroadcastIntent for ScsAgentEvents.SCS_AGENT_PRIMARY_SERVER_UP.");
			
			/**
			 * Reset the server name to user supplied server name since the primary server is back up.
			 */
			setServerName(ScsCommander.getInstance().getUserEnteredServerName());
			Log.d("ScsCommander", "onReceiveBroadcastIntent reset the server name to user entered server name : " + getServerName());
			
			// Resets resiliency so that the next failure from here follows the PRIMARY branch of
			// toggleServerForResiliency.
			setResiliencyStatus(ResiliencyStatus.PRIMARY);
			/**
			 * Check mLastGoodUserImInfo. If not null reuse it and proceed with xmpp,
			 * otherwise reconnect the application.
			 */
			if (mLastGoodUserImInfo != null) {
				// Reusing the cached account avoids another REST round trip before XMPP is opened
				// against the server that came back.
				Log.d("ScsCommander", "onReceiveBroadcastIntent reusing last IMInfo because primary server came up, proceeding with xmpp connection.");
				Log.d("ScsCommander", "onReceiveBroadcastIntent XMPP domain: " + mLastGoodUserImInfo.getXmppDomain());
				Log.d("ScsCommander", "onReceiveBroadcastIntent jid: " + mLastGoodUserImInfo.getJid());
				Log.d("ScsCommander", "onReceiveBroadcastIntent myBuddy: " + mLastGoodUserImInfo.getMyBuddyJid());
				/**
				 * Update ScsCommander with the last good im info and announce it.
				 */
				ScsCommander.getInstance().onUserImInfoObtained(mLastGoodUserImInfo);
				announceUserImInfoAvailable();
				
				/**
				 * Proceed with XMPP connection
				 */
				proceedWithXmppConnection(mLastGoodUserImInfo);
				Log.d("ScsCommander", "onReceiveBroadcastIntent mFailedConnectCounter = " + mFailedConnectCounter);
			}
			else {
				// Without cached im-info, the application object performs a full reconnect
				// instead.
				Log.e("ScsCommander", "onReceiveBroadcastIntent mLastGoodUserImInfo = " + mLastGoodUserImInfo + " thus reconnecting application.");
				Log.e("ScsCommander", "onReceiveBroadcastIntent mLastGoodUserImInfo is null, this should be investigated as this is not a normal case.");
				ScsCommander.getInstance().applicationReconnect();
			}
		}
	}

	/**
	 * Watchdog expiry. It acts only if the state is still IM_INFO_IN_PROGRESS or
	 * XMPP_CONNECTION_IN_PROGRESS, meaning setup has stalled for 180 s, and then asks the
	 * application to reconnect. The counter keeps growing, and only reaching exactly the threshold
	 * is logged as an error.
	 */
	private synchronized void processAbnormalConnectionSetupTimeout() {
		Log.d("ScsCommander", "processAbnormalConnectionSetupTimeout "+getOurFullJid());
		if(getConnectionState().equals(ConnectionState.XMPP_CONNECTION_IN_PROGRESS) || getConnectionState().equals(ConnectionState.IM_INFO_IN_PROGRESS)) {
			Log.d("ScsCommander", "processAbnormalConnectionSetupTimeout in state "+getConnectionState().name() );
			if (mAbnormalConnectCounter == ABNORMAL_DISCONNECT_THRESHOLD) {
				Log.e("ScsCommander", "processAbnormalConnectionSetupTimeout counter "+mAbnormalConnectCounter);
			}
			mAbnormalConnectCounter++;
			ScsCommander.getInstance().applicationReconnect();
		}
	}
	
	private void performDnsResolverRefresh() {
		// Refresh the DNS servers known to Smack so that stale cached servers are not used
		DNSUtil.refreshServers();
	}

	
	/**
	 * Handles system connectivity broadcasts after re-reading the network state. IDLE ignores
	 * them. WAIT_FOR_NETWORK with the network now up reconnects. A changed active IPv4 address
	 * while connected counts as roaming. Losing the network in any active state records the
	 * unavailable status and tears down; the retry then parks in WAIT_FOR_NETWORK if still
	 * offline.
	 */
	private void handleNetworkConnectivityEvent(Intent intent) {
		boolean isFailover = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_IS_FAILOVER, false);
		boolean noConnectivity = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		NetworkInfo info = (NetworkInfo) intent
		.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		NetworkInfo otherInfo = (NetworkInfo) intent
		.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

		performDnsResolverRefresh();

		Log.d("ScsCommander", "handleNetworkConnectivityEvent failover " + isFailover + " noConnectivity " + noConnectivity);
		if (info != null) {
			Log.d("ScsCommander", "handleNetworkConnectivityEvent netInfo " + info.toString());
		}
		if (otherInfo != null) {
			Log.d("ScsCommander", "handleNetworkConnectivityEvent other netInfo " + otherInfo.toString());
		}

		// Taken before queryNetworkConnectivity updates mLocalActiveIpAddress, so a change can be
		// detected afterwards.
		String previousIP = mLocalActiveIpAddress;
		queryNetworkConnectivity();

		Log.d("ScsCommander", "handleNetworkConnectivityEvent state: "+ getConnectionState().toString() + "; isNetworkConnected: "+
				isNetworkConnected() + "; previousIP: "+previousIP + "; newIP:" + mLocalActiveIpAddress);
		if (getConnectionState().equals(ConnectionState.IDLE))
		{
			Log.d("ScsCommander", "handleNetworkConnectivityEvent no action in idle state");
			return;
		}

		if (isNetworkConnected() && getConnectionState().equals(ConnectionState.WAIT_FOR_NETWORK)) {
			Log.d("ScsCommander", "handleNetworkConnectivityEvent network ready - connect");
			setConnectionState(ConnectionState.IDLE);
			doConnect(getServerName());
		} else {
			// Any change of the active address while the network is up counts as roaming, for
			// example a handover that replaces the single IPv4 address. The back-off is reset so
			// the rebuilt connection retries after one second.
			if (isNetworkConnected() && mLocalActiveIpAddress != null && !mLocalActiveIpAddress.equals(previousIP))
			{
				Log.d("ScsCommander", "handleNetworkConnectivityEvent network roaming occured");
				//network roaming occured
				resetFailedConnectionCounter();
				onXmppLost();
			} else if (!isNetworkConnected()
					&& !getConnectionState().equals(ConnectionState.IDLE)
					&& !getConnectionState().equals(ConnectionState.WAIT_FOR_NETWORK)) {
				Log.d("ScsCommander", "handleNetworkConnectivityEvent network not ready - disconnect");
				setXmppDisconnectedStatusStringAndErrorCode(
						getString(R.string.connection_error_network_unavailable), ScsResult.SCS_NETWORK_UNAVAILABLE);
				resetFailedConnectionCounter();
				onXmppLost();
			}
		}

		Log.d("ScsCommander", "handleNetworkConnectivityEvent new state: "+ getConnectionState().toString());
	}

	/**
	 * Refreshes mActiveNetState from the active network, refreshes DNS servers when the full
	 * address list changed, and picks the active IPv4 address. Returns whether the active network
	 * is CONNECTED; the callers here read isNetworkConnected afterwards instead.
	 */
	private boolean queryNetworkConnectivity() {
		Log.d("ScsCommander", "queryNetworkConnectivity");
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// get connectivity status
		NetworkInfo mNetworkInfo = connMgr.getActiveNetworkInfo();
		boolean result = false;
		// Reset first, so a missing active network reads as not connected.
		mActiveNetState = NetworkInfo.State.UNKNOWN;	

		if (mNetworkInfo != null) {
			Log.d("ScsCommander", "queryNetworkConnectivity active net " + mNetworkInfo.toString());
			mActiveNetState = mNetworkInfo.getState();
		}

		List<String> addresses = getLocalIpAddresses(false); 
		Log.d("ScsCommander", "queryNetworkConnectivity addresses: " + ToStringHelper.toString (addresses) + " old: " + ToStringHelper.toString (mLocalIpAddresses));
		// Also refreshes on the first call, when no list has been recorded yet or the previous
		// list was empty.
		if ((mLocalIpAddresses == null) || (mLocalIpAddresses.size() == 0) || !mLocalIpAddresses.equals(addresses)) {
			performDnsResolverRefresh();
		}
		mLocalIpAddresses = addresses;

		// Second pass limited to IPv4; the active address is chosen only from these.
		addresses = getLocalIpAddresses(true);
		Log.d("ScsCommander", "queryNetworkConnectivity mLocalActiveIpAddress: " + mLocalActiveIpAddress);
		Log.d("ScsCommander", "queryNetworkConnectivity IPV4 addresses: " +  ToStringHelper.toString (addresses));
		//keep local address until it is no longer available
		if (mLocalActiveIpAddress == null || !addresses.contains(mLocalActiveIpAddress))
		{	
			// The active address changes only when the current one has disappeared. Zero
			// candidates clear it and broadcast null, and exactly one is adopted and broadcast.
			// Several leave it empty with no broadcast, until a later event finds just one.
			if (addresses.size() == 0){
				mLocalActiveIpAddress = "";
				announceLocalActiveIpAddressChanged(null);

				Log.d("ScsCommander", "queryNetworkConnectivity: No active IP address, wait for one");
			}
			else if(addresses.size() == 1)
			{
				Log.d("ScsCommander", "queryNetworkConnectivity:  active address changed " + addresses.get(0)
						+ " old: "+mLocalActiveIpAddress);

				mLocalActiveIpAddress = addresses.get(0);
				announceLocalActiveIpAddressChanged(mLocalActiveIpAddress);
			}
			else {
				mLocalActiveIpAddress = "";
				Log.d("ScsCommander", "queryNetworkConnectivity: moving from no IP to more than one -> clear active IP and wait for one to win.");
			}

		}


		Log.d("ScsCommander", "queryNetworkConnectivity new mLocalActiveIpAddress: " + mLocalActiveIpAddress);
		
		// ACRA send mobile IP addresses
		ErrorReporter.getInstance().putCustomData("UCCLocalAddresses", ToStringHelper.toString (mLocalIpAddresses));

		if (mActiveNetState == NetworkInfo.State.CONNECTED) {
			result = true;
		}

		return result;
	}

	/**
	 * retrieves the local addresses excluding the loopback; ip4 and ip6, or ip4 only
	 * @return - ip addresses, in String format
	 */
	private List<String> getLocalIpAddresses(boolean ip4Only) {
		// Enumeration errors are logged and whatever was collected so far is returned, so callers
		// get a list, possibly empty, and never null.
		List<String> addrs = new ArrayList<String>();
		
		try {
			// NetworkInterface.getNetworkInterfaces can return null when no interfaces are found,
			// hence the null test in the loop condition.
			for (Enumeration<NetworkInterface> en = NetworkInterface
			.getNetworkInterfaces(); en != null && en.hasMoreElements();) {

				NetworkInterface intf = en.nextElement();

				for (Enumeration<InetAddress> enumIpAddr = intf
				.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					
					// Loopback addresses are skipped, so a device with no real network reports an
					// empty list.
					if (!inetAddress.isLoopbackAddress()) { 
						if (ip4Only)
						{
							if (inetAddress instanceof Inet4Address)
							{
								addrs.add(inetAddress.getHostAddress().toString());
							}
						}
						else
						{
							addrs.add(inetAddress.getHostAddress().toString());
						}
					}
				}
			}

		} catch (SocketException ex) {
			Log.w("ScsCommander", "getLocalIpAddresses SocketException: " +  ex.getMessage());
		} catch (Exception e) {
			Log.w("ScsCommander", "getLocalIpAddresses Exception: " + e.getMessage());
		}
		return addrs;
	}

	private boolean isNetworkConnected() {
		return mActiveNetState == NetworkInfo.State.CONNECTED;
	}
	
	protected XmppConnection getXmppConnection() {
		return mXmppConnection;
	}

	protected boolean startChatSession(String jid, AbstractChatSession chatSession) {
		// The chat manager is read into a local once, so a concurrent doDisconnect that nulls the
		// field cannot change it between the check and the call. The chat, file and roster
		// wrappers below follow the same pattern.
		XmppChatManager chatManager = mChatManager;
		if (chatManager == null) {
			return false;
		}
		
		return chatManager.startChatSession(jid, chatSession);
	}
	
	/**
	 * Sends a one-to-one message; SCS_NOT_AVAILABLE when no chat manager exists.
	 */
	public ScsResult sendInstantMessage(String remoteJID, String msg) {
		XmppChatManager chatManager = mChatManager;
		return chatManager == null ? ScsResult.SCS_NOT_AVAILABLE : chatManager.sendMessage(remoteJID, msg);
	}

	/**
	 * Rejoins a multi-user room by JID through the chat manager.
	 */
	public ScsResult reJoinMUCRoom(String roomJID) {
		XmppChatManager chatManager = mChatManager;
		return chatManager == null ? ScsResult.SCS_NOT_AVAILABLE : chatManager.reJoinMUCRoom(roomJID);
	}

	/**
	 * Private helper reached through LocalBinder; null while disconnected.
	 */
	private List<ChatParticipant> getMUCChatParticipants(String roomJID) {
		XmppChatManager chatManager = mChatManager;
		if (chatManager != null) {
			return chatManager.getChatParticipants(roomJID);
		} else {
			return null;
		}
	}

	private MultiUserChat getOnGoingMUCObject (String roomJID) {
		XmppChatManager chatManager = mChatManager;
		if (chatManager != null) {
			return chatManager.getOnGoingMUCObject(roomJID);
		} else
			return null;
	}

	/**
	 * Publishes a typing or activity state to the remote JID.
	 */
	public ScsResult changeChatState(String remoteJID, ScsChatState scsChatState){
		XmppChatManager chatManager = mChatManager;
		return chatManager == null ? ScsResult.SCS_NOT_AVAILABLE : chatManager.changeChatState(remoteJID, scsChatState);
	}

	/**
	 * Creates a room with the selected members and an initial chat state.
	 */
	public ScsResult createChatRoom(String mucChatRoomName, ArrayList<String> selectedMembers, ScsChatState chatState) {
		XmppChatManager chatManager = mChatManager;
		return chatManager == null ? ScsResult.SCS_NOT_AVAILABLE : chatManager.createChatRoom(mucChatRoomName, selectedMembers, chatState);
	}

	
	/////////////////////
	/////// BEGIN File Transfer part
	/////////////////////
	public ScsResult rejectIncomingFile(int file_id) {
		// File-transfer calls need the manager created in onXmppEstablished; without it they
		// return SCS_NOT_AVAILABLE.
		XmppFileTransferManager fileTransferManager = mXmppFileTransferManager;
		return fileTransferManager == null ? ScsResult.SCS_NOT_AVAILABLE : fileTransferManager.rejectIncomingFile( file_id);
	}


	/**
	 * Accept flags and stanza type go to the manager unchanged.
	 */
	public ScsResult acceptIncomingFile(int file_id, boolean isSaved, boolean isResumeSupported, InBandBytestreamManager.StanzaType stanzaType) {
		XmppFileTransferManager fileTransferManager = mXmppFileTransferManager;
		return fileTransferManager == null ? ScsResult.SCS_NOT_AVAILABLE : fileTransferManager.acceptIncomingFile( file_id, isSaved, isResumeSupported, stanzaType);
	}

	public ScsResult sendFile(String toJid,
			File file, String threadid,
			int shareID,
			boolean isAckRequired,
			boolean isEncryptionRequired) {
		// Defaults the in-band bytestream stanza type to IQ.
		return sendFile(toJid, file, threadid, shareID, isAckRequired, isEncryptionRequired, InBandBytestreamManager.StanzaType.IQ);
	}

	public ScsResult sendFile(String toJid,
			File file, String threadid,
			int shareID,
			boolean isAckRequired,
			boolean isEncryptionRequired,
			InBandBytestreamManager.StanzaType stanzaType) {
		XmppFileTransferManager fileTransferManager = mXmppFileTransferManager;
		return fileTransferManager == null ? ScsResult.SCS_NOT_AVAILABLE : fileTransferManager.transferFile(toJid, file, threadid, shareID, isAckRequired, isEncryptionRequired, stanzaType);
	}

	/**
	 * Cancels by the transfer id the caller used when starting the transfer.
	 */
	public ScsResult cancelFileTransfer(int fileId) {
		XmppFileTransferManager fileTransferManager = mXmppFileTransferManager;
		return fileTransferManager == null ? ScsResult.SCS_NOT_AVAILABLE : fileTransferManager.cancelFileTransfer( fileId);
	}
	
	/////////////////////
	/////// END File Transfer part
	/////////////////////

	public XmppPresenceAndStatusMessage getUserXmppPresenceAndStatus(String bareJid) {
		// Presence lookups return null or false while disconnected, because the roster manager
		// exists only between establishment and teardown.
		RosterManager rosterManager = mRosterManager;
		return rosterManager == null ? null : rosterManager.getUserXmppPresenceAndStatus(bareJid);
	}
	
	public Presence getResourceXmppPresence(String fullJid) {
		RosterManager rosterManager = mRosterManager;
		return rosterManager == null ? null : rosterManager.getResourceXmppPresence(fullJid);
	}	
	
	public Iterator<Presence> getXmppPresences(String bareJid) {
		RosterManager rosterManager = mRosterManager;
		return rosterManager == null ? null : rosterManager.getXmppPresences(bareJid);
	}
	
	/**
	 * Location, calendar and on-the-phone flags all come from the roster manager's view of each
	 * contact.
	 */
	public boolean isLocationProvider(String jid) {
		RosterManager rosterManager = mRosterManager;
		return rosterManager == null ? false : rosterManager.isLocationProvider(jid);
	}

	public boolean hasCalendarInformation(String jid) {
		RosterManager rosterManager = mRosterManager;
		return rosterManager == null ? false : rosterManager.hasCalendarInformation(jid);
	}
	
	public ContactDescriptor.CalendarPresenceInfo getCalendarPresenceInformation(String jid) {
		RosterManager rosterManager = mRosterManager;
		return rosterManager == null ? null : rosterManager.getCalendarPresenceInformation(jid);
	}

	public boolean isOnThePhone(String jid) {
		RosterManager rosterManager = mRosterManager;
		return rosterManager == null ? false : rosterManager.isOnThePhone(jid);
	}

	public ContactDescriptor.OnThePhonePresenceInfo getOnThePhonePresenceInformation(String jid) {
		RosterManager rosterManager = mRosterManager;
		return rosterManager == null ? null : rosterManager.getOnThePhonePresenceInformation(jid);
	}

	/**
	 * Broadcasts LOCAL_IP_ADDRESS_CHANGED intent
	 * @param address New address
	 */
	protected void announceLocalActiveIpAddressChanged(String address) {
		// The address extra is null when no IPv4 address remains.
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCAL_IP_ADDRESS_CHANGED");
        intent.putExtra("ip_address", address);
        announceAsynchronousEvent(intent);
	}
	
	/**
	 * Broadcasts SCS_AGENT_TELEPHONY_SYSTEM_STATE_CHANGED intent with the given state.
	 * @param systemUp Telephony system state
	 */
	public void announceTelephonySystemStateChanged(boolean systemUp) {
		// Carries a single boolean telling whether the telephony system is up.
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_TELEPHONY_SYSTEM_STATE_CHANGED");
        intent.putExtra("system_up", systemUp);
        announceAsynchronousEvent(intent);
	}
	
	/**
	 * Broadcasts SCS_AGENT_DND_STATE_CHANGED intent
	 * @param callsRejected Calls rejection state
	 */
	public void announceDndStateChangedEvent(boolean callsRejected){
		 // The DND flag travels under "dnd_on_flag".
		 final Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_DND_STATE_CHANGED");
		 intent.putExtra("dnd_on_flag", callsRejected);
		 announceAsynchronousEvent(intent);
	}
	
	/**
	 * Broadcasts INCOMING_IM intent
	 * @param fromFullJid Sender's full JID
	 * @param fromBareJid Sender's bare JID
	 * @param body Message content
	 * @param displayName Sender's name
	 * @param packetType Packet type
	 * @param timestamp Delay time stamp of the message
	 */
	public void announceImMessage(String 	fromFullJid, 
											String 	fromBareJid,
											String 	body, 
											String 	displayName,
											String 	packetType,
											Date timestamp) {
		// The delay timestamp is the message's original send time when it was delivered late.
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.INCOMING_IM");
		intent.putExtra("full_jid", fromFullJid);
		intent.putExtra("bare_jid", fromBareJid);
		intent.putExtra("message", body);
		intent.putExtra("display_name", displayName);
		intent.putExtra("packet_type", packetType);
		intent.putExtra("im_message_delay_time_stamp", timestamp);
		announceAsynchronousEvent(intent);
	}
	
	/**
	 * Broadcasts INCOMING_IM intent for MUC
	 * @param fromFullJid Sender's full JID
	 * @param fromBareJid Sender's bare JID
	 * @param body Message content
	 * @param displayName Sender's name
	 * @param roomJID	Room name
	 */
	
	public void announceMucMessage(String 	fromFullJid, 
		        						String 	fromBareJid,
		        						String 	body, 
		        						String 	displayName,
		        						String 	roomJID,
		        						String 	packetType,
		        						boolean 	announceChatDescriptor,
		        						String 	THEipbxuid,
		        						Date timestamp) {
		// Shares the INCOMING_IM action with announceImMessage; the extra room_name,
		// descriptor_required and chat_moderator keys tell the two apart.
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.INCOMING_IM");
		intent.putExtra("full_jid", fromFullJid);
		intent.putExtra("bare_jid", fromBareJid);
		intent.putExtra("message", body);
		intent.putExtra("display_name", displayName);
		intent.putExtra("room_name", roomJID);
		intent.putExtra("packet_type", packetType);
		intent.putExtra("descriptor_required", announceChatDescriptor);
		intent.putExtra("chat_moderator", THEipbxuid);
		intent.putExtra("im_message_delay_time_stamp", timestamp);
		announceAsynchronousEvent(intent);
	}
	
	/**
	 * Broadcasts MUC_PRESENCE intent
	 * @param fromFullJid Sender's full JID
	 * @param fromBareJid Sender's bare JID
	 * @param body Message content
	 * @param displayName Sender's name
	 * @param roomJID Room name
	 * @param packetType Packet type
	 * @param announceChatDescriptor Descriptor required flag
	 * @param THEipbxuid Moderator
	 */

	public void announceMUCPresenceMessage(String  fromFullJid, 
																				String 	fromBareJid,
																				String 	body, 
																				String 	displayName,
																				String 	roomJID,
																				String 	packetType,
																				boolean 	announceChatDescriptor,
																				String 	THEipbxuid) {
		// Same extras as the MUC message event except the timestamp, under a separate MUC_PRESENCE
		// action.
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_PRESENCE");
		intent.putExtra("full_jid", fromFullJid);
		intent.putExtra("bare_jid", fromBareJid);
		intent.putExtra("message", body);
		intent.putExtra("display_name", displayName);
		intent.putExtra("room_name", roomJID);
		intent.putExtra("packet_type", packetType);
		intent.putExtra("descriptor_required", announceChatDescriptor);
		intent.putExtra("chat_moderator", THEipbxuid);
		announceAsynchronousEvent(intent);
	}

	/**
	 * Broadcasts CHAT_STATE intent
	 * @param fullJid Sender's full JID
	 * @param state Chat state
	 */
	public void announceChatState(String fullJid, ChatState state) {
		// The chat state travels as its enum name in text form.
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.CHAT_STATE");
		intent.putExtra("full_jid", fullJid);
		intent.putExtra("chat_state", state.toString());
		announceAsynchronousEvent(intent);
	}

	/**
	 * Broadcasts EXTERNAL_CALL_ESTABLISHED intent
	 * @param callData External call data associated with call established event
	 */
	public void announceExternalCallEstablished(ExternalCallData callData) {
		// The call data must be serializable or parcelable to ride in the intent.
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_ESTABLISHED");
		intent.putExtra("external_call", callData);	
		announceAsynchronousEvent(intent);
	}

	/**
	 * Broadcasts EXTERNAL_CALL_DISCONNECTED intent
	 * @param callData External call data associated with call disconnected event
	 */
	public void announceExternalCallDisconnected(ExternalCallData callData) {
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_DISCONNECTED");
		intent.putExtra("external_call", callData);	
		announceAsynchronousEvent(intent);
	}
	  
	/**
	 * Broadcasts RESOURCE_OFFLINE intent
	 * @param fullJid Full JID of the unavailable resource
	 */
	public void announceResourceOffline(String fullJid){
		// Full JID of the resource that went offline, so receivers can drop that resource only.
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.RESOURCE_OFFLINE");
		intent.putExtra("full_jid", fullJid);
		announceAsynchronousEvent(intent);
	}

	public void announceExternalCallRecordingStopped(String callId) {
		// The call id travels under "external_call", the same key the established and disconnected
		// events use for call data.
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_RECORDING_STOPPED");
		intent.putExtra("external_call", callId);	
		announceAsynchronousEvent(intent);
	}
	public void announcePrimaryServerUp() {
		// This service's own receiver listens for this action and switches back to the
		// user-entered server when it arrives.
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_PRIMARY_SERVER_UP");
		announceAsynchronousEvent(intent);
	
	}
	public void announceExternalCallRecordingStarted(String callId) {
		// Counterpart of the recording-stopped event with the same key.
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_RECORDING_STARTED");
		intent.putExtra("external_call", callId);	
		announceAsynchronousEvent(intent);
	}
    /**
     * Broadcasts SCS_AGENT_CORPORATE_DIRECTORY_CHANGED intent
     */
	public void announceCorporateDirectoryChangedEvent(){
		  // No extras; receivers reload the corporate directory themselves.
		  Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CORPORATE_DIRECTORY_CHANGED");
		  announceAsynchronousEvent(intent);
	}
	 
    /**
     * Broadcasts SCS_AGENT_PERSONAL_DIRECTORY_CHANGED intent
     */
	public void announcePersonalDirectoryChangedEvent(){
		  // No extras; receivers reload the personal directory themselves.
		  Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_PERSONAL_DIRECTORY_CHANGED");
		  announceAsynchronousEvent(intent);
	 }
	
	/**
	 * Called once the XMPP connection is established: starts the chat, roster,
	 * MyBuddy tracking and file transfer components and announces the connection.
	 */
	protected synchronized void onXmppEstablished() {
		// Creates the components that live while XMPP is up and reuses any that still exist. The
		// order is: mark established, reset the back-off, start the chat and bot sessions, set up
		// the roster, announce connected, start the roster, then wait for MyBuddy. The wait state
		// is set before the tracker starts, so an early onMyBuddyOnline is accepted.
		setConnectionState(ConnectionState.XMPP_CONNECTION_ESTABLISHED);
	  
		/* If control reaches that point, it means that the socket is alive */
		resetFailedConnectionCounter();

		if (mChatManager == null) {
			mChatManager = new XmppChatManager(this);
			mChatManager.start();
		}
		
		if (mImBotChatSession == null) {
			mImBotChatSession = new ImBotChatSession(this);
		}

		if (mRosterManager == null) {
			mRosterManager = new RosterManager();
		}
		mRosterManager.initialize(this);
		
		announceXmppConnected(true);

		mRosterManager.start();

		setConnectionState(ConnectionState.XMPP_CONNECTION_WAITING_FOR_MYBUDDY);
		setXmppConnectedStatusString(this.getString(R.string.connection_error_mybuddy_waiting));
		if (mMyBuddyTracker == null) {
			mMyBuddyTracker = new MyBuddyTracker( this );
		} 
		mMyBuddyTracker.start();
		
		
		if ( mXmppFileTransferManager == null ) {
			mXmppFileTransferManager = new XmppFileTransferManager( getContext() ); 
		}
		
		mXmppFileTransferManager.initialize( this );
		// Ends the wake lock taken by doConnect now that the socket is up.
		releaseWakeLock();
	}

	/**
	 * Publishes EXTENDED_AWAY with the given status and reports true only for SCS_OK; false when
	 * no connection exists.
	 */
	private boolean setUnavailablePresence(String presenceStatus) {
		XmppConnection xmppConnection = mXmppConnection;
		return xmppConnection == null ? false
    	  : (ScsResult.SCS_OK == xmppConnection.publishPresence(XmppPresence.EXTENDED_AWAY, presenceStatus, false, null) ? true : false );
	}

	/**
	 * initialized is true for a fresh connection and false when falling back from operational
	 * after MyBuddy goes offline or is deleted; only the fresh case increments the persisted
	 * connection counter. The connect timestamp is written only if cleared, so it keeps the start
	 * of the current non-operational period.
	 */
	private void announceXmppConnected(boolean initialized) {
		Log.d("ScsCommander", "announceXmppConnected");
		
		saveTimestampSharedPreferenceIfCleared("connTimestamp");
		
		/* Remove last disconnection timestamp */
		clearTimestampSharedPreference("discTimestamp");
		
		setXmppDisconnectedStatusStringAndErrorCode(null, ScsResult.SCS_OK);
		
		setXmppConnectedStatusString(null);
		
		ScsCommander.getInstance().onXmppConnected(getXmppConnection(), initialized);

		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED");
		intent.putExtra("init", initialized);

		if (initialized) {
			incrementXmppConnectionCounter();
		}

		announceAsynchronousEvent(intent);
	}

	/**
	 * Public entry point; doConnect does the work under the same monitor.
	 */
	public synchronized ScsResult connect(String serverName)
	{
		Log.d("ScsCommander", "connect " + serverName);

		return doConnect(serverName);
	}
	
	
	/**
	 * First step of a connect. It requires IDLE, validates the server name, copies credentials and
	 * port from ScsCommander, keeps or rebuilds the REST client, checks the network, then starts
	 * one or two im-info requests. The wake lock taken at the top is released on each early
	 * return; on success it stays held until a later step releases it.
	 */
	private synchronized ScsResult doConnect(String serverName) {
		
		Log.d("ScsCommander", "doConnect Initiate connect to " + serverName);
		
		aquireWakeLock();
		// initialize does its work only once per cycle, so calling it on every connect sets the
		// service up only the first time after creation or terminate.
		initialize();
		
		if (getConnectionState().equals(ConnectionState.IDLE) == false) {
			Log.e("ScsCommander", "doConnect invalid connection state " + getConnectionState().toString());
			releaseWakeLock();
			return ScsResult.SCS_INVALID_STATE;
		}

		// Reset connection error fields when user connects to server
		setXmppDisconnectedStatusStringAndErrorCode(null,  ScsResult.SCS_OK);
		setXmppConnectedStatusString(null);		
		
		if (serverName == null || serverName.length() == 0){
			final String connectionErrorMsg = getString(R.string.connection_error_server_not_set);
			setXmppDisconnectedStatusStringAndErrorCode(connectionErrorMsg,  ScsResult.SCS_SERVER_NOT_CONFIGURED);
			releaseWakeLock();
			return ScsResult.SCS_INVALID_PARAMS;
		}
				
		setServerName(serverName);
		setUserName(ScsCommander.getInstance().getUserName());
		setPassword(ScsCommander.getInstance().getPassword());
		setServerPort(ScsCommander.getInstance().getServerPort());
		
		// If there is no cached rest client or validation certificate option was changed, create new one
		if(mRestClient == null || getValidateCerts() !=  ScsCommander.getInstance().getValidateCerts()){
			//Close current rest client (if any) and create a new one
			if(mRestClient != null){
				// The option is compared before setValidateCerts stores the new value, which is
				// how a change in certificate validation is detected and the client rebuilt.
				mRestClient.shutdownClient();
			}
			mRestClient = new RestClient(getContext(),this);
		}		
		setValidateCerts(ScsCommander.getInstance().getValidateCerts());
		
		queryNetworkConnectivity();
		// Offline: park in WAIT_FOR_NETWORK. The next connectivity broadcast with a connected
		// network calls doConnect again.
		if (!isNetworkConnected()) {
			Log.d("ScsCommander", "doConnect network not ready - wait for network");
		    setXmppDisconnectedStatusStringAndErrorCode(this.getString(R.string.connection_error_network_unavailable),
		                               ScsResult.SCS_NETWORK_UNAVAILABLE);
		    setConnectionState(ConnectionState.WAIT_FOR_NETWORK);
		    resetFailedConnectionCounter();
		    releaseWakeLock();
		    return ScsResult.SCS_NETWORK_UNAVAILABLE;
		}
		
		// Replies from an earlier attempt must not be paired with this attempt's replies, so both
		// maps start empty.
		imInfoResultData.clear();
		imInfoResultDataUserEnteredPort.clear();
		
		
		/*USER SPECIFIED PORT LOGIC*/
		if(ScsCommander.getInstance().isUserSpecifiedPortInSettings()){
			// User-chosen port: the same port is queried under two REST paths in parallel.
			// onConcurrentImInfoResponseForUserEnteredPort looks the replies up by these exact
			// path strings and picks one.
			Log.d("ScsCommander", "doConnect :: User Specified Port In Settings and try both inkaba and sipxconfig servers");
			mUserImInfoRetriever = new ScsUserImInfoRetriever(ScsCommander.getInstance().getUserEnteredPortFromSharedPreferences());	
			setConnectionState(ConnectionState.IM_INFO_IN_PROGRESS);
			mUserImInfoRetriever.retrieve(this.getContext(), this, true, "/inkaba/user/my/im-info");
			
			
			/*TRY SIPXCONFIG AT 8443*/
			if (mRestClient8443 != null){
				mRestClient8443.shutdownClient();
			}
			mRestClient8443 = new RestClient8443Port(this.getContext(),this);
			mUserImInfoRetriever8443 = new ScsUserImInfoRetriever(ScsCommander.getInstance().getUserEnteredPortFromSharedPreferences());
			setConnectionState(ConnectionState.IM_INFO_IN_PROGRESS);
			mUserImInfoRetriever8443.retrieve(this.getContext(), this, mRestClient8443, true, "/sipxconfig/rest/my/im-info");
				

		} else {
		
			/*INKABA PORT REQUEST*/
			mUserImInfoRetriever = new ScsUserImInfoRetriever(getServerPort());
			// Default case: the configured port is queried. When isParallelRequestRequired holds,
			// a second request on 8443 runs alongside, and onConcurrentImInfoResponse compares the
			// replies stored under 9443 and 8443.
			setConnectionState(ConnectionState.IM_INFO_IN_PROGRESS);
			mUserImInfoRetriever.retrieve(this.getContext(), this, false, RestCommandUtil.getCommand(RestCommandUtil.RestCommand.IM_INFO));
			
			/*8443 PORT REQUEST*/
			if (isParallelRequestRequired()) {
				if (mRestClient8443 != null) {
					mRestClient8443.shutdownClient();
				}
				mRestClient8443 = new RestClient8443Port(this.getContext(), this);
				mUserImInfoRetriever8443 = new ScsUserImInfoRetriever(8443);
				mUserImInfoRetriever8443.retrieve(this.getContext(), this, mRestClient8443, false, (RestCommandUtil.getCommand(RestCommandUtil.RestCommand.IM_INFO)));
			}
		}
		
		// SCS_OK means the requests were started; the real outcome arrives later in
		// onImInfoResult.
		return ScsResult.SCS_OK;
	}


	/**
	 * User-requested disconnect: resets the back-off, tears down and drops the wake lock. Unlike
	 * the failure paths, it schedules no reconnect.
	 */
	public synchronized void disconnect() {

		Log.d("ScsCommander", "disconnect");

		resetFailedConnectionCounter();
		doDisconnect();
		releaseWakeLock();
	}


	/**
	 * Tears down every connection component and finishes in IDLE after announcing the disconnect.
	 * Setting DISCONNECT_REQUESTED part-way makes onXmppLost ignore losses reported while the
	 * connection is closing. cancelReconnect stops any pending retry or watchdog on the shared
	 * timer.
	 */
	private synchronized void doDisconnect() {

		Log.d("ScsCommander", "doDisconnect");

		if (mRosterManager != null) {
			mRosterManager.finish();
			mRosterManager = null;
		}

		if (mMyBuddyTracker != null) {
			mMyBuddyTracker.stop();
			mMyBuddyTracker = null;
		}      

		if (mXmppFileTransferManager != null) {
			mXmppFileTransferManager.terminate();
			mXmppFileTransferManager = null;
		}

		setConnectionState(ConnectionState.DISCONNECT_REQUESTED);

		cancelReconnect();

		if (mUserImInfoRetriever != null) {
			// A retriever still running is finished; a finished one is just dropped.
			if (!mUserImInfoRetriever.isDone()) {
				mUserImInfoRetriever.finish();
			}
			mUserImInfoRetriever = null;
		}

		if (mChatManager != null) {
		  mChatManager.stop();
		  mChatManager = null;
		}
		
		if (mImBotChatSession != null) {
			  mImBotChatSession.terminate();
			  mImBotChatSession = null;
		  }

		// The XMPP connection is closed after the sessions that use it have been stopped.
		if(mXmppConnection != null){
			mXmppConnection.disconnect();
			mXmppConnection = null;
		}

		/*8443 port Cleanup */
		if (mUserImInfoRetriever8443 != null) {
			if (!mUserImInfoRetriever8443.isDone()){
				mUserImInfoRetriever8443.finish(); 
			}
			mUserImInfoRetriever8443 = null;
		}

		announceXmppDisconnected();
		setConnectionState(ConnectionState.IDLE);
	}


	/**
	 * Saves the disconnect time only if none is stored, so repeated announcements keep the time of
	 * the first loss until a connect clears it.
	 */
	protected void announceXmppDisconnected() {
	    Log.d("ScsCommander", "announceXmppDisconnected");

	    ScsCommander.getInstance().onXmppDisconnected();

		//Save disconnection timestamp
		saveTimestampSharedPreferenceIfCleared("discTimestamp");

		announceAsynchronousEvent(new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED"));
	}
	
	@Override
	public void onDestroy() {
		// Runs terminate so the receiver, timer, REST client and locks are released when the
		// system destroys the service.
		Log.d("ScsCommander", "onDestroy");
	    terminate();
	    super.onDestroy();
	}


    /**
     * Called by the connection management to announce that the XMPP connection is operational.
     */

    private void announceXmppOperational(ServerInformation srvr_info) {
        // Clears both timestamps, so neither a connect period nor a disconnect period is measured
        // while the connection stays operational.
        Log.d("ScsCommander", "announceXmppOperational");

        mXmppOperationalTimestamp = Calendar.getInstance().getTime();

        // Clear the disconnect timestamp, so another period can be measured
        clearTimestampSharedPreference("discTimestamp");

        // Clear the connect timestamp, so another period can be measured
        clearTimestampSharedPreference("connTimestamp"); 

        // Clear any previously set status messages
        setXmppConnectedStatusString(null);

        // Let the application know that it is operational, passing the server information along
        ScsCommander.getInstance().onAppOperational(this.getXmppConnection(), srvr_info);

        // Broadcasy the operational event to any local listening entities
        announceAsynchronousEvent(new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL"));
    }

    /**
     * Wraps to 0 instead of overflowing: at Integer.MAX_VALUE the next value is 0. The count lives
     * in shared preferences and survives restarts.
     */
    private int incrementXmppConnectionCounter() {
        int iConnectionAttempt = getXmppConnectionCounter();

        // Increment the count
        if (iConnectionAttempt == Integer.MAX_VALUE) {
            iConnectionAttempt = 0;
        }
        else {
            iConnectionAttempt++;
        }

        // Update the persisted key
        PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext())
                .edit().putInt("connCounter", iConnectionAttempt).commit();

        Log.d("ScsCommander", "New XMPP connection counter value is " + iConnectionAttempt);

        return iConnectionAttempt;
    }



    /**
     * Public methods
     */

    /**
     * @return Returns the persisted XMPP connection counter
     */
    public static int getXmppConnectionCounter() {
        // 0 when nothing has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext())
                                        .getInt("connCounter", 0);
    }


    /**
     * Called by the connection management to announce that there was a login error.
     *
     * @param strStatusMessage Description of error
     */
    protected void announceXmppConnectFailed(String strStatusMessage) {
        // strStatusMessage must be non-null because its length is read; an empty text just leaves
        // the message extra out.
        Log.d("ScsCommander", "announceXmppConnectFailed");

        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECT_FAILED");

        if (strStatusMessage.length() != 0) {
            intent.putExtra("connect_error_message", strStatusMessage);
        }

        // Broadcasy the connection failed event to any local listening entities
        announceAsynchronousEvent(intent);
    }


    /**
     * Called by the roster management to announce that the set of visible contact groups within ScsCommander has changed.
     */
    protected void announceVisibleContactGroupsChanged() {
    	// No extras; receivers re-read the group visibility themselves.
    	Log.d("ScsCommander", "announceVisibleContactGroupsChanged");

    	// Broadcast the event to any local listening entities
        announceAsynchronousEvent(new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_VISIBLE_CONTACT_GROUPS_CHANGED_ACTION"));
    }


    /**
     * Called to announce to any interested local entities (UIs) that the status
     * of contacts being visible has changed.
     * This method prepares and sends the announcement broadcast.
     *
     * @param offlineHidden Is true iff offline contacts should now be hidden from view.
     */
    protected void announceOfflineContactsVisibilityChanged(boolean offlineHidden) {
    	Log.d("ScsCommander", "announceOfflineContactsVisibilityChanged");

        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_OFFLINE_CONTACTS_VISIBILITY_CHANGED_ACTION");
    	// true means offline contacts are now hidden.
    	intent.putExtra("offline_hidden", offlineHidden);

        announceAsynchronousEvent(intent);
    }

    // -------------------------------------------------------------------------------------------------
    //
    // announce___UserActionResponsePending()
    //
    // -------------------------------------------------------------------------------------------------

    /**
     * Called to announce to any interested local entities that a user action was started and that it will take some time to complete.
     * Receivers of this broadcast can set up UI control to indicate to the user all the "watching" must stop until
     * the operation is complete.
     */
    public void announceUserActionResponsePending() {
    	// Paired with announceNoUserActionResponsePending, which reverses the UI state this one
    	// sets up.
    	Log.d("ScsCommander", "announceUserActionResponsePending");

    	// Broadcast the event to any listening entities
        announceAsynchronousEvent(new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_USER_ACTION_PENDING_ACTION"));
    }

    /**
     * Called to announce to any interested local entities that a user action has now finished.
     * Receivers of this broadcast can set up UI control, reversing the changes made in response to the completion of the user request.
     */
    public void announceNoUserActionResponsePending() {
    	Log.d("ScsCommander", "announceNoUserActionResponsePending");

    	// Broadcast the event to any listening entities
        announceAsynchronousEvent(new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_NO_USER_ACTION_PENDING_ACTION"));
    }

    /**
     * The companion of the connection management calls this method to announce ScsCommander's not having a working connectivity to its XMPP peer.
     */
    protected void onXmppLost() {
        // Acts only when the service is connected or connecting. DISCONNECT_REQUESTED (teardown in
        // progress), IDLE (user disconnect or exit) and WAIT_FOR_NETWORK are ignored. Otherwise it
        // announces, tears down and schedules a retry with a one-second floor that follows the
        // back-off.
        Log.d("ScsCommander", "onXmppLost");

		if (!getConnectionState().equals(ConnectionState.DISCONNECT_REQUESTED)) { // catch cases in which disconnect was request
			if (!getConnectionState().equals(ConnectionState.IDLE)) {  // catch race condition in which we'd schedule a reconnect immediately after an application exit.

                if (!getConnectionState().equals(ConnectionState.WAIT_FOR_NETWORK)) {
                    // Let any listening entities know about the status
                    announceXmppDisconnected();

                    doDisconnect();

                    scheduleReconnect();
                }
			}
		}
    }

    /**
     * Called to announce to any interested local entities that a new roster entry has been added.
     */
    public void announceRosterEntryAdded(String bareJid) {
        Log.d("ScsCommander", "announceRosterEntryAdded " + bareJid);

        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_ADDED");
        // The bare JID of the new entry travels under "jid".
        intent.putExtra("jid", bareJid);

        announceAsynchronousEvent(intent);
    }

    /**
     * Called to announce to any interested local entities that the specified JID was deleted from the contacts list.
     * This method prepares and sends the broadcast.
     *
     * @param jid of deleted roster entry
     */
    public void announceRosterEntryDeleted(String jid) {
        Log.d("ScsCommander", "announceRosterEntryDeleted " + jid);

        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_REMOVED");
        // Same "jid" key as the added and updated events.
        intent.putExtra("jid", jid);

        announceAsynchronousEvent(intent);
    }

    /**
     * Called to announce to any interested local entities that the specified JID's roster entry has changed.
     * This method prepares and sends the broadcast.
     *
     * @param jid of updated roster entry
     */
    public void announceRosterEntryUpdated(String jid) {
        Log.d("ScsCommander", "announceRosterEntryUpdated " + jid);

        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_UPDATED");
        // Receivers refresh the entry under this JID.
        intent.putExtra("jid", jid);

        announceAsynchronousEvent(intent);
    }

    /**
     * This method is called by ScsCommander's XMPP Facade to announce presence changes
     *
     * @param bareJid address of the newly present peer
     * @param fullJid address of the newly present peer, including his resource
     * @param presence Presence state of peer
     * @param statusMsg Status message as a human-readable text string
     * @param bIsLocationProvider Is true for a location provider
     *
     */

    public void announcePresenceChange (String bareJid, String fullJid, XmppPresence presence, String statusMsg, boolean bIsLocationProvider, boolean hasCalendarInfo, boolean isOnThePhone) {

        // broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED");
        intent.putExtra("jid", bareJid);
        intent.putExtra("full_jid", fullJid);
        // Presence travels as its enum name, with boolean extras for location, calendar and phone
        // status.
        intent.putExtra("presence_state", presence.toString());
        intent.putExtra("status_message", statusMsg);
        intent.putExtra("is_location_provider", bIsLocationProvider);
        intent.putExtra("has_calendar_info", hasCalendarInfo);
        intent.putExtra("is_on_the_phone", isOnThePhone);

        announceAsynchronousEvent(intent);
    }

    /**
     * This method is called to announce local presence changes
     *
     * @param presence Local presence state
     * @param statusMsg Status message as a human-readable text string
     *
     */
    public void announceLocalPresenceChange (XmppPresence presence, String statusMsg,
                                             LocalPresenceManager.PresenceChangeOrigin origin) {

        // broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCAL_PRESENCE_CHANGED");
        // The JID comes from the current XMPP configuration, so it names this user's bare address.
        intent.putExtra("jid", getOurBareJid());
        intent.putExtra("presence_state", presence.toString());
        intent.putExtra("status_message", statusMsg);
        intent.putExtra("presence_origin", origin);

        announceAsynchronousEvent(intent);
    }

    public void announceLocationChange(String fullJid, ScsLocation location) {
        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_CHANGED_ACTION");
        intent.putExtra("location_full_jid", fullJid);
        // Also sends the JID as normalized by ScsJidStringUtils.getConstantFullJid, alongside the
        // raw full JID.
        intent.putExtra("location_quasi_full_jid", ScsJidStringUtils.getConstantFullJid(fullJid));
        intent.putExtra("location", location);

        announceAsynchronousEvent(intent);
    }

    public void announceCallFacilityChange(ScsCallFacility callFacility) {
        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_FACILITY_CHANGED_ACTION");
        // Only the facility type is broadcast, not the custom name or number.
        intent.putExtra("call_facility_extra", callFacility.getCallFacility().toString());

        announceAsynchronousEvent(intent);
    }

    public void announceCallFacilityNumberChanged(String cellDialString, String homeDialString) {
        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_FACILITY_NUMBER_CHANGED_ACTION");
        // Cell and home dial strings travel as separate extras.
        intent.putExtra("cell_number", cellDialString);
        intent.putExtra("home_number", homeDialString);

        announceAsynchronousEvent(intent);
    }



    /**
     * This method is called when the system wants the ScsCommander to announce a change in the local user's avatar image.
     *
     * @param selfBareJid is the user's bare jid
     * @param avatarData is the new avatar
     *
     */
    public void announceSelfAvatarUpdate(String selfBareJid, AvatarData avatarData) {  
    	// Carries the avatar data for the local user's bare JID.
    	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SELF_AVATAR_UPDATED");
    	intent.putExtra("bare_jid", selfBareJid);
    	intent.putExtra("avatar_data", avatarData);

        announceAsynchronousEvent(intent);
    }

	/**
	 * This method is called when the system needs to inform the ScsCommander that a participant was removed from a multi-user chat room.
	 */
    public void announceMUCParticipantDeleted(ChatParticipant chatParticipant) {
    	
    	// Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_PARTICIPANT_DELETED");
        // The whole participant object rides in the intent.
        intent.putExtra("chat_participant", chatParticipant);
        
        announceAsynchronousEvent(intent);
	}
    
    /**
     * This method is called when the system needs to inform the ScsCommander about the fact that our contact
     * has left a multi-user chat room,
     */
    public void announceMUCLoggedInParticipantLeftTheRoom(String roomName) {
    	
    	// Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_LEFT");
        // Room name only; the leaving user is the logged-in user.
        intent.putExtra("room_name", roomName);
        
        announceAsynchronousEvent(intent);
	}
    
    /**
     * This method is called when the system needs to inform the ScsCommander about the fact that our contact
     * has joined a multi-user chat room.
     */
    public void announceMUCLoggedInParticipantJoinedTheRoom(String roomName) {

    	// Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_JOINED");
        // Room name only; the joining user is the logged-in user.
        intent.putExtra("room_name", roomName);
        
        announceAsynchronousEvent(intent);
	}
    
    public void announceUserContactInfoAvailable() {
    	// Signals that contact info can now be read from the cached getters.
    	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.USER_CONTACT_INFO_AVAILABLE");
        announceAsynchronousEvent(intent);
    }
    
    public void announceUserImInfoAvailable() {
    	// Sent after im-info is obtained, before the XMPP connect starts.
    	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.USER_CONTACT_INFO_AVAILABLE");
        announceAsynchronousEvent(intent);
    }
    
    
    /**
     * This method is called to announce that the user's talking to a conference, and that "talker change" kind of event has taken place
     */    
     public void announceActiveConferenceTalkerChangedEvent( String conferenceExtension, ConferenceParticipant conferenceParticipant) {
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.TALKER_CHANGED" );
        intent.putExtra("conference_extension", conferenceExtension);
        
        // Augment the event if possible, but if not possible, or not needed, it will be broadcast nevertheless.
        if(conferenceParticipant != null)
        	intent.putExtra("conference_participant", conferenceParticipant);

        announceAsynchronousEvent(intent);
     }
     
     /**
      * This method is called to announce that the user's talking to a conference, and that "locked state" kind of event has taken place
      */    
      public void announceConferenceLockStateChangedEvent( String conferenceExtension, boolean isLocked) {
         // Lock state travels as a boolean with the conference extension.
         Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCKED_CHANGED" );
         intent.putExtra("conference_extension", conferenceExtension);
         intent.putExtra("conference_lock", isLocked);

         announceAsynchronousEvent(intent);
      }
      
      
      /**
       * This method is called to announce that a conference participant's alias has changed
       */    
       public void announceConferenceParticipantAliasChangedEvent( String originalParticipantName, String participantAlias) {
          // Original name and new alias are both sent, so receivers can find the participant.
          Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.ALIAS_CHANGED" );
          intent.putExtra("conference_original_name", originalParticipantName);
          intent.putExtra("conference_alias", participantAlias);

          announceAsynchronousEvent(intent);
       }
       
       /**
        * This method is called to announce that the user's talking to a conference, and that a "User Mute" kind of event has occurred
        */
        public void announceConferenceParticipantMuteStateChangedEvent( String conferenceExtension, ConferenceParticipant silencedParticipant) {
            // The participant object carries its own mute state.
            Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUTE_CHANGED" );
            intent.putExtra("conference_extension", conferenceExtension);
            intent.putExtra("conference_participant",silencedParticipant);

            announceAsynchronousEvent(intent);
         }
        
        /**
         * This method is called to let the observer know that a contact just joined a conference
         */
        public void announceParticipantEnteredConferenceEvent( String conferenceExtension, ConferenceParticipant participant) {
        	
        	// The broadcast intent extras to include all we know about the newly entered conference participant:
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.ENTERED_CONFERENCE" );
            // The participant object is sent whole, with the conference extension.
            intent.putExtra("conference_extension", conferenceExtension);
            intent.putExtra("conference_participant", participant);

            announceAsynchronousEvent(intent);
        }
        
        /**
         * This method is called when a participant left the conference.
         */
        public void announceParticipantLeftConferenceEvent( String conferenceExtension, ConferenceParticipant departingParticipant) {
        	
        	// The intent extras will include the conference ID, and descriptor of the departing participant:
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LEFT_CONFERENCE" );
            // Same keys as the entered event, so one receiver can handle both.
            intent.putExtra("conference_extension", conferenceExtension);
            intent.putExtra("conference_participant", departingParticipant);

            announceAsynchronousEvent(intent);
        }
        
        public void announceVoicemailReadyEvent() {
        	// No extras; receivers fetch the voicemail data themselves.
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.VOICEMAIL_READY" );        	
            announceAsynchronousEvent(intent);
        }

        public void announceVoicemailMessageBeingLeftEvent( String senderName, String senderExtension, String senderSipId, String senderImId, boolean isFromLocal, String vmHandle) {
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LEAVING_VOICEMAIL" );
        	
        	// Name of the caller -- Priority to the name provided in the signaling. If it's null, we'll take its prefix out of the SIP id
        	if((senderName == null) || (senderName.length() == 0)) {
        		if(senderSipId != null)
        			senderName = StringUtils.parseName(senderSipId);
        		else
        			senderName = "";
        	}
    		intent.putExtra("sender_name", senderName);

    		// pass caller's info on, which may be useful depending on what the listener wants to do
    		intent.putExtra("sender_extension", senderExtension);
    		intent.putExtra("sender_sipid", senderSipId);
    		intent.putExtra("sender_imid", senderImId);
    		intent.putExtra("sender_is_local", isFromLocal);
    		intent.putExtra("sender_vm_handle", vmHandle);	
            announceAsynchronousEvent(intent);
        }

        public void announceVoicemailMessageLeftEvent( String vmHandle) {
        	// Left, aborted and being-left events share the voicemail handle, so receivers can
        	// match them.
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LEFT_VOICEMAIL" );
    		intent.putExtra("vm_handle", vmHandle);
            announceAsynchronousEvent(intent);
        }

        public void announceVoicemailMessageNotLeftEvent( String vmHandle) {
        	// Sent when a deposit ends without a message.
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.ABORTED_VOICEMAIL" );
    		intent.putExtra("vm_handle", vmHandle);
            announceAsynchronousEvent(intent);
        }
        
        public void announceVoicemailMessageStatusChangedEvent( VoicemailFolderType.VoicemailFolderTypeEnum changedFolder, NotifyVoicemailMessageStatusChanged.ChangeTypeEnum changeType, String vmHandle) { 
        	// Folder and change type are sent as their enum names.
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.VOICEMAIL_STATUS_CHANGED" );
    		intent.putExtra("vm_folder", changedFolder.toString());
    		intent.putExtra("vm_change_type", changeType.toString());
    		intent.putExtra("vm_handle", vmHandle);
            announceAsynchronousEvent(intent);
        	
        }

        public void announceCallLogsChanged(ArrayList<CallLogEntry> callLogsList) {
            Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.CALL_LOGS_CHANGED");
            // The entries are sent as a parcelable list, so CallLogEntry must stay parcelable.
            intent.putParcelableArrayListExtra("call_logs_list", callLogsList);
            announceAsynchronousEvent(intent);
        }

        public void announceCallLogsCleared(String type) {
            Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.CALL_LOGS_CLEARED");
            // The type is the text a receiver uses to choose which list was cleared.
            intent.putExtra("call_logs_type", type);
            announceAsynchronousEvent(intent);
        }

        public void announceFollowedUserMoreAvailableEvent(String followDescription, String followDialledAddress,
        												   String followingUserName, String followingUserId) {
        	// The dialled address travels under "follow_extension".
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.FOLLOW_EVENT");
    		intent.putExtra("follow_description", followDescription);
    		intent.putExtra("follow_extension", followDialledAddress);
    		intent.putExtra("follow_userid", followingUserId);
    		intent.putExtra("follow_name", followingUserName);
            announceAsynchronousEvent(intent);
        	
        }

        public void announceLocationBeingObserved(ArrayList<String> observerNames) {
            // Observer names are sent as a string list.
            Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_OBSERVED");
            intent.putStringArrayListExtra("observers", observerNames);
            announceAsynchronousEvent(intent);
        }

        public void announceLocationNotBeingObserved() {
            // No extras; observation has stopped.
            Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_NOT_OBSERVED");
            announceAsynchronousEvent(intent);
        }

        public void announceLocateNow() {
            // No extras; receivers take a location fix immediately.
            Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATE_NOW");
            announceAsynchronousEvent(intent);
        }


    // -------------------------------------------------------------------------------------------------
	//
	// announceTwinningNumberChanged()
	//
	/**
	 * This method is called to notify other parts of the ScsCommander about a change in the user's twinning number.
	 */
    // -------------------------------------------------------------------------------------------------

	public void announceTwinningNumberChanged(boolean twinningNumEnabled, String newTwinningNum) {
    	// Enabled flag and number are sent together.
    	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.TWINNING_CHANGED");
		intent.putExtra("twinning_flag", twinningNumEnabled);
		intent.putExtra("twinning_number", newTwinningNum);

        announceAsynchronousEvent(intent);
	}


    // -------------------------------------------------------------------------------------------------
	//
	// announceTwinningAllowedChanged()
	//
	/**
	 * This method is called to notify other parts of the ScsCommander about a change in the twinning allowed status.
	 */
    // -------------------------------------------------------------------------------------------------

    public void announceTwinningAllowedChanged(boolean twinningAllowed) {

    	// Only the allowed flag is sent.
    	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.TWINNING_ALLOWED_CHANGED");
		intent.putExtra("twinning_allowed", twinningAllowed);

        announceAsynchronousEvent(intent);
    }


// -------------------------------------------------------------------------------------------------
//
// announceAsynchronousEvent()
//
// -------------------------------------------------------------------------------------------------

	/**
	 * This convenience method sends an asynchronous intent
     *
	 * @param intent The Intent which we want to asynchronously send.
	 */

	public void announceAsynchronousEvent(Intent intent) {
        // Limits delivery to this application's package, so only the app's own receivers,
        // including this service's mReceiver, get the events.
        intent.setPackage(getApplicationContext().getPackageName());
        getApplicationContext().sendBroadcast(intent);
	}

	@Override
	public Context getContext() {
		// Returns the application context; the receiver registration in initialize and the
		// unregistration in terminate both use it, so they act on the same context.
		return getApplicationContext();
	}


    /**
     * Every state change passes through here. Entering XMPP_CONNECTION_IN_PROGRESS stops the
     * shared timer, ending the setup watchdog, and clears any call-facility override. Entering
     * IM_INFO_IN_PROGRESS arms the 180 s watchdog.
     */
    protected void setConnectionState(ConnectionState conntectionState) {
        Log.d("ScsCommander", "setConnectionState from " + mConnectionState.toString() + " to " + conntectionState.toString());

        mConnectionState = conntectionState;

        // If we are transitioning into a state associated with an XMPP connection in progress, disarm the timer
        if (mConnectionState == ConnectionState.XMPP_CONNECTION_IN_PROGRESS) {
            disarmProgressTimer();

            // Reset any possible (defective) call facility override
            clearCallFacilityOverride();
        }

        // If we are transitioning into a non-XMPP set-up/tear-down state, re-arm the timer
        if (conntectionState == ConnectionState.IM_INFO_IN_PROGRESS) {
            // Re-arm the failure detector to fire after 3 minutes
            armProgressTimer(MAXIMUM_CONNECTION_SETUP_TIMEOUT);
        }
    }

    protected ConnectionState getConnectionState() {
        return mConnectionState;
    }

    private void setResiliencyStatus(ResiliencyStatus resiliencyStatus) {
        mResiliencyState = resiliencyStatus;
    }

    private ResiliencyStatus getResiliencyStatus() {
        return mResiliencyState;
    }



    /**
     * Tracker callback: adds MyBuddy to the local roster with the JID's local part as its name and
     * no groups; false while disconnected.
     */
    @Override
    public boolean createMyBuddyRosterEntry() {
        Log.d("ScsCommander", "createMyBuddyRosterEntry");

        return createRosterEntry(getMyBuddyJid(), getMyBuddyName(), null);
    }

    /**
     * Tracker callback; false while disconnected.
     */
    @Override
    public boolean removeMyBuddyRosterEntry() {
        Log.d("ScsCommander", "removeMyBuddyRosterEntry");
        return removeRosterEntry(getMyBuddyJid());
    }

    @Override
    public void onMyBuddyDeleted() {
        // Only from operational does it fall back to waiting for MyBuddy and reannounce connected
        // without bumping the counter. In other states the deletion is only logged.
        Log.d("ScsCommander", "onMyBuddyDeleted");

        if (getConnectionState().equals(ConnectionState.CONNECTED_OPERATIONAL_STATE)) {

            // Mark for later that the XMPP connection is up, although we are not operational
            setConnectionState(ConnectionState.XMPP_CONNECTION_WAITING_FOR_MYBUDDY);

            // Announce the condition
            announceXmppConnected(false);

            String strMessage = getString(R.string.connection_error_mybuddy_not_in_roster);

            setXmppConnectedStatusString(strMessage);
        }
    }

    @Override
    public void onMyBuddyAdded() {
        // Only updates the status text; operation resumes when MyBuddy comes online.
        Log.d("ScsCommander", "onMyBuddyAdded");

        if (getConnectionState().equals(ConnectionState.XMPP_CONNECTION_WAITING_FOR_MYBUDDY)) {

            // Show the waiting status message
            String strMessage = getString(R.string.connection_error_mybuddy_waiting);

            setXmppConnectedStatusString(strMessage);
        }
    }

    @Override
    public void onMyBuddyOnline(ServerInformation serverInformation) {
        // Compares the server instance id with the one stored from the previous session and
        // exposes the result through hasServerInstanceIdChanged. It then stores the new
        // information and continues as the plain online callback.
        Log.d("ScsCommander", "onMyBuddyOnline");

        mServerInformation = serverInformation;

        // Check whether the server instance id has changed
        ServerInformation persistedServerInformation = ServerInformation.getPersistentServerInfo();

        if (!persistedServerInformation.getInstanceId().equals(serverInformation.getInstanceId())) {
            mbServerInstanceIdChanged = true;
            Log.d("ScsCommander", "Server instance id changed.  Was: " + persistedServerInformation.toString() + "; New: " + serverInformation.toString());
        } else {
            Log.d("ScsCommander", "Server instance did not change");
            mbServerInstanceIdChanged = false;
        }

        // Persist the server information
        serverInformation.persistToPrefs();

        onMyBuddyOnline();
    }

    @Override
    public void onMyBuddyOnline() {
        // Only the waiting state moves to operational. In any other state the event is ignored, so
        // a duplicate online notice does not announce twice.
        Log.d("ScsCommander", "onMyBuddyOnline");

        // If we are not waiting for MyBuddy presence, we are out-of-sync
        if (getConnectionState().equals(ConnectionState.XMPP_CONNECTION_WAITING_FOR_MYBUDDY)) {

            // Mark that the connection is now operation
            setConnectionState(ConnectionState.CONNECTED_OPERATIONAL_STATE);

            announceXmppOperational(mServerInformation);
        }
    }

    @Override
    public void onMyBuddyOffline() {
        // The not-online text is set in every state, while the state falls back only from
        // operational.
        Log.d("ScsCommander", "onMyBuddyOffline");

        // If we are not in connected state, we are out-of-sync
        if (getConnectionState().equals(ConnectionState.CONNECTED_OPERATIONAL_STATE)) {

            // Mark that we are waiting for MyBuddy
            setConnectionState(ConnectionState.XMPP_CONNECTION_WAITING_FOR_MYBUDDY);

            announceXmppConnected(false);
        }

        String strMessage = getString(R.string.connection_error_mybuddy_not_online);

        setXmppConnectedStatusString(strMessage);
    }


    /*
     * Interface to clients who wish to use this service
     */
    public class LocalBinder extends Binder {


        /**
         * Only hostName is used; the user name and password are read from ScsCommander inside
         * doConnect.
         */
        public ScsResult connect(String hostName, String userName, String passWord)
        {
            return ScsAgentService.this.connect(hostName);
        }

        public String getServerName()
        {
            return ScsAgentService.this.getServerName();
        }
        public String getUserName()
        {
            return ScsAgentService.this.getUserName();
        }
        public String getPassword()
        {
            return ScsAgentService.this.getPassword();
        }
        public int getServerPort()
        {
            return ScsAgentService.this.getServerPort();
        }
        public boolean getValidateCerts()
        {
            return ScsAgentService.this.getValidateCerts();
        }
        public List<String> getLocalIpAddresses()
        {
            return ScsAgentService.this.getLocalIpAddresses();
        }
        public Date getXmppDisconnectedTimestamp()
        {
            return ScsAgentService.this.getXmppDisconnectedTimestamp();
        }
        public String getXmppDisconnectedStatusString()
        {
            return ScsAgentService.this.getXmppDisconnectedStatusString();
        }
        public ScsResult getXmppDisconnectedErrorCode()
        {
            return ScsAgentService.this.getXmppDisconnectedErrorCode();
        }
        public void setXmppDisconnectedStatusStringAndErrorCode(String status, ScsResult errorCode)
        {
            ScsAgentService.this.setXmppDisconnectedStatusStringAndErrorCode(status, errorCode);
        }
        public Date getXmppConnectedTimestamp()
        {
            return ScsAgentService.this.getXmppConnectedTimestamp();
        }

        public String getXmppConnectedStatusString()
        {
            return ScsAgentService.this.getXmppConnectedStatusString();
        }
        public void setXmppConnectedStatusString(String status)
        {
            ScsAgentService.this.setXmppConnectedStatusString(status);
        }
        public Date getXmppOperationalTimestamp()
        {
            return ScsAgentService.this.getXmppOperationalTimestamp();
        }
        public String getXmppOperationalStatusString()
        {
            return ScsAgentService.this.getXmppOperationalStatusString();
        }
        public void setXmppOperationalStatusString(String status)
        {
            ScsAgentService.this.setXmppOperationalStatusString(status);
        }
        /**
         * Same mapping as the service method, including null for an unmapped state.
         */
        public ScsXmppConnectionState getXmppState() {
            return ScsAgentService.this.getXmppState();
        }

        public boolean isOperational()
        {
            return ScsAgentService.this.isOperational();
        }

        public boolean isConnected()
        {
            return ScsAgentService.this.isConnected();
        }

        /**
         * Same as a user disconnect on the service: no reconnect is scheduled.
         */
        public void disconnect()
        {
            ScsAgentService.this.disconnect();
        }

        public String getXmppDomain()
        {
            return ScsAgentService.this.getXmppDomainName();
        }

        public String getMyBuddyJid()
        {
            return ScsAgentService.this.getMyBuddyJid();
        }

        public String getOurFullJid()
        {
            return ScsAgentService.this.getOurFullJid();
        }

        public String getOurBareJid()
        {
            return ScsAgentService.this.getOurBareJid();
        }

        public boolean startChatSession(String sendTo, AbstractChatSession handler)
        {
            return ScsAgentService.this.startChatSession(sendTo, handler);
        }

        public ScsCommandInstance getCommand(String command)
        {
            return ScsAgentService.this.getCommand(command);
        }

        public ScsResult isValidCommand(String command)
        {
            return ScsAgentService.this.isValidCommand(command);
        }

        public ScsResult executeCommand(ScsCommandInstance commandInstance, ScsResultListener callback, int callbackParam)
        {
            return ScsAgentService.this.executeCommand(commandInstance, callback, callbackParam);
        }

        public ScsResult executeCommand(String command, ScsResultListener callback, int callbackParam)
        {
            return ScsAgentService.this.executeCommand(command, callback, callbackParam);
        }

        /**
         * The second argument becomes isDialableNumber, which decides whether the dial plan
         * transforms the number. The facility is the current one, override included.
         */
        public ScsResult makeCall(String to, boolean video, ScsCallContext context, ScsResultListener callback, int callbackParam)
        {
            return ScsAgentService.this.makeCall(to, video, getCallFacility(), context, callback, callbackParam);
        }

        /**
         * Same, with an explicit facility in place of the current one.
         */
        public ScsResult makeCall(String to, boolean video, ScsCallContext context, ScsCallFacility facility, ScsResultListener callback, int callbackParam)
        {
            return ScsAgentService.this.makeCall(to, video, facility, context, callback, callbackParam);
        }

        public ScsResult findUser(String searchTxt, ScsResultListener sCallBack,int callbackParam)
        {
            return ScsAgentService.this.findUser(searchTxt, sCallBack, callbackParam);
        }

        public ScsResult logOnServer (ArrayList<String> categories, LogLevel.LogLevelEnum level, ScsResultListener sCallBack,int callbackParam)
        {
            return ScsAgentService.this.logOnServer(categories, level, sCallBack, callbackParam);
        }
        
        public ScsResult getMissedCalls(ScsResultListener sCallBack,int callbackParam)
        {
            return ScsAgentService.this.getMissedCalls(sCallBack, callbackParam);
        }

        public ScsResult getInboundCalls(ScsResultListener sCallBack,int callbackParam)
        {
            return ScsAgentService.this.getInboundCalls(sCallBack, callbackParam);
        }

        public ScsResult getOutboundCalls(ScsResultListener sCallBack,int callbackParam)
        {
            return ScsAgentService.this.getOutboundCalls(sCallBack, callbackParam);
        }

        public ScsResult getCallLogs(ScsResultListener sCallBack,int callbackParam)
        {
            return ScsAgentService.this.getCallLogs(sCallBack,callbackParam);
        }

        public ScsResult clearMissedCallLogs(ScsResultListener listener, ArrayList<CallLogEntry> arrayList,int callbackParam)
        {
            return ScsAgentService.this.clearMissedCallLogs(listener,arrayList,callbackParam);
        }

        public ScsResult clearInboundCallLogs(ScsResultListener listener, ArrayList<CallLogEntry> arrayList,int callbackParam)
        {
            return ScsAgentService.this.clearInboundCallLogs(listener,arrayList,callbackParam);
        }

        public ScsResult clearOutboundCallLogs(ScsResultListener listener, ArrayList<CallLogEntry> arrayList,int callbackParam)
        {
            return ScsAgentService.this.clearOutboundCallLogs(listener,arrayList,callbackParam);
        }

		// Call related
		public ScsResult clearCallLogs(ScsResultListener listener, ArrayList<CallLogEntry> freeFormEntries, CallLogEntry.CallLogEntryType type, int requestId)
		{
			return ScsAgentService.this.clearCallLogs(listener, freeFormEntries, type, requestId);
		}
		
		public ScsResult pickupCall(String callId, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.pickupCall(callId, listener, requestId);
		}
		public ScsResult listenInOnVoicemail(String messageId, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.listenInOnVoicemail(messageId, listener, requestId);
		}
		public void announceChatState(String recipient, ChatState newState)
		{
			ScsAgentService.this.announceChatState(recipient, newState);
		}
		public void announceExternalCallEstablished(ExternalCallData externalCallData)
		{
			ScsAgentService.this.announceExternalCallEstablished(externalCallData);
		}
		public void announceExternalCallDisconnected(ExternalCallData externalCallData)
		{
			ScsAgentService.this.announceExternalCallDisconnected(externalCallData);
		}
		public void announceUserActionResponsePending()
		{
			ScsAgentService.this.announceUserActionResponsePending();
		}
		public void announceNoUserActionResponsePending()
		{
			ScsAgentService.this.announceNoUserActionResponsePending();
		}
		/**
		 * Invite me (and others) to the conference
		 * @param listener
		 * @param requestId
		 * @param conferenceActionSource
		 * @return
		 */
		public ScsResult callConferenceBridge(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource) 
		{
			return ScsAgentService.this.callConferenceBridge(listener, requestId, conferenceActionSource);
		}
		/**
		 * Call the conference bridge
		 * @param callFacility - Call facility to be used for calling the bridge. Can be null - if null user preference is used
		 * @param listener
		 * @param requestId
		 * @param conferenceActionSource
		 * @return
		 */
		public ScsResult callConferenceBridge(ScsCallFacility callFacility, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource) 
		{
			return ScsAgentService.this.callConferenceBridge(callFacility, listener, requestId, conferenceActionSource);
		}
		/**
		 * Call the conference bridge with pin
		 * @param bridgeId
		 * @param bShouldSaveBridgeId
		 * @param listener
		 * @param requestId
		 * @param conferenceActionSource
		 * @return
		 */
		public ScsResult callConferenceBridge(String bridgeId, boolean bShouldSaveBridgeId, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.callConferenceBridge(bridgeId, bShouldSaveBridgeId, listener, requestId, conferenceActionSource);
		}
		/**
		 * Invite participants to the conference
		 * @param uri
		 * @param isPSTNParty
		 * @param listener
		 * @param requestId
		 * @param conferenceActionSource
		 * @return
		 */
		public ScsResult inviteToConferenceBridge(String uri, boolean isPSTNParty, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource, int retryCount, int retryTimer)
		{
			return ScsAgentService.this.inviteToConferenceBridge(uri, isPSTNParty, listener, requestId, conferenceActionSource, retryCount, retryTimer);
		}
		public ScsCallFacility getCallFacility()
		{
			return ScsAgentService.this.getCallFacility();
		}
		/**
		 * Despite the parameter name, the value is treated as an Android phone type by the service
		 * method.
		 */
		public ScsCallFacility getCallFacility(int callId) throws Exception
		{
			return ScsAgentService.this.getCallFacility(callId);
		}		
		public ScsCallFacility getUserSelectedCallFacility()
		{
			return ScsAgentService.this.getUserSelectedCallFacility();
		}
		public ScsResult setCallFacility(ScsCallFacility facility)
		{
			return ScsAgentService.this.setCallFacility(facility);
		}
		public ScsResult setCallFacilityOverride(ScsCallFacility facility)
		{
			return ScsAgentService.this.setCallFacilityOverride(facility);
		}
		public ScsResult clearCallFacilityOverride()
		{
			return ScsAgentService.this.clearCallFacilityOverride();
		}
		public Object queryCallFacilityNumbers(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.queryCallFacilityNumbers(listener, requestId);
		}
		public ScsResult setCallFacilityNumber(ScsCallFacility callFacility, String phoneNumber, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.setCallFacilityNumber(callFacility, phoneNumber, listener, requestId);
		}
		public String getCallFacilityString()
		{
			return ScsAgentService.this.getCallFacilityString();
		}
		public ScsResult listConferenceParticipants(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.listConferenceParticipants(listener, requestId);
		}
		public ScsResult muteConferenceParticipant(String userId, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.muteConferenceParticipant(userId, listener, requestId, conferenceActionSource);
		}
		public ScsResult unmuteConferenceParticipant(String userId, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.unmuteConferenceParticipant(userId, listener, requestId, conferenceActionSource);
		}
		public ScsResult disconnectConferenceParticipant(String userId, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource, int retryCount, int retryTimer)
		{
			return ScsAgentService.this.disconnectConferenceParticipant(userId, listener, requestId, conferenceActionSource, retryCount, retryTimer);
		}
		public ScsResult lockConferenceBridge(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.lockConferenceBridge(listener, requestId, conferenceActionSource);
		}
		public ScsResult unlockConferenceBridge(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.unlockConferenceBridge(listener, requestId, conferenceActionSource);
		}
		public ScsResult followUser(String uri, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.followUser(uri, listener, requestId);
		}
		public ScsResult unfollowUser(String uri, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.unfollowUser(uri, listener, requestId);
		}
		/**
		 * Start recording of a call
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult startRecordingCall(ScsResultListener listener, int requestId) 
		{
			return ScsAgentService.this.startRecordingCall(listener, requestId);
		}
		/**
		 * Stop recording of a call
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult stopRecordingCall(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.stopRecordingCall(listener, requestId);
		}
		/**
		 * Get roster copy
		 * @param rosterCopy
		 * @return
		 */
		public ScsResult getRosterCopy(List<ContactDescriptor> rosterCopy)
		{
			return ScsAgentService.this.getRosterCopy(rosterCopy);
		}
		/**
		 * Get a copy of the roster entry
		 * @param jid
		 * @return
		 */
		public ContactDescriptor getRosterEntryCopy(String jid)
		{
			return ScsAgentService.this.getRosterEntryCopy(jid);
		}
		/**
		 * Create a new roster entry. Returns true if add to roster action succeeded.
		 * @param jid
		 * @param displayName
		 * @param groups
		 * @return
		 */
		public boolean createRosterEntry(String jid, String displayName, String[] groups)
		{
			return ScsAgentService.this.createRosterEntry(jid, displayName, groups);
		}
		/**
		 * Remove a user entry from the roster.
		 * @param jid
		 * @return
		 */
		public boolean removeRosterEntry(String jid)
		{
			return ScsAgentService.this.removeRosterEntry(jid);
		}
		/**
		 * Get the number of roster groups
		 * @return
		 */
		public int getRosterGroupCount()
		{
			return ScsAgentService.this.getRosterGroupCount();
		}
		/**
		 * Get a Set containing the Roster's group names
		 * @return
		 */
		public Set<String> getRosterGroupNames()
		{
			return ScsAgentService.this.getRosterGroupNames();
		}
		/**
		 * Get the number of entries in the requested roster group
		 * @param groupname
		 * @param resolvevirtual
		 * @return
		 * @throws Exception 
		 */
		public int getRosterGroupMemberCount(String groupname, boolean resolvevirtual) throws Exception
		{
			return ScsAgentService.this.getRosterGroupMemberCount(groupname, resolvevirtual);
		}
		/**
		 * Get a collection of user JIDs (as Strings) that belong to the specified roster group
		 * @param groupname
		 * @return
		 */
		public List<String> getUsersByRosterGroupName(String groupname)
		{
			return ScsAgentService.this.getUsersByRosterGroupName(groupname);
		}
		public String getRosterDisplayNameFromJid(String jid)
		{
			return ScsAgentService.this.getRosterDisplayNameFromJid(jid);
		}
		public ScsUserContactInfo getCachedUserContactInformation()
		{
			return ScsAgentService.this.getCachedUserContactInformation();
		}
		public ScsResult getUserContactInformation(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getUserContactInformation(listener, requestId);
		}
		/**
		 * Get the virtual card for the given request key
		 * @param requestKey
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult getUserVCard(String requestKey, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getUserVCard(requestKey, listener, requestId);
		}
		/**
		 * Get the requested users' contact information
		 * @param jids
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult getUserContactInfo(ArrayList<String> jids, ScsResultListener listener, int requestId) 
		{
			return ScsAgentService.this.getUserContactInfo(jids, listener, requestId);
		}
		/**
		 * Get the requested user's contact information
		 * @param jid
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult getUserContactInfo(String jid, ScsResultListener listener, int requestId) 
		{
			// Wraps the single JID in a one-element list for the batch lookup.
			ArrayList<String> jids = new ArrayList<String>();
			jids.add(jid);
			return ScsAgentService.this.getUserContactInfo(jids, listener, requestId);
		}
		/**
		 * Set user avatar
		 * @param mimetype
		 * @param rawdata
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult setUserAvatar(String mimetype, byte[] rawdata, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.setUserAvatar(mimetype, rawdata, listener, requestId);
		}
		public ScsUserImInfo getCachedUserImInformation()
		{
			return ScsAgentService.this.getCachedUserImInformation();
		}
		/**
		 * Retrieve VoIP information for the authenticated user
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult getUserVoipInformation(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getUserVoipInformation(listener, requestId);
		}

		public ScsResult getUserVoicemailMessages(VoicemailFolder.Type type, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getUserVoicemailMessages(type, listener, requestId);
		}
		public ScsResult getUserVoicemailMessage(String messageId, VoicemailFolder.Type type, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getUserVoicemailMessage(messageId,type, listener, requestId);
		}
		
		public ScsResult moveVoicemailToFolder(String messageId, VoicemailFolder.Type targetFolderType, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.moveVoicemailToFolder(messageId, targetFolderType, listener, requestId);
		}

		public ScsResult deleteVoicemail(String messageId, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.deleteVoicemail(messageId, listener, requestId);
		}
		
		public ScsResult getUserVoicemailFolders(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getUserVoicemailFolders(listener, requestId);
		}

		public ScsResult getVoicemailBeingDepositedStateInfo(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getVoicemailBeingDepositedStateInfo(listener, requestId);
		}
				
		public ScsResult markVoicemailAsUnread(String messageId, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.markVoicemailAsUnread(messageId, listener, requestId);
		}

		
		public ScsResult markVoicemailAsRead(String messageId, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.markVoicemailAsRead(messageId, listener, requestId);
		}
		
		
		public ScsResult muteAllConferenceParticipants(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.muteAllConferenceParticipants(listener, requestId, conferenceActionSource);
		}
		
		public ScsResult unmuteAllConferenceParticipants(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.unmuteAllConferenceParticipants(listener, requestId, conferenceActionSource);
		}
		
		public ScsResult sendInstantMessage(String tagId, String message)
		{
			return ScsAgentService.this.sendInstantMessage(tagId, message);
		}
		
		/**
		 * Fetch the Participant details for MUC Chat identified by the given JID.
		 * @param chatJID- MUC Chat identifier.
		 * @return - List containing participant details.
		 */
		public List<ChatParticipant> getMUCChatParticipants(
				String chatJID) 
		{
			return ScsAgentService.this.getMUCChatParticipants(chatJID);
		}
		
		/**
		 * Get on going MUC Chat 
		 */
		public MultiUserChat getOnGoingMUCObject(String jid)
		{
			return ScsAgentService.this.getOnGoingMUCObject(jid);
		}
		
		/**
		 * Re-join MUC chat identified by the given JID.
		 * @param chatJID - MUC Chat identifier.
		 * @return
		 */
		public ScsResult reJoinMUCRoom(String chatJID)
		{
			return ScsAgentService.this.reJoinMUCRoom(chatJID);
		}
		
		/**
		 * Method to indicate the MultiUserChat invited or joined that this user
		 * is composing an IM or has become active or gone off focus.
		 */
		public ScsResult changeChatState(String jid, ScsChatState chatState)
		{
			return ScsAgentService.this.changeChatState(jid,chatState);
		}
		
		/**
		 * Create MUC chat room with the given buddies
		 */

		public ScsResult createChatRoom(String chatSetupMessage, ArrayList<String> buddies, ScsChatState chatState)
		{
			return ScsAgentService.this.createChatRoom(chatSetupMessage, buddies, chatState);
		}
		
		/**
		 * Reject the incoming file
		 * 
		 */

		public ScsResult rejectFileTransfer(
			int iTransferId) 
		{
		    return ScsAgentService.this.rejectIncomingFile(iTransferId);
		}
		
		/**
		 * Accept the incoming file
		 * 
		 */

		public ScsResult acceptFileTransfer(
			int iTransferId,
			boolean bOverWrite,
			boolean bResume,
			InBandBytestreamManager.StanzaType type) 
		{
		    return ScsAgentService.this.acceptIncomingFile(iTransferId, bOverWrite,bResume, type);
		}
		
		/**
		 * Send the file
		 * 
		 */
		public ScsResult sendFile(
			String sMUCChatId, 
			File sourceFile, 
			String sDescription, 
			int iTransferID,
			boolean bResume,
			boolean bOverWrite,
			InBandBytestreamManager.StanzaType type)
		{
		    return ScsAgentService.this.sendFile(sMUCChatId, sourceFile,sDescription, iTransferID,bResume,bOverWrite, type); 
		}
		
		public ScsResult sendFile(
				String sMUCChatId, 
				File sourceFile, 
				String sDescription, 
				int iTransferID,
				boolean bResume,
				boolean bOverWrite)
		{
		    return ScsAgentService.this.sendFile(sMUCChatId, sourceFile,sDescription, iTransferID,bResume,bOverWrite); 
		}
		
		/**
		 * Cancel the file transfer
		 * 
		 */
		public ScsResult cancelFileTransfer(
			int transferID)
		{
		    return ScsAgentService.this.cancelFileTransfer(transferID); 
		}
		
		/**
		 * Get the user XMPP Presence and status
		 * 
		 */
		public XmppPresenceAndStatusMessage getUserXmppPresenceAndStatus(String iJID)
		{
			return ScsAgentService.this.getUserXmppPresenceAndStatus(iJID);
		}

		/**
		 * Get the resource XMPP Presence
		 * 
		 */
		public Presence getResourceXmppPresence(String iJID)
		{
			return ScsAgentService.this.getResourceXmppPresence(iJID);
		}
		
		public Iterator<Presence> getXmppPresences(String user)
		{
			return ScsAgentService.this.getXmppPresences(user);
		}
		
		public boolean isLocationProvider(
				String iJID) 
		{
			return ScsAgentService.this.isLocationProvider(iJID);
		}
		
		
		public boolean hasCalendarInformation(String iJID)
		{
			return ScsAgentService.this.hasCalendarInformation(iJID);
		}
		public ContactDescriptor.CalendarPresenceInfo getCalendarPresenceInformation(
				String iJID) 
		{
			return ScsAgentService.this.getCalendarPresenceInformation(iJID);
		}
		
		/**
		 * Null until MyBuddy has reported online with server information.
		 */
		public ServerInformation getCachedServerInformation()
		{
			return mServerInformation;
		}
		
		/**
		 * True when the last MyBuddy-online report carried an instance id different from the
		 * persisted one.
		 */
		public boolean hasServerInstanceIdChanged() {			
			 return mbServerInstanceIdChanged;			
		}
		public ContactDescriptor.OnThePhonePresenceInfo getOnThePhonePresenceInformation(
				String iJID) {
			return ScsAgentService.this.getOnThePhonePresenceInformation(iJID);
		}

		public boolean isOnThePhone(
				String iJID) 
		{
			return ScsAgentService.this.isOnThePhone(iJID);
		}
		
		public void announceVoicemailReadyEvent()
		{
			ScsAgentService.this.announceVoicemailReadyEvent();
		}
		public void announceVoicemailMessageBeingLeftEvent(String callingPartyNumber, String callingPartyName, String recordingDuration, String messageId, boolean isCallRecordingAllowed, String callId)
		{
			ScsAgentService.this.announceVoicemailMessageBeingLeftEvent(callingPartyNumber, callingPartyName, recordingDuration, messageId,isCallRecordingAllowed, callId);
		}
		
		public ScsResult queryFollowedUsers(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.queryFollowedUsers(listener, requestId);
		}
		public ScsResult queryDomainInformation(ScsResultListener listener, int requestId) {
			return ScsAgentService.this.queryDomainInformation(listener, requestId);
		}
		
		public ScsResult queryServerInformation(ScsResultListener listener, int requestId) {
			return ScsAgentService.this.queryServerInformation(listener, requestId);
		}
		public ScsResult queryLocation(String subjectJid, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.queryLocation(subjectJid, listener, requestId);
		}
		
		public ScsResult sendLocationUpdate(ScsLocation locationToUpdate, boolean enableDetailed, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.sendLocationUpdate(locationToUpdate, enableDetailed, listener, requestId);
		}
		public ScsResult requestDeleteLocationInfo(ArrayList<String> jidList, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.requestDeleteLocationInfo(jidList, listener, requestId);
		}
		public ScsResult requestStartLocationInfoUpdates(String jid, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.requestStartLocationInfoUpdates(jid, listener, requestId);
		}
		public ScsResult requestStopLocationInfoUpdates(String jid, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.requestStopLocationInfoUpdates(jid, listener, requestId);
		}
		
		public ScsResult publishPresence(XmppPresence xmppPresense, String statusMsg, boolean showStatusMsgOnlyToContacts, UserVCard picture) {
			return ScsAgentService.this.publishPresence(xmppPresense, statusMsg, showStatusMsgOnlyToContacts, picture);
		}
		
		/**
		 * Install the supplied dial plan provider.
		 * @param dialPlanProvider
		 */
		public void setDialPlanProvider(DialPlanProvider dialPlanProvider) {
			ScsAgentService.this.setDialPlanProvider(dialPlanProvider);
		}
		
		/**
		 * Announces that the visible contact groups have changed
		 */
		public void announceVisibleContactGroupsChanged() {
			ScsAgentService.this.announceVisibleContactGroupsChanged();
		}
		
		/**
		 * Announces that the offline contacts visibility has changed
		 */
		public void announceOfflineContactsVisibilityChanged(boolean showOfflineContacts) {
			ScsAgentService.this.announceOfflineContactsVisibilityChanged(showOfflineContacts);
		}
		/**
		 * Announces that the local user presence has changed to a new value.
		 * @param presenceToSet - This indicates the XMPP presence to be set.
		 * @param scsStatus - This indicates the status message to be published
		 * @param presenceChangeOrigin - This indicates the presence change, triggered by which action
		 */
		public void announceLocalPresenceChange(XmppPresence presenceToSet, String scsStatus, LocalPresenceManager.PresenceChangeOrigin presenceChangeOrigin) {
			ScsAgentService.this.announceLocalPresenceChange(presenceToSet, scsStatus, presenceChangeOrigin);
		}
		
		public void onScsAgentParametersChanged()
		{
			ScsAgentService.this.onScsAgentParametersChanged();
		}
		
        public ScsResult getCurrentDirectoryVersion(ScsDirectoryType scsDirectoryType, ScsResultListener listener, int requestId) {
        	return ScsAgentService.this.getCurrentDirectoryVersion(scsDirectoryType, listener, requestId);
        }
        
        public ScsResult getDirectoryDeltas(ScsDirectoryType scsDirectoryType, int fromVersion, ScsResultListener listener, DirectoryDeltasListener dataListener, int requestId) {
        	return ScsAgentService.this.getDirectoryDeltas(scsDirectoryType, fromVersion, listener, dataListener, requestId);
        }
        public ScsResult getPersonalDirectory(ScsResultListener listener, DirectoryDeltasListener dataListener, int requestId) {
        	return ScsAgentService.this.getPersonalDirectory(listener, dataListener, requestId);
        }
        public ScsResult testConnectivityWithQueryServerInformation(ScsResultListener listener, int requestId) {
        	return ScsAgentService.this.testConnectivityWithQueryServerInformation(listener, requestId);
        }
        
        public ScsResult testConnectivityWithQueryDomainInformation(ScsResultListener listener, int requestId) {
        	return ScsAgentService.this.testConnectivityWithQueryDomainInformation(listener, requestId);
        }
        /**
         * Find all established calls of current user
         */
        public ScsResult queryEstablishedCalls(ScsResultListener listener, int requestId){
        	return ScsAgentService.this.queryEstablishedCalls(listener, requestId);
        }
        /**Transfers an established Call of current user*/
        public ScsResult transferCall(String iCallId, String iTransferId, ScsResultListener listener, int requestId){
        	return ScsAgentService.this.transferCall(iCallId, iTransferId, listener, requestId);
        }
        /**Disconnecting an Established Call of current user*/
        public ScsResult disconnectCall(String iCallId, ScsResultListener listener, int requestId){
        	return ScsAgentService.this.disconnectCall(iCallId, listener, requestId);
        }    
        
		/**
		 * Start recording an Established Call of current user
		 */
		public ScsResult startCallRecording(String iCallId,
				ScsResultListener listener, int requestId) {
			return ScsAgentService.this.startCallRecording(iCallId,listener,requestId);
		}
		
        /**
		 * Stop recording an Established Call of current user
		 */
		public ScsResult stopCallRecording(String iCallId,
				ScsResultListener listener, int requestId) {
			return ScsAgentService.this.stopCallRecording(iCallId,listener,requestId);
		}

        public ScsResult queryMobileTwinningNumber(ScsResultListener listener, int requestId) {
        	return ScsAgentService.this.queryMobileTwinningNumber(listener, requestId);
		}
        
        /**
         * Queries whether mobile twinning is allowed
         */
        public ScsResult queryMobileTwinningAllowed(ScsResultListener listener, int requestId) {
            return ScsAgentService.this.queryMobileTwinningAllowed(listener, requestId);
        }
        
        public ScsResult setMobileTwinningNumber(boolean isDnDOn, String phoneNumber, ScsResultListener listener, int requestId, MobileTwinningManager.TwinningActionSource source) {
        	return ScsAgentService.this.setMobileTwinningNumber(isDnDOn, phoneNumber, listener, requestId, source);
		}

		public ScsResult queryTelephonyDndSetting(ScsResultListener listener, int requestId) {
			return ScsAgentService.this.queryTelephonyDndSetting(listener,requestId);
		}

		public ScsResult setTelephonyDndState(boolean isDnDOn, ScsResultListener listener, int requestId, MobileTwinningManager.TwinningActionSource source) {
			return ScsAgentService.this.setTelephonyDndState(isDnDOn, listener,requestId,source);
		}
		
		public ScsResult changePassword(String oldPwd, String newPwd, ChangePasswordMethod method, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.changePassword(oldPwd, newPwd, method, listener, requestId);
		}

		public ScsResult queryPasswordComplexityRules(ScsResultListener listener, int requestId) {
			return ScsAgentService.this.queryPasswordComplexityRules(listener, requestId);
		}

		// Roster management:
		public ScsResult addToRoster(String contactToAdd, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.addToRoster(contactToAdd, listener, requestId);
		}
		public ScsResult deleteFromRoster(String contactToDelete, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.deleteFromRoster(contactToDelete, listener, requestId);
		}
		
		public ScsResult handoffCall(String iCallId, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.handoffCall(iCallId, listener, requestId);
		}
		
	    /**
	     * Returns "PRIMARY" or "SECONDARY", the enum name.
	     */
	    public String getResiliencyStatus() {
	    	return ScsAgentService.this.getResiliencyStatus().name();
	    }
}


    @Override
    public RosterManager getRosterManager()
    {
        // Null while disconnected.
        return mRosterManager;
    }

    @Override
    public String getMyBuddyJid()
    {
        // Reads the configuration into a local once. It answers from the last connection's
        // configuration, which doDisconnect leaves in place.
        XmppConnectionConfig config = mXmppConfig;
        if (config != null)
            return config.getMyBuddyJid();
        return null;
    }

    @Override
    public XMPPConnection getXMPPConnection()
    {
        XmppConnection connection = mXmppConnection;
        if (connection != null)
            return connection.getConnection();
        return null;
    }

    public String getXmppDomainName()
    {
        // Returns the configured XMPP server, which stays the loopback address when the proxy
        // setting was applied.
        XmppConnectionConfig config = mXmppConfig;
        if (config != null)
            return config.getXmppServer();
        return null;
    }

    public String getMyBuddyName()
    {
        // Local part of the MyBuddy JID, used as its roster name.
        if (mXmppConfig != null)
            return StringUtils.parseName(getMyBuddyJid());
        return null;
    }

    public String getOurFullJid()
    {
        XmppConnectionConfig config = mXmppConfig;
        if (config != null)
            return config.getFullJid();
        return null;
    }

    public String getOurBareJid()
    {
        // Bare form of this user's full JID, with the resource removed.
        return StringUtils.parseBareAddress(getOurFullJid());
    }

    public boolean becomeVisible()
    {
        // Sends a plain available presence. mXmppConnection must exist, because it is dereferenced
        // without a null check.
        Log.d("ScsCommander", "becomeVisible");
        Presence presence = new Presence(Presence.Type.available);
        return mXmppConnection.isConnected() && ScsResult.SCS_OK == mXmppConnection.sendPacket(presence);
    }

    @Override
    public void onMyBuddyKeepaliveFailed()
    {
        // A failed keepalive is handled like a lost connection. The not-responding status is
        // recorded first so the UI shows why.
        Log.d("ScsCommander", "onMyBuddyKeepaliveFailed");
        setXmppDisconnectedStatusStringAndErrorCode(getString(R.string.connection_error_mybuddy_not_responding),
                ScsResult.SCS_SERVICE_UNAVAILABLE);
        onXmppLost();
    }

    public void setServerPort(int port)
    {
        // Also recorded in the crash-report data.
        ErrorReporter.getInstance().putCustomData("UCCServerPort", Integer.toString(port));
        mServerPort = port;
    }

    public int getServerPort()
    {
        return mServerPort;
    }

    public boolean getValidateCerts()
    {
        return mValidateCerts;
    }

    public void setValidateCerts(boolean validateCerts)
    {
        // Stored after doConnect has compared it, so that comparison sees the previous value.
        ErrorReporter.getInstance().putCustomData("UCCValidateCerts", Boolean.toString(validateCerts));
        mValidateCerts = validateCerts;
    }

    private Date getTimestampFromSharedPreference(String prefKey)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());
        Date date = null;
        String value = prefs.getString(prefKey, null);
        if (value != null) {
            // SimpleDateFormat is not thread safe
            synchronized (sFormatter) {
                try {
                    date = sFormatter.parse(value);
                } catch (ParseException e) {
                    Log.e("ScsCommander", "getDateFromSharedPreference failed to parse " + value + " from pref " + prefKey);
                }
            }
        }
        return date;
    }

    private boolean saveTimestampSharedPreferenceIfCleared(String prefKey)
    {
        // Writes the current time only when no non-empty value exists and returns whether it
        // wrote. An existing time is kept, so the stored value marks the start of the period.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());
        String value = prefs.getString(prefKey, null);
        if (value != null && value.length() != 0)
            return false;

        synchronized (sFormatter) {
            String now = sFormatter.format(Calendar.getInstance().getTime());
            prefs.edit().putString(prefKey, now).commit();
            return true;
        }
    }

    private void clearTimestampSharedPreference(String prefKey)
    {
        // Removing the key lets the next save write a fresh time.
        PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext()).edit()
                .remove(prefKey).commit();
    }

    private void togglePort()
    {
        // Flips the port for the next attempt: 8443 or 9443 becomes 8444, and any other value,
        // 8444 included, becomes 9443. Example: 9443 → 8444 → 9443. Only ScsCommander's port
        // changes; doConnect copies it into mServerPort.
        int serverPort = getServerPort();
        int newPort = 9443;
        if (serverPort == 8443 || serverPort == 9443)
            newPort = 8444;
        Log.d("togglePort():::  port toggled from  " + getServerPort() + " to " + newPort);
        ScsCommander.getInstance().setServerPort(newPort);
    }



    public void onConcurrentImInfoResponse(ScsResult result,  ScsUserImInfo imInfo , int callbackParam, int port)
    {

        // Stores each parallel reply by port and decides once two are in. Equal results use the
        // 9443 reply. Otherwise a positive result wins, 9443 before 8443, and choosing 8443 also
        // saves it as the port for later connects. With neither positive, a send failure on one
        // side yields the other side's result, else 9443's. Example: 9443 SCS_REQUEST_TIMEOUT and
        // 8443 SCS_OK saves 8443 and passes SCS_OK on.
        ImInfoResult imInfoResult = new ImInfoResult(result,imInfo,port);

        if (port == 8443 )
            mRestClient8443 = null;

        // save the response of this port
        imInfoResultData.put(port,imInfoResult);

        Log.d("==== onConcurrentImInfoResponse( ):  size = " + imInfoResultData.size() + "   response" + " => " + imInfoResult.toString());

        if ( imInfoResultData.size() == 2 ) {

            ImInfoResult result9443 = imInfoResultData.get(9443);
            ImInfoResult result8443 = imInfoResultData.get(8443);

            ScsResult result9443Response = result9443.getResult();
            ScsResult result8443Response = result8443.getResult();

            if (result9443Response == result8443Response) {
                onImInfoResult(result9443.getResult(), result9443.getImInfo());
            } else if (isPositiveResponse(result9443Response)) {

                Log.d("==== onConcurrentImInfoResponse( ): Resultant port 9443 isPositiveResponse " + result9443Response);
                onImInfoResult(result9443Response, result9443.getImInfo());

            } else if (isPositiveResponse(result8443Response)) {

                setValidPortForReconnection(8443);
                onImInfoResult(result8443Response, result8443.getImInfo());
                Log.d("==== onConcurrentImInfoResponse( ): Resultant port 8443  isPositiveResponse " + result8443Response);
            } else {

                Log.d("==== onConcurrentImInfoResponse( ): Else case 8443 " + result8443Response + "  9443 " + result9443Response);

                if ( result9443Response == ScsResult.SCS_SEND_MESSAGE_FAILED) {
                    setValidPortForReconnection(8443);
                    onImInfoResult(result8443Response, result8443.getImInfo());
                    Log.d("==== onConcurrentImInfoResponse( ): Resultant port 8443  ");
                } else if  ( result8443Response == ScsResult.SCS_SEND_MESSAGE_FAILED) {
                    onImInfoResult(result9443Response, result9443.getImInfo());
                    Log.d("==== onConcurrentImInfoResponse( ): Resultant port 9443  ");
                } else {
                    Log.d(" ==== onConcurrentImInfoResponse( ): Final else resultant port 9443 both response are negative");
                    onImInfoResult(result9443Response, result9443.getImInfo());
                }
            }
        }
    }

    boolean isParallelRequestRequired()
    {
        // this is case where user has chosen default server port - ( it will both 8443 and 9443 port)
        if ( ScsCommander.getInstance().isDefaultServerPort() == true || ScsCommander.getInstance().isUserSpecifiedPortInSettings() == true ) {
            return (true); // both port 8443 and 9443 request
        }


        return (false); // point to port 8443 or 9443 port
    }



    private void setValidPortForReconnection(int port)
    {
        // Writes the port to ScsCommander, so later doConnect calls read it, and to this service,
        // so the current status text shows it.
        ScsCommander.getInstance().setServerPort(port);
        setServerPort(port);

    }




    private boolean isPositiveResponse(ScsResult result)
    {
        // Lists the results that win the parallel comparisons: OK and the server replies that
        // onImInfoResult handles with specific messages, plus SCS_SERVICE_UNAVAILABLE. Every other
        // result, such as timeouts or unreachable hosts, loses to these.
        switch(result)
        {
            case SCS_OK:
            case SCS_UNAUTHORIZED:
            case SCS_NO_LICENSE:
            case SCS_PASSWORD_WAS_RESET:
            case SCS_CLIENT_INCOMPATIBLE:
            case SCS_INVALID_CERTIFICATE:
            case SCS_SERVICE_UNAVAILABLE:
                return( true );

            default:
                break;
        }
        return( false );
    }

    private boolean isSecondaryServerDetailsAvailable()
    {
        // True for a non-empty stored secondary server name.
        String secondaryServer=ScsCommander.getInstance().getSecondaryServerName();
        if( secondaryServer != null && secondaryServer.length() > 0 )
            return true;
        return false;
    }

    private boolean isPortTogglingCase(ScsResult result  )
    {


        // True for not-found, no-route and connect-timeout results, and for host-connect failures
        // when no secondary server is stored.
        if ( result == ScsResult.SCS_NOT_FOUND )
            return (true);

        if ( result == ScsResult.SCS_NO_ROUTE_TO_HOST_EXCEPTION )
             return (true);

        if ( result == ScsResult.SCS_CONNECT_TIMEOUT_EXCEPTION)
            return (true);

        if ( result == ScsResult.SCS_HOST_CONNECT_EXCEPTION && !isSecondaryServerDetailsAvailable())
            return (true);

        return (false);
    }


    public void onConcurrentImInfoResponseForUserEnteredPort(ScsResult result,  ScsUserImInfo imInfo , int callbackParam, int port,String loginUser )
    {
        // Same decision as onConcurrentImInfoResponse, but keyed by REST path on one user-chosen
        // port. When a positive reply decides, the winner's path prefix is saved in ScsCommander
        // for later REST calls instead of a port. The locals named 9443 and 8443 hold the first
        // and second path's results.
        Log.d("onConcurrentImInfoResponseForUserEnteredPort() begins : prefix  - " + loginUser + " port : " + port);
        ImInfoResult imInfoResult = new ImInfoResult(result,imInfo,port);

        // save the response of this REST prefix
        imInfoResultDataUserEnteredPort.put(loginUser, imInfoResult);

        Log.d("onConcurrentImInfoResponseForUserEnteredPort( ):  result map size = " + imInfoResultDataUserEnteredPort.size() + "   response" + " => " + imInfoResult.toString());

        if ( imInfoResultDataUserEnteredPort.size() == 2 ) {

            // These keys must match the path strings doConnect passed to the two retrievers, or
            // get returns null.
            ImInfoResult inkabaServerResult = imInfoResultDataUserEnteredPort.get("/inkaba/user/my/im-info");
            ImInfoResult sipxServerResult = imInfoResultDataUserEnteredPort.get("/sipxconfig/rest/my/im-info");

            ScsResult result9443Response = inkabaServerResult.getResult();
            ScsResult result8443Response = sipxServerResult.getResult();

            if (result9443Response == result8443Response) {
                Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): both inkaba server and sipxConfig server IM Response  is same " + result9443Response + "for user entered port : " + port );
                onImInfoResult(inkabaServerResult.getResult(), inkabaServerResult.getImInfo());
            } else if (isPositiveResponse(result9443Response)) {

                Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): [inkaba server] IM Response " + result9443Response + "for user entered port : " + port);
                ScsCommander.getInstance().setUserEnteredPortRestPrefix(RestCommandUtil.BEGIN_URL_FOR_9443);
                onImInfoResult(result9443Response, inkabaServerResult.getImInfo());

            } else if (isPositiveResponse(result8443Response)) {

                ScsCommander.getInstance().setUserEnteredPortRestPrefix(RestCommandUtil.BEGIN_URL_FOR_8444);
                onImInfoResult(result8443Response, sipxServerResult.getImInfo());
                Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): [SipxConfig server] IM Response " + result8443Response + "for user entered port : " + port);
            } else {

                Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): Else case SipxConfig " + result8443Response + "  Inkaba server IM result " + result9443Response);

                if ( result9443Response == ScsResult.SCS_SEND_MESSAGE_FAILED) {
                    onImInfoResult(result8443Response, sipxServerResult.getImInfo());
                    Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): Inkaba server IM response is SCS_SEND_MESSAGE_FAILED  ");
                } else if  ( result8443Response == ScsResult.SCS_SEND_MESSAGE_FAILED) {
                    onImInfoResult(result9443Response, inkabaServerResult.getImInfo());
                    Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): SipXConfig server IM response is SCS_SEND_MESSAGE_FAILED ");
                } else {
                    Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): Final else case - both Inkaba and SipxConfig server response are negative");
                    onImInfoResult(result9443Response, inkabaServerResult.getImInfo());
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not inspected, and connection setup waits for connect.
        return START_STICKY;
    }


    /**
     * Installs the Google Play Services security provider after certificate or SSL failures.
     * Installation runs asynchronously and reports back through the listener methods.
     */
    class GmsCoreOpenSslInstaller implements ProviderInstaller.ProviderInstallListener
    {
          private final String GMS_SECURITY_PROVIDER_NAME = "GmsCore_OpenSSL";

          /**
           * Scans the registered security providers by name for the Play Services provider.
           */
          private boolean isGmsProviderAvailable()
          {
              boolean isAvailable = false;

              for (Provider provider : Security.getProviders())
              {
                  Log.i("ScsCommander", " isGmsProviderAvailable( ) provider name =  "+provider.getName());
                  if ( provider != null && provider.getName().equals(GMS_SECURITY_PROVIDER_NAME)) {
                      isAvailable = true;
                      break;

                  }
              }
              return(isAvailable);
          }

        void installGmsProvider()
        {
            // Skips the install when the provider is already registered; the version and device
            // details are logged in either case.
            Log.i("ScsCommander", "installGmsProvider( )");
            if (!isGmsProviderAvailable())
                ProviderInstaller.installIfNeededAsync(getContext(), this);
            Log.i("ScsCommander","installGmsProvider( ) ::: Google Play Service version is - " +  GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            Log.i("ScsCommander","installGmsProvider( ) ::: DEVICE BRAND = " + Build.BRAND + " DEVICE NAME =  " + Build.DEVICE + "OS VERSION " + Build.VERSION.RELEASE + "VERSION CODE " + Build.VERSION.SDK_INT);
        }

        /**
         * Called when the provider is up-to-date and ready for use. The REST client is
         * recreated so that it uses the installed provider.
         */
        @Override
        public void onProviderInstalled() {

            Log.i("ScsCommander","onProviderInstalled() ");

            if ( mRestClient != null )
            {
                mRestClient.shutdownClient();

                Log.i("ScsCommander", "onProviderInstalled() shuttingdown() restclient and reinitializing it");
            }

            // Runs even when no client existed before, so a client built on the new provider is
            // ready for the next retry.
            mRestClient = new RestClient(getContext(), ScsAgentService.this);
        }

        /**
         * Called when the provider cannot be installed or is not up-to-date. Shows the
         * Google Play services error notification for the given code.
         *
         * @param errorCode the error code passed to {@link GooglePlayServicesUtil#showErrorNotification}.
         * @param intent    the intent to start in order to resolve the issue. This may be null.
         */
        @Override
        public void onProviderInstallFailed(final int errorCode, Intent intent)
        {

            Log.i("ScsCommander","onProviderInstallFailed( ) showErrorNotification ");

            GooglePlayServicesUtil.showErrorNotification(errorCode, getApplicationContext());
        }
    }
	
	/**
	 * Checked exception carrying only a message; its package-private constructor limits creation
	 * to this package.
	 */
	public static class ConnectionSetupTimeoutException extends Exception
	{
		private static final long serialVersionUID = 11445345670L;

		ConnectionSetupTimeoutException(String message)
		{
			super(message);
		}
	}
}
