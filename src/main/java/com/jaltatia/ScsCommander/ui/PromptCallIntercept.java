/*
 * Asks the user whether an outgoing call should be intercepted and placed by the agent to a second
 * number. onResume reads the dialed number and the intercept number from the intent and shows a
 * single-choice dialog. onClick either asks the agent to call the intercept number or dials the
 * original number again through reInjectCall. The result listener runs only between onResume and
 * onPause; it reports the agent's outcome and finishes the activity.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

public class PromptCallIntercept extends ApplicationKillableActivity implements DialogInterface.OnClickListener,DialogInterface.OnCancelListener {

	private final static ScsLog Log = new ScsLog(PromptCallIntercept.class);

	/**
	 * The number the user dialed, dialed again by reInjectCall when the call is not intercepted or
	 * the agent call fails.
	 */
	private String mCalledNumber;
	/**
	 * The number the agent calls when the user accepts interception.
	 */
	private String mInterceptNumber;

	private Dialog mPromptDialog;
	
	/**
	 * The only dialog id used; onCreateDialog ignores its id argument.
	 */
	private static final int PROMPT_DIALOG_ID = 39712;

		 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("ScsCommander","onCreate "+this);
		super.onCreate(savedInstanceState);
	}	 
	@Override
	protected void onDestroy() {
		Log.d("ScsCommander","onDestroy "+this);
		super.onDestroy();
	}	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("ScsCommander","onNewIntent "+this);
		super.onNewIntent(intent);
		// Replacing the stored intent makes the onResume that follows read the new numbers rather
		// than the first launch's.
		setIntent(intent);
	}
	
	/**
	 * Receives the agent's answer to the makeCall issued in onClick and always finishes the
	 * activity.
	 */
	ScsResultListener mResultListener = new ScsResultListener(this.toString())
	{
		public void onMakeCallResult(ScsResult result,String xmlText,int iCallHandle) 
		{
			Log.d("ScsCommander","onMakeCallResult("+iCallHandle+"):"+result+"; nl resp="+xmlText);
			
			// SCS_CALL_FACILITY_NOT_SET shows nothing; every other result shows the agent's
			// response text.
			if (result != ScsResult.SCS_CALL_FACILITY_NOT_SET) 
			{
				((ScsCommander)getApplication()).getScsUserFeedbackRenderer().provideUserFeedback(xmlText, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
			}
			if (result == ScsResult.SCS_OK) 
			{
				Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_SPLASH_SCREEN");
				// The activity is started from the application object rather than an activity,
				// which Android allows only with FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("tabToShow", 6);
				ScsCommander.getInstance().startActivity(intent);
			}
			finish();
		}
	};				

	// ======== Lifecycle ======================================================

	@Override
	public void onResume() {
		Log.d("ScsCommander","onResume "+this);
		super.onResume();

		// Started before the extra checks; an early finish still passes through onPause, which
		// stops it.
		mResultListener.start(this);
		//read the called and intercept numbers from the intent
		mCalledNumber = getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		// Without a dialed number there is nothing to intercept or re-dial, so the activity closes
		// without prompting.
		if(mCalledNumber == null || mCalledNumber.length() == 0) 
		{
			finish();
			return;
		}

		mInterceptNumber = getIntent().getStringExtra("call_destination");
		if(mInterceptNumber == null || mInterceptNumber.length() == 0) {
			finish();
			return;
		}
		
		Log.d("ScsCommander","onResume called: "+mCalledNumber+" intercept: "+mInterceptNumber);

		// show the prompt over the lock screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);	
		// showDialog calls onCreateDialog only when no dialog is cached for this id, otherwise it
		// reshows the cached one.
		showDialog(PROMPT_DIALOG_ID);
	}
	@Override
	public void onPause() {
		Log.d("ScsCommander","onPause " + this);
		super.onPause();
		mResultListener.stop(this);

		// The prompt is dismissed whenever the activity leaves the foreground; the next onResume
		// shows it again.
		if (mPromptDialog != null) {
			mPromptDialog.dismiss();
			mPromptDialog = null;
		}
	}

	// ======== Dialogs ========================================================	

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Log.d("ScsCommander","onCreateDialog");
		super.onCreateDialog(id);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.confirm_call_intercept, getString(R.string.short_app_name)));
		builder.setIcon(R.drawable.app_icon);
		// -1 preselects no item; tapping an item calls onClick with that item's index.
		builder.setSingleChoiceItems(R.array.confirm_intercept_values, -1, this);
		builder.setNegativeButton(android.R.string.cancel, this);
		// Back or an outside tap cancels the dialog, and onCancel finishes without re-dialing.
		builder.setOnCancelListener(this);
		mPromptDialog = builder.create();
		return mPromptDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int selectedNumber)
	{
		// BUTTON_NEGATIVE is a negative constant, so it cannot clash with item indices, which
		// start at 0.
		if(selectedNumber == DialogInterface.BUTTON_NEGATIVE)
		{
			Log.d("ScsCommander","onClick cancel call to "+mInterceptNumber);
			finish();
			return;
			
		}
		// The choice is decided by the tapped item's text, so it works wherever confirm_positive
		// sits in confirm_intercept_values.
		if(getResources().getStringArray(R.array.confirm_intercept_values)[selectedNumber].equals(getString(R.string.confirm_positive)))
		{
			Log.d("ScsCommander","onClick intercept call to "+mInterceptNumber);

			ScsAgentService.LocalBinder mAgent = ((ScsCommander)getApplication()).getScsAgent();
			// A null agent is treated as a failed call, so the original number is still dialed
			// below.
			ScsResult rc = ScsResult.SCS_OK;
			if(mAgent == null)
			{
				Log.w("ScsCommander","onClick scsAgent is null");
				rc = ScsResult.SCS_INVALID_STATE;
			}
			else
			{
				rc = mAgent.makeCall(mInterceptNumber, false, new ScsCallContext(ScsCallContext.CallOrigination.CallInterceptWithPrompt),mResultListener, ScsCommander.getInstance().getNextHandle());
			}
            // On success the activity stays open until onMakeCallResult finishes it.
            if(rc != ScsResult.SCS_OK)
            {
            	Log.w("ScsCommander","onClick makecall failed ignore call rc: "+rc);
            	reInjectCall();
                finish();
            }
		}
		else
		{
			Log.d("ScsCommander","onClick DONOT intercept call to "+mInterceptNumber);
			reInjectCall();
			finish();
		}

	}
	
	protected void reInjectCall()
	{
		Log.d("ScsCommander","reInjectCall to "+mCalledNumber);
		// Dials the original number behind a fixed prefix through ACTION_CALL; if the dialer
		// cannot start, the exception is logged and swallowed so the caller can still finish.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", "#****#" + mCalledNumber, null));
		try{
			startActivity(intent);
		}
		catch (Exception e) 
		{
			Log.e("ScsCommander","reInjectCall exception "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		Log.d("ScsCommander","onCancel call to "+mInterceptNumber);
		// Cancelling neither calls the intercept number nor re-dials the original.
		finish();
	}

}
