package com.jaltatia.ScsCommander.services.ScsAgent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.IBinder;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ApplicationKillableService;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;
import com.jaltatia.ScsCommander.utils.CountingWifiLock;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This class is the main back end service, responsible to handle all the connection to XMPP server.
 */

public class ScsAgentService extends ApplicationKillableService implements MyBuddyTracker.MyBuddyTrackerOwner
{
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

		@Override
		public String toString()
		{
			// The IM info is left out of this text; only the result and the port are printed.
			String ret = "ScsResult = " + mResult;
			ret += "      Port  = " + mPort;
			return ret;
		}
	}


	private static ScsLog Log = new ScsLog(ScsAgentService.class);
	private static SimpleDateFormat sFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	private final static int HOLD_WAKE_LOCK_INTERVAL_IN_MSECS = 50;
	private final static String RECONNECT_TIMER_INTENT = "com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.ReconTimerIntent";
	private final static String CONNECTION_PROGRESS_TIMER_INTENT = "com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.ConProgTimerIntent";
	private final static String XMPP_DISCONNECTED_TIMESTAMP_PREF = "discTimestamp";
	private final static String XMPP_CONNECTED_TIMESTAMP_PREF = "connTimestamp";
	private final static String XMPP_CONNECTION_COUNTER_PREF = "connCounter";
	private final static String CALL_FACILITY_PREF = "callFacility";
	private final static String CALL_FACILITY_CUSTOM_NAME_OR_NUMBER_PREF = "callFacilityCustom";
	public static final String CONNECT_ERROR_MESSAGE = "ConnectErrorMessage";
	// user credentials:
	private String mUserName;
	private String mPassword;
	private String mServerName;
	private int mServerPort;
	private boolean mValidateCerts;

	private XmppConnectionConfig mXmppConfig;
	private XmppFileTransferManager mXmppFileTransferManager;
	private XmppChatManager mChatManager;
	private ScsUserImInfoRetriever mUserImInfoRetriever;
	private ScsUserImInfoRetriever mUserImInfoRetriever8443;
	private ScsUserContactInfoRetriever mUserContactInfoRetriever;
	private RestClient mRestClient8443;
	private ScsUserImInfo mLastGoodUserImInfo; // cached user IM info received from the last successful connect attempt
	private DialPlanProvider mDialPlanProvider;
	private ImBotChatSession mImBotChatSession;
	private MyBuddyTracker mMyBuddyTracker;
	private List<String> mLocalIpAddresses;

	private boolean mIsHoldingWakeLock;
	private boolean mIsHoldingWifiLock;
	private boolean mIsInitialized;
	private final IBinder mBinder = new LocalBinder();

	private XmppConnection mXmppConnection = null;
	private RestClient mRestClient = null;
	private RosterManager mRosterManager;
	private ConnectionState mConnectionState = ConnectionState.IDLE;
	private int mFailedConnectCounter = 0;
	private long mCurrentTimeoutMsec = 0;
	private InsomniousTimer mTimer;
	private int mAbnormalConnectCounter = 0;
	private NetworkInfo.State mActiveNetState = NetworkInfo.State.UNKNOWN;
	private String mLocalActiveIpAddress = "";
	private ScsCallFacility mCallFacilityOverride = null;
	// mbServerInstanceIdChanged here always starts as FALSE (reset)
	private boolean mbServerInstanceIdChanged = false;

	private ServerInformation mServerInformation = null;
	private HashMap<Integer, ImInfoResult> imInfoResultData = new HashMap<>(2);
	private HashMap<String, ImInfoResult> imInfoResultDataUserEnteredPort = new HashMap<>(2);
	private ResiliencyStatus mResiliencyState = ResiliencyStatus.PRIMARY;

	/**
	 * Timer expiries and broadcasts both go to onReceiveBroadcastIntent. The intent action is the
	 * only thing that tells them apart.
	 */
	private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser() {

		@Override
		public void onTimerExpired(Intent intent)
		{
			onReceiveBroadcastIntent(intent);
		}
	};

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

	private enum ResiliencyStatus
	{
		PRIMARY,
		SECONDARY
	}

	private static final int RECONNECT_TIMEOUT_IN_MSECS = 1000;
	/**
	 * 64000 is the one-second base doubled six times.
	 */
	private static final int MAXIMUM_RECONNECT_TIMEOUT_MSEC = 64000;
	private static final int MAXIMUM_CONNECTION_SETUP_TIMEOUT = 180000;
	/**
	 * 900000 ms, used as a minimum for failures that a quick retry will not fix.
	 */
	private static final int LONG_RECONNECT_TIMEOUT_IN_MSECS = 15 * 60 * 1000;
	private static final int INFINITE_RECONNECT_TIMEOUT_IN_MSECS = 29;
	private static final int ABNORMAL_DISCONNECT_THRESHOLD = 10;

	private synchronized void aquireWakeLock()
	{
		final String TAG = "aquireWakeLock";

		// The flag makes acquire and release idempotent. This service therefore adds at most one
		// count to the shared counting lock.
		if (mIsHoldingWakeLock) return;

		Log.d("ScsCommander", TAG + " " + toString());
		CountingWakeLock.acquire();
		mIsHoldingWakeLock = true;
	}

	private synchronized void releaseWakeLock()
	{
		final String TAG = "releaseWakeLock";

		if (!mIsHoldingWakeLock) return;

		Log.d("ScsCommander", TAG + " " + toString());
		// The flag is cleared before the counting lock is released, so a repeated call returns
		// early instead of releasing twice.
		mIsHoldingWakeLock = false;
		CountingWakeLock.release();
	}

	private synchronized void aquireWifiLock()
	{
		final String TAG = "aquireWifiLock";

		// Same single-count rule as the wake lock, applied to the shared Wi-Fi lock.
		if (mIsHoldingWifiLock) return;

		Log.d("ScsCommander", TAG + " " + toString());
		CountingWifiLock.acquire();
		mIsHoldingWifiLock = true;
	}

	private synchronized void releaseWifiLock()
	{
		final String TAG = "releaseWifiLock";

		if (!mIsHoldingWifiLock) return;

		Log.d("ScsCommander", TAG + " " + toString());
		mIsHoldingWifiLock = false;
		CountingWifiLock.release();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onReceiveBroadcastIntent(intent);
		}
	};

	private void armReconnectTimer(long timeoutInMsec)
	{
		final String TAG = "armReconnectTimer";

		Log.d("ScsCommander", TAG + " in ms: " + timeoutInMsec);

		Intent intent = new Intent(RECONNECT_TIMER_INTENT);
		// Only this timer is armed with the extra wake-lock hold of 50 ms. The progress timer is
		// armed without it.
		mTimer.armTimer(timeoutInMsec, intent, HOLD_WAKE_LOCK_INTERVAL_IN_MSECS);
	}

	private void disarmReconnectTimer()
	{
		final String TAG = "disarmReconnectTimer";

		Log.d("ScsCommander", TAG);

		// Both timers share mTimer, and disarmTimer takes no intent. Either disarm call therefore
		// acts on whichever timer mTimer currently holds.
		mTimer.disarmTimer();
	}

	private void releaseReconnectTimerWakeLock()
	{
		final String TAG = "releaseReconnectTimerWakeLock";
		Log.d("ScsCommander", TAG);

		mTimer.releaseTimerWakeLock();
	}

	private void armProgressTimer(long timeoutInMsec)
	{
		final String TAG = "armProgressTimer";
		Log.d("ScsCommander", TAG + " in ms: " + timeoutInMsec);

		Intent intent = new Intent(CONNECTION_PROGRESS_TIMER_INTENT);
		mTimer.armTimer(timeoutInMsec, intent);
	}

	private void disarmProgressTimer()
	{
		final String TAG = "disarmProgressTimer";
		Log.d("ScsCommander", TAG);

		mTimer.disarmTimer();
	}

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

		if (mFailedConnectCounter == 0) {
			timeout = RECONNECT_TIMEOUT_IN_MSECS;
		}
		else {
			timeout = 2 * mCurrentTimeoutMsec;
		}

		if (mFailedConnectCounter > 0 && timeout > MAXIMUM_RECONNECT_TIMEOUT_MSEC) {
			timeout = MAXIMUM_RECONNECT_TIMEOUT_MSEC;
		}

		// A minTimeout below the computed value leaves that value unchanged. The 29 passed for a
		// password reset never wins, because even the first attempt yields 1000.
		if (minTimeout > timeout) {
			timeout = minTimeout;
		}

		Log.d("ScsCommander", TAG + " init: " + minTimeout + " cntr: " + mFailedConnectCounter + " tout: " + timeout);

		// The returned value is stored as the base for the next doubling, including a value raised
		// by minTimeout. The counter is only incremented here, so the sequence keeps growing until
		// some other code resets it.
		mCurrentTimeoutMsec = timeout;
		mFailedConnectCounter++;

		return timeout;
	}

	private void scheduleReconnect(long minTimeout)
	{
		// The order is: set the state, compute and arm the retry, then release the service wake
		// lock last. The next attempt is driven by the reconnect intent.
		setConnectionState(ConnectionState.WAIT_FOR_RECONNECT);

		long actualTimeout = calculateReconnectTimeout(minTimeout);

		armReconnectTimer(actualTimeout);

		releaseWakeLock();
	}

	private void cancelReconnect()
	{
		disarmReconnectTimer();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder();
	}

	private String mXmppOperationalStatusString;
	private Date mXmppOperationalTimestamp;
	private String mXmppConnectedStatusString;
	private String mXmppDisconnectedStatusString;
	private ScsResult mXmppDisconnectedErrorCode;

	public Date getXmppDisconnectedTimestamp()
	{
		// Connected and disconnected timestamps are read through preference keys. The operational
		// timestamp is only the in-memory field.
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

	public void setXmppDisconnectedStatusStringAndErrorCode(int textId, ScsResult errorCode)
	{
		setXmppDisconnectedStatusStringAndErrorCode(ScsCommander.getInstance().getResources().getString(textId), errorCode);
	}

	public void setXmppDisconnectedStatusStringAndErrorCode(int textId, String appendString, ScsResult errorCode)
	{
		// appendString is passed as the format argument of the string resource, not concatenated
		// after it.
		setXmppDisconnectedStatusStringAndErrorCode(ScsCommander.getInstance().getResources().getString(textId, appendString), errorCode);
	}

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

	public void setDialPlanProvider(DialPlanProvider dialPlanProvider)
	{
		mDialPlanProvider = dialPlanProvider;
	}

	public ScsResult publishPresence(XmppPresence xmppPresence, String message, boolean acceptsHunts, UserVCard myOwnVCard)
	{
		// When not connected, mXmppConnection is not touched and SCS_INVALID_STATE is returned.
		if (isConnected()) {
			return mXmppConnection.publishPresence(xmppPresence, message, acceptsHunts, myOwnVCard);
		}

		return ScsResult.SCS_INVALID_STATE;
	}

	protected void proceedWithXmppConnection(ScsUserImInfo userImInfo)
	{
		// The state is set before the connection object exists, so callbacks from connect() find
		// XMPP_CONNECTION_IN_PROGRESS.
		setConnectionState(ConnectionState.XMPP_CONNECTION_IN_PROGRESS);

		mXmppConfig = new XmppConnectionConfig(userImInfo.getJid(), userImInfo.getImPassword(), userImInfo.getMyBuddyJid(), getApplicationContext(), getValidateCerts(), getServerName());

		// When the IM info names the loopback address as the XMPP server, the configured server
		// name is set as the outbound proxy.
		if (mXmppConfig.getXmppServer().equals("127.0.0.1")) {
			mXmppConfig.setXmppOutboundProxy(getServerName());
			final String TAG = "proceedWithXmppConnection";
			Log.d("ScsCommander", TAG + " adding XMPP proxy " + getServerName());
		}

		mXmppConnection = new XmppConnection(this);
		mXmppConnection.connect(mXmppConfig);
	}

	protected synchronized void onImInfoResult(ScsResult errorCode, ScsUserImInfo userImInfo)
	{
		final String TAG = "onImInfoResult";

		Log.d("ScsCommander", TAG + " " + errorCode);

		// A result that arrives in any other state is dropped. The wake lock is released because
		// no further connect step runs for it.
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

			String jid = userImInfo.getJid();
			if (jid == null || jid.length() == 0) {
				Log.w("ScsCommander", TAG + " user has no IM permissions");

				// Reset cached user IM info because the user has no IM permissions:
				mLastGoodUserImInfo = null;

				statusMessage = getString(R.string.no_im_for_user);
				announceXmppConnectFailed(statusMessage);
				Log.w("ScsCommander", "ScsAgentService connect failed - delay retry");

				doDisconnect();

				statusMessage = getString(R.string.user_no_im_acount);
				setXmppDisconnectedStatusStringAndErrorCode(statusMessage, ScsResult.SCS_INVALID_PARAMS);

				// The retry waits at least 900000 ms (15 minutes), since an account without IM is
				// not expected to change quickly.
				long minTimeout = LONG_RECONNECT_TIMEOUT_IN_MSECS;
				scheduleReconnect(minTimeout);
			}
			else {

				proceedWithXmppConnection(userImInfo);

				Log.d("ScsCommander", TAG + " :: received ImInfo secondary server address in ImInfo is : " + userImInfo.getSecondaryServerAddress());
				Log.d("ScsCommander", TAG + " :: received ImInfo primary server address in ImInfo is : " + userImInfo.getPrimaryServerAddress());
				// The secondary server is stored only when the server supplied one, so a missing
				// value never overwrites an earlier stored address.
				if (userImInfo.getSecondaryServerAddress() != null) {
					ScsCommander.getInstance().setSecondaryServerNameInSharedPreferences(userImInfo.getSecondaryServerAddress());
				}
			}
		}
		else {
			String statusMessage = getString(R.string.connection_error_retrieve_im_account, getServerNameAndPortString());

			long timeout;

			if (errorCode == ScsResult.SCS_UNAUTHORIZED) {
				Log.w("ScsCommander", TAG + " incorrect credentials [401] - connect failed - delay retry");

				// Credential, licence, certificate, version and user-lookup failures all wait at
				// least 15 minutes before the next attempt.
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

				Log.w("ScsCommander", TAG + " pawword was reset - connect failed - delay retry");

				timeout = INFINITE_RECONNECT_TIMEOUT_IN_MSECS;
				statusMessage = getString(R.string.password_was_reset);

				// The change-password screen is started from the application context, so
				// FLAG_ACTIVITY_NEW_TASK is needed. SINGLE_TOP keeps repeated resets from stacking
				// copies of it.
				Intent resetPasswordIntent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_CHANGE_PASSWORD_SCREEN");
				resetPasswordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				resetPasswordIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				resetPasswordIntent.putExtra("IS_PASSWORD_RESET_EXTRA", true);
				ScsCommander.getInstance().startActivity(resetPasswordIntent);
			}
			else if (errorCode == ScsResult.SCS_INVALID_CERTIFICATE || errorCode == ScsResult.SCS_SSL_ERROR) {
				Log.w("ScsCommander", TAG + " invalid server certificate - connect failed - delay retry");
				timeout = LONG_RECONNECT_TIMEOUT_IN_MSECS;

				statusMessage = getString(R.string.SCS_INVALID_CERTIFICATE);
				// An SSL error overrides the certificate values with a one-second minimum and a
				// generic message. Both cases then install the GMS security provider before the
				// retry.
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

				// No specific message is chosen, so the generic IM-account retrieval error is
				// shown.
				timeout = LONG_RECONNECT_TIMEOUT_IN_MSECS;
			}
			else {
				Log.d("ScsCommander", TAG + " : did not matched any of the result codes rc = " + errorCode + ", for server " + getServerName() + " will toggle server now.");

				// The server is toggled before the reconnect, so the retry or reused connection
				// goes to whichever server this call selects.
				toggleServerForResiliency(errorCode);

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

			// Every failure that reaches this point is announced and recorded, then disconnected
			// and rescheduled with its chosen minimum.
			announceXmppConnectFailed(statusMessage);

			// Show the actual error:
			setXmppDisconnectedStatusStringAndErrorCode(statusMessage, errorCode);

			doDisconnect();

			scheduleReconnect(timeout);
		}
	}

}
