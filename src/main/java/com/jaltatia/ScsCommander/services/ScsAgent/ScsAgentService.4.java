package com.jaltatia.ScsCommander.services.ScsAgent;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ApplicationKillableService;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.CallUserResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ResponseTrackerOwner;
import com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManagerIf;
import com.jaltatia.ScsCommander.utils.AsyncContactImageAndNameLoader;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import com.jaltatia.ScsCommander.utils.ToStringHelper;
import com.jaltatia.ScsCommander.voip.VoipManager;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.acra.ErrorReporter;
import org.jivesoftware.smack.util.DNSUtil;

public class ScsAgentService extends ApplicationKillableService implements MyBuddyTracker.MyBuddyTrackerOwner {
	
	private enum ResiliencyStatus {
		PRIMARY,
		SECONDARY
	}   

	private enum ConnectionState {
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
	
	private static ScsLog Log = new ScsLog(ScsAgentService.class); 
	private ImBotChatSession mImBotChatSession;  
	
	private InsomniousTimer mTimer;
	
	private List<String> mLocalIpAddresses;
	
	private boolean mIsInitialized; 
	private RestClient mRestClient = null;
	private ScsUserImInfo mLastGoodUserImInfo;
	private int mFailedConnectCounter = 0;
	private int mAbnormalConnectCounter = 0;
	private DialPlanProvider mDialPlanProvider;

	//monitored connectivity state
	private NetworkInfo.State mActiveNetState = NetworkInfo.State.UNKNOWN;
	private String mLocalActiveIpAddress = ""; //only IP v4
	
	public ScsResult makeCall(String name, boolean isDialableNumber, ScsCallFacility callFacility, ScsCallContext callContext, ScsResultListener resultListener, int requestId) {
		String originalName = name;
		// The dial plan is applied only to dialable numbers and only when a provider exists. The
		// untransformed name is still passed on so the result can show what the user chose.
		String dialName = (isDialableNumber && mDialPlanProvider != null ? mDialPlanProvider.transform(originalName) : originalName);

		if (callFacility.getCallFacility() == ScsCallFacility.Facility.voip)
		{
			VoipManager voip = ScsCommander.getInstance().getVoipManager();
			// This tracker's expiry needs no handling, so the owner callback does nothing.
			ResponseTracker callTracker = new CallUserResponseTracker(new ResponseTrackerOwner() {
			
				public void onExpired(ResponseTracker responseTracker) {
					//Nothing TODO
				}
			}, getContext(), resultListener, requestId, ""/*TODO - call id */, dialName, originalName, callFacility.getCallFacilityAsString(getContext()), callFacility.getCallFacility(), callContext);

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
			// The VoIP branch always returns SCS_OK. The real outcome, including every failure
			// above, reaches resultListener through callTracker.
			return ScsResult.SCS_OK;
		}

		// Non-VoIP calls go through the IM bot session. Without one, the error is only returned,
		// and resultListener is never called.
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
        return getConnectionState().equals(ConnectionState.CONNECTED_OPERATIONAL_STATE);
    }
    
    /**
     * checks the high level and user visible xmpp state
     * @return - true if connected or operational
     */
    public boolean isConnected() {
        // This is true in both the established and the operational states, while isOperational is
        // true only in the last one.
        return getXmppState().equals(ScsXmppConnectionState.XMPP_CONNECTED) ||
                getXmppState().equals(ScsXmppConnectionState.XMPP_OPERATIONAL);

    }
    
    public ScsXmppConnectionState getXmppState( ) {
    	// This maps the internal states onto the user-visible XMPP state. A pending reconnect
    	// reads as a failed connection, and waiting for network reads as not connected.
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

	private void resetFailedConnectionCounter()
	{
		mFailedConnectCounter = 0;
	}

	protected void initialize() {
		// Only the flag check-and-set is locked. A repeated call returns early, so the setup below
		// runs once per initialize/terminate pair.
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
        // From API 33 the receiver is registered as not exported, so other apps cannot send it
        // these custom actions. System connectivity broadcasts are still delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	getContext().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
        	getContext().registerReceiver(mReceiver, intentFilter);
        }
        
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
		startForeground(-559038801,foregroundNotice);
	}


	protected void terminate() {
		// This uses the same flag as initialize, so terminate does nothing unless initialize has
		// run.
		synchronized (this) {
			if (!mIsInitialized)
			{
				return;
			}

			mIsInitialized = false;
		}

		Log.d("ScsCommander", "teminate");
		// Disconnect runs first, while the receiver is still registered.
		doDisconnect();

		getContext().unregisterReceiver(mReceiver);

		mTimer.disarmTimer();
		
		if (mRestClient != null) {
			mRestClient.shutdownClient();
			mRestClient = null;
		}

		// Dropping the last IM info means a later primary-server-up event reconnects the whole
		// application instead of reusing it.
		mLastGoodUserImInfo = null;
		resetFailedConnectionCounter();
		
		AsyncContactImageAndNameLoader.getInstance().destroy();
		
		releaseWakeLock();
		releaseWifiLock();
	}
	
	/**
	 * Timer expiries are routed through the same dispatcher as broadcasts, so timer intents are
	 * told apart by their action strings.
	 */
	private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser() {
		@Override
		public void onTimerExpired(Intent intent) {
			onReceiveBroadcastIntent(intent);
		}
	};
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			onReceiveBroadcastIntent(intent);
		}
	};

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
			// A stale expiry in any state other than WAIT_FOR_RECONNECT only logs and does not
			// start a connection. The reconnect-timer wake lock is released last, after doConnect
			// has been started.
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
			
			// The last good IM info is reused so the IM info step is skipped. It must be published
			// to ScsCommander and announced before the XMPP connection proceeds.
			setResiliencyStatus(ResiliencyStatus.PRIMARY);
			/**
			 * Check mLastGoodUserImInfo. If not null reuse it and proceed with xmpp,
			 * otherwise reconnect the application.
			 */
			if (mLastGoodUserImInfo != null) {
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
				Log.e("ScsCommander", "onReceiveBroadcastIntent mLastGoodUserImInfo = " + mLastGoodUserImInfo + " thus reconnecting application.");
				Log.e("ScsCommander", "onReceiveBroadcastIntent mLastGoodUserImInfo is null, this should be investigated as this is not a normal case.");
				// Without saved IM info, the whole application reconnects instead.
				ScsCommander.getInstance().applicationReconnect();
			}
		}
	}

	/**
	 * This acts only while IM info or the XMPP connection is still in progress. Every timeout
	 * triggers an application reconnect. The error log fires only on the pass where the counter is
	 * exactly 10, but the counter keeps rising.
	 */
	private synchronized void processAbnormalConnectionSetupTimeout() {
		Log.d("ScsCommander", "processAbnormalConnectionSetupTimeout "+getOurFullJid());
		if(getConnectionState().equals(ConnectionState.XMPP_CONNECTION_IN_PROGRESS) || getConnectionState().equals(ConnectionState.IM_INFO_IN_PROGRESS)) {
			Log.d("ScsCommander", "processAbnormalConnectionSetupTimeout in state "+getConnectionState().name() );
			if (mAbnormalConnectCounter == 10) {
				Log.e("ScsCommander", "processAbnormalConnectionSetupTimeout counter "+mAbnormalConnectCounter);
			}
			mAbnormalConnectCounter++;
			ScsCommander.getInstance().applicationReconnect();
		}
	}
	
	/**
	 * This is called on initialize, on every connectivity event, and whenever the local address
	 * list changes.
	 */
	private void performDnsResolverRefresh() {
		// Refresh the DNS servers known to Smack so that stale cached servers are not used
		DNSUtil.refreshServers();
	}

	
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

		// This must be read before queryNetworkConnectivity overwrites mLocalActiveIpAddress.
		// Comparing the two afterwards is how an address change is detected.
		String previousIP = mLocalActiveIpAddress;
		queryNetworkConnectivity();

		Log.d("ScsCommander", "handleNetworkConnectivityEvent state: "+ getConnectionState().toString() + "; isNetworkConnected: "+
				isNetworkConnected() + "; previousIP: "+previousIP + "; newIP:" + mLocalActiveIpAddress);
		// In IDLE the network state is still refreshed above, but no connection action is taken.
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
			// A changed active address on a connected network is treated as roaming. The failure
			// counter is reset and the XMPP session is dropped. Going from one address to "" while
			// several are present also counts as a change.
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
	 * This updates mActiveNetState, mLocalIpAddresses and mLocalActiveIpAddress. It returns true
	 * only when the active network reports CONNECTED.
	 */
	private boolean queryNetworkConnectivity() {
		Log.d("ScsCommander", "queryNetworkConnectivity");
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// get connectivity status
		NetworkInfo mNetworkInfo = connMgr.getActiveNetworkInfo();
		boolean result = false;
		// This is reset first, so a missing active network reads as not connected.
		mActiveNetState = NetworkInfo.State.UNKNOWN;	

		if (mNetworkInfo != null) {
			Log.d("ScsCommander", "queryNetworkConnectivity active net " + mNetworkInfo.toString());
			mActiveNetState = mNetworkInfo.getState();
		}

		List<String> addresses = getLocalIpAddresses(false); 
		Log.d("ScsCommander", "queryNetworkConnectivity addresses: " + ToStringHelper.toString (addresses) + " old: " + ToStringHelper.toString (mLocalIpAddresses));
		// List.equals is order-sensitive, so the same addresses in a new order also trigger a DNS
		// refresh. An empty old list always triggers one.
		if ((mLocalIpAddresses == null) || (mLocalIpAddresses.size() == 0) || !mLocalIpAddresses.equals(addresses)) {
			performDnsResolverRefresh();
		}
		mLocalIpAddresses = addresses;

		addresses = getLocalIpAddresses(true);
		Log.d("ScsCommander", "queryNetworkConnectivity mLocalActiveIpAddress: " + mLocalActiveIpAddress);
		Log.d("ScsCommander", "queryNetworkConnectivity IPV4 addresses: " +  ToStringHelper.toString (addresses));
		//keep local address until it is no longer available
		if (mLocalActiveIpAddress == null || !addresses.contains(mLocalActiveIpAddress))
		{	
			// With no IPv4 address, the active address becomes "" and null is announced. With
			// exactly one, it is adopted and announced. With two or more, it becomes "" without
			// any announcement until a later event leaves a single one.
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
		// A socket error or other exception returns whatever was collected so far, possibly empty.
		// Duplicates across interfaces are kept.
		List<String> addrs = new ArrayList<String>();
		
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
			.getNetworkInterfaces(); en != null && en.hasMoreElements();) {

				NetworkInterface intf = en.nextElement();

				for (Enumeration<InetAddress> enumIpAddr = intf
				.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					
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
}
