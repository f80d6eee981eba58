/*
 * Lets the user choose where to transfer a call and returns that choice to the caller as an
 * activity result. It is launched with the call's facility ordinal, a SIP flag and a call handle
 * as extras. It lists rows for contacts and for a number to dial, and, when the server supports
 * MoveCalls, rows for the user's own phones other than the current facility. Rows built by
 * addCallFacilityRow carry their number in the view tag, and mCallFacilityClickListener turns that
 * tag into a result intent. A receiver registered in onCreate closes the dialog with
 * RESULT_CANCELED when the call being transferred ends.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ScsCommander.CallFacilityManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ExternalCallData;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;

public class CallTransferPopupDialog extends ApplicationKillableActivity 
{
	private static ScsLog Log = new ScsLog(CallTransferPopupDialog.class);
	
	public static String LAUNCH_INTENT = "com.jaltatia.ScsCommander.intent.action.CALL_TRANSFER_POPUP";
	
    /**
     * Values put under TRANSFER_TARGET_TYPE_EXTRA in the result intent, telling the caller which
     * kind of target was picked.
     */
    public static int TRANSFER_TARGET_TYPE_PHONE_NUMBER = 0;
    public static int TRANSFER_TARGET_TYPE_CONTACT = 1;
    public static int TRANSFER_TARGET_TYPE_NUMBER_TO_BE_DIALED = 2;
    public static int TRANSFER_TARGET_TYPE_HANDOFF_TO_MY_OTHER_WORK_PHONES = 3;

	/**
	 * Placed as the work row's tag in place of a number; the click listener maps it to the handoff
	 * target type, and the row shows blank details.
	 */
	private static String RESERVED_PHONE_NUMBER_FOR_WORK = "work";
	
	/**
	 * Facility the call is currently on; its own row is left out of the list.
	 */
	private ScsCallFacility.Facility mOurCallFacility;
	private LayoutInflater mInflater;   // for adding call facility rows

	/**
	 * Compared with the handles in call-end broadcasts, and copied into every result intent.
	 */
	String mCallHandle;
	boolean mIsSipCall;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("ScsCommander", "onCreate: ");
		super.onCreate(savedInstanceState);

		// remove the title bar since we have our own
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set the background for the Dialog window, not the whole screen
		getWindow().setBackgroundDrawableResource(R.drawable.panel_background);
		
		setContentView(R.layout.call_transfer_popup_dialog);
		
		// get the call facility info
		Intent intent = getIntent();
		
		// With the -1 default, a missing extra makes values()[-1] throw, so it takes the same exit
		// as an out-of-range ordinal.
		int callFacilityAsInt = intent.getIntExtra("call_fac_ordinal", -1);
		try {
			mOurCallFacility = ScsCallFacility.Facility.values()[callFacilityAsInt];
		}
		catch(Exception e) {
			Log.e("ScsCommander", "onCreate: bad call facility value => exiting: " + callFacilityAsInt);
			setResult(RESULT_CANCELED);
			UiUtils.showOperationFailedFeedback();
			finish();
			// Returning here skips building the rows and registering the receiver.
			return;
		}
		
		mIsSipCall = intent.getBooleanExtra("IS_SIP_CALL_EXTRA", false);
		mCallHandle = intent.getStringExtra("CALL_HANDLE_EXTRA");
		// Must be set before populateCallFacilitySection, which inflates every row with it.
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		populateCallFacilitySection();

		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCancelButtonClicked();
			}
		});
		
		// Two SIP actions for a call ending or ended, and one for an external call disconnecting;
		// all three lead to handleCallEndEvent.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT");
		intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDING_INTENT");
		intentFilter.addAction("com.jaltatia.ScsCommander.ExternalCallManager.EXTERNAL_CALL_DISCONNECTED");
        registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onResume()
	{
		Log.d("ScsCommander", "onResume: ");
		super.onResume();

		// Resets the default result on each resume, so leaving without a choice reports canceled;
		// a row click overrides it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("ScsCommander", "onDestroy: ");
		super.onDestroy();
		try {
			unregisterReceiver(mReceiver);
		}
		catch (IllegalArgumentException e) {
			// the receiver is not registered when onCreate exited early
		}
	}	

	private BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			onReceiveBroadcastIntent(intent);
		}
	};
    
    protected void onReceiveBroadcastIntent(Intent intent)
    {
		Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);

		if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT")  ||
			intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDING_INTENT") )
		{
			// SIP broadcasts carry the handle as a string extra, while external calls carry it as
			// the call id of a parcelable; both are compared with mCallHandle.
			String  callHandle = intent.getStringExtra("sip_call_handle");

			handleCallEndEvent(callHandle);
		}
        else if(intent.getAction().equals("com.jaltatia.ScsCommander.ExternalCallManager.EXTERNAL_CALL_DISCONNECTED")) 
		{
        	ExternalCallData callData = intent.getParcelableExtra("EXTERNAL_CALL_EXTRA");
			handleCallEndEvent(callData.getCallId());
        }
    }
    
    private void handleCallEndEvent(String callHandle)
    {
		Log.d("ScsCommander", "handleCallEndEvent callHandle: " + callHandle);
    	// Broadcasts about other calls are ignored; only a matching handle closes the dialog.
    	if (mCallHandle.equals(callHandle) == true)
    	{
    		// Close the dialog since the call has ended
    		Log.i("ScsCommander", "handleCallEndEvent: terminating because call to transfer ended");

    		ScsCommander.getInstance().getScsUserFeedbackRenderer()
    			.provideUserFeedback(getString(R.string.call_ended), 
    									 ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, 
    									 null);

    		setResult(RESULT_CANCELED);
    		finish();
    	}    	
    }

	
	private void onCancelButtonClicked()
	{
		setResult(Activity.RESULT_CANCELED);
    	finish();
	}

	
	/**
	 * Rows appear in this order: contacts, phone number, then, only if MoveCalls is supported,
	 * mobile (unless current is cell), work (always), home (unless current is home) and custom
	 * (unless current is name_or_number). For example, if the current facility is home, only a
	 * mobile number is set, and MoveCalls is supported, the rows are contacts, phone number,
	 * mobile and work.
	 */
	private void populateCallFacilitySection()
	{
		addCallFacilityRow(R.drawable.default_cab_contact, getString(R.string.my_contacts), null,
			new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// These two rows carry no number; the result has only the target type and a null
				// transfer number.
				Intent resultIntent = buildResultIntent(TRANSFER_TARGET_TYPE_CONTACT, null); 
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		});

		addCallFacilityRow(R.drawable.default_cab_phone_number, getString(R.string.phone_number), null,
			new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent resultIntent = buildResultIntent(TRANSFER_TARGET_TYPE_NUMBER_TO_BE_DIALED, null); 
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		});
		
		//the work, cell, home numbers are reachable only if the server supports MoveCalls
		if (ScsCommander.getInstance().getServerCapabilitiesManager().isSupported("MoveCalls", false, false) == true) {
			//If the current call facility is cell then we're left with work phone and maybe home phone and/or custom					
			switch (mOurCallFacility) {
			case cell:
				break;
				
			default:
				addCallFacilityRowIfNumberSet(R.drawable.default_cab_phone,
					getString(R.string.my_call_facility, getString(R.string.at_set_location_cell_cap)), ScsCallFacility.Facility.cell, mCallFacilityClickListener);
				break;
			}
			
			addCallFacilityRow(R.drawable.default_cab_office_phone, getString(R.string.at_set_location_work_plural_cap),
				RESERVED_PHONE_NUMBER_FOR_WORK, mCallFacilityClickListener);
			
			switch (mOurCallFacility) {
			case home:
			 break;
			 
			default:
				addCallFacilityRowIfNumberSet(R.drawable.default_cab_home_phone,
					getString(R.string.my_call_facility, getString(R.string.at_set_location_home_cap)), ScsCallFacility.Facility.home, mCallFacilityClickListener);
				break;
			}
			
			switch (mOurCallFacility) {
			case name_or_number:
			 break;
			 
			default:
				addCallFacilityRowIfNumberSet(R.drawable.default_cab_custom_phone2,
						getString(R.string.my_call_facility, getString(R.string.at_set_location_phone_number_cap)), ScsCallFacility.Facility.name_or_number, mCallFacilityClickListener);
				break;
			}
		}
	}

	
	/**
	 * Add a call facility section row only if the call facility is set
	 * @param resId
	 * @param labelString
	 * @param callFacilityId
	 * @param clickListener
	 */
	private void addCallFacilityRowIfNumberSet(int resId, String labelString, ScsCallFacility.Facility callFacilityId, View.OnClickListener clickListener)
	{
		// A row is added only when CallFacilityManager exists and reports a number for that
		// facility; its details show that number from getWholeLastNumber.
		if (callFacilityId != null)
		{
			ScsCallFacility callFacility = new ScsCallFacility(callFacilityId);
			CallFacilityManager callFacilityManager = ScsCommander.getInstance().getCallFacilityManager();
			if ((callFacilityManager != null) && (callFacilityManager.isCallFacilitySet(callFacility) == true))
			{
				addCallFacilityRow(resId, labelString, callFacilityManager.getWholeLastNumber(callFacility), clickListener);
			}    					
		}		
	}
	
	private void addCallFacilityRow(int resId, String labelString, String number, View.OnClickListener clickListener)
	{
    	// Each call appends one row to the end of call_facility_section, so the call order in
    	// populateCallFacilitySection is the order on screen.
    	LinearLayout facilitySection = (LinearLayout) findViewById(R.id.call_facility_section);
    	
    	View rowView = mInflater.inflate(R.layout.call_facility_selector_row, null);
    	TextView label = (TextView) rowView.findViewById(R.id.label);
    	TextView details = (TextView) rowView.findViewById(R.id.details);
    	ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
    	// Edit and radio controls are hidden because this list only picks a target.
    	rowView.findViewById(R.id.edit_button).setVisibility(View.GONE);
    	rowView.findViewById(R.id.radio_button).setVisibility(View.GONE);
    	details.setVisibility(View.VISIBLE);

    	label.setText(labelString);
    	// The work row and rows without a number show a single space, not an empty string, so the
    	// details line keeps its height.
    	details.setText( (number == null || number.equals(RESERVED_PHONE_NUMBER_FOR_WORK))  ? " " /*delicate view height maintenance*/ : number);
    	icon.setImageResource(resId);

    	rowView.setOnClickListener(clickListener);

    	// Only rows with a number get a tag; the contact and phone-number rows use their own
    	// listeners and never read it.
    	if (number != null)
    		rowView.setTag(number);
    	
    	facilitySection.addView(rowView);	
	}	

	private View.OnClickListener mCallFacilityClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Reads the tag set by addCallFacilityRow: either a real number or the work marker.
			String num = (String) view.getTag();
			if (num == null || num.length() == 0) {	// shouldn't happen - all have numbers
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			if(num.equals(RESERVED_PHONE_NUMBER_FOR_WORK)) {
				Intent resultIntent = buildResultIntent(TRANSFER_TARGET_TYPE_HANDOFF_TO_MY_OTHER_WORK_PHONES, num); 
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
				return;
			}
			Intent resultIntent = buildResultIntent(TRANSFER_TARGET_TYPE_PHONE_NUMBER, num); 
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	};

	/**
	 * Carries the launch extras back unchanged, together with the chosen target type and number,
	 * so the caller can match the result to the call.
	 */
	private Intent buildResultIntent(int targetType, String transferTargetNumber) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("IS_SIP_CALL_EXTRA", mIsSipCall);
		resultIntent.putExtra("CALL_HANDLE_EXTRA", mCallHandle);
		resultIntent.putExtra("TRANSFER_TARGET_TYPE_EXTRA", targetType);
		resultIntent.putExtra("transfer_target_num", transferTargetNumber); // "phone number"
		return resultIntent;
	}
}
