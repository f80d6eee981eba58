package com.jaltatia.ScsCommander;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;
import com.jaltatia.ScsCommander.utils.ui.ContactInformationPainter;
import com.jaltatia.ScsCommander.voip.VoipCallError.VoipCallErrorEnum;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.data.SipCallData;

import java.util.HashSet;
import java.util.List;

/**
 * Follows the VoipManager call lifetime broadcasts to show and hide the incoming call screen,
 * preload far-end contact details, and open the end-of-call report. Nothing is received until
 * onApplicationStarted or onApplicationRestarted registers the receiver.
 */
public class SipCallLifetimeTracker implements CommanderMgrComponentIf {


	
    public static final String SHOW_INCOMING_CALL_SCREEN =  "com.jaltatia.ScsCommander.IncomingCallManager.SHOW_INCOMING_CALL_SCREEN";
    public static final String HIDE_INCOMING_CALL_SCREEN =  "com.jaltatia.ScsCommander.IncomingCallManager.HIDE_INCOMING_CALL_SCREEN";
    
    
    private static ScsLog Log = new ScsLog(SipCallLifetimeTracker.class);

	private ScsCommander mApp;
    private boolean      mIsInitialized;
    /**
     * Handles of incoming calls still alerting. The incoming call screen is hidden only when the
     * last handle leaves this set.
     */
    private HashSet<String> mIncomingCalls = new HashSet<String>();
    private ContactInformationPainter mContactInformationPainter = new ContactInformationPainter();


	/**
	 ******************************************************************************************
	 * <p><b>Description</b><br>
	 * Constructor
	 * @param app
	 ******************************************************************************************
	 */
	public SipCallLifetimeTracker(ScsCommander app) {

		mApp = app;
	}
	
	/**
	 ******************************************************************************************
	 * <p><b>Description</b><br>
	 * Ask if the Incoming Calls activity should be started. This question should be asked
	 * after some Activity (eg Login Activity) has just been started.  
	 * 
	 * If asked, and there are incoming calls that need to be alerted, it will start the
	 * Incoming Call screen (which will play the ringer)
	 * 
	 * @return false
	 ******************************************************************************************
	 */
	public boolean showIncomingCallScreenIfRequired() {
		Log.d("ScsCommander", "showIncomingCallScreenIfRequired");
		
		// With a null VoipManager or no ringing calls, no screen is started.
		VoipManager vmgr = mApp.getVoipManager();
		if(vmgr != null) {
			// only the first ringing call starts the ringer
			boolean ring = true;
			List<SipCallData> ringing = vmgr.getIncomingRingingCalls();
			for(SipCallData cd:ringing) {
				showIncomingCallScreen(cd.getHandle(), ring); 
				ring=false;
			}
		} else {
			Log.e("ScsCommander", "showIncomingCallScreenIfRequired: null VoipManager");
		}
		
		// Always returns false, whether or not a screen was started.
		return false;
	}
	
	public void paintSipContactInformation(
			String      signallingUri,
			TextView    textName1, 
			TextView    textName2,
			ImageView   imageView,
			String      contactDisplayName,
			int         labelPrefix,
			boolean     bGet1stThenRest) {
		mContactInformationPainter.paintSipContactInformation(signallingUri, textName1, textName2, imageView, contactDisplayName, labelPrefix, bGet1stThenRest);
	}
	
	public void paintExtensionInformation(
			String      extension,
			TextView    textName1, 
			TextView    textName2,
			ImageView   imageView,
			String      contactDisplayName,
			int         labelPrefix,
			boolean     bGet1stThenRest) {
		// Delegates to the same painting routine as paintSipContactInformation, with the extension
		// in the URI position.
		mContactInformationPainter.paintSipContactInformation(extension, textName1, textName2, imageView, contactDisplayName, labelPrefix, bGet1stThenRest);
	}

	// ########### implements CommanderMgrComponentIf 
	/**
	 ******************************************************************************************
	 * <p><b>Description</b><br>
	 * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#getComponentName()
	 ******************************************************************************************
	 */
	@Override
	public String getComponentName() {
		return SipCallLifetimeTracker.class.getSimpleName();
	}

    /**
     ******************************************************************************************
     * <p><b>Description</b><br>
     * App is about to start
     * 
     * Starts listening for Intents to track the call data
     *
     * @param appBase
     ******************************************************************************************
     */
	@Override
    public void onApplicationStarted(ScsCommander appBase) {
    	initialize();
    }
    
    /**
     ******************************************************************************************
     * <p><b>Description</b><br>
     * App is about to restart 
     * 
     * Starts listening for Intents to track the call data
     *
     * @param appBase
     ******************************************************************************************
     */
    @Override
	public void onApplicationRestarted(ScsCommander appBase) {
    	initialize();
    }
	
	/**
	 ******************************************************************************************
	 * <p><b>Description</b><br>
	 * App is about to shutdown
	 * @param appBase
	 * @param who
	 ******************************************************************************************
	 */
	@Override
	public void onApplicationShutdown(ScsCommander appBase, ScsCommander.AppShutdownOrigin who) {
		terminate();
	}

	
		/**
		 * Runs on the main thread through mReceiver. Handles that are null or empty are logged and
		 * dropped for the incoming, established, ended and ending actions.
		 */
		protected void onReceiveBroadcastIntent(Intent intent) {
			Log.d("ScsCommander", "onReceiveBroadcastIntent: received " + intent.getAction());
			
			if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.NEW_INCOMING_CALL_INTENT")) {
				String callHandle = intent.getStringExtra("sip_call_handle");
				if(validateCallHandle(callHandle)) {
					onNewIncomingCall(callHandle);
				} else {
					Log.e("ScsCommander", "onReceiveBroadcastIntent: invalid call handle: " + callHandle);
				}
			} else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.NEW_OUTGOING_CALL_INTENT")) {
				String callHandle = intent.getStringExtra("sip_call_handle");
				onNewOutgoingCall(callHandle);
			} else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.NEW_ESTABLISHED_CALL_INTENT")) {
				String callHandle = intent.getStringExtra("sip_call_handle");
				if(validateCallHandle(callHandle)) {
					onNewActiveCall(callHandle);
				} else {
					Log.e("ScsCommander", "onReceiveBroadcastIntent: invalid call handle: " + callHandle);
				}
				
		    } else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT")) {
		    	String callHandle 		    = intent.getStringExtra("sip_call_handle");
				VoipCallErrorEnum error     = (VoipCallErrorEnum) intent.getSerializableExtra("sip_call_error");    
				// A missing duration reads as -1, so it never counts as a call that lasted some
				// time in onCallEnded.
				long              duration  = intent.getLongExtra("sip_call_duration", -1);      
				String farEndDuration       = intent.getStringExtra("sip_far_end_duration");
				String farEndDisplayName    = intent.getStringExtra("sip_far_end_display_name");
				boolean isMeetMeConferenceCall = intent.getBooleanExtra("sip_is_meet_me_conference_call", false);
				if(validateCallHandle(callHandle)) {
					onCallEnded(callHandle, error, duration, farEndDuration, farEndDisplayName, isMeetMeConferenceCall);
				} else {
					Log.e("ScsCommander", "onReceiveBroadcastIntent CALL_ENDED_INTENT: invalid call handle: " + callHandle);
				}
			} else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDING_INTENT")) {
		    	String callHandle 		    = intent.getStringExtra("sip_call_handle");
				VoipCallErrorEnum error     = (VoipCallErrorEnum) intent.getSerializableExtra("sip_call_error");    
				long              duration  = intent.getLongExtra("sip_call_duration", -1);      
				String farEndDuration       = intent.getStringExtra("sip_far_end_duration");
				String farEndDisplayName    = intent.getStringExtra("sip_far_end_display_name");
				boolean isMeetMeConferenceCall = intent.getBooleanExtra("sip_is_meet_me_conference_call", false);
				if(validateCallHandle(callHandle)) {
					onCallEnding(callHandle, error, duration, farEndDuration, farEndDisplayName, isMeetMeConferenceCall);
				} else {
					Log.e("ScsCommander", "onReceiveBroadcastIntent CALL_ENDING_INTENT: invalid call handle: " + callHandle);
				}
		    	
		    	
			} else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_ENABLED")) {				
				// drop any incoming call screen and forget the tracked incoming calls
				hideIncomingCallScreen();
				// Clearing without per-call hiding is enough because the hide broadcast carries no
				// handle and dismisses the screen as a whole.
				mIncomingCalls.clear();
				
			} else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_DISABLED")) {
				// drop any incoming call screen and forget the tracked incoming calls
				hideIncomingCallScreen();
				mIncomingCalls.clear();
			}
						
		}

	// private utilities
	private synchronized void initialize() {
    	Log.d("ScsCommander", "initialize " + mIsInitialized);
    	if(mIsInitialized) {
    		return;
    	}
    	mIsInitialized = true;
    	
    	IntentFilter filter = new IntentFilter();
    	
    	filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.NEW_INCOMING_CALL_INTENT");
    	filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.NEW_OUTGOING_CALL_INTENT");
    	filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.NEW_ESTABLISHED_CALL_INTENT");
    	filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT");
    	filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDING_INTENT");
    	filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_DISABLED");
    	filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_ENABLED");
    	
    	// From Android 13 (TIRAMISU), runtime receivers for non-system actions must declare an
    	// export flag. NOT_EXPORTED limits delivery to broadcasts sent by this app.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		mApp.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		mApp.registerReceiver(mReceiver, filter);
    	}
	}
	
    /**
     * The flag guard matters because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, for example on a shutdown without a prior start.
     */
    private synchronized void terminate() {
    	Log.d("ScsCommander", "terminate " + mIsInitialized);
    	if(!mIsInitialized) {
    		return;
    	}
    	mIsInitialized = false;
        
    	mApp.unregisterReceiver(mReceiver);
    }

	/**
	 ******************************************************************************************
	 * <p><b>Description</b><br>
	 * New incoming call.  Show the call card.  There may be one already-showing if there was another
	 * incoming call that has not yet been stopped by accepting, declining or the call ending.
	 * @param callHandle
	 ******************************************************************************************
	 */
	private void onNewIncomingCall(String callHandle) {
		Log.d("ScsCommander", "onNewIncomingCall: " + callHandle);
		
		// The cache is cleared before this call's details are preloaded; in the other order the
		// preload would be wiped straight away.
		clearCacheOnNewCallIfRequired();
		addCallDetailsToCache(callHandle);
		
		// add returns false for a handle already tracked, so a repeated intent starts no second
		// screen and takes no extra wake locks.
		if(mIncomingCalls.add(callHandle)) {
			showIncomingCallScreen(callHandle, true);
		} else {
			Log.i("ScsCommander", "onNewIncomingCall: repeated incoming call.  Ignoring it");
		}
	}
	
	private void onNewOutgoingCall(String callHandle) {
		Log.d("ScsCommander", "onNewOutgoingCall: " + callHandle);
		
		clearCacheOnNewCallIfRequired();
		addCallDetailsToCache(callHandle);
	}

	/**
	 ******************************************************************************************
	 * <p><b>Description</b><br>
	 * A call has become active (from either incoming or outgoing)
	 * 
	 * This will only act if it was an incoming call.  It will take it off the list.  If it is
	 * the last, it will also hide the call screen.
	 *
	 * @param callHandle
	 ******************************************************************************************
	 */
	private void onNewActiveCall(String callHandle) {
		Log.d("ScsCommander", "onNewActiveCall: " + callHandle);
		
		// Outgoing calls are never in the set, so remove returns false and this does nothing for
		// them.
		if(mIncomingCalls.remove(callHandle)) {
			if(mIncomingCalls.size()==0) {
				hideIncomingCallScreen();
			} else {
				Log.d("ScsCommander", "onNewActiveCall: incoming call accepted but other incoming calls remain - continue ringing: " + mIncomingCalls.size());
			}
		}
	}
	
	
	private void onCallEnded(String callHandle, VoipCallErrorEnum error, long duration, String farEndDuration, String farEndDisplayName, boolean isMeetMeConferenceCall) {
		Log.d("ScsCommander", "onCallEnded: " + callHandle + "; error = " + error.toString());
		if(mIncomingCalls.remove(callHandle)) {
			// if this is an incoming call, remove it from the list of incoming calls
			// regardless of what happened with the screen
			if(mIncomingCalls.size()==0) {
				hideIncomingCallScreen();
			} else {
				Log.d("ScsCommander", "onCallEnded: incoming call accepted but other incoming calls remain - continue ringing: " + mIncomingCalls.size());
			}
		}
		
		// show the call report only for calls that were not cleared locally and that
		// either lasted some time or ended with an error
		if(!VoipManager.isLocallyCleared(error) && (duration>0 || (!VoipManager.isLocallyCleared(error) && error!=VoipCallErrorEnum.NO_ERROR))) {
			showEndOfCallReport(callHandle, error, duration, farEndDuration, farEndDisplayName, isMeetMeConferenceCall);
		}
	}
	private void onCallEnding(String callHandle, VoipCallErrorEnum error, long duration, String farEndDuration, String farEndDisplayName, boolean isMeetMeConferenceCall) {
		Log.d("ScsCommander", "onCallEnding: " + callHandle + "; error = " + error.toString());
		if(mIncomingCalls.remove(callHandle)) {
			// if this is an incoming call, remove it from the list of incoming calls
			// regardless of what happened with the screen
			if(mIncomingCalls.size()==0) {
				hideIncomingCallScreen();
			} else {
				Log.d("ScsCommander", "onCallEnded: incoming call accepted but other incoming calls remain - continue ringing: " + mIncomingCalls.size());
			}
		}
		
		// locally cleared calls get their call report while the call is ending
		if(VoipManager.isLocallyCleared(error) ) {
			showEndOfCallReport(callHandle, error, duration, farEndDuration, farEndDisplayName, isMeetMeConferenceCall);
		}
	}
	
	/**
	 * The merge count in default preferences is the number of upcoming reports to suppress. Each
	 * suppressed report lowers it by one. A count of 2 hides two reports (2→1, 1→0), and the third
	 * is shown.
	 */
	private void showEndOfCallReport(String callHandle, VoipCallErrorEnum error, long duration, String farEndDuration, String farEndDisplayName, boolean isMeetMeConferenceCall) {
		// do not show the call report if the call is being used in a merge operation
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());
        int mergeNumber = settings.getInt("com.jaltatia.call.count.on.merge", 0);
    	
    	if(mergeNumber==0) {
    		
			Intent intent = new Intent("com.jaltatia.ScsCommander.EndOfCallReportScreen.SHOW_SCREEN");
			// Needed because mApp is not an Activity; starting an activity from a non-Activity
			// context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			intent.putExtra("sip_call_handle", callHandle);
			intent.putExtra("sip_call_error",  error);
			intent.putExtra("sip_call_duration", duration);
			intent.putExtra("sip_far_end_duration", farEndDuration);
			intent.putExtra("sip_far_end_display_name", farEndDisplayName);
			intent.putExtra("sip_is_meet_me_conference_call", isMeetMeConferenceCall);
			mApp.startActivity(intent);
    	} else {
			SharedPreferences.Editor editor = settings.edit();
			mergeNumber--;
			// commit writes synchronously, so the next report reads the lowered count.
			editor.putInt("com.jaltatia.call.count.on.merge", mergeNumber).commit();
    	}
	}
	
	/**
	 * Warms the painter's cache with the far end's contact details so the screens can paint them
	 * later. An unknown handle or a null VoipManager is only logged.
	 */
	private void addCallDetailsToCache(String callHandle) {
		Log.d("ScsCommander", "addCallDetailsToCache");
		VoipManager vmgr = mApp.getVoipManager();
		if(vmgr!=null) {
			SipCallData callData = vmgr.getSipCallData(callHandle);
			if(callData != null) {
				mContactInformationPainter.preloadContactInformationFromSipUri(callData.getFarEndUri());
			} else {
				Log.e("ScsCommander", "addCallDetailsToCache: call handle not found " + callHandle); 
			}
		} else {
			Log.e("ScsCommander", "addCallDetailsToCache: null VoipManager");
		}
	}
	
	private void clearCacheOnNewCallIfRequired() {
		Log.d("ScsCommander", "clearCacheOnNewCallIfRequired");
		VoipManager vmgr = mApp.getVoipManager();
		if(vmgr!=null) {
			// The cache is cleared only when exactly one call is reported, so details preloaded
			// for other calls still in progress are kept.
			if(vmgr.getCallCount()==1) {
				Log.d("ScsCommander", "clearCacheOnNewCallIfRequired: clearing cache");
				mContactInformationPainter.clearCache();
			} else {
				Log.d("ScsCommander", "clearCacheOnNewCallIfRequired: cache not cleared");
			}
			
		} else {
			Log.e("ScsCommander", "clearCacheOnNewCallIfRequired: null VoipManager");
		}
	}
	
    /**
     * Each shown screen takes two wake lock counts: one here and one in startIncomingCallActivity.
     * Each count is released by its own receiver, so the counts stay balanced. A null VoipManager
     * or unknown handle takes none.
     */
    private void showIncomingCallScreen(final String callHandle, boolean bStartRinger) {
    	Log.d("ScsCommander", "showIncomingCallScreen: " + callHandle + "; bStartRinger:"+ bStartRinger);
    	
    	VoipManager vmgr = mApp.getVoipManager();
    	if(vmgr != null) {
    		SipCallData callData = vmgr.getSipCallData(callHandle);
    		if(callData != null) {
    	    	// Acquire a CountingWakeLock (to make sure phone stays ON)
				CountingWakeLock.acquire();

 				Intent intent = new Intent(SHOW_INCOMING_CALL_SCREEN);
				intent.putExtra("sip_call_handle", callHandle);
				intent.putExtra("caller_sip_uri", callData.getFarEndUri());
				intent.putExtra("caller_display_name", callData.getFarEndDisplayName());
				intent.putExtra("sip_is_meet_me_conference_call", callData.isConferenceCall());
				

				// start the incoming call activity
				startIncomingCallActivity(intent, callHandle);
				
				
		    	// send the same intent as an ordered broadcast to the components;
		    	// the final receiver releases the wake lock acquired above
		    	mApp.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
					
					@Override
					public void onReceive(Context arg0, Intent arg1) {
						Log.d("ScsCommander", "showIncomingCallScreen BR " + callHandle);
						CountingWakeLock.release();
					}
				}, null, Activity.RESULT_OK, null, null);
			} else {
				Log.e("ScsCommander", "showIncomingCallScreen: null SipCalLData");
			}
			
    	} else {
    		Log.e("ScsCommander", "showIncomingCallScreen: null VoipManager");
    	}
    	
    }

    // Starts the incoming call activity under its own wake lock, which the receiver
    // handed to startActivity releases
    private void startIncomingCallActivity(Intent inIntent, final String callHandle) {
    	Log.d("ScsCommander", "startIncomingCallActivity");
    	
    	CountingWakeLock.acquire();
    	
		// clone the intent that we got, because we are all from the same callData anyway
		Intent intent = new Intent(inIntent);

		// releases the wake lock once the activity start has been handled
		BroadcastReceiver activityReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent arg1) {
				Log.d("ScsCommander", "startIncomingCallActivity activity BR " + callHandle);
				CountingWakeLock.release();
			}
		};
		
		// The flag goes on the copy, so the intent later sent as an ordered broadcast keeps only
		// its original flags.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mApp.startActivity(intent, activityReceiver);
		
    }
	
	private void hideIncomingCallScreen() {
		Log.d("ScsCommander", "hideIncomingCallScreen");
		
    	// No handle is attached; every receiver drops its incoming call screen, whichever call it
    	// shows.
    	Intent intent = new Intent(HIDE_INCOMING_CALL_SCREEN);
		mApp.sendBroadcast(intent);
	}
	
	/**
	 ******************************************************************************************
	 * <p><b>Description</b><br>
	 * Ensure that a call handle is a valid format.  If VoipManager sends null or "" then this
	 * has to exit right away
	 * @param callHandle
	 * @return true if the call handle is neither null nor empty
	 ******************************************************************************************
	 */
	private boolean validateCallHandle(String callHandle) {
		// An empty string counts as invalid along with null.
		return(callHandle != null && callHandle.length()>0);
	}
	
	   /**
	    ******************************************************************************************
	    * <p><b>Description</b><br>
	    * Private receiver for the VoipManager call lifetime and VoIP feature Intents
	    ******************************************************************************************
	    */
	    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

	        @Override
	        public void onReceive(Context context, Intent intent) {
	         	// The same receiver instance is used for registerReceiver and unregisterReceiver,
	         	// as unregistering requires.
	         	onReceiveBroadcastIntent(intent);
	        }
	    };
	    
	//########## Interface commander componnets
		@Override
		public boolean onApplicationSettingsChanged(
				ScsCommander appBase) {
			// nothing to do		
			return false;
		}
		
		@Override
		public void onAppOperational(ScsCommander appBase, ServerInformation serverInfo) {
			// nothing to do
		}
		
		@Override
		public void onNetworkConnected(ScsCommander appBase) {
			// nothing to do
		}


		@Override
		public void onNetworkDisconnected(ScsCommander appBase) {
			// nothing to do		
		}

		@Override
		public void onXmppConnected(ScsCommander appBase,
				XmppConnection xmppConnection, boolean initialized) {
			// nothing to do	
		}

		@Override
		public void onXmppDisconnected(ScsCommander appBase) {
			// nothing to do
		}


		@Override
		public void onUserImInfoObtained(ScsCommander appBase, ScsUserImInfo userInfo) {
			// nothing to do
		}

		@Override
		public void onMediaMounted(ScsCommander app) {
			
		}

		@Override
		public void onMediaUnMounted(ScsCommander app) {
			
		}

		@Override
		public void onApplicationReconnect(ScsCommander app,
				ScsAgentService.LocalBinder service) {
			
		}

		@Override
		public void onScsAgentServiceBound(ScsCommander app,
				ScsAgentService.LocalBinder service) {
			
		}

		@Override
		public void onScsAgentServiceUnbound(ScsCommander app) {
			
		}
}
