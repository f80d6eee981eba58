package com.jaltatia.ScsCommander.ui.CallTransferScreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.AbstractContactScreen;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.SelectableContact;
import com.jaltatia.ScsCommander.ui.CallTransferScreen.filters.NonTransferTargetsContactFilter;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.ui.custom.multiselection.MultiSelectionListAdapter;
import com.jaltatia.ScsCommander.ui.custom.multiselection.SelectableEntry;
import com.jaltatia.ScsCommander.ui.topbar.TopBar;
import com.jaltatia.ScsCommander.utils.DialplanHelper;

/**
 * Activity which will enable user to select a transfer target.
 *
 */
public class CallTransferScreen extends AbstractContactScreen {
	
    private static ScsLog Log = new ScsLog(CallTransferScreen.class);

    /**
     * Request codes tell onActivityResult whether the options screen was opened for a contact or
     * for a dialed number.
     */
    private static final int SELECT_TX_OPTIONS   = 0;
    private static final int TRANSFER_FROM_DIALPAD = 1;
	
    private NonTransferTargetsContactFilter mNonTransferTargetsContactFilter = new NonTransferTargetsContactFilter();
    private String mNumberDialedFromDialpad;
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onReceiveBroadcastIntent(intent);
		}
		
	}; 
	private String mTransferedCallHandle;
	private boolean mReceiverRegistered;
    /**
     * Taken from the AskMode extra, false when absent. It is forwarded to the options screen for
     * contact transfers and chooses the dialpad path.
     */
    private boolean mbAskForTransferType;

	public CallTransferScreen() {
		super(new TransferContactListAdapterBuilder(), //which adapter should be used to visualize contacts in this screen
              R.layout.choose_transfer_target_screen,  //which layout to use for the screen
              EditMode.SEARCH, 						   //will search in all fields for the entered text
              R.drawable.dialpad_transfer_button,      //the icon which will be shown in the dialpad toggle button
              -1                                       /*no search icon (no visible edit field)*/);
	}

	/**
	 * Lets the screen appear over the lock screen and ignore cheek presses while a call is in
	 * progress.
	 */
	private void enableKeyGuardControls() {
		Log.d("ScsCommander", "enableKeyGuardControls");
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
	}
	private void disableKeyGuardControls() {
		Log.d("ScsCommander", "disableKeyGuardControls");
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("ScsCommander", "onCreate: ");
		super.onCreate(savedInstanceState);
		
		//hide the contacts which cannot be transfer targets
		getVisibilityFilter().addFilter(mNonTransferTargetsContactFilter);
		
		//disable automatic selection mode as we're not using the selection UI
		MultiSelectionListAdapter adapter = getListAdapter();
		if(null != adapter)
		{
			// Taps must start a transfer at once rather than add to a multi-selection.
			adapter.disableAutomaticSelectionMode();
			
			
			// add broadcast listeners
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED");
            intentfilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT");
            intentfilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDING_INTENT");
            // Registration happens before every early return below, so on this path onDestroy
            // always has a registration to undo.
            registerReceiver(mReceiver, intentfilter); 				
			
            mReceiverRegistered = true;
            //get call handle which is being transfered
            Intent intent = getIntent();
            mTransferedCallHandle = intent.getStringExtra("TRANSFERED_CALL_HANDLE");
            // A null or empty handle would leave nothing to transfer, so the screen cancels at
            // once and returns a null handle.
            if( null == mTransferedCallHandle || 0 == mTransferedCallHandle.length() ) {
	            Log.e("ScsCommander", "onCreate: Aborting activity: invalid TRANSFERED_CALL_HANDLE: " + mTransferedCallHandle);
	            setResultAndFinish(null, false, RESULT_CANCELED);
	            return;
            }
            
            mbAskForTransferType = intent.getBooleanExtra("AskMode", false);
            
            Log.d("ScsCommander", "onCreate: mTransferedCallHandle is " + mTransferedCallHandle);
            
            // Do we show this screen over the keyguard?
            boolean bTransferKeyguardOff = intent.getBooleanExtra("TRANSFER_KEYGUARD_OFF", false);
            if( bTransferKeyguardOff ) {
                // Only set when the caller asks for it; otherwise the lock screen behaves
                // normally.
                enableKeyGuardControls();
            }

            boolean bShowDialer = intent.getBooleanExtra("SHOW_DIALER_EXTRA", false);
            // Opens straight into the dialpad instead of the contact search.
            if( bShowDialer )
                changeEditTextMode(EditMode.DIAL);

            // handle cancel button
            View cancelButton = CallTransferScreen.this.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ScsCommander","onClick: cancelled clicked - finishing");
                    setResultAndFinish(null, false, RESULT_CANCELED);
                }
            });
		}
		else
		{
			Log.e("ScsCommander","onCreate: Aborting activity: null adapter");
			setResultAndFinish(null, false, RESULT_CANCELED);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d("ScsCommander","onDestroy: ");
		super.onDestroy();

		if (mReceiverRegistered)
			unregisterReceiver(mReceiver);
	}

	@Override
	public void onEntryClicked(SelectableEntry entry, View extraDataView) 
	{
		//in case the user clicked on a contact, let the user choose the transfer options for it
		if(entry instanceof SelectableContact)
		{
			SelectableContact sc = (SelectableContact)entry;
            UniversalContactDescriptor ucd = sc.getUniversalContactDescriptor();
            if( ucd != null ) {
                // Contacts that cannot be called are rejected with user feedback instead of
                // opening the options screen.
                if( ucd.isCallOperationSupported() )  {
                    //initiate transfer
                    Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SELECT_TRANSFER_OPTIONS");
                    intent.putExtra("AskMode", mbAskForTransferType);
                    // AskNumber true makes the options screen supply the target number, read back
                    // as transfer_target_num in onActivityResult.
                    intent.putExtra("AskNumber", true);
                    intent.putExtra("cdesc_unique_id", ucd.getUniqueKey());
                    startActivityForResult(intent, SELECT_TX_OPTIONS);
                } else {
                    ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
                            getString(R.string.operation_not_allowed),
                            ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
                            null
                    );
                }
            } else {
                Log.e("ScsCommander","onEntryClicked: null contact desc");
            }
		}
	}
	
	@Override
	//not needed here
	public void onSelectionModeEntered() {}

	@Override
	//not needed here
	public void onSelectionModeLeft() {}

	@Override
	//not needed here
	public boolean isInSelectionMode() {return false;}

	@Override
	//not needed here
	public int getSelectionModePreferences() { return 0; }

	@Override
	//not needed here
	public int getActionModePreferences() { return 0; }

    @Override
    //in this situation, there are no selectable entries
    public int getNumberOfSelectionButtonsToShowAsIcons() { return 0; }

    @Override
    //in this situation, there are no selectable entries
    public TopBar.TopBarButtonDescriptor[] getSelectionButtons() { return null; }

    @Override
    //in this situation, there are no selectable entries
    public void onSelectionAdded(int selectionIndex, SelectableEntry addedEntry) {}

    @Override
    //in this situation, there are no selectable entries
    public void onSelectionRemoved(int selectionIndex, SelectableEntry removedEntry) {}

    @Override
    //in this situation, there are no selectable entries
    public int getSelectionCount() { return 0; }

    @Override
    //in this situation, there are no selectable entries
    public void onSelectionButtonClicked(int selectionButtonIndex, View selectionButtonView) {}

    @Override
    //in this situation, there are no selectable entries
    public void onSelectionDoneClicked() {}

    @Override
    //not needed here
    public int getNumberOfActionButtonsToShowAsIcons() { return 0; }

    @Override
    //not needed here
    public TopBar.TopBarButtonDescriptor[] getActionButtons() { return null; }

    @Override
    //not needed here
    public void onActionButtonClicked(int actionButtonIndex, View actionButtonView) {}

    @Override
	//not needed here
	public void onBackNavigationButtonClicked() {}

	@Override
	//do not provide common action buttons
	public int getDesiredCommonActionBarButtons()
	{
		// Zero requests no common action bar buttons.
		return 0;
	}

	@Override
	//transfer the call to the entered number
	protected boolean handleDialpadButton1Clicked()
	{
		String phoneNumber = getEnteredString();
		if ( (null != phoneNumber) && (phoneNumber.length() > 0))
		{
            if( mbAskForTransferType ) {
                // if phone number needs to be prepared for dialing
                mNumberDialedFromDialpad = DialplanHelper.makePhoneNumberDialable(phoneNumber);

                //initiate transfer
                Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SELECT_TRANSFER_OPTIONS");
                intent.putExtra("AskMode", true);
                // The number is already known from the dialpad, so no contact id is sent and no
                // number is asked for.
                intent.putExtra("AskNumber", false);
                startActivityForResult(intent, TRANSFER_FROM_DIALPAD);
                return true;  //was able to handle the click
            }
            else {
                //phone number can be used as is for dialing
                setResultAndFinish(phoneNumber, // transfer target number
                        true,       // is Blind transfer
                        Activity.RESULT_OK);
                return true;  //was able to handle the click
            }
		}
		else
		{
			//phone number field was empty
			ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
					getString(R.string.phone_number_cannot_be_empty),
					ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
					null);
			// False reports the click as not handled; the screen stays open after the empty-number
			// feedback.
			return false;
		}
	}

	@Override
	protected boolean handleDialpadButton2Clicked() {
		// not needed
		return false;
	}

    /** Result handler */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if( requestCode == SELECT_TX_OPTIONS ) {
            if( resultCode == RESULT_OK ) {

                String transferTargetNum = intent.getStringExtra("transfer_target_num");
                // If the options screen omits IsBlindTx, the transfer defaults to blind.
                boolean isBlind = intent.getBooleanExtra("IsBlindTx", true);
                setResultAndFinish(transferTargetNum, // transfer target number
                        isBlind,    // is Blind transfer
                        Activity.RESULT_OK);
            }
            else {
                Log.e("ScsCommander","onActivityResult: error: resultCode = " + resultCode);
                // Only RESULT_FIRST_USER, an internal error in the options screen, ends this
                // screen. Any other failure, such as the user backing out of the options, leaves
                // the target list open for another choice.
                if( resultCode == RESULT_FIRST_USER ) {
                    // Handle internal errors
                    ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
                            getString(R.string.operation_failed),
                            ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
                            null);
                    // The error code is passed through unchanged so the caller can tell an
                    // internal failure from a cancel.
                    setResultAndFinish(null, false, resultCode);
                }
            }
        }
        else if(requestCode == TRANSFER_FROM_DIALPAD) {
            if( resultCode == RESULT_OK ) {
                boolean isBlind = intent.getBooleanExtra("IsBlindTx", true);
                // The options screen was started with AskNumber false, so it returns no number.
                // The target is the dialable number saved before it was started.
                setResultAndFinish(mNumberDialedFromDialpad, // transfer target number
                        isBlind
                        , RESULT_OK);
            }
            else {
                Log.e("ScsCommander","onActivityResult: error: resultCode = " + resultCode);
                if( resultCode == RESULT_FIRST_USER ) {
                    // Handle internal errors
                    ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
                            getString(R.string.operation_failed),
                            ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
                            null);
                    setResultAndFinish(null, false, resultCode);
                }
            }
        }
    }

    /**
     * Handles broadcasting intents
     *
     * @param   intent - intent broadcast to handle
     */
    protected void onReceiveBroadcastIntent(Intent intent)
    {
        Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED"))
        {
            // Losing the XMPP connection cancels the transfer whatever call is involved.
            Log.i("ScsCommander", "onReceiveBroadcastIntent: aborting due to xmpp connection dropping");
            setResultAndFinish(null, false, RESULT_CANCELED);
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT"))
        {
            handleCallEndEvent(intent);
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDING_INTENT"))
        {
            handleCallEndEvent(intent);
        }
    }
    
    
    /**
     * Both CALL_ENDED and CALL_ENDING arrive here. Only the end of the call being transferred
     * closes the screen; other calls' events are ignored.
     */
    private void handleCallEndEvent(Intent intent)
    {
        Log.d("ScsCommander", "handleCallEndEvent intent: " + intent);
        String sipCallHandle =
        		intent.getStringExtra("sip_call_handle");
        // The broadcast's handle may be null. The call is made on the stored handle, which passed
        // the non-empty check, so a missing extra just fails the match.
        if(mTransferedCallHandle.equals(sipCallHandle))
        {
            Log.i("ScsCommander", "handleCallEndEvent: terminating because call to transfer ended");
            ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
            		getString(R.string.call_ended),
    				ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
    				null);
            setResultAndFinish(null, false, RESULT_CANCELED);        	
        }
    }

    /**
     * Every exit goes through here. The result always echoes the transferred call handle, so the
     * caller knows which call it refers to. The number is null on cancel or error.
     */
    private void setResultAndFinish(String number, boolean isBlind, int resultCode)
    {
        Intent intent = new Intent();
        intent.putExtra("transfer_target_num", number);
        intent.putExtra("IsBlindTx", isBlind);
        intent.putExtra("TRANSFERED_CALL_HANDLE", mTransferedCallHandle);
        setResult(resultCode, intent);
        Log.d("ScsCommander","setResultAndFinish: transfering call " + mTransferedCallHandle + " to " + number);
        finish();
    }
}
