package com.jaltatia.ScsCommander.services.ScsAgent;
import android.content.Intent;
import android.net.NetworkInfo;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.im.ChatParticipant;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ApplicationKillableService;
import com.jaltatia.ScsCommander.utils.RestCommandUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * @class ScsAgentService
 * @brief A service which controls the network connections used by the application:
 *        the REST retrieval of the IM information and the XMPP connection, together with
 *        the chat, roster, MyBuddy and file transfer components working on top of it.
 */
public class ScsAgentService extends ApplicationKillableService implements MyBuddyTracker.MyBuddyTrackerOwner  {

	private static ScsLog Log = new ScsLog( ScsAgentService.class );

	private XmppChatManager mChatManager;
	
	private ImBotChatSession mImBotChatSession;

	private XmppFileTransferManager mXmppFileTransferManager;
	
	private RosterManager mRosterManager;

	private XmppConnection mXmppConnection = null;
	private RestClient mRestClient = null;
	
	private ScsUserImInfoRetriever mUserImInfoRetriever;
	
	private MyBuddyTracker mMyBuddyTracker;
	
	/*
	 * 8443 port Support
	 */
	private ScsUserImInfoRetriever mUserImInfoRetriever8443;
	private RestClient mRestClient8443;


	private enum ConnectionState {
		IDLE,                 /**< the service is in reset state*/
		WAIT_FOR_RECONNECT,   /**< wait for reconnect timeout*/
		WAIT_FOR_NETWORK,     /**< wait for network connectivity */
		DISCONNECT_REQUESTED, /**< disconnect requested */
		IM_INFO_IN_PROGRESS,         /**< retrieving IM info from REST interface */
		XMPP_CONNECTION_IN_PROGRESS,
		XMPP_CONNECTION_ESTABLISHED,
		XMPP_CONNECTION_WAITING_FOR_MYBUDDY,
		CONNECTED_OPERATIONAL_STATE
	}
	
	private NetworkInfo.State mActiveNetState = NetworkInfo.State.UNKNOWN; 

	private boolean isNetworkConnected() {
		return mActiveNetState == NetworkInfo.State.CONNECTED;
	}
	
	protected XmppConnection getXmppConnection() {
		return mXmppConnection;
	}

	/**
	 * Copies the field into a local first because doDisconnect can null mChatManager at any time
	 * and this method is not synchronized; the local keeps the check and the call on the same
	 * object. The other chat, file transfer and roster wrappers below follow the same rule.
	 */
	protected boolean startChatSession(String jid, AbstractChatSession chatSession) {
		XmppChatManager chatManager = mChatManager;
		if (chatManager == null) {
			return false;
		}
		
		return chatManager.startChatSession(jid, chatSession);
	}
	
	public ScsResult sendInstantMessage(String remoteJID, String msg) {
		XmppChatManager chatManager = mChatManager;
		// Returns SCS_NOT_AVAILABLE rather than failing when no XMPP session is up, for example
		// before onXmppEstablished or after doDisconnect.
		return chatManager == null ? ScsResult.SCS_NOT_AVAILABLE : chatManager.sendMessage(remoteJID, msg);
	}

	public ScsResult reJoinMUCRoom(String roomJID) {
		XmppChatManager chatManager = mChatManager;
		return chatManager == null ? ScsResult.SCS_NOT_AVAILABLE : chatManager.reJoinMUCRoom(roomJID);
	}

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

	public ScsResult changeChatState(String remoteJID, ScsChatState scsChatState){
		XmppChatManager chatManager = mChatManager;
		return chatManager == null ? ScsResult.SCS_NOT_AVAILABLE : chatManager.changeChatState(remoteJID, scsChatState);
	}

	public ScsResult createChatRoom(String mucChatRoomName, ArrayList<String> selectedMembers, ScsChatState chatState) {
		XmppChatManager chatManager = mChatManager;
		return chatManager == null ? ScsResult.SCS_NOT_AVAILABLE : chatManager.createChatRoom(mucChatRoomName, selectedMembers, chatState);
	}

	
	/////////////////////
	/////// BEGIN File Transfer part
	/////////////////////
	public ScsResult rejectIncomingFile(int file_id) {
		XmppFileTransferManager fileTransferManager = mXmppFileTransferManager;
		return fileTransferManager == null ? ScsResult.SCS_NOT_AVAILABLE : fileTransferManager.rejectIncomingFile( file_id);
	}


	public ScsResult acceptIncomingFile(int file_id, boolean isSaved, boolean isResumeSupported, InBandBytestreamManager.StanzaType stanzaType) {
		XmppFileTransferManager fileTransferManager = mXmppFileTransferManager;
		return fileTransferManager == null ? ScsResult.SCS_NOT_AVAILABLE : fileTransferManager.acceptIncomingFile( file_id, isSaved, isResumeSupported, stanzaType);
	}

	public ScsResult sendFile(String toJid,
			File file, String threadid,
			int shareID,
			boolean isAckRequired,
			boolean isEncryptionRequired) {
		// Defaults the in-band bytestream stanza type to IQ; use the overload below to choose
		// another type.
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

	public ScsResult cancelFileTransfer(int fileId) {
		XmppFileTransferManager fileTransferManager = mXmppFileTransferManager;
		return fileTransferManager == null ? ScsResult.SCS_NOT_AVAILABLE : fileTransferManager.cancelFileTransfer( fileId);
	}
	
	/////////////////////
	/////// END File Transfer part
	/////////////////////

	public XmppPresenceAndStatusMessage getUserXmppPresenceAndStatus(String bareJid) {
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
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCAL_IP_ADDRESS_CHANGED");
        intent.putExtra("ip_address", address);
        announceAsynchronousEvent(intent);
	}
	
	/**
	 * Broadcasts SCS_AGENT_TELEPHONY_SYSTEM_STATE_CHANGED intent with the given state.
	 * @param systemUp Telephony system state
	 */
	public void announceTelephonySystemStateChanged(boolean systemUp) {
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_TELEPHONY_SYSTEM_STATE_CHANGED");
        intent.putExtra("system_up", systemUp);
        announceAsynchronousEvent(intent);
	}
	
	/**
	 * Broadcasts SCS_AGENT_DND_STATE_CHANGED intent
	 * @param callsRejected Calls rejection state
	 */
	public void announceDndStateChangedEvent(boolean callsRejected){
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
		// Uses the same INCOMING_IM action as one-to-one messages; receivers tell MUC messages
		// apart by the room_name and chat_moderator extras.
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
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.CHAT_STATE");
		intent.putExtra("full_jid", fullJid);
		// state must not be null, because it is converted to its string form for the extra.
		intent.putExtra("chat_state", state.toString());
		announceAsynchronousEvent(intent);
	}

	/**
	 * Broadcasts EXTERNAL_CALL_ESTABLISHED intent
	 * @param callData External call data associated with call established event
	 */
	public void announceExternalCallEstablished(ExternalCallData callData) {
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
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.RESOURCE_OFFLINE");
		intent.putExtra("full_jid", fullJid);
		announceAsynchronousEvent(intent);
	}

	public void announceExternalCallRecordingStopped(String callId) {
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_RECORDING_STOPPED");
		intent.putExtra("external_call", callId);	
		announceAsynchronousEvent(intent);
	}
	public void announcePrimaryServerUp() {
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_PRIMARY_SERVER_UP");
		announceAsynchronousEvent(intent);
	
	}
	public void announceExternalCallRecordingStarted(String callId) {
		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_RECORDING_STARTED");
		intent.putExtra("external_call", callId);	
		announceAsynchronousEvent(intent);
	}
    /**
     * Broadcasts SCS_AGENT_CORPORATE_DIRECTORY_CHANGED intent
     */
	public void announceCorporateDirectoryChangedEvent(){
		  Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CORPORATE_DIRECTORY_CHANGED");
		  announceAsynchronousEvent(intent);
	}
	 
    /**
     * Broadcasts SCS_AGENT_PERSONAL_DIRECTORY_CHANGED intent
     */
	public void announcePersonalDirectoryChangedEvent(){
		  Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_PERSONAL_DIRECTORY_CHANGED");
		  announceAsynchronousEvent(intent);
	 }
	
	/**
	 * Called once the XMPP connection is established: starts the chat, roster,
	 * MyBuddy tracking and file transfer components and announces the connection.
	 */
	protected synchronized void onXmppEstablished() {
		setConnectionState(ConnectionState.XMPP_CONNECTION_ESTABLISHED);
	  
		/* If control reaches that point, it means that the socket is alive */
		resetFailedConnectionCounter();

		// start() is called only when the manager is new, so an existing manager is not started
		// twice.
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
		
		// The connected broadcast goes out before the roster starts and before the state moves to
		// XMPP_CONNECTION_WAITING_FOR_MYBUDDY.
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
		// Releases the wake lock taken in doConnect now that the socket is up.
		releaseWakeLock();
	}

	/**
	 * Publishes EXTENDED_AWAY with the given status text. Returns false both when there is no
	 * connection and when publishing does not return SCS_OK.
	 */
	private boolean setUnavailablePresence(String presenceStatus) {
		XmppConnection xmppConnection = mXmppConnection;
		return xmppConnection == null ? false
    	  : (ScsResult.SCS_OK == xmppConnection.publishPresence(XmppPresence.EXTENDED_AWAY, presenceStatus, false, null) ? true : false );
	}

	private void announceXmppConnected(boolean initialized) {
		Log.d("ScsCommander", "announceXmppConnected");
		
		// The connection timestamp is written only if it was cleared, so the time of the first
		// connection is kept across reconnects. The disconnection timestamp is removed so that the
		// next disconnect records a fresh time.
		saveTimestampSharedPreferenceIfCleared("connTimestamp");
		
		/* Remove last disconnection timestamp */
		clearTimestampSharedPreference("discTimestamp");
		
		setXmppDisconnectedStatusStringAndErrorCode(null, ScsResult.SCS_OK);
		
		setXmppConnectedStatusString(null);
		
		ScsCommander.getInstance().onXmppConnected(getXmppConnection(), initialized);

		Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED");
		intent.putExtra("init", initialized);

		// The connection counter counts only announcements made with initialized set;
		// onXmppEstablished always passes true.
		if (initialized) {
			incrementXmppConnectionCounter();
		}

		announceAsynchronousEvent(intent);
	}

	/**
	 * Im-info results are held per port number and per user-entered port string. Both maps are
	 * emptied at the start of each connect.
	 */
	private HashMap<Integer, ImInfoResult> imInfoResultData = new HashMap<Integer, ImInfoResult>(2);
	private HashMap<String, ImInfoResult>  imInfoResultDataUserEnteredPort = new HashMap<String, ImInfoResult>(2);

	public synchronized ScsResult connect(String serverName)
	{
		Log.d("ScsCommander", "connect " + serverName);

		return doConnect(serverName);
	}
	
	
	/**
	 * Acquires the wake lock first, so every early return below must release it. On the SCS_OK
	 * path it stays held while the REST requests run, and onXmppEstablished releases it.
	 */
	private synchronized ScsResult doConnect(String serverName) {
		
		Log.d("ScsCommander", "doConnect Initiate connect to " + serverName);
		
		aquireWakeLock();
		initialize();
		
		// A connect is accepted only from IDLE; any other state, including WAIT_FOR_NETWORK, needs
		// a disconnect before connecting again.
		if (getConnectionState().equals(ConnectionState.IDLE) == false) {
			Log.e("ScsCommander", "doConnect invalid connection state " + getConnectionState().toString());
			releaseWakeLock();
			return ScsResult.SCS_INVALID_STATE;
		}

		// Reset connection error fields when user connects to server
		setXmppDisconnectedStatusStringAndErrorCode(null,  ScsResult.SCS_OK);
		setXmppConnectedStatusString(null);		
		
		// Null and empty names are treated alike. The caller gets SCS_INVALID_PARAMS, while the
		// stored error code is SCS_SERVER_NOT_CONFIGURED.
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
				mRestClient.shutdownClient();
			}
			mRestClient = new RestClient(getContext(),this);
		}		
		setValidateCerts(ScsCommander.getInstance().getValidateCerts());
		
		// mActiveNetState starts as UNKNOWN, so the connectivity query must run before the check
		// or the first connect would always wait for the network.
		queryNetworkConnectivity();
		if (!isNetworkConnected()) {
			Log.d("ScsCommander", "doConnect network not ready - wait for network");
		    setXmppDisconnectedStatusStringAndErrorCode(this.getString(R.string.connection_error_network_unavailable),
		                               ScsResult.SCS_NETWORK_UNAVAILABLE);
		    // Waits for the network without starting any REST request, and clears the failure
		    // counter so the wait does not count as a failed attempt.
		    setConnectionState(ConnectionState.WAIT_FOR_NETWORK);
		    resetFailedConnectionCounter();
		    releaseWakeLock();
		    return ScsResult.SCS_NETWORK_UNAVAILABLE;
		}
		
		// Clears results from an earlier attempt before new requests start, so answers from
		// different attempts are not mixed.
		imInfoResultData.clear();
		imInfoResultDataUserEnteredPort.clear();
		
		
		/*USER SPECIFIED PORT LOGIC*/
		if(ScsCommander.getInstance().isUserSpecifiedPortInSettings()){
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
		
		// SCS_OK means only that the im-info requests were started; the connection itself is
		// reported later through onXmppEstablished.
		return ScsResult.SCS_OK;
	}


	public synchronized void disconnect() {

		Log.d("ScsCommander", "disconnect");

		resetFailedConnectionCounter();
		// The failure counter is reset before teardown, so an explicit disconnect does not carry
		// failed attempts into the next connect.
		doDisconnect();
		releaseWakeLock();
	}


	/**
	 * Components are nulled after they are stopped, so the wrappers above return SCS_NOT_AVAILABLE
	 * or null, and onXmppEstablished builds fresh instances.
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

		// Set before the reconnect timer is cancelled and the retrievers and connection are torn
		// down. The state ends as IDLE at the bottom, which lets connect() run again.
		setConnectionState(ConnectionState.DISCONNECT_REQUESTED);

		cancelReconnect();

		if (mUserImInfoRetriever != null) {
			// finish() is called only on a retriever that has not completed; a done retriever is
			// just dropped.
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


	protected void announceXmppDisconnected() {
	    Log.d("ScsCommander", "announceXmppDisconnected");

	    ScsCommander.getInstance().onXmppDisconnected();

		//Save disconnection timestamp
		saveTimestampSharedPreferenceIfCleared("discTimestamp");

		announceAsynchronousEvent(new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED"));
	}
	
	@Override
	public void onDestroy() {
		Log.d("ScsCommander", "onDestroy");
	    // Tears the service down before the base class finishes its own destruction.
	    terminate();
	    super.onDestroy();
	}
}
