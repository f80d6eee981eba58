package com.jaltatia.ScsCommander.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

public class UniversalApplicationKillableActivity
{
	// Member variables
	private Activity mActivity;

	private static ScsLog Log = new ScsLog(UniversalApplicationKillableActivity.class);

	public UniversalApplicationKillableActivity(Activity activity)
	{
		mActivity = activity;
	}

	public void handleOnCreate()
	{
		Log.d("ScsCommander", "onCreate");
		// initialize the application if required
		// if the application was already initialized, it simply continues
		Intent intent = mActivity.getIntent();
		if( ScsCommander.getInstance().initApplicationIfRequired())
		{
			// the app is launched for the first time or relaunched after being killed
			Log.d("ScsCommander", "Application is launched for the first time or relaunched after being killed - init the app");
			if (!ScsCommander.isValidApplicationEntryPoint(intent))
			{
				Log.d("ScsCommander", "Application not launched from any of the conventional entry points - force proper entry point");

				startApplicationFromValidEntryPoint();
			}
			else
			{
				Log.d("ScsCommander", "Application is launched from a conventional entry point - continue normally");
				registerToKill();
			}
		}
		else if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 )
		{
			// the app is relaunched from the recent history
			Log.d("ScsCommander", "Application is launched from the recent history: " + intent.getAction());
			if (!ScsCommander.isValidApplicationEntryPoint(intent))
			{
				Log.d("ScsCommander", "Application not launched from any of the conventional entry points - force proper entry point");

				startApplicationFromValidEntryPoint();
			}
			else
			{
				Log.d("ScsCommander", "Application is launched from a conventional entry point - continue normally");
				registerToKill();
			}
		}
		else
		{
			registerToKill();
		}

		chechHandleReceiptRequest(intent);
	}

	public void handleOnNewIntent( Intent intent )
	{
		Log.d("ScsCommander", "handleOnNewIntent");
		chechHandleReceiptRequest(intent);
	}

	private void chechHandleReceiptRequest( Intent intent )
	{
		if( intent != null )
		{
			String receiptRequestedAction = intent.getStringExtra( "receipt_requested_action" );
			if( receiptRequestedAction != null )
			{
				Log.d("ScsCommander", "chechHandleReceiptRequest receipt requested action: " + receiptRequestedAction);
				intent.removeExtra( "receipt_requested_action" );
				Intent receiptRequestIntent = new Intent();
				receiptRequestIntent.setAction( receiptRequestedAction );
				receiptRequestIntent.setPackage( ScsCommander.getInstance().getPackageName() );
				receiptRequestIntent.putExtra( "original_intent", intent );
				Log.d("ScsCommander", "chechHandleReceiptRequest sending broadcast action: " + receiptRequestIntent.getAction());
				ScsCommander.getInstance().sendBroadcast( receiptRequestIntent );
			}
		}
	}

	public void handleOnDestroy()
	{
		Log.d("ScsCommander", "handleOnDestroy");
		deregisterToKill();
	}


	public void startApplicationFromValidEntryPoint()
	{
		// Force a launch into the application as if it was launched from a valid entry point by
		// waking up the entire application
		Intent i = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_SPLASH_SCREEN");
		mActivity.startActivity(i);

		// we need to exit as there's no other valid activity to present - all activities are killable and non-visible
		// in the application. We will be brought again during normal entry point.
		mActivity.finish();
	}


	///////////////////////////////////////////////////////////
	// Broadcast receptor to wake up when 'killing' the application between activities
	///////////////////////////////////////////////////////////
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.jaltatia.ScsCommander.intent.action.KILL_APPLICATION"))
			{
				performSuicide();				
			} 
		}
	};

	protected void performSuicide()
	{
		Log.d("ScsCommander", "Committing suicide " + this.toString());
		mActivity.finish();		
	}

	boolean mRegistered = false;
	protected void registerToKill()
	{		
		IntentFilter filter = new IntentFilter("com.jaltatia.ScsCommander.intent.action.KILL_APPLICATION");
		mActivity.registerReceiver(mReceiver, filter);
		Log.d("ScsCommander", "Register KillableActivity for com.jaltatia.ScsCommander.intent.action.KILL_APPLICATION");		
		mRegistered = true;
	}

	public void deregisterToKill()
	{
		if( mRegistered )
		{
			mActivity.unregisterReceiver(mReceiver);
			Log.d("ScsCommander", "Unregister KillableActivity for com.jaltatia.ScsCommander.intent.action.KILL_APPLICATION");
			mRegistered = false;
		}
	}


}
