/*
 * Activity that shows the current calls as pages of a ViewPager: one page per SIP or external
 * call, kept sorted by call start time, plus a final page for dialling a new call. onCreate fills
 * the call list from VoipManager and ExternalCallManager, and registered broadcasts then add,
 * replace or remove entries, each change followed by notifyDataSetChanged on the pager adapter,
 * which is handed the same list object. Button callbacks from the pages go to VoipManager,
 * VoipAudioManager, ExternalCallManager or the SCS agent binder, and their asynchronous outcomes
 * come back through one shared ScsResultListener that only shows feedback. While calls exist, a
 * one-second timer refreshes the visible call's state text and any open details popup, and a
 * keyguard broadcast goes out when the list changes between empty and non-empty. Transfers pass
 * through up to two startActivityForResult rounds, told apart by request code in onActivityResult.
 */
package com.jaltatia.ScsCommander.ui.ActiveCallScreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaltatia.ScsCommander.ExternalCallManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.TelephonyStateMonitor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ExternalCallData;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.tools.CallFacilityIconSelector;
import com.jaltatia.ScsCommander.ui.ActiveCallScreen.ActiveCallData.ActiveCallData;
import com.jaltatia.ScsCommander.ui.ActiveCallScreen.ActiveCallData.ActiveCallData.CallType;
import com.jaltatia.ScsCommander.ui.ActiveCallScreen.ActiveCallData.ActiveExternalCallData;
import com.jaltatia.ScsCommander.ui.ActiveCallScreen.ActiveCallData.ActiveSipCallData;
import com.jaltatia.ScsCommander.ui.CallTransferPopupDialog;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.ui.custom.dialpadview.DialPadView;
import com.jaltatia.ScsCommander.ui.custom.dialpadview.OnDialPadButtonClickListener;
import com.jaltatia.ScsCommander.ui.custom.pagecontrolview.PageControlView;
import com.jaltatia.ScsCommander.ui.topbar.ApplicationKillableTopBarContentProviderActivity;
import com.jaltatia.ScsCommander.ui.topbar.TopBar;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;
import com.jaltatia.ScsCommander.utils.DialplanHelper;
import com.jaltatia.ScsCommander.voip.VoipAudioDetails;
import com.jaltatia.ScsCommander.voip.VoipAudioManager;
import com.jaltatia.ScsCommander.voip.VoipAudioManager.AudioOperationSource;
import com.jaltatia.ScsCommander.voip.VoipAudioManager.TransducerType;
import com.jaltatia.ScsCommander.voip.VoipCallError;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.data.SipCallData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.londatiga.android.QuickAction;

/**
 * ****************************************************************************************
 *
 * @brief  Screen showing the currently active calls, one page per call plus a dial page
 * ****************************************************************************************
 */
public class ActiveCallScreen
    extends ApplicationKillableTopBarContentProviderActivity
    implements ActiveCallButtonClickListener, RedialListProvider
{
    /**
     * Action this screen also registers for; its "dialed_number" extra is seeded into the dial
     * page and the pager moves to that page, which is always the last one.
     */
    public static final String INTENT_SHOW_DIALPAD = "SHOW_DIALPAD_INTENT";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The SIP and external
     * codes come back from the transfer screen with a number, the popup code from
     * CallTransferPopupDialog with a target type; isSipCall picks which of the first two is used,
     * so each result returns to the branch that knows how to transfer that kind of call.
     */
    private final static int TRANSFER_SIP_CALL_ACTIVITY   = 1324512;
    private final static int TRANSFER_EXTERNAL_CALL_ACTIVITY   = 1234;
    private final static int TRANSFER_TARGET_POPUP_ACTIVITY   = 1234+1;

    /**
     * Tags for rows of the popup built in onSipCallMoreClicked, boxed as Integer and switched on
     * in its click listener. Start and stop both lead to onCallRecordButtonClicked, which works
     * out the direction from the call's state itself.
     */
    private final static int ID_STOP_RECORDING = 0;
    private final static int ID_START_RECORDING = 1;
    private final static int ID_SHOW_DETAILS = 2;

    /**
     * Tag for the "dial a new call" row of the call selector popup. It is autoboxed to Integer,
     * which is how onCallSelectorItemClicked tells it apart from call rows, whose tags are
     * ActiveCallData objects.
     */
    private final static int TAG_DIALPAD_ID = 1234;

    private static ScsLog Log = new ScsLog(ActiveCallScreen.class);

    private ViewPager     mActiveCallViewPager;
    private PageControlView   mPageNumberView;
    private TextView      mActiveCallSelectorText;
    private View          mActiveCallSelectorButton;
    /**
     * Non-null exactly while the DTMF dialpad popup is open. onKeypadButtonClicked toggles on it,
     * and the popup's dismiss listener sets it back to null however the popup closes.
     */
    private QuickAction   mDialPadPopupCurrentlyShowing;
    /**
     * Same open/closed marker for the details popup; onCallTimerTick only refreshes details while
     * it is non-null.
     */
    private QuickAction   mDetailsPopupCurrentlyShowing;
    /**
     * Null when no timer runs. isCallTimerActive tests only this field, so stopCallTimerIfActive
     * must reset it after cancelling or no new timer would ever start.
     */
    private Timer         mCallTimer;
    private static final long ONE_SECOND = 1000;
    private ScsCommander mApp;
    /**
     * Remembers whether the last keyguard broadcast enabled the controls, so enable and disable
     * each broadcast only on a real change.
     */
    private boolean mScreenLockControl;
    /**
     * Seeded in onCreate and then kept current by the headset connected and disconnected
     * broadcasts; it decides whether the transducer popup offers a Bluetooth row.
     */
    private boolean mbBluetoothHeadsetConnected;
    /**
     * Content view of the open details popup, kept so updateCallDetailsInfo can refill its fields
     * on each timer tick; cleared when that popup is dismissed.
     */
    private View	   mDetailsView;
    /**
     * Cap on the stored redial list, applied in addNumberToRedialList by dropping the oldest
     * entries.
     */
    private static final int MAXIMUM_REDIAL_LIST_SIZE = 20;

    /**
     * Ranking used by makeBestActiveCallVisible to choose which call page to show after resume or
     * after the focused call ends. A higher value wins; LOWEST_PRIORITY is the starting bar that
     * any classified call beats.
     */
    private enum CallVisibilityPriority
    {
        CONSULT_CALL_LEG(5),
        UNHELD_ESTABLISHED_SIP_CALL(4),
        HELD_ESTABLISHED_SIP_CALL(3),
        RINGING_SIP_CALL(2),
        ESTABLISHED_EXTERNAL_CALL(1),
        LOWEST_PRIORITY(0);

        private CallVisibilityPriority(int priorityValue)
        {
            mPriority = priorityValue;
        }

        int getPriorityValue()
        {
            return mPriority;
        }

        /**
         * Field initializers run before the constructor body, so this 0 is always replaced by the
         * value passed to the constructor.
         */
        private int mPriority = 0;
    };

    /**
     * Each call-control request from this screen is tagged with a fresh handle from the
     * application object; the result callbacks receive it back as their handle argument.
     */
    private int getNextHandle()
    {
        return mApp.getNextHandle();
    }

    /**
     * Assigned in onCreate; used to list visible external calls and to transfer, record and
     * disconnect them.
     */
    ExternalCallManager mExternalCallMgr; 
/** ****************************************************************************************
 * Provide feedback about call control operations
 * ****************************************************************************************
 */    
    private ScsResultListener mResultListener = new ScsResultListener(toString())
    {        
        @Override
        public void onMakeCallResult(ScsResult result, String nonLocalizedDetails, int handle)
        {
            // Outcomes: SCS_CALL_FACILITY_NOT_SET is dropped silently; a failure with no detail
            // text shows the generic failure; otherwise non-null details are shown as they are, on
            // success or failure, unless they mention ADHOC_CONFERENCE. A success with null
            // details shows nothing. Example: a merge call whose details contain "ConfAdhoc" is
            // silent.
            Log.d("ScsCommander", "onMakeCallResult(" + handle + "):" + result + "; nl resp=" + nonLocalizedDetails);

            if (ScsResult.SCS_CALL_FACILITY_NOT_SET == result)
            {
                return;
            }
            ScsCommander scsc=ScsCommander.getInstance();

            if (result != ScsResult.SCS_OK &&
                (nonLocalizedDetails == null || nonLocalizedDetails.length() == 0))
            {
                showFeedback(R.string.operation_failed);
            }

            else if (nonLocalizedDetails != null && !nonLocalizedDetails.contains(ADHOC_CONFERENCE))
            {
            		ScsUserFeedbackRenderer SUFR = scsc.getScsUserFeedbackRenderer();
					SUFR.provideUserFeedback(nonLocalizedDetails, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
            }
        }

        @Override
        public void onTransferCallResult(ScsResult result,
                                         String nonLocalizedDetails, int handle)
        {
            // Both outcomes produce a message: the generic failure text, or the transferring-call
            // text when the request returned SCS_OK.
            if (result != ScsResult.SCS_OK)
            {
                Log.e("ScsCommander", "onTransferCallResult failed: " + result
                        + "; " + nonLocalizedDetails);
                showFeedback(R.string.operation_failed);
            } 
            else
            {
                showFeedback(R.string.transfering_call);
            }
        }
        
        @Override
        public void onHandoffCallResult(ScsResult result, String nonLocalizedDetails, int handle)
        {
            // Handoff reports with the same texts as transfer, including the transferring-call
            // text on success.
            if (result != ScsResult.SCS_OK)
            {
                Log.e("ScsCommander", "onHandoffCallResult failed: " + result + "; " + nonLocalizedDetails);
                showFeedback(R.string.operation_failed);
            } 
            else
            {
                showFeedback(R.string.transfering_call);
            }            
        }

        @Override
        public void onDisconnectCallResult(ScsResult result, String nonLocalizedDetails, int handle)
        {
            // Only failures are shown. The call page is not removed here; that happens only when a
            // call-ended broadcast arrives.
            if (result != ScsResult.SCS_OK)
            {
                Log.e("ScsCommander", "onDisconnectCallResult failed: " + result + "; " + nonLocalizedDetails);
                showFeedback(R.string.operation_failed);
            } 
        }

        @Override
        public void onStartRecordingResult(ScsResult result, String nonLocalizedDetails, int handle)
        {
            // Only failures are shown; the recording indicator on the page changes only when later
            // call data reports it.
            if (result != ScsResult.SCS_OK)
            {
                Log.e("ScsCommander", "onStartRecordingResult failed: " + result + "; " + nonLocalizedDetails);
                showFeedback(R.string.operation_failed);
            } 
        }

        @Override
        public void onStopRecordingResult(ScsResult result, String nonLocalizedDetails, int handle)
        {
            // Only failures are shown, through the same generic failure text as the other
            // callbacks.
            if (result != ScsResult.SCS_OK)
            {
                Log.e("ScsCommander", "onStartRecordingResult failed: " + result + "; " + nonLocalizedDetails);
                showFeedback(R.string.operation_failed);
            } 
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("ScsCommander", "onCreate " + this);

        // The superclass runs first so the top bar is in place before this layout is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_call_screen);

        // The listener must be running before any request below can pass it, and is stopped in
        // onDestroy.
        mResultListener.start(this);
        mApp = ScsCommander.getInstance();
        mExternalCallMgr = ScsCommander.getInstance().getExternalCallManager();

        // Starts false so the first handleKeyguardControls with calls present sends the enable
        // broadcast.
        mScreenLockControl = false;

        // Either manager may be missing; later uses test them for null and log rather than act,
        // and mVoipAudioMgr stays null whenever mVoipMgr is.
        mVoipMgr = ScsCommander.getInstance().getVoipManager();
        if (null != mVoipMgr)
        {
            mVoipAudioMgr = mVoipMgr.getVoipAudioManager();
        }
        else
        {
            Log.e("ScsCommander", "onCreate VoipManager is null " + this);
        }

        // Initial headset state; afterwards only the headset broadcasts change it.
        mbBluetoothHeadsetConnected = ScsCommander.getInstance().getBluetoothManager().isBluetoothHeadsetConnected();

        // Each action added here has its own branch in onReceiveBroadcastIntent; an action with no
        // branch there would be received and only logged.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.NEW_ESTABLISHED_CALL_INTENT");
        filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.NEW_OUTGOING_CALL_INTENT");

        filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_INFO_UPDATED_INTENT");
        filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT");
        filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDING_INTENT");

        filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_MUTED_INTENT");
        filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_UNMUTED_INTENT");

        filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_HOLD_FAILED_INTENT");
        filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_RESUMEFAILED_INTENT");
        filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_TRANSFER_FAILED_INTENT");
        
        filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_HELD_LOCALLY_INTENT");
        filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_RESUMED_LOCALLY_INTENT");
        
        filter.addAction("com.jaltatia.ScsCommander.voip.VoipAudioManager.TRANSDUCER_CHANGED");
        filter.addAction("com.jaltatia.ScsCommander.ExternalCallManager.EXTERNAL_CALL_ESTABLISHED");
        filter.addAction("com.jaltatia.ScsCommander.ExternalCallManager.EXTERNAL_CALL_MANAGER_EXTERNAL_CALL_UPDATED");        
        filter.addAction("com.jaltatia.ScsCommander.ExternalCallManager.EXTERNAL_CALL_DISCONNECTED");
        filter.addAction("com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_CONNECTED");
        filter.addAction("com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_DISCONNECTED");
        
        filter.addAction("com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_AUDIO_RENDERING_ACTIVE");
        filter.addAction("com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_AUDIO_RENDERING_STOPPED");
        filter.addAction("com.jaltatia.ScsCommander.TelephonyStateMonitor.CALL_STATE_CHANGED");
        
        filter.addAction(INTENT_SHOW_DIALPAD);

        // With no Handler argument, onReceive runs on the main thread, which is busy in this
        // onCreate, so no broadcast is handled before the adapter and page view below are
        // assigned. unregisterReceiver in onDestroy pairs with this.
        registerReceiver(mReceiver, filter);

        mActiveCallViewPager = (ViewPager) findViewById(R.id.view_pager);
        mActiveCallViewPager.setPageMargin(6);
        mActiveCallViewPager.setPageMarginDrawable(R.drawable.divider_vertical_grandient);
        mActiveCallViewPager.setOffscreenPageLimit(MAXIMUM_REDIAL_LIST_SIZE);
        // The adapter is given the list object itself, not a copy, so every change made to
        // mActiveCallList must be followed by notifyDataSetChanged. This activity also serves as
        // its button listener and redial list provider.
        mActiveCallPagerAdapter = new ActiveCallPagerAdapter(mActiveCallList, this, this);
        mActiveCallViewPager.setAdapter(mActiveCallPagerAdapter);
        TelephonyStateMonitor tsm = ScsCommander.getInstance().getTelephonyStateMonitor();
        // Falls back to idle when no telephony monitor exists; CALL_STATE_CHANGED broadcasts keep
        // the adapter's value current afterwards.
        int telState = TelephonyManager.CALL_STATE_IDLE;
        if (null != tsm)
        {
            telState    = tsm.getTelephonyCallState();
        }
        else
        {
            Log.e("ScsCommander", "onCreate TelephonyStateMonitor is null " + this);
        }
        mActiveCallPagerAdapter.setTelState(telState);
        mPageNumberView = (PageControlView) findViewById(R.id.page_control);
        mActiveCallSelectorButton = findViewById(R.id.active_call_spinner );
        mActiveCallSelectorText = (TextView) findViewById(R.id.spinner_text);
        // The selector opens a popup listing the calls plus the dial row; it does nothing while no
        // calls exist.
        mActiveCallSelectorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onActiveCallSelectorClicked(view);
            }
        });
        // Keeps the page indicator, the adapter's visible index and the selector caption in step
        // with swipes. The caption reads the indicator, so setVisibleActiveCall must run first;
        // the tick then refreshes the new page's text at once instead of up to a second later.
        mActiveCallViewPager.setOnPageChangeListener(
            new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageSelected(int position)
                {
                    setVisibleActiveCall(position, true);
                    updateActiveCallSelectorCaption();

                    if (isCallTimerActive())
                    {
                        onCallTimerTick();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {}

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {}
            });

        // The list is filled only after the adapter exists; it is sorted by start time by the
        // helpers, and onResume rechecks it against the managers.
        mActiveCallList.clear();
        populateListWithActiveCalls(mActiveCallList);
        mActiveCallPagerAdapter.notifyDataSetChanged();
    }//end onCreate

    private void handleKeyguardControls()
    {
        // Called on attach, resume and destroy and after SIP call start and end broadcasts.
        // External call broadcasts do not call it, so their changes reach the keyguard state at
        // the next of those points.
        Log.d("ScsCommander", "handleKeyguardControls");
        if (mActiveCallList.size() > 0)
        {
            enableKeyGuardControls();
        }
        else
        {
            disableKeyGuardControls();
        }
    }
  
  private void enableKeyGuardControls()
  {
      // Broadcasts a true flag to the application only on a false-to-true change of
      // mScreenLockControl, so repeated calls with calls present send nothing more.
      Log.d("ScsCommander", "enableKeyGuardControls");
      if (! mScreenLockControl)
      {
          mScreenLockControl = true;
          Intent intent = new Intent("com.jaltatia.ScsCommander.ui.KeyGuardAction");
          intent.putExtra("com.jaltatia.ScsCommander.ui.KeyGuardActionType", true);
          getApplicationContext().sendBroadcast(intent);
      }
  }

  private void disableKeyGuardControls()
  {
      // Broadcasts a false flag only if an enable was sent before, so an activity that never had
      // calls sends nothing.
      Log.d("ScsCommander", "disableKeyGuardControls");
      if (mScreenLockControl)
      {
          mScreenLockControl = false;
          Intent intent = new Intent("com.jaltatia.ScsCommander.ui.KeyGuardAction");
          intent.putExtra("com.jaltatia.ScsCommander.ui.KeyGuardActionType", false);
          getApplicationContext().sendBroadcast(intent);
      }
  }
  
  public void onAttachedToWindow() {
	  // Attachment to the window can come after onResume, so the keyguard state is checked again
	  // here before the superclass runs.
	  Log.d("ScsCommander", "onAttachedToWindow");
	  handleKeyguardControls();
	  super.onAttachedToWindow();
  }

    protected void onResume()
    {
        // Brings the screen in line with calls that changed while it was paused: open popups are
        // closed, the list is rebuilt only if its membership differs from the managers', then the
        // page count, volume stream, keyguard, caption, timer and focused page are refreshed in
        // that order.
        Log.d("ScsCommander", "onResume " + this);
        super.onResume();

        // Both popups are closed because the call or view they were opened for may have gone in
        // the meantime.
        dismissDialpadPopupIfVisible();
        dismissDetailsPopupIfVisible();

        // A rebuild replaces every entry, so the list is only cleared when a call was added or
        // dropped; otherwise the existing objects stay.
        if (! isActiveCallListStillCurrent())
        {
            Log.d("ScsCommander", "onResume: mActiveCallList no longer current - repopulate it");
            mActiveCallList.clear();
            populateListWithActiveCalls(mActiveCallList);
            mActiveCallPagerAdapter.notifyDataSetChanged();
        }
        
        // update the page view
        mPageNumberView.setNumberOfPages(mActiveCallList.size() + 1);

        // Volume keys are pointed at the in-call stream again each time the screen returns.
        configureAudioSettings();
        handleKeyguardControls();
        updateActiveCallSelectorCaption();
        startCallTimerIfRequired();
        // Runs last so it chooses from the rebuilt list; false makes the pager jump without
        // animation.
        makeBestActiveCallVisible(false);
    }
    
    protected void onDestroy()
    {
    	// Teardown order: popups closed, list emptied so the caption shows the dial text and
    	// handleKeyguardControls sees zero calls, listener stopped, receiver removed, timer
    	// cancelled.
    	dismissDialpadPopupIfVisible();
    	dismissDetailsPopupIfVisible();
        Log.d("ScsCommander", "onDestroy " + this);
        super.onDestroy();

        // Emptying the list before handleKeyguardControls is what makes it send the disable
        // broadcast if an enable was sent earlier.
        mActiveCallList.clear();
        updateActiveCallSelectorCaption();
        mResultListener.stop(this);

        // Pairs with registerReceiver in onCreate; Android throws IllegalArgumentException for a
        // receiver that is not registered.
        unregisterReceiver(mReceiver);
        handleKeyguardControls();
        stopCallTimerIfActive();
    }

    protected void onStart()
    {
        Log.d("ScsCommander", "onStart " + this);
        super.onStart();
    }

    protected void onPause()
    {
        Log.d("ScsCommander", "onPause " + this);
        // The timer is stopped here and again in onStop; stopCallTimerIfActive does nothing the
        // second time, and onResume restarts it while calls remain.
        dismissDialpadPopupIfVisible();
        dismissDetailsPopupIfVisible();
        stopCallTimerIfActive();
        super.onPause();
    }

    protected void onStop()
    {
        Log.d("ScsCommander", "onStop " + this);
        // Second stop point for the timer, in case onStop is reached without the pause stop having
        // left it null.
        stopCallTimerIfActive();
        super.onStop();
    }

  protected void onActivityResult(final int requestCode, int resultCode, Intent data) 
  {
      // Two stages of the transfer flow end here. The popup code brings a target type and may
      // start the transfer screen for a second round; the SIP and external codes bring the chosen
      // number and the call handle from that screen.
      Log.d("ScsCommander", "onActivityResult: " + requestCode + " result: " + resultCode);
      super.onActivityResult(requestCode, resultCode, data);

      // Both transfer-screen codes read the same extras; only what happens with them differs by
      // call kind.
      if ((requestCode == TRANSFER_SIP_CALL_ACTIVITY) || (requestCode == TRANSFER_EXTERNAL_CALL_ACTIVITY)) 
      {
          if (resultCode == RESULT_OK)
          {
              // Get the phone number from the data intent
              String strPhoneNumber = data
                      .getStringExtra("transfer_target_num");

              // Get the call handle from the data intent
              String strCallHandle = data
                      .getStringExtra("TRANSFERED_CALL_HANDLE");

              // A missing IsBlindTx extra counts as a blind transfer.
              boolean isBlindTransfer = data.getBooleanExtra(
                      "IsBlindTx", true);

              Log.d("ScsCommander", "onActivityResult (" + strCallHandle + ")"
                      + " transfer to: " + strPhoneNumber
                      + "; isBlindTransfer?: " + isBlindTransfer);

              // For SIP calls an empty or null number shows failure instead of transferring.
              // processTransfer also accepts null to complete a consult, but only
              // onTransferButtonClicked uses that path.
              if (requestCode == TRANSFER_SIP_CALL_ACTIVITY)
              {
                  if (strPhoneNumber != null && strPhoneNumber.length() > 0)
                  {
                      processTransfer(strPhoneNumber, strCallHandle,
                              isBlindTransfer);
                      // Redraws at once so the page reflects the transfer request; the call itself
                      // leaves the list only on a later ended broadcast.
                      mActiveCallPagerAdapter.notifyDataSetChanged();
                  }
                  else // provide a failure feedback to the user
                  {
                      ScsUserFeedbackRenderer SUFR = ScsCommander
                              .getInstance().getScsUserFeedbackRenderer();
                      SUFR.provideUserFeedback(
                              getResources().getString(R.string.operation_failed),
                              ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
                              null);
                  }
              }
              else if (requestCode == TRANSFER_EXTERNAL_CALL_ACTIVITY)
              {
                  // The external call may have ended while the transfer screen was open; the list
                  // check keeps this screen from transferring a call it no longer shows, and that
                  // case is only logged.
                  if (isCallInActiveList(strCallHandle,
                          CallType.EXTERNAL_CALL))
                  {
                      ScsResult result = mExternalCallMgr.transferCall(
                              strCallHandle, strPhoneNumber, mResultListener,
                              getNextHandle());
                      if (result != ScsResult.SCS_OK)
                      {
                          Log.e("ScsCommander",
                                  "onActivityResult ext: transferCall failed "
                                          + result);
                          ScsUserFeedbackRenderer SUFR = ScsCommander
                                  .getInstance()
                                  .getScsUserFeedbackRenderer();
                          SUFR.provideUserFeedback(
                                  getResources().getString(
                                          R.string.operation_failed),
                                  ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
                                  null);
                      }
                  } else
                  {
                      Log.i("ScsCommander",
                              "onActivityResult: ext call no longer there: "
                                      + strCallHandle);
                  }
              }
          }
      }
      else if (requestCode == TRANSFER_TARGET_POPUP_ACTIVITY)
      {
          Log.d("ScsCommander", "onActivityResult: " + resultCode);
          if (resultCode == RESULT_OK)
          {
              // A missing type gives -1, which matches none of the known types and falls into the
              // last branch, which shows failure and finishes this activity.
              int transferTargetType = data.getIntExtra("TRANSFER_TARGET_TYPE_EXTRA", -1);
              boolean isSipCall = data.getBooleanExtra("IS_SIP_CALL_EXTRA", false);
              String strCallHandle = data.getStringExtra("CALL_HANDLE_EXTRA");
              String strPhoneNumber = data.getStringExtra("transfer_target_num");

              Log.d("ScsCommander", 
                      "onActivityResult: transferTargetType: " 
                          + transferTargetType 
                          + "; isSipCall: " + isSipCall 
                          + "; call handle: " + strCallHandle 
                          + "; phone number " + strPhoneNumber);

              // Contact and number-to-dial targets both open the transfer screen.
              // SHOW_DIALER_EXTRA is true only for number-to-dial, and isSipCall chooses the
              // request code so the answer returns to the SIP or external branch above.
              if ((transferTargetType == CallTransferPopupDialog.TRANSFER_TARGET_TYPE_CONTACT)
               || (transferTargetType == CallTransferPopupDialog.TRANSFER_TARGET_TYPE_NUMBER_TO_BE_DIALED))
              {
                  try
                  {
                      Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_CALL_TRANSFER_SCREEN");
                      intent.putExtra("TRANSFERED_CALL_HANDLE", strCallHandle);
                      intent.putExtra("TRANSFER_KEYGUARD_OFF", isSipCall);
                      intent.putExtra("AskMode", isSipCall);
                      intent.putExtra("SHOW_DIALER_EXTRA", transferTargetType == CallTransferPopupDialog.TRANSFER_TARGET_TYPE_NUMBER_TO_BE_DIALED);
                      
                    if (isSipCall)
                    {
                          startActivityForResult(intent, TRANSFER_SIP_CALL_ACTIVITY);
                    }
                    else
                    {
                          startActivityForResult(intent, TRANSFER_EXTERNAL_CALL_ACTIVITY);
                    }                        		  
                  }
                  catch (Exception ex)
                  {
                      // startActivityForResult throws ActivityNotFoundException when nothing
                      // handles the action; any exception here becomes failure feedback.
                      Log.w("ScsCommander", "onTransferButtonClicked exception for call "
                              + strCallHandle, ex);
                      UiUtils.showOperationFailedFeedback();
                  }
              }
              else if (transferTargetType == CallTransferPopupDialog.TRANSFER_TARGET_TYPE_HANDOFF_TO_MY_OTHER_WORK_PHONES)
              {
            	  // Handoff needs the agent binder; without it only failure feedback is shown.
            	  final ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
            	  if (scsAgent != null)
            	  {
                      String callHandleToUse;
                      // A SIP call is handed off by its external call id, not its SIP handle; an
                      // external call's handle is passed as it is.
                      if (isSipCall)
                      {
                          ActiveSipCallData sipCall = (ActiveSipCallData) getActiveCallByHandleAndType(strCallHandle, CallType.SIP_CALL);
                          if (sipCall != null)
                          {
                              String externalCallHandle = sipCall.getExternalCallId();
                              // The external id may not be known yet. Instead of failing, the
                              // agent is told a user response is pending and a one-shot Timer
                              // retries after 6000 ms.
                              if (externalCallHandle == null)
                              {
                                  Log.w("ScsCommander", "run: no external call handle for sip call " + strCallHandle + "; check back in 6 seconds");
                                  
                                  // tell the user, to allow SCS Agent do the needful
                                  scsAgent.announceUserActionResponsePending();

                                  // set a timer for 6 seconds to check whether external call handle is set
                                  Timer timer = new Timer();
                                  // Copied into a final local so the anonymous task can read it.
                                  final String callHandle = strCallHandle;
                                  // The task runs once, six seconds later, and does its work on
                                  // the UI thread. It looks the call up again because the call may have
                                  // ended or gained its external call id in the meantime. It
                                  // always clears the pending announcement made above first.
                                  timer.schedule(new TimerTask()
                                  {
                                      @Override
                                      public void run()
                                      {
                                        runOnUiThread(new Runnable()
                                        {
                                          @Override
                                          public void run()
                                          {
                                          scsAgent.announceNoUserActionResponsePending();
                                          
                                          ActiveSipCallData sipCall = (ActiveSipCallData) getActiveCallByHandleAndType(callHandle, CallType.SIP_CALL);
                                          if (   (sipCall != null) 
                                              && (sipCall.getExternalCallId() != null))
                                          {                                   
                                              scsAgent.handoffCall(sipCall.getExternalCallId(), mResultListener, getNextHandle());
                                          }
                                          else
                                          {
                                              Log.e("ScsCommander", "run: still no external call handle for sip call " + callHandle + "; " + sipCall);
                                              UiUtils.showOperationFailedFeedback();
                                          }
                                          }
                                        });
                                      }
                                  }, 6000);
                                  // Returns so no handoff is sent now; the scheduled task sends it
                                  // later if the id has appeared by then.
                                  return;
                              }
                              callHandleToUse = externalCallHandle;
                          }
                          else
                          {
                              Log.e("ScsCommander", "onActivityResult: can't find ActiveSipCallData for " + strCallHandle);
                              UiUtils.showOperationFailedFeedback();
                              return;
                          }
                      }
                      else
                      {
                          callHandleToUse = strCallHandle;
                      }
                      
                      // The same result listener reports handoff success or failure through
                      // onHandoffCallResult.
                      scsAgent.handoffCall(callHandleToUse, mResultListener, getNextHandle());
            	  }
            	  else
            	  {
            	      Log.e("ScsCommander", "onActivityResult: null binder");
            	      UiUtils.showOperationFailedFeedback();
            	  }
              }
              else if (transferTargetType == CallTransferPopupDialog.TRANSFER_TARGET_TYPE_PHONE_NUMBER)
              {
                  // A plain phone number target transfers straight away without the transfer
                  // screen; for SIP calls that transfer is always blind.
                  if (isSipCall)
                  {
                      processTransfer(strPhoneNumber, strCallHandle, true);
                      mActiveCallPagerAdapter.notifyDataSetChanged();
                  }
                  else
                  {
                      // As in the branch above, an external call that ended meanwhile is only
                      // logged.
                      if (isCallInActiveList(strCallHandle, CallType.EXTERNAL_CALL))
                      {
                          ScsResult result = mExternalCallMgr.transferCall(strCallHandle, strPhoneNumber, mResultListener, getNextHandle());
                          if (result != ScsResult.SCS_OK)
                          {
                              Log.e("ScsCommander", "onActivityResult ext: transferCall failed " + result);
                              UiUtils.showOperationFailedFeedback();
                          }
                      }
                      else
                      {
                          Log.i("ScsCommander", "onActivityResult: ext call no longer there: " + strCallHandle);
                      }
                  }
              }
              else
              {
                  // Unknown target types end this screen after showing failure.
                  Log.e("ScsCommander", "onActivityResult: transfer target type not set: " + transferTargetType);
                  UiUtils.showOperationFailedFeedback();
                  finish();
              }
          }
          else
          {
              // Any result other than RESULT_OK, including a cancel, is only logged.
              Log.e("ScsCommander", "onActivityResult: TRANSFER_TARGET_POPUP_ACTIVITY falied");
          }
      }
  }

  @Override
  public List<String> getRedialList()
  {
      // Read from shared preferences on every call, newest first as written by
      // addNumberToRedialList, with null passed as the default.
      return ScsSharedPreferences.getInstance().getStringList(ScsSharedPreferences.getRedialListKey(), null);
  }

  /**
   * Binds a dialpad popup to the call it was opened for, so each digit goes as DTMF to that call
   * even if the visible page changes while the popup is open. Function and backspace buttons are
   * not used.
   */
  class ActiveCallDialpadListener implements OnDialPadButtonClickListener
  {
      private ActiveCallData mAssociatedCall;

      public ActiveCallDialpadListener(ActiveCallData activeCall)
      {
          mAssociatedCall = activeCall;
      }

      @Override
      public void onDialpadButtonClicked(String buttonValue)
      {
          onActiveCallDialpadButtonClicked(buttonValue, mAssociatedCall);
      }

      @Override
      public boolean onDialpadFunctionButton1Clicked(String buttonPrompt)
      {
          return false;
      }

      @Override
      public boolean onDialpadFunctionButton2Clicked(String buttonPrompt)
      {
          return false;
      }

      @Override
      public void onDialpadBackspaceButtonLongClicked()
      {
      }

      @Override
      public void onDialpadBackspaceButtonClicked()
      {
      }
  }

  /**
   * Number dialled by the merge button; onMakeCallResult also hides result details that mention
   * it.
   */
  private final String ADHOC_CONFERENCE = "ConfAdhoc";
  @Override
  public void onMuteButtonClicked(ActiveCallData call, View v)
  {
      // The direction is chosen from call.isMuted(). The CALL_MUTED and CALL_UNMUTED broadcasts
      // redraw the page again when they arrive.
      Log.d("ScsCommander", "onMuteButtonClicked: " + call.getHandle());

      if (mVoipAudioMgr != null)
      {
          if (call.isMuted())
          {
              mVoipAudioMgr.unmuteCall(call.getHandle(), AudioOperationSource.ACTIVE_CALL_SCREEN);
          }
          else
          {
              mVoipAudioMgr.muteCall(call.getHandle(), AudioOperationSource.ACTIVE_CALL_SCREEN);
          }
      }
      else
      {
          Log.e("ScsCommander", "onMuteButtonClicked: null voip audio manager");
      }

      mActiveCallPagerAdapter.notifyDataSetChanged();
  }

  @Override
  public void onHoldButtonClicked(ActiveCallData call, View v)
  {
      // Held calls are resumed and active calls held; a call that is neither is left alone, though
      // the pages are still redrawn.
      Log.d("ScsCommander", "onHoldButtonClicked: " + call.getHandle());

      if (mVoipMgr != null) {
          if (call.isHeld()) {
              mVoipMgr.resumeCall(call.getHandle());
          }
          else if (call.isActive())
          {
              mVoipMgr.holdCall(call.getHandle());
          }
      }
      else
      {
          Log.e("ScsCommander", "onHoldButtonClicked: null voip manager");
      }

      mActiveCallPagerAdapter.notifyDataSetChanged();
  }

  @Override
  public void onTransducerButtonClicked(final ActiveCallData call, final View v)
  {
      // Offers every output except the current one, and Bluetooth only while a headset is
      // connected. Each row's tag is its TransducerType, cast back in the click listener. With no
      // audio manager no popup appears. Example: current output speaker and no headset gives a
      // single handset row.
      final QuickAction quickAction =
              new QuickAction(this, QuickAction.Style.ICS_LIKE);
      
      if (null != mVoipAudioMgr)
      {

              TransducerType currentTransducer = mVoipAudioMgr.getTransducerToUse();

	      // Build the pop-up menu. Note that rows with items that are already
          // active are not added.
          if  (currentTransducer != TransducerType.TRANSDUCER_HANDSET)
          {
              View handset = quickAction.addCustomViewItem(
                      R.layout.action_item_icon_two_lines, TransducerType.TRANSDUCER_HANDSET);
              populateCustomPopupRow(handset, R.drawable.active_call_handset,
                      R.string.handset, -1);
          }

          if  (currentTransducer != TransducerType.TRANSDUCER_SPEAKER)
          {
              View speaker = quickAction.addCustomViewItem(
            	      R.layout.action_item_icon_two_lines, TransducerType.TRANSDUCER_SPEAKER);
              populateCustomPopupRow(speaker, R.drawable.active_call_speaker,
                      R.string.speaker, -1);
          }

          if (mbBluetoothHeadsetConnected)
          {
              if  (currentTransducer != TransducerType.TRANSDUCER_BLUETOOTH)
              {
                  View bluetooth = quickAction.addCustomViewItem(
                          R.layout.action_item_icon_two_lines, TransducerType.TRANSDUCER_BLUETOOTH);
                  populateCustomPopupRow(bluetooth,
                          R.drawable.active_call_bluetooth, R.string.bluetooth, -1);
              }
          }

          quickAction.setOnActionItemClickListener(
          new QuickAction.OnActionItemClickListener()
          {
              @Override
              public void onItemClick(int pos, Object tag)
              {
                  // Tags are always TransducerType values, since they are the only tags added to
                  // this popup.
                  TransducerType selected = (TransducerType) tag;
                  onTransducerItemClicked(selected, call);
              }
          });
          // Pop up the quickaction menu
          quickAction.show(v);
      }
  }

  @Override
  public void onSipCallMoreClicked(final ActiveCallData tmpCall, final View v)
  {
      // The call is looked up again by handle and type because the page's object may be stale or
      // the call may have ended.
      ActiveCallData call = getActiveCallByHandleAndType(tmpCall.getHandle(), tmpCall.getType());

      if (call != null)
      {
          final QuickAction quickAction = new QuickAction(this, QuickAction.Style.ICS_LIKE);

          // Recording rows are offered only for active or held calls; the details row is offered
          // for any call.
          if (call.isActive() || call.isHeld())
          {
              // call record/stop
              if (call.isCallBeingRecorded() || isCallRecordingPending(call))
              {
                  // A pending recording request counts as recording, so the row offers stop, which
                  // cancels the pending request.
                  View call_record = quickAction.addCustomViewItem(R.layout.action_item_icon_two_lines, new Integer(ID_STOP_RECORDING));
                  populateCustomPopupRow(call_record, R.drawable.active_call_record, R.string.stop_call_record, -1);
              }
              else
              {
                  View call_record = quickAction.addCustomViewItem(R.layout.action_item_icon_two_lines, new Integer(ID_START_RECORDING));
                  populateCustomPopupRow(call_record, R.drawable.active_call_record, R.string.start_call_record, -1);
              }
          }

          {
              // call details
              View call_details = quickAction.addCustomViewItem(R.layout.action_item_icon_two_lines, new Integer(ID_SHOW_DETAILS));
              populateCustomPopupRow(call_details, R.drawable.action_details, R.string.details, -1);
          }

          quickAction.setOnActionItemClickListener(
                  new QuickAction.OnActionItemClickListener()
                  {
                      @Override
                      public void onItemClick(int pos, Object tag)
                      {
                          // Looked up again at click time because the call may have ended while
                          // the popup was open.
                          ActiveCallData call = getActiveCallByHandleAndType(tmpCall.getHandle(), tmpCall.getType());
                          if (call == null)
                          {
                              return;
                          }

                          // Every tag in this popup is an Integer from the ID_ constants.
                          int id = ((Integer)tag).intValue();
                          switch (id)
                          {
                              case ID_STOP_RECORDING:
                              case ID_START_RECORDING:
                                  onCallRecordButtonClicked(call, v);
                                  break;

                              case ID_SHOW_DETAILS:
                                  onDetailsButtonClicked(call, v);
                                  break;

                              default:

                                  break;
                          }
                      }
                  });

            quickAction.show(v);
        }
        else
        {
            Log.e("ScsCommander", "onSipCallMoreClicked: no active call for " + tmpCall.getHandle() + "; " + tmpCall.getType());
        }
    }

    @Override
    public void onKeypadButtonClicked(ActiveCallData call, View v)
    {
        // Acts as a toggle: a second press closes the open dialpad. setDismissOnClick(false) keeps
        // the popup open while several digits are pressed.
        if (null == mDialPadPopupCurrentlyShowing)
        {
            final QuickAction quickAction = new QuickAction(this, QuickAction.Style.MODERN_DARK);
            quickAction.setDismissOnClick(false);
            quickAction.setOnDismissListener(new PopupWindow.OnDismissListener()
            {

                @Override
                public void onDismiss()
                {
                    mDialPadPopupCurrentlyShowing = null;
                }
            });
            View dialpad = quickAction.addCustomViewItem(R.layout.dialpad_popup, null);
            final DialPadView dialpadView = (DialPadView) dialpad.findViewById(R.id.dialpad);
            // The listener captures this call, so digits reach it even after the pager shows
            // another one.
            dialpadView.setDialPadButtonClickListener(new ActiveCallDialpadListener(call));
            
            // Pop up the quickaction view
            quickAction.show(v);
            mDialPadPopupCurrentlyShowing = quickAction;
        }
        else
        {
            // Cleared here too, so the next press opens a fresh popup even if the dismiss listener
            // has not run yet.
            mDialPadPopupCurrentlyShowing.dismiss();
            mDialPadPopupCurrentlyShowing = null;
        }
    }
    
  @Override
  public void onDetailsButtonClicked(ActiveCallData call, final View v)
  {
	  // Same toggle pattern as the dialpad. The fields are filled right after showing, then
	  // refreshed on each timer tick using whichever call is visible at that moment.
	  Log.d("ScsCommander", "onDetailsButtonClicked : " + call.getHandle());
	  
	  if (mDetailsPopupCurrentlyShowing == null) 
	  {
		  QuickAction quickAction = new QuickAction(this, QuickAction.Style.MODERN_DARK);
		  quickAction.setDismissOnClick(false);
		  quickAction.setOnDismissListener(new PopupWindow.OnDismissListener()
		  {
			  @Override
			  public void onDismiss()
			  {
				  mDetailsPopupCurrentlyShowing = null;
			  }
		  });

		  // Kept so updateCallDetailsInfo can find the text views again on each refresh.
		  mDetailsView = quickAction.addCustomViewItem(R.layout.media_details_popup, null);

		  // Pop up the quickaction view
		  quickAction.show(v);
		  mDetailsPopupCurrentlyShowing = quickAction;
		  updateCallDetailsInfo(call);
	  }
	  else 
	  {
		  mDetailsPopupCurrentlyShowing.dismiss();
		  mDetailsPopupCurrentlyShowing = null;
	  }
  }

  private void updateCallDetailsInfo(ActiveCallData call)
  {
	  // Does nothing unless the details popup and its view exist. The encryption name is added to
	  // codec and packetization only in debug builds. Paired values are shown as a/b, for example
	  // packets and bytes received as 150/24000. Any exception, including a null manager or
	  // details, is logged and leaves the fields unchanged.
	  if ((call != null) && (mDetailsPopupCurrentlyShowing != null) && (mDetailsView != null))
	  {
		  try
		  {
			  VoipAudioDetails vad = mVoipMgr.getAudioDetails(call);

			  TextView codecPtimeValue = (TextView)mDetailsView.findViewById(R.id.media_codec_ptime_value);
			  if (mApp.isDebugBuild())
			  {
				  codecPtimeValue.setText(vad.getCodec() + "/" + vad.getPacketizationMs() + "/" + vad.getEncryption().name());
			  }
			  else
			  {
				  codecPtimeValue.setText(vad.getCodec() + "/" + vad.getPacketizationMs());  
			  }

			  TextView rfc2833Value = (TextView)mDetailsView.findViewById(R.id.media_rfc2833_value);
			  rfc2833Value.setText(Integer.toString(vad.getRFC2833PayloadType()));

			  TextView ipPortLocalValue = (TextView)mDetailsView.findViewById(R.id.media_local_value);
			  ipPortLocalValue.setText(vad.getLocalIPAddress() + ":" + vad.getLocalPort());

			  TextView ipPortRemoteValue = (TextView)mDetailsView.findViewById(R.id.media_remote_value);
			  ipPortRemoteValue.setText(vad.getRemoteIPAddress() + ":" + vad.getRemotePort());

			  TextView rstatsValue = (TextView)mDetailsView.findViewById(R.id.media_rx_stats_value);
			  rstatsValue.setText(vad.getPacketsReceived() + "/" + vad.getBytesReceived());

			  TextView tstatsValue = (TextView)mDetailsView.findViewById(R.id.media_tx_stats_value);
			  tstatsValue.setText(vad.getPacketsTransmitted() + "/" + vad.getBytesTransmitted());

			  TextView jitterValue = (TextView)mDetailsView.findViewById(R.id.media_jitter_value);
			  jitterValue.setText(vad.getAverageJitterLocalMs() + "/" + vad.getAverageJitterRemoteMs());

			  TextView droppedValue = (TextView)mDetailsView.findViewById(R.id.media_loss_value);
			  droppedValue.setText(vad.getFractionLostLocal() + "/" + vad.getFractionLostRemote());

			  TextView rttValue = (TextView)mDetailsView.findViewById(R.id.media_rtt_value);
			  rttValue.setText(Integer.toString(vad.getRoundTripTimeMs()));
		  }
		  catch(Exception e)
		  {
			  Log.e("ScsCommander", "updateCallDetailsinfo: exception " + e.getMessage(), e);
		  }
	  }
  }
  
  @Override
  public void onCallRecordButtonClicked(ActiveCallData call, View v)
  {
      // For SIP calls recording goes through ExternalCallManager using the SIP call's external id.
      // Cases in order: a pending request is cancelled; a recorded call is stopped; a call that
      // supports recording is started; otherwise the request is queued until call data reports
      // support or a 6 s timeout. Other call types toggle by their own handle.
      Log.d("ScsCommander", "onCallRecordButtonButtonClicked: " + call.getHandle());

      if (call.getType() == CallType.SIP_CALL)
      {
          ScsResult result = ScsResult.SCS_INTERNAL_ERROR;
          ActiveSipCallData sipCall = (ActiveSipCallData)call;
          if (sipCall != null)
          {
              // Checked first so a second press on a waiting request cancels it instead of queuing
              // another.
              if (isCallRecordingPending(sipCall))
              {
                  removePendingCallRecording(sipCall);
                  result = ScsResult.SCS_OK;
              }
              else
              {
                  if (sipCall.isCallBeingRecorded())
                  {
                      result = mExternalCallMgr.stopCallRecording(
                              sipCall.getExternalCallId(), mResultListener,
                              getNextHandle());
                  }
                  else
                  {
                      // Without support yet, addPendingCallRecording waits;
                      // handleCallInfoUpdateEvent starts the recording once an update reports
                      // support.
                      if (sipCall.isCallRecordingSupported())
                      {
                          result = mExternalCallMgr.startCallRecording(
                                  sipCall.getExternalCallId(), mResultListener,
                                  getNextHandle());
                      }
                      else
                      {
                          // re-check when call info updated, if not, timeout
                          addPendingCallRecording(sipCall);
                          result = ScsResult.SCS_OK;
                      }
                  }
              }
          }

          // Pending and cancelled cases count as success, so no failure appears for them.
          if (result != ScsResult.SCS_OK)
          {
              showFeedback(R.string.operation_failed);
          }

      }
      else if (call.getType() == CallType.EXTERNAL_CALL)
      {
          // External calls are addressed by their own handle, which is their external call id.
          ScsResult result;

          if (call.isCallBeingRecorded())
          {
              result = mExternalCallMgr.stopCallRecording(call.getHandle(), mResultListener, getNextHandle());
          }
          else
          {
              result = mExternalCallMgr.startCallRecording(call.getHandle(), mResultListener, getNextHandle());
          }

          if (result != ScsResult.SCS_OK)
          {
              showFeedback(R.string.operation_failed);
          }
      }
      else
      {
          ScsResult result;

          if (call.isCallBeingRecorded())
          {
              result = mExternalCallMgr.stopCallRecording(call.getHandle(), mResultListener, getNextHandle());
          }
          else
          {
              result = mExternalCallMgr.startCallRecording(call.getHandle(), mResultListener, getNextHandle());
          }

          if (result != ScsResult.SCS_OK)
          {
              showFeedback(R.string.operation_failed);
          }
      }
  }

  @Override
  public void onEndButtonClicked(ActiveCallData call, View v)
  {
      // SIP calls end through VoipManager with local clearing; external calls are disconnected
      // through ExternalCallManager and report back via onDisconnectCallResult. Either way the
      // page goes away only when the ending broadcast arrives.
      Log.d("ScsCommander", "onEndButtonButtonClicked: " + call.getHandle());

      if (call.getType() == CallType.SIP_CALL)
      {
          VoipManager  voipMgr = mVoipMgr;
          if (voipMgr != null)
          {
              voipMgr.endCall(call.getHandle(), VoipCallError.LOCAL_CLEARING);
          }
          else
          {
              Log.e("ScsCommander", "onEndButtonButtonClicked: null voip manager");
          }
      }
      else if (call.getType() == CallType.EXTERNAL_CALL)
      {
          ScsResult r = mExternalCallMgr.disconnectCall(call.getHandle(), mResultListener, getNextHandle());
          if (r != ScsResult.SCS_OK)
          {
              showFeedback(R.string.operation_failed);
          }
      }
      else
      {
          Log.e("ScsCommander", "onEndButtonButtonClicked: unknown type: " + call.getType());
      }
  }

  @Override
  public void onTransferButtonClicked(ActiveCallData tmpCall, View v)
  {
      final ActiveCallData call = tmpCall;
      // A consult leg completes the consultative transfer at once. Any other call opens
      // CallTransferPopupDialog with its facility ordinal, SIP flag and handle, and the answer
      // comes back in onActivityResult under TRANSFER_TARGET_POPUP_ACTIVITY.
      Log.d("ScsCommander", "onTransferButtonClicked: " + call.getHandle() + " type " + call.getType().name());

      // If given consult call, complete transfer, no number provided
      if (call.isConsultCall())
      {
                Log.d("ScsCommander", "onTransferButtonClicked complete transfer: " + call.getHandle() + " type " + call.getType().name());
        // A null number with blind false passes true as transferCall's third argument, and
        // processTransfer shows the transferring message because the number is null.
        processTransfer(null, call.getHandle(), false);
      } 
      else 
      {
          Intent intent = new Intent(CallTransferPopupDialog.LAUNCH_INTENT);
          intent.putExtra("call_fac_ordinal", call.getOurCallFacility().ordinal()); 
          intent.putExtra("IS_SIP_CALL_EXTRA", call.getType() == CallType.SIP_CALL);
          intent.putExtra("CALL_HANDLE_EXTRA", call.getHandle());
          startActivityForResult(intent, TRANSFER_TARGET_POPUP_ACTIVITY);
      }
  }

  @Override
  public void onCallButtonClicked(String number)
  {
      // With a number, it goes to the front of the redial list and is dialled after dial-plan
      // cleanup. With an empty one the button acts as redial: the last number is put into the dial
      // page without calling, and only when no list is stored does the empty-number message
      // appear.
      Log.d("ScsCommander", "onCallButtonClicked: " + number);

      if (number != null && number.length() > 0)
      {
          addNumberToRedialList(number);
          makeCall(DialplanHelper.makePhoneNumberDialable(number), new ScsCallContext(ScsCallContext.CallOrigination.ActiveCallScreenDialpad));
      }
      else
      {
          String lastNumber = getLastNumberRedialed();
          if (lastNumber != null)
          {
              mActiveCallPagerAdapter.seedDialpadNumberString(lastNumber);
              mActiveCallPagerAdapter.notifyDataSetChanged();
          }
          else
          {
              showFeedback(R.string.phone_number_cannot_be_empty);
          }
      }
  }

  public void onActiveCallDialpadButtonClicked(String number, ActiveCallData call)
  {
      // Only SIP calls receive DTMF; for any other call the digit is only logged.
      Log.d("ScsCommander", "onActiveCallDialpadButtonClicked call " + call.getHandle() + " char " + number);

      if (call != null && call.getType().equals(CallType.SIP_CALL))
      {
          VoipManager  voipMgr = mVoipMgr;
          if (voipMgr != null)
          {
              voipMgr.sendDtmf(call.getHandle(), number);
          }
          else
          {
              Log.e("ScsCommander", "onActiveCallDialpadButtonClicked: null voip manager");
          }
      }
      else
      {
          Log.w("ScsCommander", "onActiveCallDialpadButtonClicked not a SIP call");
      }
    }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
      // Volume keys set the call stream volume here instead of the default handling. delta starts
      // at -1 for down and becomes 1 for up, which then falls through into the shared branch.
      // Without an audio manager false is returned and the event is not consumed.
      int delta = -1;
      
      switch (keyCode)
      {
          case KeyEvent.KEYCODE_VOLUME_UP:
              delta = 1;
              // fall through
          case KeyEvent.KEYCODE_VOLUME_DOWN:
              Log.d("ScsCommander", "onKeyDown adjust call volume direction " + delta);
              if (null != mVoipAudioMgr)
              {
                  mVoipAudioMgr.adjustStreamVolume(delta, 7);
                  return true;
              }
              else
              {
                  return false;
              }
          default:
      }
      
      // Every other key gets the activity's normal handling.
      return super.onKeyDown(keyCode, event);
  }
  
  private void configureAudioSettings()
  {
      // setVolumeControlStream makes the hardware volume keys act on the in-call stream while this
      // activity is in front; called on each resume.
      if (null != mVoipAudioMgr)
      {
          int stream = mVoipAudioMgr.getInCallStreamType();
          Log.d("ScsCommander", "configureAudioSettings stream: "+stream);
          setVolumeControlStream(stream);
      }
  }

    /**
     * Transfers the call {@code callHandle} to {@code number}.
     * 
     * @param number
     * @param callHandle
     * @param is_blind_transfer
     *            true, if a blind transfer should be done, false otherwise
     */
    private void processTransfer(String number, String callHandle,
            boolean is_blind_transfer)
    {
        // Acts only when VoipManager knows the handle. transferCall receives the inverse of
        // is_blind_transfer as its third argument. A message appears here only for a blind
        // transfer or a consult completion with a null number; an attended transfer with a number
        // shows nothing here.
        Log.d("ScsCommander", "processTransfer call " + callHandle + " to "
                + number);

        VoipManager voipMgr = mVoipMgr;
        if (voipMgr != null)
        {
            SipCallData callData = mVoipMgr.getSipCallData(callHandle);
            if (callData != null)
            {
                mVoipMgr.transferCall(callHandle, number, !is_blind_transfer);

                // display messages...
                if (is_blind_transfer || (number == null))
                {
                    showFeedback(R.string.transfering_call);
                }

            } else
            {
                Log.e("ScsCommander", "processTransfer call not found "
                        + callHandle);
            }
        } 
        else
        {
            Log.e("ScsCommander", "processTransfer: null voip manager");
        }
    }

  /**
   * Both assigned in onCreate and possibly null for the life of the activity.
   */
  private VoipManager mVoipMgr;
  private VoipAudioManager mVoipAudioMgr;

  /**
   * Forwards each registered broadcast to onReceiveBroadcastIntent; registered without a Handler,
   * so list and view changes run on the main thread.
   */
  private BroadcastReceiver mReceiver = new BroadcastReceiver()
  {
      @Override
      public void onReceive(Context context, Intent intent)
      {
          onReceiveBroadcastIntent(intent);
      }
  };

  private void onReceiveBroadcastIntent(Intent intent)
  {
      // SIP events carry sip_call_handle and external call events an ExternalCallData parcelable
      // under EXTERNAL_CALL_EXTRA. New and ended SIP calls also recheck keyguard controls; mute,
      // hold, resume and transfer failure events only redraw when the call is on screen.
      String action = intent.getAction();
      Log.d("ScsCommander", "onReceiveBroadcastIntent: " + action);
      
      if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.NEW_ESTABLISHED_CALL_INTENT"))
      {
          String handle = intent.getStringExtra("sip_call_handle");
          handleNewActiveSipCall(handle);
          handleKeyguardControls();
      }
      else if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.NEW_OUTGOING_CALL_INTENT"))
      {
          String handle = intent.getStringExtra("sip_call_handle");
          handleNewActiveSipCall(handle);
          handleKeyguardControls();
      }
      else if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_INFO_UPDATED_INTENT"))
      {
          String handle = intent.getStringExtra("sip_call_handle");
          handleCallInfoUpdateEvent(handle);
      }
      else if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT"))
      {
          String handle = intent.getStringExtra("sip_call_handle");
          VoipCallError.VoipCallErrorEnum error = (VoipCallError.VoipCallErrorEnum) intent
                  .getSerializableExtra("sip_call_error");
          handleSipCallEnded(handle, error);
          handleKeyguardControls();
      }
      else if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDING_INTENT"))
      {
          String handle = intent.getStringExtra("sip_call_handle");
          VoipCallError.VoipCallErrorEnum error = (VoipCallError.VoipCallErrorEnum) intent
                  .getSerializableExtra("sip_call_error");
          handleSipCallEnded(handle, error);
          handleKeyguardControls();
      }
      else if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_MUTED_INTENT"))
      {
          String handle = intent.getStringExtra("sip_call_handle");
          handleSipCallEvent(handle);
      }
      else if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_UNMUTED_INTENT"))
      {
          String handle = intent.getStringExtra("sip_call_handle");
          handleSipCallEvent(handle);
      }
      else if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_HOLD_FAILED_INTENT"))
      {
          String handle = intent.getStringExtra("sip_call_handle");
          handleSipCallEvent(handle);
      }
      else if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_RESUMEFAILED_INTENT"))
      {
          String handle = intent.getStringExtra("sip_call_handle");
          handleSipCallEvent(handle);
      }
      else if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_TRANSFER_FAILED_INTENT"))
      {
          String handle = intent.getStringExtra("sip_call_handle");
          handleSipCallEvent(handle);
      }
      else if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_HELD_LOCALLY_INTENT"))
      {
          String handle = intent.getStringExtra("sip_call_handle");
          handleSipCallEvent(handle);
      }
      else if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_RESUMED_LOCALLY_INTENT"))
      {
          String handle = intent.getStringExtra("sip_call_handle");
          handleSipCallEvent(handle);
      }
      else if (intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipAudioManager.TRANSDUCER_CHANGED"))
      {
          // The transducer shown on the pages is redrawn after any output change, including ones
          // started elsewhere.
          mActiveCallPagerAdapter.notifyDataSetChanged();
      }
      else if (intent.getAction().equals("com.jaltatia.ScsCommander.ExternalCallManager.EXTERNAL_CALL_ESTABLISHED"))
      {
          ExternalCallData data = intent.getParcelableExtra("EXTERNAL_CALL_EXTRA");
          handleNewActiveExternalCall(data);
      }        
      else if (intent.getAction().equals("com.jaltatia.ScsCommander.ExternalCallManager.EXTERNAL_CALL_MANAGER_EXTERNAL_CALL_UPDATED"))
      {
          ExternalCallData data = intent.getParcelableExtra("EXTERNAL_CALL_EXTRA");
          handleActiveExternalCallUpdated(data);
      }        
      else if (intent.getAction().equals("com.jaltatia.ScsCommander.ExternalCallManager.EXTERNAL_CALL_DISCONNECTED"))
      {
          ExternalCallData data = intent.getParcelableExtra("EXTERNAL_CALL_EXTRA");
          handleExternalCallEnded(data);
      }
      else if (intent.getAction().equals("com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_CONNECTED"))
      {
          // The flag feeds the next transducer popup, and the redraw lets pages reflect the new
          // headset state.
          mbBluetoothHeadsetConnected = true;
          mActiveCallPagerAdapter.notifyDataSetChanged();
      }
      else if (intent.getAction().equals("com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_DISCONNECTED"))
      {
          mbBluetoothHeadsetConnected = false;
          mActiveCallPagerAdapter.notifyDataSetChanged();
      }
      else if (intent.getAction().equals("com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_AUDIO_RENDERING_ACTIVE"))
      {
          // audio rendering changes need no screen update
      }
      else if (intent.getAction().equals("com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_AUDIO_RENDERING_STOPPED"))
      {
          // audio rendering changes need no screen update
      }
      else if (intent.getAction().equals("com.jaltatia.ScsCommander.TelephonyStateMonitor.CALL_STATE_CHANGED"))
      {
          // Missing state extras count as idle, as in onCreate.
          int state = intent.getIntExtra("state", TelephonyManager.CALL_STATE_IDLE);
          mActiveCallPagerAdapter.setTelState(state);
          mActiveCallPagerAdapter.notifyDataSetChanged();
      }
      else if (intent.getAction().equals(INTENT_SHOW_DIALPAD))
      {
          String number = intent.getStringExtra("dialed_number");
          mActiveCallPagerAdapter.seedDialpadNumberString(number);
          // The dial page is the last one, at index getNumberOfPages() - 1.
          setVisibleActiveCall(mActiveCallPagerAdapter.getNumberOfPages() - 1, true);
          mActiveCallPagerAdapter.notifyDataSetChanged();
      }
  }

    private void handleNewActiveSipCall(String callHandle)
    {
        // Adds the call unless VoipManager reports it dying. Incoming calls that are already
        // active and consult legs also get their page brought into view; other new calls are added
        // without moving the pager.
        Log.d("ScsCommander", "handleNewActiveSipCall call " + callHandle);

        SipCallData callData;
        VoipManager voipMgr = mVoipMgr;
        if (voipMgr != null)
        {
            callData = voipMgr.getSipCallData(callHandle);
            if (callData != null)
            {
                if (! mVoipMgr.isCallDying(callHandle))
                {
                    handleNewActiveCall(new ActiveSipCallData(callData));
                    if (   (callData.isActive() && callData.isIncoming()) 
                        || (callData.isConsultCall()))
                    {
                        // Lookup here matches the handle only, not the call type.
                        setVisibleActiveCall(callData.getHandle(), true);
                    }
                }
                else
                {
                    Log.w("ScsCommander", "handleNewActiveCall call not active: " + callHandle);
                }
            } else
            {
                Log.w("ScsCommander", "handleNewActiveCall call not found: " + callHandle);
            }
        }
        else
        {
            Log.e("ScsCommander", "handleNewActiveCall: null voip manager");
        }
    }

  private void handleCallInfoUpdateEvent(String callHandle)
  {
      // Builds fresh ActiveSipCallData from VoipManager and replaces the listed entry. If the
      // update now reports recording support for a call with a pending request, that request is
      // removed first, so onCallRecordButtonClicked takes the start branch instead of cancelling.
      Log.d("ScsCommander", "handleCallInfoUpdateEvent call " + callHandle);
      
      SipCallData call;
      VoipManager  voipMgr = mVoipMgr;
      if (voipMgr != null)
      {
          call = mVoipMgr.getSipCallData(callHandle);
          if (call != null)
          {
              ActiveSipCallData activeSipCall = new ActiveSipCallData(call);
              if (    (activeSipCall.isCallRecordingSupported())
                  && (! activeSipCall.isCallBeingRecorded())
                  && (isCallRecordingPending(activeSipCall)))
              {
                  removePendingCallRecording(activeSipCall);
                  // A null view is fine here because onCallRecordButtonClicked reads only the
                  // call.
                  onCallRecordButtonClicked(activeSipCall, null);
              }
              
              handleUpdateActiveCall(activeSipCall);
          } 
          else
          {
              Log.w("ScsCommander", "handleCallInfoUpdateEvent call not found: " + callHandle);
          }
      }
      else
      {
          Log.e("ScsCommander", "handleCallInfoUpdateEvent: null voip manager");
      }
  }

	private void handleUpdateActiveCall(ActiveCallData call)
	{
		// Replaces the matching entry in place and re-sorts by start time. Matching uses
		// ActiveCallData.equals, so old and new objects for one call must compare equal for the
		// update to land.
		Log.d("ScsCommander", "handleUpdateActiveCall: " + call);
		if (mActiveCallList.contains(call))
		{
			int callIndex = mActiveCallList.indexOf(call);
			mActiveCallList.set(callIndex, call);
			sortList(mActiveCallList);
			// update the action bar caption
			updateActiveCallSelectorCaption();
		} else
		{
			// A call that is not listed is logged, and the pages are still redrawn.
			Log.e("ScsCommander", "handleUpdateActiveCall: call not in list");
		}
		mActiveCallPagerAdapter.notifyDataSetChanged();
	}

  private void handleSipCallEnded(String sipCallHandle, VoipCallError.VoipCallErrorEnum error)
  {
      // The error is only logged; removal is the same as for external calls.
      Log.d("ScsCommander", "handleSipCallEnded call " + sipCallHandle + " error " + error);
      handleCallEnded(sipCallHandle, CallType.SIP_CALL);
  }

  private void handleNewActiveExternalCall(ExternalCallData call)
  {
      // New external calls share the add path with SIP calls.
      Log.d("ScsCommander", "handleNewActiveExternalCall call " + call.getCallId());
      handleNewActiveCall(new ActiveExternalCallData(call));
  }
  
  private void handleActiveExternalCallUpdated(ExternalCallData call)
  {
      // Updates share the add path, which replaces the entry when it is already listed.
      Log.d("ScsCommander", "handleActiveExternalCallUpdated call " + call.getCallId());
      handleNewActiveCall(new ActiveExternalCallData(call));
  }

  private void handleExternalCallEnded(ExternalCallData call)
  {
      // The external call id serves as the handle for lookup; the caption is refreshed again even
      // when the call was not found.
      Log.d("ScsCommander", "handleExternalCallEnded call " + call.getCallId());
      handleCallEnded(call.getCallId(), CallType.EXTERNAL_CALL);
      updateActiveCallSelectorCaption();
  }

  private void handleNewActiveCall(ActiveCallData call)
  {
      // New calls are appended, sorted, and counted into the indicator as calls + 1 for the dial
      // page; with two calls that is three pages. The timer starts with the first call. The page
      // shown does not change here.
      Log.d("ScsCommander", "handleNewActiveCall: " + call);
      if (! mActiveCallList.contains(call))
      {
          mActiveCallList.add(call);
          sortList(mActiveCallList);
          
          // update the page view
          mPageNumberView.setNumberOfPages(mActiveCallList.size()+1);

          updateActiveCallSelectorCaption();
          startCallTimerIfRequired();
      }
      else
      {
          Log.d("ScsCommander", "handleNewActiveCall: call already in list - update instead");
          // A duplicate is treated as an update so its data is refreshed rather than listed twice.
          handleUpdateActiveCall(call);
      }
      
      mActiveCallPagerAdapter.notifyDataSetChanged();
  }

  private void handleCallEnded(String callHandle, CallType callType)
  {
      // The focused handle is captured before removal, since removal shifts later calls down one
      // position. After removal, no calls left stops the timer; if the focused call ended, or one
      // call remains, the best remaining call is shown without animation; otherwise the pager
      // keeps its position.
      boolean smoothScroll = true;
      String focusedCallHandle = getVisibleActiveCallHandle();
      ActiveCallData call = getActiveCallByHandleAndType(callHandle, callType);
      if (call != null)
      {
          mActiveCallList.remove(call);
          // Also drops any pending recording for the call, which may withdraw the agent's pending
          // announcement.
          removePendingCallRecording(call);

          updateActiveCallSelectorCaption();  
          mActiveCallPagerAdapter.notifyDataSetChanged();

          // update the pager view
          mPageNumberView.setNumberOfPages(mActiveCallList.size()+1);

          if (getNumberOfActiveCalls() == 0)
          {
              stopCallTimerIfActive();            	
          }
          else if ((focusedCallHandle != null) && (focusedCallHandle.equals(callHandle)))
          {
              smoothScroll = false; 
              makeBestActiveCallVisible(smoothScroll);
          }
          else if (getNumberOfActiveCalls() == 1)
          {
              smoothScroll = false; 
              makeBestActiveCallVisible(smoothScroll);
          }
      } else
      {
          Log.e("ScsCommander", "handleCallEnded not found call: " + callHandle);
      }
  }
  
  private void handleSipCallEvent(String callHandle)
  {
      // These events do not change the list; only a redraw is needed, and an unknown handle is
      // just logged.
      Log.d("ScsCommander", "handleCallEvent call " + callHandle);

      boolean isCallInList = isCallInActiveList(callHandle, CallType.SIP_CALL);

      if (isCallInList)
      {
          Log.d("ScsCommander", "handleCallEvent found call " + callHandle);
          mActiveCallPagerAdapter.notifyDataSetChanged();
      }
      else
      {
          Log.e("ScsCommander", "handleCallEvent not found call: " + callHandle);
      }
  }
  
  /** ********************************************** DATA *******************************************************/

  private ActiveCallPagerAdapter mActiveCallPagerAdapter;
  /**
   * Sorted by call start time, oldest first. Pager page i shows entry i, and page size() is the
   * dial page.
   */
  private List<ActiveCallData> mActiveCallList = new ArrayList<ActiveCallData>();
  /**
   * Handles of SIP calls with a recording request waiting for recording support. As a Set, a
   * second request for the same call adds nothing and schedules no second timeout.
   */
  private Set<String> mCallsPendingRecording = new HashSet<String>();
  /**
   * Orders by the start time's compareTo, ascending. Collections.sort is stable, so calls with
   * equal start times keep their relative order.
   */
  private Comparator<ActiveCallData> mActiveCallSorter = new Comparator<ActiveCallData>()
  {
      @Override
      public int compare(ActiveCallData lhs, ActiveCallData rhs)
      {
          return lhs.getCallStartTime().compareTo(rhs.getCallStartTime());
      }
  };

  private void populateListWithActiveCalls(List<ActiveCallData> listToPopulate)
  {
      // SIP calls are added first, then external calls; each helper sorts, so the final order is
      // by start time.
      addVoipManagerCallsToList(listToPopulate);
      addExternalCallsToList(listToPopulate);
  }

  private void addExternalCallsToList(List<ActiveCallData> listToPopulate)
  {
      // Only calls the external manager reports as visible and established are listed.
      for (ExternalCallData call : mExternalCallMgr.getVisibleEstablishedCalls())
      {
          ActiveCallData newActiveCall = new ActiveExternalCallData(call);
          listToPopulate.add(newActiveCall);
          Log.d("ScsCommander", "addExternalCallsToList: adding established call: " + newActiveCall);
      }
      sortList(listToPopulate);
  }

  /**
   * Established SIP calls and outgoing early calls are listed; incoming calls that are not yet
   * established are not added here.
   */
  private void addVoipManagerCallsToList(List<ActiveCallData> listToPopulate)
  {
      VoipManager  voipMgr = mVoipMgr;
      if (voipMgr != null)
      {
          for (SipCallData call : voipMgr.getEstablishedCallList())
          {
              ActiveCallData newActiveCall = new ActiveSipCallData(call);
              listToPopulate.add(newActiveCall);
              Log.d("ScsCommander",
                      "addVoipManagerCallsToList: adding established call: "
                              + newActiveCall);
          }

          for (SipCallData call : voipMgr.getOutgoingEarlyCalls())
          {
              ActiveCallData newActiveCall = new ActiveSipCallData(call);
              listToPopulate.add(newActiveCall);
              Log.d("ScsCommander",
                      "addVoipManagerCallsToList: adding early call: "
                              + newActiveCall);
          }
          sortList(listToPopulate);
      }
      else
      {
          Log.e("ScsCommander", "addExternalCallsToList: null voip manager");
      }
  }

  private void sortList(List<ActiveCallData> listToSort)
  {
      // Sorts in place using mActiveCallSorter.
      Collections.sort(listToSort, mActiveCallSorter);
  }

  private ActiveCallData getActiveCallByHandleAndType(String handle, CallType ct)
  {
      // Linear search where handle and type must both match; the same handle string under the
      // other type is not returned.
      for (ActiveCallData call : mActiveCallList)
      {
          if (call.getHandle().equals(handle) && call.getType() == ct)
          {
              return call;
          }
      }

      return null;
  }

  private boolean isCallInActiveList(String handle, CallType type)
  {
      return getActiveCallByHandleAndType(handle, type) != null;
  }

  /**
   * Resolves a string resource and shows it through the application's feedback renderer for the
   * long duration.
   */
  private void showFeedback(int msgRes)
  {
      showFeedback(getString(msgRes));
  }

  private void showFeedback(String msg)
  {
      ScsUserFeedbackRenderer SUFR = ScsCommander.getInstance()
              .getScsUserFeedbackRenderer();
      SUFR.provideUserFeedback(msg,
              ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, msg);
  }
  
  private void updateActiveCallSelectorCaption()
  {
          // Three captions, keyed off the page indicator's index: the dial page when the index
          // equals the call count, a single-call text, or "x of y" with x counted from 1. Example:
          // three calls at index 1 gives 2 of 3; index 3 gives the dial text. With no calls, index
          // 0 gives the dial text.
          if (getCurrentlyVisiblePageIndex() == getNumberOfActiveCalls())
          {
              mActiveCallSelectorText.setText(getString(R.string.dial_a_new_call));
          }
          else if (getNumberOfActiveCalls() == 1)
          {
              mActiveCallSelectorText.setText(getString(R.string.one_active_call));
          }
          else
          {
              Log.d("ScsCommander","updateActiveCallSelectorCaption: "+getCurrentlyVisiblePageIndex());
              mActiveCallSelectorText.setText(getString(R.string.x_of_y_active_call,getCurrentlyVisiblePageIndex()+1,getNumberOfActiveCalls()));
          }
  }

  private int getCurrentlyVisiblePageIndex()
  {
      // Reads the page indicator rather than the ViewPager, so code that moves the pager updates
      // the indicator first, as setVisibleActiveCall does.
      return mPageNumberView.getCurrentPageIndex();
  }
  
  private int getNumberOfActiveCalls()
  {
      return mActiveCallList.size();
  }

  private void onActiveCallSelectorClicked(View view)
  {
      // Only shown when calls exist. Rows list each call's facility icon, far-end name and state,
      // then a final dial row; their tags are the ActiveCallData objects and TAG_DIALPAD_ID.
      if (getNumberOfActiveCalls() > 0)
      {
          final QuickAction quickAction = new QuickAction(this, QuickAction.Style.ICS_LIKE);
          for (ActiveCallData call : mActiveCallList)
          {
              View row = quickAction.addCustomViewItem(R.layout.action_item_icon_two_lines, call);
              ImageView icon = (ImageView) row.findViewById(R.id.icon);
              TextView text = (TextView) row.findViewById(R.id.text);
              TextView subtext = (TextView) row.findViewById(R.id.subtext);

              icon.setImageResource(CallFacilityIconSelector.getIcon(call.getOurCallFacility(), CallFacilityIconSelector.Style.LIGHT));
              text.setText(call.getFarEndDisplayName());
              subtext.setText(buildCallStateString(call));
          }
          
          View row = quickAction.addCustomViewItem(R.layout.action_item_icon_two_lines, TAG_DIALPAD_ID);
          ImageView icon = (ImageView) row.findViewById(R.id.icon);
          TextView text = (TextView) row.findViewById(R.id.text);
          TextView subtext = (TextView) row.findViewById(R.id.subtext);

          icon.setImageResource(R.drawable.call_menu_dial_new);
          text.setText(R.string.dial_a_new_call);
          subtext.setText("");

          quickAction.setOnActionItemClickListener(
          new QuickAction.OnActionItemClickListener()
          {
              @Override
              public void onItemClick(int pos, Object tag)
              {
                  onCallSelectorItemClicked(pos, tag);
              }
          });
          quickAction.show(view);
      }
  }

  private void onCallSelectorItemClicked(int pos, Object tag)
  {
      // The adapter maps a call to its page; -1 means the call is no longer shown and the click is
      // ignored.
      if (tag instanceof ActiveCallData)
      {
          ActiveCallData call = (ActiveCallData) tag;
          int pageIndex = mActiveCallPagerAdapter.getActiveCallPosition(call);
          if (pageIndex != -1)
          {
              setVisibleActiveCall(pageIndex, true);
          }
      }
      else
      {
          if (tag instanceof Integer)
          {
              if (((Integer)tag).intValue() == TAG_DIALPAD_ID)
              {
                  setVisibleActiveCall(mActiveCallPagerAdapter.getNumberOfPages() - 1, true);
              }
          }
          else
          {
              Log.e("ScsCommander", "onCallSelectorItemClicked: tag od wrong type: " + (tag == null ? "null" : tag.getClass().getName()));
          }
      }
  }

    private String buildCallStateString(ActiveCallData call)
    {
        // Builds "my facility - state". The state part is left out when the call gives -1 or an
        // empty string. Example: facility text F and state text S give "F - S"; with no state only
        // the facility text remains.
        ScsCallFacility.Facility ourCallFacility = call.getOurCallFacility();
        StringBuilder sb = new StringBuilder();

        String myCallFacilityStr = getString(R.string.my_call_facility,
                getString(ourCallFacility
                        .getLocalizedCapitalizedCallFacilityResourceId()));

        sb.append(myCallFacilityStr);

        int callStateResId = call.getCallStateAsStringResource();
        String callStateStr = null;
        if (callStateResId != -1)
        {
            callStateStr = getString(callStateResId);
        }

        if (callStateStr != null && callStateStr.length() > 0)
        {
            if (sb.length() > 0)
            {
                sb.append(" - ");
            }

            sb.append(callStateStr);
        }

        return sb.toString();
    }

    private void onTransducerItemClicked(TransducerType selected, ActiveCallData call)
    {
        // Needs both managers. Each known selection goes to changeTransducer with this screen as
        // the source, and the pages are redrawn; the TRANSDUCER_CHANGED broadcast redraws them
        // again later.
        if ((mVoipMgr != null) && (mVoipAudioMgr != null))
        {
            if (selected == TransducerType.TRANSDUCER_HANDSET) 
            {
                mVoipAudioMgr.changeTransducer(TransducerType.TRANSDUCER_HANDSET, AudioOperationSource.ACTIVE_CALL_SCREEN);
            }
            else if (selected == TransducerType.TRANSDUCER_SPEAKER) 
            {
                mVoipAudioMgr.changeTransducer(TransducerType.TRANSDUCER_SPEAKER, AudioOperationSource.ACTIVE_CALL_SCREEN);    		
            }
            else if (selected == TransducerType.TRANSDUCER_BLUETOOTH)
            {
            	mVoipAudioMgr.changeTransducer(TransducerType.TRANSDUCER_BLUETOOTH, AudioOperationSource.ACTIVE_CALL_SCREEN);
            }
            else
            {
            	Log.e("ScsCommander", "onTransducerItemClicked: invalid transducer " + selected);
            }
            mActiveCallPagerAdapter.notifyDataSetChanged();
        }
    }

  private void populateCustomPopupRow(View row, int iconRes,
          int titleTextRes, int subtextTextRes)
  {
      String title = null;
      if (titleTextRes != -1)
      {
          title = getString(titleTextRes);
      }

      String subtext = null;
      if (subtextTextRes != -1)
      {
          subtext = getString(subtextTextRes);
      }

      populateCustomPopupRow(row, iconRes, title, subtext);
  }

  private void populateCustomPopupRow(View row, int iconRes,
          String title, String subtext)
  {
      // A null title or subtext hides its view with GONE, so it takes no space in the row.
      ImageView icon = (ImageView) row.findViewById(R.id.icon);
      TextView text = (TextView) row.findViewById(R.id.text);
      TextView sub = (TextView) row.findViewById(R.id.subtext);

      if (iconRes != -1)
      {
          icon.setImageResource(iconRes);
      }
      else
      {
          icon.setVisibility(View.GONE);
      }

      if (title != null)
      {
          text.setText(title);
      }
      else
      {
          text.setVisibility(View.GONE);
      }

      if (subtext != null)
      {
          sub.setText(subtext);
      }
      else
      {
          sub.setVisibility(View.GONE);
      }
  }

  private void dismissDialpadPopupIfVisible()
  {
      // Does nothing when no dialpad is open; called on resume, pause and destroy.
      if (mDialPadPopupCurrentlyShowing != null)
      {
          mDialPadPopupCurrentlyShowing.dismiss();
          mDialPadPopupCurrentlyShowing = null;
      }
  }
  
  private void dismissDetailsPopupIfVisible()
  {
      // Also drops mDetailsView so updateCallDetailsInfo stops writing to a closed view.
      if (mDetailsPopupCurrentlyShowing != null) 
      {
    	  mDetailsPopupCurrentlyShowing.dismiss(); 
    	  mDetailsPopupCurrentlyShowing = null;
    	  mDetailsView = null;
      }
  }

  private void onCallTimerTick()
  {
      // Runs on the UI thread each second. The details popup is filled for the call visible now,
      // which may differ from the call it was opened for.
      if (null != mActiveCallPagerAdapter) 
      {
          mActiveCallPagerAdapter.updateCurrentlyVisibleCallStateTextField();
      }

      if (mDetailsPopupCurrentlyShowing != null)
      {
    	  updateCallDetailsInfo(getVisibleActiveCall());
      }
  }

  private void startCallTimerIfRequired()
  {
      // Starts only when no timer exists and at least one call is listed. It ticks once straight
      // away, then the scheduled task runs with delay 0 every ONE_SECOND (1000 ms); the task runs
      // on the timer's own thread, so each tick is posted to the UI thread.
      if (mCallTimer == null)
      {
          if (getNumberOfActiveCalls() > 0)
          {
              Log.d("ScsCommander", "startCallTimerIfRequired: Activating timer");
              mCallTimer = new Timer("CallTimer");
              onCallTimerTick();
              mCallTimer.scheduleAtFixedRate(new TimerTask()
              {
                  @Override
                  public void run()
                  {
                      runOnUiThread(new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              onCallTimerTick();
                          }
                      });
                  }
              }, 0, ONE_SECOND);
          }
      }
  }

  private boolean isCallTimerActive()
  {
      return mCallTimer != null;
  }

  private void stopCallTimerIfActive()
  {
      // cancel stops future runs, though a tick already posted to the UI thread can still run
      // once. A cancelled Timer cannot schedule again, so the field is nulled and
      // startCallTimerIfRequired creates a new one.
      if (isCallTimerActive())
      {
          Log.d("ScsCommander", "stopCallTimerIfActive: Cancelling timer");
          mCallTimer.cancel();
          mCallTimer.purge();
          mCallTimer = null;
      }
  }
  
  private void setVisibleActiveCall(String newActiveCallHandle, boolean smoothScroll)
  {
      // The list index equals the page index, so the first entry whose handle matches gives the
      // page. Unknown handles are logged and the page stays where it is.
      int pos = 0;
      for (ActiveCallData call : mActiveCallList)
      {
          if (call.getHandle().equals(newActiveCallHandle))
          {
              setVisibleActiveCall(pos, smoothScroll);
              return;
          }
          pos++;
      }
      Log.e("ScsCommander", "setVisibleActiveCall: could not find "
              + newActiveCallHandle);
  }

  private void setVisibleActiveCall(int pos, boolean smoothScroll)
  {
      // Moves the pager, the page indicator and the adapter's visible index together, then
      // redraws. Exceptions are logged rather than thrown.
      try
      {
          mActiveCallViewPager.setCurrentItem(pos, smoothScroll);
          mPageNumberView.setCurrentPageIndex(pos);
          mActiveCallPagerAdapter.setVisiblePageIndex(pos);
          mActiveCallPagerAdapter.notifyDataSetChanged();
      }
      catch (Exception e)
      {
          Log.e("ScsCommander", "setVisibleActiveCall: ", e);
      }
  }

  private void makeBestActiveCallVisible(boolean smoothScroll)
  {
      // nothing to show without calls
      if (mActiveCallList.size() == 0)
      {
          return;
      }
      else if (mActiveCallList.size() == 1)
      {
          setVisibleActiveCall(0, smoothScroll);
      }
      // otherwise choose the best call to make visible
      else
      {
          // start at the end of the list ... most recent calls first...
          CallVisibilityPriority visibility = CallVisibilityPriority.LOWEST_PRIORITY;
          // Scans from newest to oldest and keeps the first call with a strictly higher priority,
          // so among equals the most recent wins. Example: [held SIP, external, unheld SIP, held
          // SIP] gives held at 3, external lower, unheld at 2 replaces it, held at 0 lower, so
          // index 2 is shown.
          int indexToShow = -1;

          for (int ii = mActiveCallList.size() - 1; ii >= 0; ii--)
          {
              ActiveCallData call = mActiveCallList.get(ii);
              CallVisibilityPriority evalCallVisibility = CallVisibilityPriority.LOWEST_PRIORITY;

              // SIP calls that are neither consult legs nor active count as ringing; every non-SIP
              // call counts as an established external call.
              if (call.getType() == CallType.SIP_CALL)
              {
                  if (call.isConsultCall())
                  {
                      evalCallVisibility = CallVisibilityPriority.CONSULT_CALL_LEG;
                  } else if (call.isActive())
                  {
                      if (!call.isHeld())
                      {
                          evalCallVisibility = CallVisibilityPriority.UNHELD_ESTABLISHED_SIP_CALL;
                      } else if (call.isActive())
                      {
                          evalCallVisibility = CallVisibilityPriority.HELD_ESTABLISHED_SIP_CALL;
                      }
                  } else
                  {
                      evalCallVisibility = CallVisibilityPriority.RINGING_SIP_CALL;
                  }
              } else
              {
                  evalCallVisibility = CallVisibilityPriority.ESTABLISHED_EXTERNAL_CALL;
              }

              if (evalCallVisibility.getPriorityValue() > visibility
                      .getPriorityValue())
              {
                  visibility = evalCallVisibility;
                  indexToShow = ii;
              }
          }

          if (indexToShow != -1)
          {
              setVisibleActiveCall(indexToShow, smoothScroll);
          }
          else
          {
              Log.e("ScsCommander", "makeBestActiveCallVisible: could not find a best call - keep things where they are");
          }
      }
  }

  private ActiveCallData getVisibleActiveCall()
  {
      // The pager position doubles as the list index; the dial page sits at position size() and
      // gives null.
      int pos = mActiveCallViewPager.getCurrentItem();

      if (pos < mActiveCallList.size())
      {
          return mActiveCallList.get(pos);
      }

      return null;
  }

  private String getVisibleActiveCallHandle()
  {
      // Same mapping as getVisibleActiveCall, returning only the handle; null while the dial page
      // is shown.
      int pos = mActiveCallViewPager.getCurrentItem();

      if (pos < mActiveCallList.size())
      {
          return mActiveCallList.get(pos).getHandle();
      }

      return null;
  }

  @Override
  public TopBar.TopBarButtonDescriptor[] getActionButtons() {
	  // The top bar gets no action buttons from this screen; only getDesiredCommonActionBarButtons
	  // returns a non-zero value.
	  return null;
  }

  @Override
  public int getActionModePreferences() {
	  return 0;
  }

  @Override
  public int getDesiredCommonActionBarButtons() {
	  return 7;
  }

  @Override
  public int getNumberOfActionButtonsToShowAsIcons() {
	  return 0;
  }

  /**
   * Selection mode is never entered here, so these report nothing selected and ignore selection
   * clicks.
   */
  public int getNumberOfSelectionButtonsToShowAsIcons() {
	  return 0;
  }

  public TopBar.TopBarButtonDescriptor[] getSelectionButtons() {
	  return null;
  }

  public int getSelectionCount() {
	  return 0;
  }

  public int getSelectionModePreferences() {
	  return 0;
  }

  public boolean isInSelectionMode() {
	  return false;
  }

  /**
   * Top bar action and back clicks are ignored by this screen.
   */
  public void onActionButtonClicked(int buttonId, View v) {
  }

  public void onBackNavigationButtonClicked() {
  }

  public void onSelectionDoneClicked() {
  }
  
  public void onSelectionButtonClicked(int buttonId, View v) {
  }  
  
  private void addNumberToRedialList(String number)
  {
      // Keeps the list most recent first, free of duplicates and capped at
      // MAXIMUM_REDIAL_LIST_SIZE. Example: [B, A] and dialling A gives [A, B]; with 20 stored, a
      // new number makes 21 and the oldest is dropped. The pages are then redrawn from the saved
      // list.
      if (number != null && number.length() > 0)
      {
          Log.d("ScsCommander", "addNumberToRedialList: adding to redial list: " + number);
          
          ScsSharedPreferences prefs = ScsSharedPreferences.getInstance();
          LinkedList<String> currentRedialList = prefs.getStringList(ScsSharedPreferences.getRedialListKey(), new LinkedList<String>());
          currentRedialList.remove(number);
          currentRedialList.addFirst(number);
          while (currentRedialList.size() > MAXIMUM_REDIAL_LIST_SIZE)
          {
              currentRedialList.removeLast();
          }
          prefs.putStringList(ScsSharedPreferences.getRedialListKey(), currentRedialList);
          
          mActiveCallPagerAdapter.notifyDataSetChanged();
      }
  }
  
  private String getLastNumberRedialed()
  {
      // Returns the front entry, the most recent number dialled, or null when no list is stored.
      String lastNumber = null;

      ScsSharedPreferences prefs = ScsSharedPreferences.getInstance();
      LinkedList<String> currentRedialList = prefs.getStringList(ScsSharedPreferences.getRedialListKey(), null);
      if (currentRedialList != null)
      {
          lastNumber = currentRedialList.getFirst();
      }

      return lastNumber;
  }
  
  private boolean isActiveCallListStillCurrent()
  {
      // Builds a fresh list from the managers and compares membership only: equal size and every
      // fresh call contained in the current list by equals. Order and call state are not compared.
      ArrayList<ActiveCallData> currentList = new ArrayList<ActiveCallData>();
      populateListWithActiveCalls(currentList);
      if (mActiveCallList.size() == currentList.size())
      {
          for (ActiveCallData call : currentList)
          {
              if (! mActiveCallList.contains(call))
              {
                  return false;
              }
          }
      }
      else
      {
          return false;
      }
      
      return true;
  }

  private void addPendingCallRecording(final ActiveCallData activeCall)
  {
      // Set.add returns false for a handle already waiting, so a repeat neither announces to the
      // agent nor schedules another timeout. The announcement made here is withdrawn by
      // removePendingCallRecording once no handles remain.
      Log.d("ScsCommander", "addPendingCallRecording: " + activeCall.getHandle());
      
      if (mCallsPendingRecording.add(activeCall.getHandle()))
      {
          ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
          if (scsAgent != null)
          {
              scsAgent.announceUserActionResponsePending();
          }

          Timer timer = new Timer();
          // After six seconds, a request that is still pending is dropped and failure is shown. If
          // the recording was started or cancelled in the meantime, the handle is gone,
          // removePendingCallRecording returns false and nothing is shown. This task does its work
          // on the UI thread.
          timer.schedule(new TimerTask()
          {
              @Override
              public void run()
              {
                runOnUiThread(new Runnable()
                {
                  @Override
                  public void run()
                  {
                  if (mCallsPendingRecording != null)
                  {
                      Log.d("ScsCommander", "addPendingCallRecording: cleaning up " + activeCall.getHandle());
                      if (removePendingCallRecording(activeCall))
                      {
                          UiUtils.showOperationFailedFeedback();
                      }
                  }
                  }
                });
              }
          }, 6000);
      }
  }
  
  private boolean isCallRecordingPending(ActiveCallData call)
  {
      // Matches by handle only.
      return mCallsPendingRecording.contains(call.getHandle());
  }
  
  private boolean removePendingCallRecording(ActiveCallData call)
  {
      // Returns true only if the handle was waiting. The agent's pending announcement is withdrawn
      // only when the last waiting handle goes, so one call's timeout does not cancel it for
      // another.
      Log.d("ScsCommander", "removePendingCallRecording: " + call.getHandle());
      if (mCallsPendingRecording.remove(call.getHandle()))
      {
          if (mCallsPendingRecording.size() == 0)
          {
              ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
              if (scsAgent != null)
              {
                  scsAgent.announceNoUserActionResponsePending();
              }
          }
          
          return true;
      }
      else
      {
          return false;
      }
  }
  
  /**
   * Merging is done by dialling ADHOC_CONFERENCE with a conference origination; onMakeCallResult
   * then hides details that mention that number.
   */
  @Override
  public void onMergeButtonClicked(View v)
  {
      // make a call to ConfAdhoc from this screen...
      makeCall(ADHOC_CONFERENCE, new ScsCallContext(ScsCallContext.CallOrigination.ActiveCallScreenConference));
  }
  
  private void makeCall(String number, ScsCallContext context)
  {
      // Sends the request through the agent binder. A missing binder or an immediate non-OK result
      // shows failure at once; the later outcome arrives in onMakeCallResult under the same
      // handle.
      ScsCommander scs = ScsCommander.getInstance();
      ScsAgentService.LocalBinder scsAgent = scs.getScsAgent();
      if (scsAgent != null)
      {          
          Log.i("ScsCommander", "makeCall::processResult: calling: " + number);
          ScsResult result = scsAgent.makeCall(number, false, context, mResultListener, getNextHandle());
          if (result != ScsResult.SCS_OK)
          {
              showFeedback(R.string.operation_failed);
              Log.e("ScsCommander", "makeCall failed " + result);
          }
      }
      else
      {
          Log.e("ScsCommander", "makeCall: scsagent is null");
          showFeedback(R.string.operation_failed);
      }
  }

}
