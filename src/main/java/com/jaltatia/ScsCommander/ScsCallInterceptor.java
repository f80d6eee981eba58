/*
 * Intercepts calls dialed on the device and, depending on a stored intercept mode, lets them
 * through, hands them to a prompt screen, or places them through the SCS agent and cancels the
 * native call. The application's component callbacks drive its lifecycle. onApplicationStarted or
 * onApplicationRestarted runs initialize, which loads the mode from default shared preferences and
 * registers this receiver for NEW_OUTGOING_CALL, and onApplicationShutdown undoes that.
 * onNewOutgoingCall reads the loaded mode, so initialize must run before broadcasts arrive.
 * Results of calls placed through SCS come back asynchronously through mResultListener.
 */
package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;

/**
 * A broadcast receiver that receives NEW_OUTGOING_CALL broadcasts.
 * The application uses it in order to intercept calls dialed by the user on phone dialers
 * and get the calls made through SCS.
 * This receiver is registered at a high priority such that it has a chance to intercept
 * the call before other receivers of the broadcast.
 */

public class ScsCallInterceptor extends BroadcastReceiver implements CommanderMgrComponentIf {

	/**
	 * Modes stored under CALL_INTERCEPT_OPTIONS. onNewOutgoingCall compares the stored string with
	 * these values, so a stored value that matches none of OFF, PROMPT or DIALPLAN is handled like
	 * ON and the call is intercepted.
	 */
	private enum CallInterceptOption {
		OFF("OFF"),
		ON("ON"),
		PROMPT("PROMPT"),
		DIALPLAN("DIALPLAN");

		private String mStringCallInterceptOption;

		CallInterceptOption(String option) {
			mStringCallInterceptOption = option;
		}

		public String getString(){
			return mStringCallInterceptOption;
		}
	}

	/**
	 * Only HIGH is read, and only as a label in the registration log; the filter priority actually
	 * used is the number set in initialize.
	 */
	private enum CallInterceptPriority {
		HIGH("HIGH"),
		MEDIUM("MEDIUM"),
		LOW("LOW");

		private String mStringCallInterceptPriority;

		CallInterceptPriority(String option) {
			mStringCallInterceptPriority = option;
		}

		public String getString(){
			return mStringCallInterceptPriority;
		}
	}

	/**
	 * Shared preference key holding the current intercept mode string.
	 */
	private static final String CALL_INTERCEPT_OPTIONS	= "CALL_INTERCEPT_OPTIONS";

	/**
	 * Action of the broadcast sent when the mode changes; it carries the extras new_kind and
	 * old_kind.
	 */
	public static final String CALL_INTERCEPT_CHANGE = "com.jaltatia.ScsCommander.ScsCallInterceptor.CallInterceptChange";

	/**
	 * Marks a number that has already been through the prompt. onNewOutgoingCall strips it and
	 * lets the call go natively, so "#****#1234" is dialed as "1234".
	 */
	public static final String	PROMPT_CALL_INTERCEPTOR_PREFIX	= "#****#";

	/**
	 * Makes initialize and terminate idempotent, so repeated start or shutdown callbacks register
	 * or unregister the receiver only once.
	 */
	private boolean 			mIsInitialized = false;
	private ScsCommander		mApp;
    /**
     * Null until initialize runs; afterwards replaced only in onApplicationSettingsChanged.
     */
    private String 				mCurrentInterceptOption;
	private static ScsLog		Log = new ScsLog( ScsCallInterceptor.class );

	/**
	 * Construct a call interceptor.
	 * @param app The application. 
	 */
	ScsCallInterceptor( ScsCommander app ) {
		Log.d( "ScsCommander", "ctor" );
		mApp = app;
	}

	// callback handlers
	ScsResultListener mResultListener = new ScsResultListener( this.toString() ) {
		// Receives the outcome of the makeCall issued in onNewOutgoingCall. The agent's response
		// text is shown unless no call facility is set, and a successful call opens the
		// splash-screen activity with tabToShow set to 6.
		@Override
		public void onMakeCallResult( ScsResult result, final String userResponse, int cmdHandle ) {
			Log.d( "ScsCommander", "onMakeCallResult(" + cmdHandle + "):" + result + "; nl resp=" + userResponse );
			if( result != ScsResult.SCS_CALL_FACILITY_NOT_SET ) {
				mApp.getScsUserFeedbackRenderer().provideUserFeedback(
						userResponse, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
			}
			if( result == ScsResult.SCS_OK ) {
				Intent scsCallLogIntent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_SPLASH_SCREEN");
				// NEW_TASK is needed because the activity is started from an application context
				// rather than an activity.
				scsCallLogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				scsCallLogIntent.putExtra("tabToShow", 6);
				ScsCommander.getInstance().startActivity(scsCallLogIntent);
			}
		}
	};

	/**
	 * Entry point from Android.
	 */
	@Override
	public void onReceive( Context context, Intent intent ) {
		Log.d( "ScsCommander", "onReceive intent: " + intent.toString() );

		// Only NEW_OUTGOING_CALL is added to the filter in initialize, so any other action is just
		// logged.
		if ( intent.getAction().equals( Intent.ACTION_NEW_OUTGOING_CALL ) ) {
			onNewOutgoingCall( context, intent );
		}
		else {
			Log.e( "ScsCommander", "ScsonReceive - Intent not recognized: " + intent.toString() );
		}
	}

	/**
	 * Entry point from Android when a new call is attempted.
	 * @param context The context to which the receiver is attached.
	 * @param intent The intent describing the received broadcast.
	 */
	protected void onNewOutgoingCall( Context context, Intent intent ) {
		
		// get the data of the result from Android
		// if it is null then, this call was canceled by a higher priority broadcast receiver
		String destination = getResultData();
		
		if( destination == null ) {
			Log.d( "ScsCommander", "onNewOutgoingCall no result data - call canceled by "
					+ "higher priority observers" );
			return;
		}
		
		// Prompted calls re-enter here with the prefix. Stripping it and returning before the mode
		// checks keeps the call from being intercepted a second time.
		if ( destination.startsWith( PROMPT_CALL_INTERCEPTOR_PREFIX )) {
			String newDestination = destination.substring(PROMPT_CALL_INTERCEPTOR_PREFIX.length(), destination.length());
			setResultData( newDestination );
			Log.d( "ScsCommander", "CallIntercept returning intent - ignore NEW_OUTGOING_CALL to: " + destination + " new: " + newDestination );
			return;
		}
		
		Log.d( "ScsCommander", "CallIntercept mode: " + mCurrentInterceptOption );
		// Returning without setResultData leaves the number unchanged, so the native dialer places
		// the call.
		if ( mCurrentInterceptOption.equals( CallInterceptOption.OFF.getString() )){
			Log.d( "ScsCommander", "CallIntercept is off - ignore NEW_OUTGOING_CALL to: " + destination );
			return;
		}
		
		// if scs service is not operational then, let it go
		ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
		// The user is told the call could not go through SCS, but the result data is left in
		// place, so the native call still proceeds.
		if ((scsAgent == null) || (!scsAgent.isOperational())) {
			Log.d( "ScsCommander", "CallIntercept is not off but connection is down - ignore NEW_OUTGOING_CALL to: " + destination );
			String completeMsg = mApp.getString(R.string.failed_to_make_call);
			String appNotOperationalMsg = mApp.getString( R.string.app_not_operational, 
					mApp.getString( R.string.short_app_name ) );

			completeMsg += " " + appNotOperationalMsg;

			mApp.getScsUserFeedbackRenderer().provideUserFeedback(
					completeMsg, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null );
			
			return;			
		}

		ScsDialPlanManager dialPlanManager = mApp.getDialPlanManager();
		// The rule is looked up in every mode that reaches here. Its rewritten number is used for
		// SCS calls and passed to the prompt.
		ScsDialPlanManager.ScsDialPlanRule rule = dialPlanManager.findDialPlanRule( destination );

		// use dial plan rule if match is found
		String interceptedCallDestination = (rule != null)
				? rule.applyDialPlanRule(destination)
				: destination;

		// prompt user if needed:
		if( mCurrentInterceptOption.equals( CallInterceptOption.PROMPT.getString() )
				&& promptUserForIntercept(context, intent, destination, interceptedCallDestination) ) {
			// promptUserForIntercept always returns true, so in PROMPT mode the native call is
			// always cancelled. The prompt activity then decides how to place it, using the
			// original and the rewritten numbers.
			Log.d( "ScsCommander", "CallIntercept is in prompt mode - ignore NEW_OUTGOING_CALL to: " + destination );
			setResultData(null);
			return;
		}

		if ( mCurrentInterceptOption.equals( CallInterceptOption.DIALPLAN.getString() ) ) {
			if ( rule == null ){
				// With no matching rule in DIALPLAN mode, the native call goes ahead with its
				// original number.
				Log.d( "ScsCommander", "CallIntercept is in dialplan match mode - no match found ignore NEW_OUTGOING_CALL to: " + destination );
				return;
			}

			// should we do I.C. for this one?
			if (rule.isInterceptEnabled() == false) {
				Log.d( "ScsCommander", "CallIntercept is in dialplan match mode - rule with intercept disabled ignore NEW_OUTGOING_CALL to: " + destination );
				// A rule with intercepting disabled still rewrites the number that the native
				// dialer will dial.
				setResultData(interceptedCallDestination);
				return;
			}
		}
		
		Log.d( "ScsCommander", "Intercepting call to: " + interceptedCallDestination );

		// make the call through SCS
		ScsResult scsResult = 
				scsAgent.makeCall( interceptedCallDestination, false, new ScsCallContext( ScsCallContext.CallOrigination.CallIntercept ), 
						mResultListener, ScsCommander.getInstance().getNextHandle() );
		// On failure the native call is not cancelled, so it proceeds with the original number
		// after the feedback.
		if ( scsResult != ScsResult.SCS_OK ){
			Log.d( "ScsCommander", "CallIntercept failed to intercept a call - ignore NEW_OUTGOING_CALL to: " + destination );
			String completeMsg = mApp.getString(R.string.failed_to_make_call);

			mApp.getScsUserFeedbackRenderer().provideUserFeedback( 
					completeMsg, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null );
				
			return;
		}
		// Reached only after the agent accepted the call; cancelling earlier would drop calls that
		// SCS could not place.
		setResultData( null );	// discard this call, as we handle it through SCS
	}



    /**
     * Starts the prompt activity with the dialed number in EXTRA_PHONE_NUMBER and the rule-applied
     * number in call_destination.
     */
    private boolean promptUserForIntercept(Context context, Intent intent, String destination, String modifiedDestination) {
        Intent i = new Intent("com.jaltatia.ScsCommander.intent.action.PROMPT_CALL_INTERCEPT");
        i.putExtra(Intent.EXTRA_PHONE_NUMBER, destination);
        i.putExtra("call_destination", modifiedDestination);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);

        return true;
    }	
    
	/**
	 * Loads the mode, defaulting to OFF when nothing is stored, and registers this instance as a
	 * dynamic receiver, so the same object that holds the mode handles the broadcasts.
	 */
	private synchronized void initialize() {
		Log.d( "ScsCommander", "initialize " + mIsInitialized );

		if ( mIsInitialized ) return;

		mIsInitialized = true;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( mApp );

		mCurrentInterceptOption = preferences.getString( CALL_INTERCEPT_OPTIONS, CallInterceptOption.OFF.getString() );

		String interceptPriority = CallInterceptPriority.HIGH.getString();
		// Ordered broadcasts reach receivers with higher filter priority first, so this value
		// decides whether the app sees the call before other receivers that might rewrite or
		// cancel it.
		int interceptPriorityValue = 1000;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		intentFilter.setPriority( interceptPriorityValue );
		mApp.registerReceiver( this, intentFilter );

		// Started here so makeCall results are delivered while the receiver is registered;
		// terminate stops it.
		mResultListener.start( mApp );

		Log.d( "ScsCommander", "init register for broadcasts at priority: " + 
				interceptPriority + "("+interceptPriorityValue+")");
	} 
	
	/**
	 * Undoes initialize, in the same order, only when initialize has run.
	 */
	private synchronized void terminate() {
		Log.d( "ScsCommander", "terminate " + mIsInitialized );
		if ( !mIsInitialized ) return;
		mIsInitialized = false;

		mApp.unregisterReceiver( this );

		mResultListener.stop( mApp );
	}


	@Override
	public String getComponentName() { return ScsCallInterceptor.class.getSimpleName(); }

	/**
	 * Rereads the mode. When it differs, the change is broadcast with the old value before the
	 * field is replaced, so both values can be reported. The return value is always false.
	 */
	@Override
	public boolean onApplicationSettingsChanged( ScsCommander app ) {
		Log.d( "ScsCommander", "onApplicationSettingsChanged" );

		// read the new options
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( mApp );
		String interceptOption = preferences.getString( CALL_INTERCEPT_OPTIONS, CallInterceptOption.OFF.getString() );

        // if there is a change then we make the call intercept receiver aware of the change
        if ( !mCurrentInterceptOption.equals( interceptOption ) ) {
        	announceCallInterceptChange( interceptOption, mCurrentInterceptOption );
            mCurrentInterceptOption = interceptOption;
        }

        return false; 
    }
	
	/**
	 * Sent through the application singleton, so listeners receive it whether or not any activity
	 * is open.
	 */
	private void announceCallInterceptChange( String newOption, String oldOption ) {
		Log.d( "ScsCommander", "announceCallInterceptChange new:old " + newOption + ":" + oldOption );

        Intent i = new Intent( CALL_INTERCEPT_CHANGE );
        i.putExtra( "new_kind", newOption );
        i.putExtra( "old_kind", oldOption );

        ScsCommander.getInstance().sendBroadcast( i );
    }

	
	/**
	 * Only the started, restarted and shutdown callbacks act; the rest are intentionally empty.
	 */
	@Override public void onAppOperational(ScsCommander scsCommander, ServerInformation si) { }
	@Override public void onApplicationStarted( ScsCommander app) { initialize(); }
	@Override public void onApplicationRestarted( ScsCommander app) {initialize();}
	@Override public void onApplicationReconnect( ScsCommander app, ScsAgentService.LocalBinder scsAgent ) { }
	@Override public void onXmppConnected( ScsCommander app, XmppConnection connection, boolean initialized ) {}
	@Override public void onXmppDisconnected( ScsCommander app ) { }
	@Override public void onNetworkConnected( ScsCommander app ) { }
	@Override public void onNetworkDisconnected( ScsCommander app ) { }
	@Override public void onUserImInfoObtained( ScsCommander app, ScsUserImInfo userInfo ) { }
	@Override public void onScsAgentServiceBound( ScsCommander scsCommander, ScsAgentService.LocalBinder scsAgent ) { }
	@Override public void onScsAgentServiceUnbound( ScsCommander scsCommander ) { }
	/**
	 * Shutdown unregisters the receiver, so calls are no longer intercepted after the application
	 * stops.
	 */
	@Override public void onApplicationShutdown( ScsCommander app, ScsCommander.AppShutdownOrigin origin ) { terminate(); }
	@Override public void onMediaMounted(ScsCommander app) { }
	@Override public void onMediaUnMounted(ScsCommander app) { }
}
