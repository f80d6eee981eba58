/*
 * Transient popup shown after a call ends, reporting whether it ended normally or failed, who the
 * far end was and how long the call lasted. onCreate sets up a non-modal window and hands the
 * launch intent to handleLaunchIntent, which decides from the VoipCallErrorEnum extra whether to
 * show anything and fills the views. displayCallDurationInEndCallReport paints the contact and the
 * duration. The popup closes on a tap, on Back, on a touch outside the window, or when the
 * InsomniousTimer armed in onResume fires mUser's callback; onDestroy disarms that timer.
 */
package com.jaltatia.ScsCommander.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import com.jaltatia.ScsCommander.voip.VoipCallError;

public class EndOfCallReportScreen extends ApplicationKillableActivity
{
    // @formatter:off
    private static ScsLog Log = new ScsLog(EndOfCallReportScreen.class);
    
    // displays the end of call report for 5 sec
    private static final long END_OF_CALL_DISPLAY_PERIOD_MS = 5000L;

    public static final String SHOW_SCREEN = "com.jaltatia.ScsCommander.EndOfCallReportScreen.SHOW_SCREEN";

    /**
     * Drives the automatic dismissal; its expiry calls back into mUser.
     */
    private InsomniousTimer mTimer;
    
    private TextView mTitleView;
    private TextView mDisplayNameView;
    private TextView mExtension;
    private TextView mError;
    private ImageView mAvatarView;
    private TextView mDuration;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("ScsCommander", "onCreate: " + toString());

        // timer creation
        mTimer = new InsomniousTimer(mUser);

        super.onCreate(savedInstanceState);
        
        // Touches outside the window are passed on to whatever lies behind it instead of being
        // blocked.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // receive touch events that happen outside of this window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        getWindow().setBackgroundDrawableResource(R.drawable.null_image);
        // requestWindowFeature must come before setContentView, which is why the title is dropped
        // here and the content is set right after.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.end_of_call_screen);
        // show animation from bottom
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jaltatia.ScsCommander.IncomingCallManager.HIDE_INCOMING_CALL_SCREEN");
        
        mTitleView = (TextView) findViewById(R.id.title);
        mDisplayNameView = (TextView) findViewById(R.id.display_name);
        mExtension = (TextView) findViewById(R.id.extension);
        mError = (TextView) findViewById(R.id.error);
        mDuration = (TextView)findViewById(R.id.duration);
        
        mAvatarView = (ImageView) findViewById(R.id.avatar);

        // listen to click events for popup
        View rootView = findViewById(R.id.popup);
        // Any tap on the popup closes it before the timer runs out.
        rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                finish();
            }
        });
        
        // get the intent that started me
        Intent intent = getIntent();
        
        // handleLaunchIntent returns false when the error extra is missing or names a rejection,
        // and then nothing is displayed.
        if (!handleLaunchIntent(intent))
        {
            // call end event should not be shown
            Log.e("ScsCommander", "onCreate: call end event should not be shown - finishing: " + intent.toUri(0));
            finish();
            return;
        }
    } // onCreate

    
    @Override protected void onResume()
    {
        Log.d("ScsCommander", "onResume: " + toString());
        
        super.onResume();

        // start the 5 sec timer
        armTimer(END_OF_CALL_DISPLAY_PERIOD_MS);
    }


    @Override protected void onDestroy()
    {
        Log.d("ScsCommander", "onDestroy: " + toString());
        
        // don't allow timer to survive the activity
        disarmTimer();

        super.onDestroy();
    }


    @Override protected void onStart()
    {
        Log.d("ScsCommander", "onStart: " + toString());
        
        super.onStart();
    }


    @Override protected void onPause()
    {
        Log.d("ScsCommander", "onPause: " + toString());
        
        super.onPause();
    }


    @Override protected void onStop()
    {
        Log.d("ScsCommander", "onStop: " + toString());
        
        super.onStop();
    }

    
    /**
     * Back closes the popup just as a tap would.
     */
    @Override public void onBackPressed() 
    {
        finish();
    } 
    
    
    @Override public boolean onTouchEvent(MotionEvent evt)
    {
        Log.d("ScsCommander", "onTouchEvent: " + evt.getAction());
        
        // ACTION_OUTSIDE arrives only because FLAG_WATCH_OUTSIDE_TOUCH was set in onCreate; it
        // closes the popup and consumes the event.
        if (MotionEvent.ACTION_OUTSIDE == evt.getAction())
        {
            finish();
            return true;
        }

        return super.onTouchEvent(evt);
    }


    private void armTimer(long ms)
    {
        Log.d("ScsCommander", "Arming timer in ms: " + ms);
        
        // TODO: add some call information to make this intent unique?
        Intent timerIntent = new Intent("dummy");
        
        // The intent passed here is handed back to onTimerExpired, which only logs it before
        // closing.
        mTimer.armTimer(ms, timerIntent);
    }


    private void disarmTimer()
    {
        Log.d("ScsCommander", "Disarming timer");
        
        mTimer.disarmTimer();
    }


    private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser()
    {
        // Runs when the display period has elapsed and closes the popup.
        @Override public void onTimerExpired(Intent intent)
        {
            Log.d("ScsCommander", "onTimerExpired intent: " + intent);
            
            finish();
        }
    };
    
    
    private boolean handleLaunchIntent(Intent intent)
    {
        // sip_call_error holds a serialized VoipCallErrorEnum; without it the method returns
        // false, so onCreate finishes.
        VoipCallError.VoipCallErrorEnum voipError = (VoipCallError.VoipCallErrorEnum)intent.getSerializableExtra("sip_call_error");
        
        if (voipError == null)
        {
            Log.e("ScsCommander", "handleLaunchIntent ::: null error");
            return false;
        }
        else
        {
            Log.d("ScsCommander", "handleLaunchIntent ::: Sip call error - " + voipError);
        }
        
        switch (voipError)
        {
            // Rejections by either side, failed local rejects, temporary unavailability and
            // yielding to a cellular call get no report.
            case LOCALLY_REJECTED:
            case REJECTED:
            case LOCAL_REJECT_FAILED:
            case USER_TEMPORARILY_UNAVAILABLE:
            case LOCALLY_REJECTED_TO_YIELD_TO_CELL_CALL:
                // End of call report not to be shown
                Log.d("ScsCommander", "handleLaunchIntent ::: Don't show End of Call Report alert");
                return false;
            // A normal end shows the ended title, hides the error line and adds the duration.
            case LOCAL_CLEARING:
            case NO_ERROR:
                Log.d("ScsCommander", "handleLaunchIntent ::: LOCAL_CLEARING |  NO_ERROR case : show End of Call Report alert" +
                    " with call ended message");
                mTitleView.setText(R.string.call_ended);
                mError.setVisibility(View.GONE);
                // Display call duration in end call report dialog
                displayCallDurationInEndCallReport(intent);
                break;
            default:
                Log.d("ScsCommander", "handleLaunchIntent ::: Default case :  show End of Call Report alert with call" +
                    " failed message");
                // Any other value counts as a failure: the message comes from the enum's
                // description resource, or, when that reports -1 for none, the enum ordinal is
                // shown as a code, so an ordinal of 7 reads as code 7.
                int errorIntResource = voipError.getDescritpionStringResource();
                if (errorIntResource != -1)
                {
                    String errorMessage = getString(errorIntResource);
                    mError.setText(getString(R.string.error_string, errorMessage));
                }
                else
                {
                    String errorCode = Integer.toString(voipError.ordinal());
                    mError.setText(getString(R.string.error_code, errorCode));
                }
                mTitleView.setText(R.string.call_failed);
                // Display call duration in end call report dialog
                displayCallDurationInEndCallReport(intent);
                break;
        }
	    return true;
    } // handleLaunchIntent
    
    
    /**
     * Paints the far-end contact through the SipCallLifetimeTracker from the intent extras, then
     * shows the time since the call was answered. sip_call_duration holds the answer time in epoch
     * milliseconds, not a length: the length is the current clock minus that value.
     */
    private void displayCallDurationInEndCallReport(Intent intent)
    {
        Log.d("ScsCommander", "displayCallDurationInEndCallReport ");
        // find key params in the intent
        String sipCallHandle = intent.getStringExtra("sip_call_handle");
        long sipAnswerTime = intent.getLongExtra("sip_call_duration", -1);
        String sipNumber = intent.getStringExtra("sip_far_end_duration");
        String displayNameString = intent.getStringExtra("sip_far_end_display_name");
        boolean isMeetMeConference = intent.getBooleanExtra("sip_is_meet_me_conference_call", false);
        
        // paint the far end contact information on the call report
        ScsCommander scsCommander = ScsCommander.getInstance();
        scsCommander.getSipCallLifetimeTracker().paintSipContactInformation(sipNumber, mDisplayNameView, mExtension, mAvatarView, displayNameString,
                R.drawable.telephone_pole_active,
                isMeetMeConference);
        
        // format the call duration as h:mm:ss
        StringBuffer buf = new StringBuffer();
        // A missing extra gives -1, and both that and zero hide the duration.
        if (sipAnswerTime > 0)
        {
            long durationMS = System.currentTimeMillis() - sipAnswerTime;
            // An answer time at or after the current clock gives a non-positive difference and
            // also hides the duration.
            if (durationMS > 0)
            {
                long durationSec = durationMS/1000;
                // Hours are not wrapped, and minutes and seconds are padded to two digits: 3 723
                // 000 ms gives 3723 s, shown as 1:02:03.
                buf.append(String.format("%d:%02d:%02d", durationSec/3600, (durationSec%3600)/60, (durationSec%60)));
                mDuration.setText(getString(R.string.duration, buf.toString()));                    
                Log.d("ScsCommander", "displayCallDurationInEndCallReport ::: call answer time : " + buf.toString());
            }
            else
            {
                Log.d("ScsCommander", "displayCallDurationInEndCallReport ::: invalid answer time : " + sipAnswerTime +
                    " Don't show call duration in End of Call Report alert.");
                mDuration.setVisibility(View.GONE);
            }
        }
        else
        {
            mDuration.setVisibility(View.GONE);
            Log.d("ScsCommander", "displayCallDurationInEndCallReport ::: call answer time zero : Don't show call duration" +
                " in End of Call Report alert.");
        }
    } // displayCallDurationInEndCallReport
    
} // EndOfCallReportScreen
