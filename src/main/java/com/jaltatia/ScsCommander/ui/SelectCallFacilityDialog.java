/*
 * Shows a popup in which the user picks where incoming calls ring (the mobile twinning section)
 * and which number outgoing calls call back on, each as a radio-button group of call facility
 * rows. onCreate wires every row through configureCallFacilityRow, tagging each radio button with
 * its RowType ordinal. onResume reads the current state from the twinning manager and the SCS
 * agent, selects the matching rows and records the initial values. Row clicks pass number and VoIP
 * checks before applyCallFacilitySelection moves the local selection. Nothing is applied here: OK
 * returns the choices and "changed" flags as result extras, and an XMPP connect or disconnect
 * broadcast closes the popup.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ScsCommander.CallFacilityManager;
import com.jaltatia.ScsCommander.MobileTwinningManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility.Facility;
import com.jaltatia.ScsCommander.ui.custom.animation.ExpandAnimation;
import com.jaltatia.ScsCommander.ui.utils.RadioButtonCluster;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;
import com.jaltatia.ScsCommander.voip.VoipManager;

/**
 * Meant to be started for a result: OK returns RESULT_OK with extras, while cancel, back or a
 * forced close leave the RESULT_CANCELED that onResume sets.
 */
public class SelectCallFacilityDialog extends ApplicationKillableActivity {

    private static ScsLog Log = new ScsLog(SelectCallFacilityDialog.class);
	public static String LAUNCH_INTENT = "com.jaltatia.ScsCommander.intent.action.SELECT_CALL_FACILITY";


	/**
	 * Each cluster's tags are RowType ordinals, so the active tag maps back to a row through
	 * RowType.values()[tag].
	 */
	private RadioButtonCluster mInboundCallFacilityRadioButtons;
	private RadioButtonCluster mOutboundCallFacilityRadioButtons;

	private LinearLayout mInboundExpandableArea;
	private ImageView mInboundExpandableAreaIcon;
	/**
	 * Tracks whether the inbound choices are expanded, so the header row's click knows whether to
	 * collapse or expand.
	 */
	private boolean mbInboundExpandableAreaVisible;

	private LinearLayout mOutboundExpandableArea;
	private ImageView mOutboundExpandableAreaIcon;
	private boolean mbOutboundExpandableAreaVisible;
	
	
	private TextView mInboundCustomDetailsView;
	private TextView mOutboundCustomDetailsView;

	/**
	 * Read from the "hide_incoming" extra; when true, onResume hides the inbound section and
	 * leaves its cluster without a selection.
	 */
	private boolean mbHideInboundSection;

	
	/**
	 * Captured in onResume and compared with the current selection when OK is pressed to fill the
	 * "changed" extras.
	 */
	private ScsCallFacility mInitialInboundCallFacility;
	private ScsCallFacility mInitialOutboundCallFacility;
	private String mInitialTwinningNumber;

	/**
	 * Kept so onResume can show or hide this row, and so collapseInboundSection can include its
	 * height.
	 */
	private View mInboundOneXOverrideRow;
	
	/**
	 * Set when the user leaves for the VoIP settings page; onResume consumes it once to decide
	 * whether to select VoIP.
	 */
	protected boolean mbVoipSettingAdjustedByUser;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.d("ScsCommander", "onCreate: " );
		
		super.onCreate(savedInstanceState);

		// Disable the system title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.panel_background);

		// Set the popup definition
		setContentView(R.layout.call_facility_selector_popup);

		// Used only for the initial details text; onResume and the custom editor's dismiss
		// listener refresh it later.
		String customFacilityNumber = this.getCustomFacilityNumberHumanReadableString();
		
		mbHideInboundSection = getIntent().getBooleanExtra("hide_incoming", false);

		// close the dialog when the XMPP connection state changes
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED");
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED");

		// Registered for the lifetime of the activity and paired with unregisterReceiver in
		// onDestroy.
		this.registerReceiver(mReceiver, filter );

		// INCOMING
		mInboundExpandableArea = (LinearLayout)findViewById(R.id.incoming_expandable_choices);
		// The header row's icon doubles as the disclosure triangle that expandSection and
		// collapseSection swap between open and closed.
		mInboundExpandableAreaIcon = (ImageView)findViewById(R.id.office_plus_other).findViewById(R.id.icon);

		findViewById(R.id.office_plus_other).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleInboundExpandableArea(true);
			}
		});

		// add clickable handlers for each call facility row
		mInboundCallFacilityRadioButtons = new RadioButtonCluster();
		// Rows with a RowType join the inbound cluster; only the home, mobile and custom rows get
		// an edit button.
		configureCallFacilityRow( R.id.office_only, R.string.office_only, R.drawable.default_cab_office_phone, RowType.INBOUND_WORK, null, false, false );
		configureCallFacilityRow( R.id.incoming_home, R.string.facility_home, R.drawable.default_cab_home_phone, RowType.INBOUND_HOME, null, true, false );
		configureCallFacilityRow( R.id.incoming_mobile, R.string.facility_mobile, R.drawable.default_cab_phone, RowType.INBOUND_CELL, null, true, false );
		mInboundOneXOverrideRow = configureCallFacilityRow( R.id.incoming_onex, R.string.incoming_onex, R.drawable.default_cab_onex, RowType.INBOUND_ONEX_OVERRIDE, null, false, false );
		// With a null RowType, configureCallFacilityRow adds no click listener or radio button
		// here, so the toggle listener set above stays in place.
		configureCallFacilityRow( R.id.office_plus_other, R.string.office_plus_other, R.drawable.call_facility_disclosure_triangle_closed, null, null, false, false );
		// The custom row always shows its details view, because
		// getCustomFacilityNumberHumanReadableString never returns null and falls back to the "not
		// set" text.
		mInboundCustomDetailsView = (TextView)configureCallFacilityRow( R.id.incoming_custom, R.string.facility_custom, R.drawable.default_cab_custom_phone2, RowType.INBOUND_CUSTOM, customFacilityNumber, true, false ).findViewById(R.id.details);





		// OUTGOING

		mOutboundExpandableArea = (LinearLayout)findViewById(R.id.callback_expandable_choices);
		mOutboundExpandableAreaIcon = (ImageView)findViewById(R.id.call_back_on).findViewById(R.id.icon);

		mOutboundCallFacilityRadioButtons = new RadioButtonCluster();

		findViewById(R.id.call_back_on).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleOutboundExpandableArea(true);
			}
		});

		boolean voipFeatureSupport = ScsCommander.getInstance().getVoipManager().isFeatureSupported();
		// When VoIP is unsupported the row is greyed out: dark icon, disabled text colour, no
		// click listener and no radio button, so it can never become the outbound selection.
		configureCallFacilityRow( R.id.voip, R.string.at_set_location_voip, voipFeatureSupport ? R.drawable.default_cab_voip_phone : R.drawable.default_cab_voip_phone_dark, RowType.OUTBOUND_VOIP, null, false, !voipFeatureSupport );

		configureCallFacilityRow( R.id.outgoing_home, R.string.facility_home, R.drawable.default_cab_home_phone, RowType.OUTBOUND_HOME, null, true, false );
		configureCallFacilityRow( R.id.outgoing_mobile, R.string.facility_mobile, R.drawable.default_cab_phone, RowType.OUTBOUND_CELL, null, true, false );
		configureCallFacilityRow( R.id.outgoing_work, R.string.facility_work, R.drawable.default_cab_office_phone, RowType.OUTBOUND_WORK, null, false, false );
		configureCallFacilityRow( R.id.call_back_on, R.string.call_me_back_on, R.drawable.call_facility_disclosure_triangle_closed, null, null, false, false );
		mOutboundCustomDetailsView = (TextView)configureCallFacilityRow( R.id.outgoing_custom, R.string.facility_custom, R.drawable.default_cab_custom_phone2, RowType.OUTBOUND_CUSTOM, customFacilityNumber, true, false ).findViewById(R.id.details);


		// FOOTER BUTTONS
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent();
				// When nothing is selected inbound, as when the section is hidden,
				// isMobileTwinningEnabled reports true and the twinning number is null.
				intent.putExtra("twinning_flag", isMobileTwinningEnabled() );
				intent.putExtra("twinning_changed", didMobileTwinningChange() );
				intent.putExtra("twinning_number", getSelectedMobileTwinningNumber());
				intent.putExtra("call_fac_changed", didCallFacilityChange() );

				// -1 marks no outbound selection, for example when the SCS agent was null in
				// onResume; otherwise the Facility ordinal is sent, not the RowType ordinal.
				if ( getSelectedCallFacility() != null )
					intent.putExtra("call_fac_ordinal", getSelectedCallFacility().getCallFacility().ordinal());
				else
					intent.putExtra("call_fac_ordinal", -1);

				setResult(RESULT_OK, intent);

				finish();
			}
		});

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				setResult(RESULT_CANCELED);
				finish();				
			}

		});
	}

	@Override
	protected void onResume() {

		Log.d("ScsCommander", "onResume: " );
		
		super.onResume();

		// Resetting the result on each resume means any exit other than OK, including
		// closeOnXmppLoss, reports a cancel.
		setResult(RESULT_CANCELED);

		// Runs on every resume, so both selections and the initial values are re-read from the
		// managers each time, replacing any local pick not yet confirmed with OK.
		mInitialTwinningNumber = setInboundCallFacilityRadioButton();

		mInitialOutboundCallFacility = setOutboundCallFacilityRadioButton();

		// Runs after the outbound selection has been reset, so VoIP stays selected only when the
		// user came back from settings with a VoIP mode other than NEVER.
		if ( mbVoipSettingAdjustedByUser ) {
			
			mbVoipSettingAdjustedByUser = false;
			
			// you just returned from fixing the voip setting.
			// If the voip setting has changed at all  we make it the current setting
			VoipManager.VoipOperationMode newVoipMode = ScsCommander.getInstance().getVoipManager().getCurrentVoipMode();
			Log.d("ScsCommander", "onActivityResult new voip mode is : " + newVoipMode );
			
			if ( newVoipMode != VoipManager.VoipOperationMode.NEVER )
				applyCallFacilitySelection(RowType.OUTBOUND_VOIP);
		}

		// Refreshes both custom details texts, since the shared custom number may have been
		// changed while this activity was in the background.
		mOutboundCustomDetailsView.setText(getCustomFacilityNumberHumanReadableString());
		mInboundCustomDetailsView.setText(getCustomFacilityNumberHumanReadableString());


	}


	@Override
	protected void onDestroy() {

		Log.d("ScsCommander", "onDestroy: " );
		
		super.onDestroy();

		unregisterReceiver(mReceiver);

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ScsCommander", "onActivityResult: " + requestCode);

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Any return from the settings screen, whatever its resultCode, tells the application to
		// reload its settings; the platform delivers this before the following onResume.
		case ScsCommander.SHOW_SETTINGS:
			Log.d("ScsCommander", "onActivityResult settings: " + requestCode);
			ScsCommander scsCommander = (ScsCommander) getApplicationContext();					
			scsCommander.onApplicationSettingsChange();

		default:
			break;
		}
	}


	/**
	 * Compares Facility values rather than objects. For example, if the agent reported VoIP while
	 * VoIP is unsupported, the initial value is voip but the cell row is shown, so OK reports a
	 * change without any user action.
	 */
	public boolean didCallFacilityChange() {
		ScsCallFacility selectedCallFacility = getSelectedCallFacility();
		if ( mInitialOutboundCallFacility == null )
			return selectedCallFacility != null;
		else if (selectedCallFacility == null )
			return true;
		else	
			return mInitialOutboundCallFacility.getCallFacility() != selectedCallFacility.getCallFacility();
	}
	
	
	public ScsCallFacility getSelectedCallFacility()
	{
		// A missing tag or an ordinal outside RowType's range yields null, which callers treat as
		// no outbound selection.
		Integer tag = (Integer) mOutboundCallFacilityRadioButtons.getActiveRadioButtonTag();
		
		if ( tag != null ) {
			try {
				RowType rowType = RowType.values()[tag];
				Log.d("ScsCommander", "getSelectedCallFacilityNumber: selected row type: " + rowType );
				return rowType.toScsCallFacility();
			} catch (Exception e) {
				Log.e("ScsCommander", "getSelectedCallFacilityNumber: " + tag, e);
				return null;
			}
		}
		else {
			Log.e("ScsCommander", "getSelectedCallFacilityNumber: no tag found");
			return null;
		}
		
	}


	/**
	 * Checks the number first and then the inbound facility. For example, switching from the
	 * mobile row to "office only" keeps the initial number (getSelectedMobileTwinningNumber
	 * returns it for INBOUND_WORK) but changes the facility from cell to work, so the result is
	 * true. With the inbound section hidden, both numbers and both facilities stay null, so the
	 * result is false.
	 */
	public boolean didMobileTwinningChange() {

		String currentTwinningNumber = getSelectedMobileTwinningNumber();
		
		if ( mInitialTwinningNumber == null ) {
			if ( currentTwinningNumber != null ) {
				Log.d("ScsCommander", "didMobileTwinningChange number old:new null:" + currentTwinningNumber );
				return true;
			}
		}		
		else 
		{
			if ( !mInitialTwinningNumber.equals(currentTwinningNumber) ) {
				Log.d("ScsCommander", "didMobileTwinningChange number old:new " + mInitialTwinningNumber + ":" + currentTwinningNumber );
				return true;
			}
		}
			
		// The one-X override row maps to a null facility, so choosing it when the initial facility
		// was non-null counts as a change.
		ScsCallFacility selectedCallFacility = getSelectedInboundCallFacility();		
		
		if ( mInitialInboundCallFacility == null ) {												

			if ( selectedCallFacility != null ) {
				Log.d("ScsCommander", "didMobileTwinningChange facility old:new null:" + selectedCallFacility.getCallFacility().name() );						
				return true;
			}
						
		}
		else {
			
			if ( selectedCallFacility == null ) {						
				Log.d("ScsCommander", "didMobileTwinningChange facility old:new " + mInitialInboundCallFacility.getCallFacility().name() + ":null" );						
				return true;
			}
			else if ( mInitialInboundCallFacility.getCallFacility() != selectedCallFacility.getCallFacility() ) {
				Log.d("ScsCommander", "didMobileTwinningChange facility old:new " + mInitialInboundCallFacility.getCallFacility().name() + ":" + selectedCallFacility.getCallFacility().name() );						
				return true;
			}
		}	



		Log.d("ScsCommander", "didMobileTwinningChange did not change" );

		return false;
	}


	/**
	 * Twinning counts as enabled for every inbound choice except the office-only (work) row,
	 * including the override row and no selection at all.
	 */
	public boolean isMobileTwinningEnabled() {
		
		ScsCallFacility selectedCallFacility = getSelectedInboundCallFacility();
		
		if ( selectedCallFacility != null ) {
			Log.d("ScsCommander", "isMobileTwinningEnabled: selected facility: " + selectedCallFacility.getCallFacility().name() );
			return selectedCallFacility.getCallFacility() != ScsCallFacility.Facility.work;
		}
		else {
			Log.d("ScsCommander", "isMobileTwinningEnabled: selected facility: null" );			
		}
			
		return true;		
	}

	
	/**
	 * The office-only and override rows carry no number of their own, so they keep the initial
	 * twinning number; the other rows use the last number stored for that facility in
	 * CallFacilityManager.
	 */
	public String getSelectedMobileTwinningNumber()
	{
		Integer tag = (Integer) mInboundCallFacilityRadioButtons.getActiveRadioButtonTag();
		
		if ( tag != null ) {
			try {
				RowType rowType = RowType.values()[tag];
				Log.d("ScsCommander", "getSelectedMobileTwinningNumber: selected row type: " + rowType );

				if ( rowType == RowType.INBOUND_WORK )
					return mInitialTwinningNumber;
				else if ( rowType == RowType.INBOUND_ONEX_OVERRIDE )
					return mInitialTwinningNumber;
				else
					return this.getFacilityNumber(rowType.toScsCallFacility());

			} catch (Exception e) {
				Log.e("ScsCommander", "getSelectedMobileTwinningNumber: " + tag, e);
				return null;
			}
		}
		else {
			Log.e("ScsCommander", "getSelectedMobileTwinningNumber: no tag found");
			return null;
		}
		
	}







	
	/**
	 * Sets up one row. A non-null RowType on a row that is not greyed out gets a click listener
	 * and a radio button in the inbound or outbound cluster chosen by its direction; otherwise the
	 * radio button is removed. The details view shows only when facilityNumber is non-null, and
	 * the caller sets its text. An unused edit button is made INVISIBLE rather than GONE, so it
	 * keeps its space. The edit listener needs a non-null rowType.
	 */
	private View configureCallFacilityRow(
			int resourceId, 
			int textId, 
			int drawableId, 
			RowType rowType, 
			String facilityNumber, 
			boolean bUseEditButton,
			boolean bIsGreyedOut
			)
	{
		View row = findViewById(resourceId);
		setRowLabelAndIcon(row, textId, drawableId, bIsGreyedOut );	
		
		if ( rowType != null && !bIsGreyedOut ) {

			row.setOnClickListener( new CallFacilityClickListener(rowType));	

			if ( rowType.isIncoming() )
				mInboundCallFacilityRadioButtons.addRadioButton( (ImageView)row.findViewById(R.id.radio_button), rowType.ordinal() );
			else
				mOutboundCallFacilityRadioButtons.addRadioButton( (ImageView)row.findViewById(R.id.radio_button), rowType.ordinal() );
		}			
		else
			row.findViewById(R.id.radio_button).setVisibility(View.GONE);
		
		TextView detailsView = (TextView) row.findViewById(R.id.details);
		if ( facilityNumber != null ) {
			detailsView.setVisibility(View.VISIBLE);
		}
		else {
			detailsView.setVisibility(View.GONE);
		}
		View editButton = row.findViewById(R.id.edit_button);
		
		if ( bUseEditButton ) {
			editButton.setVisibility(View.VISIBLE);
			editButton.setOnClickListener(new EditButtonClickListener(rowType));
			row.findViewById(R.id.edit_button).setOnClickListener(new EditButtonClickListener(rowType));						
		}
		else
			editButton.setVisibility(View.INVISIBLE);
			
		return row;
	}
	
	/**
	 * Opens the number editor for a row, disabling "clear" when the edited facility is the one
	 * currently selected in its group, or when nothing is selected there. For example, with
	 * outbound cell selected, editing the mobile row disables clear, but editing the home row does
	 * not.
	 */
	private class EditButtonClickListener implements View.OnClickListener {
		
		private RowType mRowType;
		
		public EditButtonClickListener(RowType rowType) {
			mRowType = rowType;
		}
			
		@Override
		public void onClick(View v) {

			// if you change the current call facility and then attempt to edit that facility
			// if the now active facility was selected by default (never change a good thing)
			boolean bFacilitySelectedByDefault = false;
			ScsCallFacility fac = mRowType.isIncoming() ? getSelectedInboundCallFacility() : getSelectedCallFacility();
			if ( fac == null || fac.getCallFacility() == mRowType.toScsCallFacility().getCallFacility() )
				bFacilitySelectedByDefault = true;

			showCallFacilityNumberEditDialog(mRowType, bFacilitySelectedByDefault, false);
		}
	}
	
	/**
	 * Returns the twinning number to record as the initial value, or null when the inbound section
	 * is hidden because the manager is missing, has no server response, does not support the
	 * feature, or hide_incoming was set.
	 */
	private String setInboundCallFacilityRadioButton() {		

		MobileTwinningManager twinningMgr = ScsCommander.getInstance().getMobileTwinningManager();

		View twinningSection = findViewById(R.id.inbound_section);

		if ( twinningMgr != null ) {

			// Once an  SCS server is connected then obtained, the following are already set on the twinning manager
			// these might be subject to change but they will be reacquired each time this dialog is launched


			if (twinningMgr.isServerResponseObtained() && twinningMgr.isFeatureSupported() && !mbHideInboundSection) {

				String twinningNumber = twinningMgr.getMobileTwinningNumber();
				mInitialInboundCallFacility = twinningMgr.getMobileTwinningCallFacility();

				ScsCallFacility generatedCallFacility = twinningMgr.getMobileTwinningNumberCallFacilityMatch();
				
				Log.d("ScsCommander", "setInboundCallFacilityRadioButton: number is " + twinningNumber + " facility " + mInitialInboundCallFacility );

				// this literal call on twinningManager to see if the number matches the call facility
				// should be standardized as should the following string composition pattern
				if ( generatedCallFacility == null && twinningNumber != null && twinningNumber.length() > 0 ) {
					Log.d("ScsCommander", "setInboundCallFacilityRadioButton: twinning number not matching call facility");
					mInboundOneXOverrideRow.setVisibility(View.VISIBLE);
					TextView twinningNumberView = (TextView)mInboundOneXOverrideRow.findViewById(R.id.details);
					twinningNumberView.setText(twinningNumber);
					twinningNumberView.setVisibility(View.VISIBLE);
				}
				else
					mInboundOneXOverrideRow.setVisibility(View.GONE);


				
				// twinning is enabled
				if (twinningMgr.isMobileTwinningEnabled() ) {

					Log.d("ScsCommander", "setInboundCallFacilityRadioButton: twinning is enabled");

					expandInboundSection(false);

					if ( mInitialInboundCallFacility != null ) {
						Log.d("ScsCommander", "setInboundCallFacilityRadioButton: number mapping to call facility: " + mInitialInboundCallFacility.getCallFacility() );
						// Looks only at inbound rows, so a facility with no inbound row, such as
						// voip, yields null and leaves the cluster without a selection.
						RowType rowType = RowType.fromScsCallFacility(mInitialInboundCallFacility, true);
						if ( rowType != null )
							mInboundCallFacilityRadioButtons.setActiveRadioButtonByTag(rowType.ordinal());
						else
							Log.e("ScsCommander", "setInboundCallFacilityRadioButton: could not convert " + mInitialInboundCallFacility.getCallFacility() );
					}

					else {
						
						// the twinning number does not match one of the call facilities
						Log.d("ScsCommander", "setInboundCallFacilityRadioButton: twinning is enabled call facility null");
						
						// With twinning enabled but no matching facility, the override row stands
						// for the current number.
						mInboundCallFacilityRadioButtons.setActiveRadioButtonByTag(RowType.INBOUND_ONEX_OVERRIDE.ordinal());
					}
					
					return twinningNumber;
				}


				// twinning is disabled
				else {
					Log.d("ScsCommander", "setInboundCallFacilityRadioButton: twinning is disabled");
					collapseInboundSection(false);
					// Disabled twinning is shown as the office-only row.
					mInboundCallFacilityRadioButtons.setActiveRadioButtonByTag(RowType.INBOUND_WORK.ordinal());
					return twinningNumber;
				}
			}
			else {
				Log.e("ScsCommander", "setInboundCallFacilityRadioButtonAndDetails: not showing inbound section: " 
						+ "isServerResponseObtained = " + twinningMgr.isServerResponseObtained()
						+ "; isFeatureSupported = " + twinningMgr.isFeatureSupported()
						+ "; mbHideInboundSection = " + mbHideInboundSection );
				twinningSection.setVisibility(View.GONE);
			}

		}
		else {				
			Log.e("ScsCommander", "setInboundCallFacilityRadioButtonAndDetails: twinning mgr is null");
			twinningSection.setVisibility(View.GONE);
		}

		return null;
	}
	

	/**
	 * Selects the outbound row for the agent's current facility and expands the call-back choices
	 * unless that facility is VoIP. Returns the facility to record as the initial value, or null
	 * when there is no agent.
	 */
	private ScsCallFacility setOutboundCallFacilityRadioButton() {		
		ScsCallFacility callFacility = null;
		boolean bDefaultBackToMobile = false;

		ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
		
		if ( scsAgent != null ) {

			callFacility = scsAgent.getCallFacility();
			if ( callFacility.getCallFacility() == ScsCallFacility.Facility.voip ) {
				if ( !ScsCommander.getInstance().getVoipManager().isFeatureSupported() ) {
					Log.d("ScsCommander", "setOutboundCallFacilityRadioButton: call fac is voip but it is not supported - default back to mobile" );
					// An unsupported VoIP facility is shown as mobile, because the VoIP row cannot
					// be selected.
					callFacility = new ScsCallFacility(ScsCallFacility.Facility.cell);
					// voip is shown as mobile here, but voip is still reported as the initial facility
					bDefaultBackToMobile = true;
				}				
			}
			Log.d("ScsCommander", "setOutboundCallFacilityRadioButton: facility is " + callFacility.getCallFacility() );
			RowType rowType = RowType.fromScsCallFacility(callFacility, false);
			if ( rowType != null )
				mOutboundCallFacilityRadioButtons.setActiveRadioButtonByTag(rowType.ordinal());
			else
				Log.e("ScsCommander", "setOutboundCallFacilityRadioButton: could not convert " + callFacility.getCallFacility() );

			// the call back choices are collapsed only when VOIP is selected
			if (callFacility.getCallFacility() != ScsCallFacility.Facility.voip)
				expandOutboundSection(false);
			else
				collapseOutboundSection(false);
			
		}
		else {
			Log.e("ScsCommander", "setOutboundCallFacilityRadioButton: scsAgent is null");
		}
		
		// Still reports voip as the initial facility, so didCallFacilityChange sees the forced
		// switch to mobile as a change.
		return bDefaultBackToMobile ? new ScsCallFacility(ScsCallFacility.Facility.voip) : callFacility;
	}

	/**
	 * Returns null when there is no manager or no facility, as for the override row's null
	 * facility.
	 */
	private String getFacilityNumber(ScsCallFacility callFacility) {
		CallFacilityManager manager = ScsCommander.getInstance().getCallFacilityManager();
		
		if ( manager != null && callFacility != null ) {
			return manager.getWholeLastNumber(callFacility);
		}
		else {
			Log.d("ScsCommander", "getCustomFacilityNumberDescriptiveString: facilityManager or callFacility is null: " + callFacility);
			return null;			
		}		
	}

	/**
	 * Never returns null or empty: an unset custom number becomes the "not set" string.
	 */
	private String getCustomFacilityNumberHumanReadableString() {
		String text = getFacilityNumber(new ScsCallFacility(Facility.name_or_number));  
		if ( text != null && text.length() > 0 )
			return text;
		else
			return getString(R.string.not_set);
	}

	private void expandOutboundSection(boolean bAnimate)
	{
		mbOutboundExpandableAreaVisible = true;
		expandSection( bAnimate, mOutboundExpandableArea, mOutboundExpandableAreaIcon );
	}
	
	/**
	 * A non-animated collapse also pulls the area up with a negative bottom margin equal to its
	 * fixed 170 dp height, which expandSection resets to 0.
	 */
	private void collapseOutboundSection(boolean bAnimate)
	{
		mbOutboundExpandableAreaVisible = false;
		
		if ( !bAnimate ) {			
			int dipToPx = UiUtils.dipToPx(170);
			((LinearLayout.LayoutParams)mOutboundExpandableArea.getLayoutParams()).bottomMargin = -dipToPx;
		}

		collapseSection(bAnimate, mOutboundExpandableArea, mOutboundExpandableAreaIcon);
	}
	
	private void expandInboundSection(boolean bAnimate)
	{
		mbInboundExpandableAreaVisible = true;
		expandSection( bAnimate, mInboundExpandableArea, mInboundExpandableAreaIcon );
	}
	
	private void collapseInboundSection(boolean bAnimate)
	{
		mbInboundExpandableAreaVisible = false;

		// the size of the one X override section is dymanic - it can add to the height of the section
		// so it needs to be part of the calculation
		if ( !bAnimate ) {			

			// Worked values: 4 rows give 4 × 42.5 = 170 dp, and with the override row visible 5 ×
			// 42.5 = 212.5, which the int cast truncates to 212 dp.
			double rowUnits = 4;		// due to fractional dip unit the total cannot be dynamically computed by simply summing the rows.
			if ( mInboundOneXOverrideRow.getVisibility() == View.VISIBLE )
				rowUnits = 5; 

			int dipToPx = UiUtils.dipToPx( (int)(rowUnits*42.5) );		// 170/4 is 42.5, 42.5 cannot be cast properly into an integer!
			((LinearLayout.LayoutParams)mInboundExpandableArea.getLayoutParams()).bottomMargin = -dipToPx;
		}

		collapseSection(bAnimate, mInboundExpandableArea, mInboundExpandableAreaIcon);
	}

	/**
	 * The animated path hands visibility and size to ExpandAnimation over 500 ms; the direct path
	 * shows the area and clears the collapse margin. Both paths switch the icon to the open
	 * triangle.
	 */
	private void expandSection(boolean bAnimate, LinearLayout expandableArea, ImageView expandableAreaIcon) 
	{
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) expandableArea
				.getLayoutParams();

		if (bAnimate) {
			ExpandAnimation anim = new ExpandAnimation(expandableArea,
					500,
					true);
			expandableArea.startAnimation(anim);
		} else {
			expandableArea.setVisibility(View.VISIBLE);
			layoutParams.bottomMargin = 0;
		}
		expandableAreaIcon
				.setImageResource(R.drawable.call_facility_disclosure_triangle_open);
	}

	/**
	 * The direct path hides the area with GONE; the negative margin is set beforehand by the
	 * callers that skip animation.
	 */
	private void collapseSection(boolean bAnimate, LinearLayout expandableArea, ImageView expandableAreaIcon) 
	{
		if (bAnimate) {
			ExpandAnimation anim = new ExpandAnimation(expandableArea,
					500,
					false);
			expandableArea.startAnimation(anim);
		} else {
			expandableArea.setVisibility(View.GONE);
		}
		expandableAreaIcon
				.setImageResource(R.drawable.call_facility_disclosure_triangle_closed);
	}


	/**
	 * The flag is updated by expand and collapse before any animation starts, so a second tap
	 * during an animation reverses the direction.
	 */
	private void toggleOutboundExpandableArea(boolean bAnimate)
	{
		if ( mbOutboundExpandableAreaVisible )
			collapseOutboundSection(bAnimate);
		else
			expandOutboundSection(bAnimate);	
	}

	private void toggleInboundExpandableArea(boolean bAnimate) 
	{
		if ( mbInboundExpandableAreaVisible )
			collapseInboundSection(bAnimate);
		else
			expandInboundSection(bAnimate);	
	}
	
	/**
	 * Greyed-out rows only change colour here; configureCallFacilityRow is what keeps them
	 * unselectable.
	 */
	private void setRowLabelAndIcon(View row, int labelStringId, int iconResId, boolean bIsGreyedOut ) 
	{
		TextView label = (TextView) row.findViewById(R.id.label);
		label.setText(labelStringId);
		
		if ( bIsGreyedOut )
			label.setTextColor( getResources().getColor(R.color.macadamian_dark_disabled_text_color) );
		else
			label.setTextColor( getResources().getColor(R.color.macadamian_dark_primary_text_popup) );
		
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		icon.setImageResource(iconResId);
	}
	
	/**
	 * With bAcceptChange, a successfully programmed number also selects the row locally; a cancel
	 * or clear leaves the selection unchanged. The dismiss listener can be attached after show
	 * because dismissal only happens on a later user action.
	 */
	private void showCallFacilityNumberEditDialog( final RowType rowType, boolean bDisableClear, boolean bAcceptChange ) {

		CallFacilityNumberProgrammingDialog programmingDialog = new CallFacilityNumberProgrammingDialog( this, rowType.toScsCallFacility(), bDisableClear ); 

		// sometimes you want to allow a change then accept it
		// e.g. when changing an unused call facility number
		if ( bAcceptChange )
			programmingDialog.setCallFacilityNumberProgrammingListener(new CallFacilityNumberProgrammingDialog.CallFacilityNumberProgrammingListener() {
				@Override
				public void onProgrammingCancelled() {
				}

				@Override
				public void onNumberProgrammed(String sNumber) {				
					applyCallFacilitySelection(rowType);
				}

				@Override
				public void onNumberCleared() {
				}
			});


		programmingDialog.show();
		

		// The inbound and outbound custom rows share one number, so both details texts are
		// recomputed after either row's editor closes.
		if ( rowType == RowType.INBOUND_CUSTOM || rowType == RowType.OUTBOUND_CUSTOM ) {

			// the custom number is shared by the incoming and outgoing rows,
			// so when the dialog is dismissed recompute it for both
			programmingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {

					mOutboundCustomDetailsView.setText(
							getCustomFacilityNumberHumanReadableString());
					mInboundCustomDetailsView.setText(
							getCustomFacilityNumberHumanReadableString());
				}			
			});
		}
	}
	
	/**
	 * Asked when a clicked row has no number yet. "Set a number" opens the editor with clear
	 * disabled and accept-on-program enabled, so a programmed number selects the row that was
	 * clicked.
	 */
	private void showSetNumberDialog(final RowType rowType) {
		
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle  ( getString (R.string.number_not_set_dialog_title) );
		alertDialog.setMessage( getString (R.string.number_not_set_details) );
		
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.set_a_number_button_label),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showCallFacilityNumberEditDialog(rowType, true, true);
						alertDialog.dismiss();
						return;
					} });

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						return;
					} });			

		alertDialog.show();
	}

	
	/**
	 * Work, VoIP and the override row (null facility) need no stored number and always pass. Home,
	 * mobile and custom pass only with a non-empty stored number; otherwise, if asked, the
	 * set-number prompt opens and the click does not select the row.
	 */
	private boolean isCallFacilityNumberSet(RowType rowType, boolean bProgramIfNotSet)
	{
		ScsCallFacility callFacility = rowType.toScsCallFacility();
		
		// if call facility is null it can be become the current call facility but
		// it does not affect at which number you are reachable which is "the current number"
		// Only the call facility which defines what type of number to use.  
		// You are not forced to choose a call facility

		// only regular and custom address require explicit programming of numbers
		if ( callFacility == null || 
				callFacility.getCallFacility() == ScsCallFacility.Facility.work ||
				callFacility.getCallFacility() == ScsCallFacility.Facility.voip ) {
			return true;			
		}
	
		String facilityNumber = getFacilityNumber(callFacility);
		boolean bNumberIsSet = facilityNumber != null && facilityNumber.length() > 0;

		if	( !bNumberIsSet && bProgramIfNotSet ) {

			showSetNumberDialog(rowType);

		}

		return bNumberIsSet;		
	}
	
	
	/**
	 * Only the outbound VoIP row is checked: an unsupported feature shows a long feedback message,
	 * and a VoIP mode of NEVER opens the fix-it dialog. Both cases block the selection.
	 */
	private boolean isVoipSettingCongruent(RowType rowType)
	{
		if ( rowType == RowType.OUTBOUND_VOIP ) {			
			VoipManager voipMgr = ScsCommander.getInstance().getVoipManager();
			if ( !voipMgr.isFeatureSupported() ) {
				ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.voip_feature_not_supported), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
				return false;
			}
			else if ( voipMgr.getCurrentVoipMode() == VoipManager.VoipOperationMode.NEVER ) {
				showFixVoipSettingDialog();
				return false;
			}			
		}

		return true;
	}

	/**
	 * "Fix it" opens SettingsActivity on the VoIP settings page for a SHOW_SETTINGS result and
	 * sets mbVoipSettingAdjustedByUser, so onResume can select VoIP if it is now enabled.
	 */
	private void showFixVoipSettingDialog() {		
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle  ( getString (R.string.voip_is_disabled_title) );
		final String fixItButtonLabel = getString(R.string.fix_it_button);
		alertDialog.setMessage( getString (R.string.voip_is_disabled_details, fixItButtonLabel) );	


		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, fixItButtonLabel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(SelectCallFacilityDialog.this, SettingsActivity.class);
						intent.putExtra("start_pref_screen", getString(R.string.key_voip_settings_page) );		

						Log.d("ScsCommander", "startActivityForResult SHOW_SETTINGS" );

						startActivityForResult(intent, ScsCommander.SHOW_SETTINGS);
						alertDialog.dismiss();

						// onResume selects VOIP if the user enabled it in the settings
						mbVoipSettingAdjustedByUser = true;
						return;
					} });

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						return;
					} });			

		alertDialog.show();

		return;
	}



	public class CallFacilityClickListener implements View.OnClickListener {
		
		private RowType mRowType;

		public CallFacilityClickListener(RowType rowType) {
			mRowType = rowType;
		}
		
		public void onClick(View v) {

			// if a call facility was set then it replaces the last set
			if ( isCallFacilityNumberSet(mRowType, true) && isVoipSettingCongruent(mRowType) ) {
				applyCallFacilitySelection(mRowType);
				return;
			}
		}
	}
	

	/**
	 * Only moves the local radio selection, in the cluster that matches the row's direction; the
	 * choice takes effect when OK returns it.
	 */
	private void applyCallFacilitySelection(RowType rowType) 
	{
		// have the local changes tracked and applied when ok is pressed
		(rowType.isIncoming() ? mInboundCallFacilityRadioButtons : mOutboundCallFacilityRadioButtons).setActiveRadioButtonByTag(rowType.ordinal());
	}
	
	/**
	 * Each row's ordinal is its radio-button tag, and its facility is what the selection maps to.
	 * The override row has no facility, so code that reads toScsCallFacility must allow for null.
	 */
	public enum RowType {
		INBOUND_CUSTOM(true, new ScsCallFacility(Facility.name_or_number)),
		INBOUND_WORK(true, new ScsCallFacility(Facility.work)),
		INBOUND_HOME(true, new ScsCallFacility(Facility.home)),
		INBOUND_CELL(true, new ScsCallFacility(Facility.cell)),
		INBOUND_ONEX_OVERRIDE(true, null),

		OUTBOUND_HOME(false, new ScsCallFacility(Facility.home)),
		OUTBOUND_CELL(false, new ScsCallFacility(Facility.cell)),
		OUTBOUND_WORK(false, new ScsCallFacility(Facility.work)),
		OUTBOUND_VOIP(false, new ScsCallFacility(Facility.voip)),
		OUTBOUND_CUSTOM(false, new ScsCallFacility(Facility.name_or_number));
		
		private boolean mbIsIncoming;
		private ScsCallFacility mCorrespondingCallFacility;
		
		
		RowType(boolean bIsIncoming, ScsCallFacility callFacility) { 
			mbIsIncoming = bIsIncoming;
			mCorrespondingCallFacility = callFacility;
		}
		
		public boolean isIncoming() { return mbIsIncoming; }
		public ScsCallFacility toScsCallFacility() { return mCorrespondingCallFacility; }		
		
		/**
		 * Returns the first row in declaration order with the requested direction and the same
		 * Facility. Each direction has at most one row per facility: cell with bMatchIncoming
		 * false gives OUTBOUND_CELL, while voip with true gives null.
		 */
		public static RowType fromScsCallFacility(ScsCallFacility callFacility, boolean bMatchIncoming) {
			if ( callFacility != null )
				for ( RowType row : RowType.values() )
					if ( row.isIncoming() == bMatchIncoming && row.toScsCallFacility() != null && row.toScsCallFacility().getCallFacility() == callFacility.getCallFacility() )
						return row;
			return null;
		}
	}

	/**
	 * Returns null for no selection, for the override row, or for an out-of-range tag; unlike
	 * getSelectedCallFacility, it does not log a missing tag.
	 */
	private ScsCallFacility getSelectedInboundCallFacility() {
		ScsCallFacility selectedCallFacility = null;
		Integer tag = (Integer) mInboundCallFacilityRadioButtons.getActiveRadioButtonTag();
		
		if ( tag != null ) {
			try {
				RowType rowType = RowType.values()[tag];
				Log.d("ScsCommander", "getSelectedInboundCallFacility: selected row type: " + rowType );
			
				selectedCallFacility = rowType.toScsCallFacility();
			
			} catch (Exception e) {
				Log.e("ScsCommander", "getSelectedInboundCallFacility: " + tag, e);
			}
		}
	
		return selectedCallFacility;
	}

	/**
	 * A connect and a disconnect broadcast are handled the same way: both close the popup.
	 */
	private void onReceiveBroadcastIntent(Intent intent) {
		Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);
		
		if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED")) {
			closeOnXmppLoss();
		}
		else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED")) {
			closeOnXmppLoss();
		}
	}

	/**
	 * finish() leaves the RESULT_CANCELED set in onResume, so the caller sees a cancel.
	 */
	private void closeOnXmppLoss() {
		ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.lost_connection_with_server), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);		
		finish(); 	
	}

	/**
	 * Created by the field initializer before onCreate runs, so the registerReceiver call there
	 * always receives this instance.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveBroadcastIntent(intent);
		}
	};

}
