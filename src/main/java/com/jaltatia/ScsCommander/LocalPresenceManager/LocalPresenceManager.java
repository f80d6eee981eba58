package com.jaltatia.ScsCommander.LocalPresenceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.SelfVcardManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.UserVCard;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

/**
 * LocalPresenceManager sets the user's presence settings
 *
 */
public class LocalPresenceManager implements CommanderMgrComponentIf {
	private static ScsLog Log = new ScsLog(LocalPresenceManager.class);

	/**
	 * PresenceChangeOrigin specifies the origin of presence change via shared presence, local change or automatic adjustment
	 */
	public static enum PresenceChangeOrigin {SharedPresence, 
												LocalPresence, 
												AutoPresence}

	/**
	 * Used for timer operations
	 */
	private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.LocalPresenceManager.TimerIntent";
	private InsomniousTimer mTimer;

	
	/**
	 *  Local context
	 */
	private ScsCommander mApp;

	/**
	 *  State flag indicating that the component was initialized
	 */
	private boolean mIsInitialized = false;


	/**
	 *  XMPP Presence reported with every PUBLISH message
	 */
	private XmppPresence mPresenceState;

	/**
	 *  Customized status message reported to the server alongside the current presence
	 */
	private String mStatusMessage;

	/**
	 *  Shared preferences object, to store the persistent element of the presence
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * Hash value that never matches a real avatar hash
	 */
	private static final String NOT_EQUAL = "not-equal";

	/**
	 * Last published avatar hash - so not to re-publish if no change in VCard
	 */
	private String mLastPublishedAvatarHash = NOT_EQUAL;

	/**
	 * Whether the system stopped waiting for the vCard to become available on a connection
	 */
	private boolean mbIgnoringVcard = false;

	/**
	 * Flag indicating the connection to the agent is up
	 */
	private boolean mbConnected = false;

	/**
	 * Result listener bound to the local presence manager
	 */
	private ScsResultListener mResultListener = new ScsResultListener(toString()){};

	/**
	 * Time to wait for the vCard manager to provide the user's vCard - after that, no vCard will be used
	 */
	private static final int WAIT_FOR_VCARD_TIMEOUT = 10 * 1000;

	/**
	 * Flag indicating if location information is available to be sent with the next presence publish
	 */
	private boolean mbLocationInformationAvailable = false;

	/**
	 * Keys used to store local presence settings in the shared preferences object
	 */
	private static final String LOCAL_XMPP_PRESENCE_AS_STRING = "loc_pres";
	private static final String LOCAL_STATUS_MESSAGE_AS_STRING = "loc_msg";
	
	public LocalPresenceManager(ScsCommander app) {
		Log.d("ScsCommander", "ctor");
		mApp = app;
	}

	/**
	 * @param timeInMs - Arm timer in MS
	 */
	private void armTimer(long timeInMs)
	{
		Log.d("ScsCommander", "Arming timer in ms: " + timeInMs);

		// The action must match TIMER_INTENT so that onReceiveBroadcastIntent treats expiry as the
		// vCard wait ending.
		Intent intent = new Intent(TIMER_INTENT);

		mTimer.armTimer( timeInMs, intent);
	}		

	private void disarmTimer()
	{
		Log.d("ScsCommander", "Disarming timer");

		mTimer.disarmTimer();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveBroadcastIntent( intent );
		}
	};

	/**
	 * Insomnious timer user
	 */
	private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser() {
		@Override
		public void onTimerExpired(Intent intent) {
			onReceiveBroadcastIntent( intent );
		}
	};

	private void onReceiveBroadcastIntent(Intent intent) {

		Log.d("ScsCommander","onReceiveBroadcastIntent intent: " + intent);

		// Timer expiry means the vCard did not arrive within WAIT_FOR_VCARD_TIMEOUT (10 s). Stop
		// waiting and publish without it.
		if( intent.getAction().equals(TIMER_INTENT) ) {
			// Vcard timer expired
			disarmTimer();
			mbIgnoringVcard = true;
			publishPresence();
		}
		else if( intent.getAction().equals( "com.jaltatia.ScsCommander.SelfVcardManager.VCARD" ) ) {
			UserVCard vCard = ScsCommander.getInstance().getSelfVcardManager().getOwnVcard();
			disarmTimer();


			// Republish only when the avatar changed since the last successful publish. NOT_EQUAL
			// forces the first one after a connect or reset.
			if( vCard != null &&  ( vCard.isAvatarHashDifferent(mLastPublishedAvatarHash) )  )
			{
				Log.d("ScsCommander", "onReceiveBroadcastIntent vCard available new hash " + vCard.getAvatarHash() );

				//publish the presence with the new hash
				publishPresence();
			}
		}
	}



	//Methods over ridden from CommanderMgrComponentIf
	@Override
	public String getComponentName() {
		return LocalPresenceManager.class.getSimpleName();
	}

	@Override
	public void onXmppConnected(ScsCommander app, XmppConnection connection, boolean bFirstConnection) {

		Log.d("ScsCommander", "onXmppConnected " + bFirstConnection);

		if( bFirstConnection )
		{			
			// A new connection starts a fresh vCard wait, and the reset hash makes the first
			// publish carry the avatar.
			mLastPublishedAvatarHash = NOT_EQUAL;
			mbIgnoringVcard = false;

			armTimer( WAIT_FOR_VCARD_TIMEOUT);
			//Try to publish presence now
			publishPresence();
		}
		// This is set after the publish attempt. Until then getPresenceState and getStatusMessage
		// report OFFLINE and "", while publishPresence checks the agent's own connection instead.
		mbConnected = true;

	}

	@Override
	public synchronized void onXmppDisconnected(ScsCommander app) {

		// Reset vCard tracking so the next connection waits for the vCard again.
		disarmTimer();
		mLastPublishedAvatarHash = NOT_EQUAL;
		mbIgnoringVcard = false;
		mbConnected = false;

		// This runs after mbConnected is cleared, so the agent is told OFFLINE with an empty
		// message, not the stored presence.
		ScsAgentService.LocalBinder agent = mApp.getScsAgent();
		if( agent != null )
			agent.announceLocalPresenceChange(getPresenceState(), getStatusMessage(), PresenceChangeOrigin.AutoPresence );
	}

	@Override
	public boolean onApplicationSettingsChanged(ScsCommander app) {
		//Not applicable
		return false;
	}

	@Override
	public void onApplicationShutdown(ScsCommander app, ScsCommander.AppShutdownOrigin origin) {
		terminate();
	}


	@Override
	public void onApplicationStarted( ScsCommander app )
	{
		initialize();
	}

	@Override
	public void onApplicationRestarted( ScsCommander app )
	{
		//Will initialize if hasn't already
		initialize();
	}

	@Override
	public void onApplicationReconnect( ScsCommander app, ScsAgentService.LocalBinder agent) {
		//Not applicable
	}

	@Override
	public void onScsAgentServiceBound(ScsCommander app, ScsAgentService.LocalBinder agent) {
		//Not applicable
	}

	@Override
	public void onScsAgentServiceUnbound(ScsCommander app) {
		//Not applicable
	}

	@Override
	public void onUserImInfoObtained(ScsCommander app, ScsUserImInfo info) {
		//Not applicable
	}


	@Override
	public void onNetworkDisconnected(ScsCommander app) {
		//Not applicable
	}

	@Override
	public void onNetworkConnected(ScsCommander app) {
		//Not applicable
	}

	@Override
	public void onMediaUnMounted(ScsCommander app) {
		//Not applicable
	}

	@Override
	public void onMediaMounted(ScsCommander app) {
		//Not applicable
	}

	@Override
	public void onAppOperational(ScsCommander app, ServerInformation serverInfo) {
		//Not applicable
	}

	private synchronized void initialize()
	{

		Log.d("ScsCommander", "initialize " + mIsInitialized );


		// This makes repeated calls harmless, such as onApplicationRestarted after
		// onApplicationStarted. A second run would register mReceiver twice.
		if( mIsInitialized )
			return;

		mIsInitialized = true;

		//Start to listen to messages from the SCS agent component
		mResultListener.start(mApp);

		//Obtain the presence settings and save them as local variable
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());

		mStatusMessage = mSharedPreferences.getString( LOCAL_STATUS_MESSAGE_AS_STRING, "" );

		try
		{
			// valueOf throws on a stored name that is not an XmppPresence constant. Both presence
			// and message then fall back to AVAILABLE and "".
			mPresenceState = XmppPresence.valueOf(mSharedPreferences.getString( LOCAL_XMPP_PRESENCE_AS_STRING, XmppPresence.AVAILABLE.toString() ));
		}
		catch(Exception e) //The stored presence setting is not valid
		{
			mPresenceState = XmppPresence.AVAILABLE;
			mStatusMessage = "";
		}

		mbLocationInformationAvailable = false;
		mLastPublishedAvatarHash = NOT_EQUAL;
		mbIgnoringVcard = false;
		mbConnected = false;

		// armTimer and disarmTimer dereference mTimer, so they need initialize to have run first.
		mTimer = new InsomniousTimer( mUser );

		//Add all the relevant intent filters and register the broadcast receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( "com.jaltatia.ScsCommander.SelfVcardManager.VCARD" );

		mApp.getApplicationContext().registerReceiver(mReceiver, intentFilter);
	}


	private synchronized void terminate()
	{

		Log.d("ScsCommander", "terminate " + mIsInitialized );


		//Don't do anything if already not initialized
		if( !mIsInitialized )
			return;

		//Un-register to broadcast	
		mApp.getApplicationContext().unregisterReceiver(mReceiver);

		//disarm the timer
		disarmTimer();

		//Stop the component
		mIsInitialized = false;
		// Cleared so getters report OFFLINE after shutdown even without a disconnect callback.
		mbConnected = false;

		mResultListener.stop(mApp);
	}

	/**
	 * Announce a new location to the SCS agent
	 */
	public void announceNewLocation( ScsLocation newLocation )
	{
		ScsAgentService.LocalBinder agent = mApp.getScsAgent();

		if( agent != null )
		{
			agent.sendLocationUpdate( newLocation, false, mResultListener, mApp.getNextHandle() );
		}
		else
			Log.e("ScsCommander", "announceNewLocation got null ScsAgent" );
	}

	public void announceNewSharedPresencePresenceStateAndStatusMessage( XmppPresence newPresence, String message )
	{
		announceNewPresenceStateAndStatusMessage( newPresence, message, PresenceChangeOrigin.SharedPresence );
	}	

	/**
	 * Set a new presence state and status message originating locally.
	 *
	 * @param newPresence - new presence
	 * @param message - new status message
	 */
	public void announceNewLocalPresenceStateAndStatusMessage( XmppPresence newPresence, String message )
	{
		announceNewPresenceStateAndStatusMessage( newPresence, message, PresenceChangeOrigin.LocalPresence );
	}

	private void announceNewPresenceStateAndStatusMessage( XmppPresence newPresence, String message, PresenceChangeOrigin origin )
	{
		Log.d("ScsCommander", "announceNewPresenceStateAndStatusMessage " + newPresence + "(" + message + ") " + origin );

		SharedPreferences.Editor editor;

		// A null argument keeps the current value. Only non-null values are stored in preferences.
		if( newPresence != null )
		{
			mPresenceState = newPresence;

			//Save the presence state to keep it persistent
			editor = mSharedPreferences.edit();		
			editor.putString( LOCAL_XMPP_PRESENCE_AS_STRING, newPresence.toString()).commit();

		}

		if( message != null )
		{
			mStatusMessage = message;

			//Save the status message to keep it persistent
			editor = mSharedPreferences.edit();		
			editor.putString( LOCAL_STATUS_MESSAGE_AS_STRING, message ).commit();
		}

		ScsAgentService.LocalBinder agent = mApp.getScsAgent();

		// When the agent is absent or disconnected, the new values are still kept and persisted.
		// They go out with the next publishPresence, for example on first connection.
		if( agent != null && agent.isConnected() )
		{
			//Inform the Scs agent component about the change and its origin
			agent.announceLocalPresenceChange( mPresenceState, mStatusMessage, origin );

			//Publish the new presence state to the server
			publishPresence();	
		}
		else
		{
			Log.d("ScsCommander", "setNewPresenceStateAndStatusMessage failed to announce new presence state over an intent: " + agent);
		}
	}


	/**
	 * Publish this endpoint presence to the application server
	 *
	 * @return boolean indicating if the presence was published (true) or not (false) 
	 */
	private boolean publishPresence() {

		Log.d("ScsCommander", "publishPresence " + mPresenceState.toString() + "(" + mStatusMessage + ") "  + mbLocationInformationAvailable  );

		boolean bResult = false;
		ScsAgentService.LocalBinder agent = mApp.getScsAgent();
		if( agent == null || !agent.isConnected() )
		{
			Log.e("ScsCommander", "publishPresence ScsAgent is null or not connected" );
			return false;
		}

		ScsResult result = ScsResult.SCS_OK;
		UserVCard vCard = null;

		SelfVcardManager vCardMgr = ScsCommander.getInstance().getSelfVcardManager();	

		// Without a vCard, publishing is held back until the vCard broadcast arrives or the wait
		// timer sets mbIgnoringVcard. Returning false here is not an error, just a deferral.
		if( !vCardMgr.isSelfVcardAvailable() )
		{
			if( mbIgnoringVcard )
			{
				Log.i("ScsCommander", "publishPresence vCard not available - continuing");
			}
			else
			{
				// continue waiting for the vCard to become available
				Log.i("ScsCommander", "publishPresence wait for vCard to become available");
				return bResult;
			}
		}
		else
		{
			// The vCard is here, so cancel the pending wait; otherwise expiry would publish a
			// second time.
			disarmTimer();
		}

		// This can still be null when the wait was abandoned; presence is then published without a
		// vCard.
		vCard = vCardMgr.getOwnVcard();

		result = agent.publishPresence( mPresenceState, mStatusMessage, mbLocationInformationAvailable, vCard );

		if( result == ScsResult.SCS_OK )
		{
			bResult = true;
			if( vCard != null )
			{
				// The hash is remembered only for a successful publish that carried a vCard. A
				// later VCARD broadcast with the same hash then causes no republish.
				mLastPublishedAvatarHash = vCard.getAvatarHash();
				Log.d("ScsCommander", "publishPresence save last hash: " + mLastPublishedAvatarHash );
			}
		}
		else
		{
			Log.e("ScsCommander", "publishPresence failed rc: " + result.name() );
		}

		return bResult;
	}


	public XmppPresence getPresenceState(){
		
		// While disconnected, the stored presence is hidden and OFFLINE is reported instead.
		if( !mbConnected) 
			return XmppPresence.OFFLINE;

		return mPresenceState;
	}

	public String getStatusMessage()
	{
		// Mirrors getPresenceState: no status text while disconnected.
		if( !mbConnected )
			return "";

		return mStatusMessage;
	}

	public void announceLocationInfoAvailability()
	{
		// The flag stays set and accompanies every later publish until
		// announceLocationInfoUnavailability clears it.
		mbLocationInformationAvailable = true;

		publishPresence();
	}

	public void announceLocationInfoUnavailability()
	{
		mbLocationInformationAvailable = false;

		publishPresence();
	}
}
