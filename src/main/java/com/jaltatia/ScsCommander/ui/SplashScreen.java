/*
 * Acts as the launch screen: it applies any settings carried in a custom-scheme launch intent,
 * then polls on a timer until the application's agent exists, and only then takes the user through
 * the EULA prompt and the provisioning wizard before starting the tabbed frame and finishing
 * itself. onResume picks the first delay and arms the timer, and onPause disarms it. Each expiry
 * either re-arms at a slower pace or hands over to onReadyToLaunchActivity. Child activities
 * report back through onActivityResult, which resets mState and calls onReadyToLaunchActivity
 * again, so the prompts are re-checked in order until none is left to show. mState keeps onResume
 * from re-arming the timer while a child activity or the about view is up.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.LogTransmitter;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import com.jaltatia.ScsCommander.utils.ReferrerIntentParser;

/**
 * A view that contains a Splash screen image shown 
 * before the application tabbed frame screen.
 */
public class SplashScreen extends ApplicationKillableActivity
{
    private static ScsLog Log = new ScsLog(SplashScreen.class);
    
    //time out is set to 3 seconds
    public static final int DEFAULT_TIMEOUT_MILLISEC = 3000; 
    /**
     * Passed as the time_msec extra, this value turns the screen into a tap-to-close about view:
     * onResume arms no timer, and onTouchEvent finishes the activity on the first touch.
     */
    public static final int INFINITE_TIMEOUT_MILLISEC = -1;    

    /**
     * Display levels for setSplashScreenDisplayLevel; only SHOW_SPLASH_SCREEN_LEVEL selects the
     * splash image, and every other value selects the splash_screen_none image.
     */
    private static final int DO_NOT_SHOW_SPLASH_SCREEN_LEVEL = 0;
    private static final int SHOW_SPLASH_SCREEN_LEVEL = 1;
    /**
     * Action put on every timer intent; the timer callback ignores expiries that carry any other
     * action.
     */
    private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.ui.SplashScreen.TimerIntent";
    
    /**
     * Request code for the EULA prompt, matched in onActivityResult; the provisioning wizard uses
     * the literal 1, so the two must stay distinct.
     */
    private static final int SHOW_EULA = 10;
    
    /**
     * Tracks what the screen is waiting for. DISPLAYING_EULA and DISPLAYING_SETTINGS survive
     * onRestart, so onResume stays idle until the child activity's result arrives; the other
     * states are reset to IDLE on restart.
     */
    private enum ActivityState
    {
        IDLE, 
        DISPLAYING_ABOUT_DIALOG,
        WAITING_FOR_BIND,
        DISPLAYING_EULA,
        DISPLAYING_SETTINGS,
        MAIN_ACTIVITY_LAUNCHED       
    };

    private ScsCommander mApp;
    
    /**
     * Drives the polling delay: armed in onResume and handleTimerExpiry, disarmed in onPause and
     * at the start of each expiry.
     */
    private InsomniousTimer mTimer;
    private ActivityState mState = ActivityState.IDLE;

    /**
     * Delay before the first timer expiry: 0 once the splash has been shown, 3000 on the first
     * showing, or whatever the time_msec extra asks for.
     */
    private int mInitialSleepTimeMilli;
    /**
     * Intent that started this activity or was last delivered to it; onNewIntent replaces it so
     * the launch step reads the newest extras and data.
     */
    private Intent mCurrentIntent = null;
    /**
     * Set once the provisioning wizard has been started, so incomplete settings open the wizard at
     * most once per activity instance.
     */
    private boolean mSettingsAlreadyDisplayed = false;
    /**
     * Count of expiries seen while the agent was still missing; it sets the poll interval and the
     * one-second splash reveal in handleTimerExpiry.
     */
    private int mAttemptNumber = 0;

    //application init request code
    private int mApplicationInitRequestCode;
    
    //support for timed events
    private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser()
    {
        @Override
        public void onTimerExpired(Intent data)
        {
            String intentAction = data.getAction();
            // Expiries carrying any other action are dropped.
            if (TIMER_INTENT.equals(intentAction))
            {
                handleTimerExpiry();
            }            
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("ScsCommander", "onCreate instance: " + this.toString());
        super.onCreate(savedInstanceState);

        mApp = ScsCommander.getInstance();
        
        mState = ActivityState.IDLE;
        
        // Any Exception or Error thrown while building the view and title is printed and
        // swallowed, so the timer setup and intent handling below still run.
        try
        {
            // The splash_screen_none image is set first, so the splash does not appear before
            // onResume decides whether it should.
            setContentView(R.layout.splash_screen);
            setSplashScreenDisplayLevel(DO_NOT_SHOW_SPLASH_SCREEN_LEVEL);
            
            Context ctxt = getApplicationContext();
            // Fallback title text, used when the package lookup fails.
            String verName = getResources().getString(R.string.version_unavailable);
 
            try
            {
                verName = ctxt.getPackageManager().getPackageInfo(ctxt.getPackageName(), 128).versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e("ScsCommander", e.getMessage());
            }
            // The title reads as two spaces, the version label, a space and the version name.
            setTitle("  " + getResources().getString(R.string.version) + " " + verName);            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch( Error e )
        {
            e.printStackTrace();
        }
        //gets notifications from the timer after X seconds
        mTimer = new InsomniousTimer( mUser );
        
        // Keep the launch intent; onNewIntent may replace it later.
        mCurrentIntent = getIntent();
        applyConfigurationSettingsFromIntent( mCurrentIntent );

        // init TTS
        if( mApp.isTextToSpeechEnabled() && !mApp.getScsUserFeedbackRenderer().isTtsInitialized() )
        {
            mApplicationInitRequestCode = mApp.InitWithHelperActivity(this);
        }
    }
        
    
    /**
     * Intent based configuration - apply the embedded configuration parameters to the
     * apps settings if the intent was launched via a customized deeplink
     *
     * @param intent
     */
    protected void applyConfigurationSettingsFromIntent(final Intent intent)
    {
        // A null intent is logged and ignored.
        if (intent == null)
        {
            Log.w("ScsCommander", "applyConfigurationSettingsFromIntent" + " intent is null");
            return;
        }
        Log.d("ScsCommander", "applyConfigurationSettingsFromIntent" + " " + intent.getAction());
        // Only custom-scheme launch intents carry settings; for any other intent this method
        // stores nothing.
        if (ScsCommander.isApplicationCustomSchemaLaunchIntent(intent))
        {
            // parse referrer string into referrer intent, then create ReferrerParser to pull out the values
            Intent referrerIntent = ReferrerIntentParser.makeReferrerIntentfromMarketUrl(intent.getDataString());
            ReferrerIntentParser intentParser = new ReferrerIntentParser(this);
            // Settings are persisted only when the referrer parses as SCS_OK; on any other result
            // nothing is stored and the user sees a long message.
            if (intentParser.parse(referrerIntent) == ScsResult.SCS_OK)
            {
                intentParser.persistSettings();
            }
            else
            {
                Log.e("ScsCommander", "Failed to parse referrer intent: " + intent.toUri(0));
                mApp.getScsUserFeedbackRenderer().provideUserFeedback(getString(R.string.information_could_not_be_read), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,null);
            }
        }
    }
    
    
    protected void setSplashScreenDisplayLevel(int level)
    {
        Log.d("ScsCommander", "setSplashScreenDisplayLevel mode: " + level + " instance: " + this.toString());
        ImageView iv = (ImageView)findViewById(R.id.splash);
        // Any level other than SHOW_SPLASH_SCREEN_LEVEL picks the splash_screen_none image.
        int img = (level == SHOW_SPLASH_SCREEN_LEVEL) ? R.drawable.splash_screen : R.drawable.splash_screen_none;
        // A failure while updating the image view is printed and ignored, which leaves the
        // previous image in place.
        try
        {
            iv.setImageResource(img);
            Log.d("ScsCommander", "setSplashScreenDisplayLevel success mode: " + level + " instance: " + this.toString());

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch( Error e )
        {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onRestart()
    {
        Log.d("ScsCommander", "onRestart " + mState + " instance: " + this.toString());
        super.onRestart();
        // Coming back from a child activity keeps DISPLAYING_EULA or DISPLAYING_SETTINGS, so
        // onResume waits for onActivityResult. Any other state, including the about view, returns
        // to IDLE, so onResume runs the timer logic again.
        if (mState != ActivityState.DISPLAYING_EULA &&  mState != ActivityState.DISPLAYING_SETTINGS)
        {
            mState = ActivityState.IDLE;
            Log.d("ScsCommander", "onRestart change " + mState + " instance: " + this.toString());
        }
        // Hide the splash until onResume decides again.
        setSplashScreenDisplayLevel(DO_NOT_SHOW_SPLASH_SCREEN_LEVEL);
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d("ScsCommander", "onNewIntent " + intent.getAction() + " instance: " + this.toString());
        // Only this field is updated; getIntent() still returns the original intent, so the later
        // steps read mCurrentIntent.
        mCurrentIntent = intent;
        super.onNewIntent(intent);
    }


    @Override
    protected void onPause()
    {
        Log.d("ScsCommander", "onPause " + mState + " instance: " + this.toString());
        // Because the timer is disarmed here, it stays armed only between onResume and onPause;
        // onResume arms it again.
        disarmTimer();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Log.d("ScsCommander", "onStop " + mState + " instance: " + this.toString());
        super.onStop();
    }
    

    @Override
    protected void onDestroy()
    {
        Log.d("ScsCommander", "onDestroy instance: " + this.toString());
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        Log.d("ScsCommander", "onResume instance: " + this.toString());
        super.onResume();
        
        // nothing to do while the about dialog, EULA or settings are displayed
        if (mState == ActivityState.DISPLAYING_ABOUT_DIALOG ||
            mState == ActivityState.DISPLAYING_EULA ||
            mState == ActivityState.DISPLAYING_SETTINGS)
        {
            Log.d("ScsCommander", "onResume nothing to do in state: " + mState + " instance: " + this.toString());
            return;
        }

        // Re-entries after the first showing skip the wait, and the very first entry waits the
        // full default.
        if (mApp.hasSplashScreenShown())
        {
            // we want minimal time between re-entries to this activity
            mInitialSleepTimeMilli = 0;
        }
        else
        {
            mInitialSleepTimeMilli = DEFAULT_TIMEOUT_MILLISEC;
        }
        
        if (mCurrentIntent != null)
        {
            // An explicit time_msec extra overrides either value, e.g. -1 for the about view or 0
            // to skip the wait.
            mInitialSleepTimeMilli = mCurrentIntent.getIntExtra("time_msec", mInitialSleepTimeMilli);
        }
   
        // The shown flag is set only when the delay equals the default, so an intent that asks for
        // another delay does not mark the splash as seen.
        if (mInitialSleepTimeMilli == DEFAULT_TIMEOUT_MILLISEC)
        {
            mApp.setSplashScreenShown(true);
        }
        
        // Any non-zero delay, including -1, shows the splash image; a delay of 0 keeps it hidden.
        if (mInitialSleepTimeMilli != 0)
        {
            setSplashScreenDisplayLevel(SHOW_SPLASH_SCREEN_LEVEL);
        }
        else
        {
            setSplashScreenDisplayLevel(DO_NOT_SHOW_SPLASH_SCREEN_LEVEL);
        }
        
        Log.d("ScsCommander", "onResume milli: " + mInitialSleepTimeMilli + " instance: " + this.toString());
        // Example: time_msec=-1 gives the about state with no timer, so the screen stays until
        // touched. Any other value, e.g. 0, moves to WAITING_FOR_BIND and arms the timer with that
        // delay, which starts polling for the agent.
        if (mInitialSleepTimeMilli == INFINITE_TIMEOUT_MILLISEC)
        {
            mState = ActivityState.DISPLAYING_ABOUT_DIALOG;
            Log.d("ScsCommander", "onResume About Dialog instance: " + this.toString());
        }
        else
        {
            mState = ActivityState.WAITING_FOR_BIND;
            armTimer(mInitialSleepTimeMilli);
        }       
    }
    
    @Override
    protected void onStart()
    {
        Log.d("ScsCommander", "onStart instance: " + this.toString());
        super.onStart();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    /**
     * Set the timer for "milli" milliseconds 
     */
    private void armTimer(long milli)
    {
        Log.d("ScsCommander", "Arming timer in ms: " + milli);
        // The fixed action lets the timer callback recognise its own expiries.
        Intent timerIntent = new Intent(TIMER_INTENT);
        mTimer.armTimer(milli, timerIntent);
    }
    
    private void disarmTimer()
    {
        Log.d("ScsCommander", "Disarming timer");
        mTimer.disarmTimer();
    }
    
    /*
     * Handle delayed actions after the splash screen is shown.
     */
    protected void handleTimerExpiry()
    {
        Log.d("ScsCommander", "handleTimerExpiry");
        
        /*
         * Attempt to disarm timer, just in case a stale
         * timer expiration intent is in the queue, although
         * it shouldn't be.
         */
        disarmTimer();

        int newMilli;
        ScsCommander uccClient = mApp;
        // A non-null agent is the readiness signal; until it appears, the timer keeps re-arming.
        if (uccClient.getScsAgent() != null)
        {
            // agent is done initializing, main app can be launched
            Log.d("ScsCommander", "handleTimerExpiry detected bind instance: " + this.toString());
            processReadyToLaunch();
        }
        else
        {
            // wait some more
            mAttemptNumber++;
            // Worked timing: the timer is re-armed for 100 ms while mAttemptNumber is below 100,
            // about ten seconds in all, then for 2000 ms. On the tenth miss, roughly one second
            // in, the splash image is shown even if the initial delay was 0.
            if (mAttemptNumber < 100)
            {
                newMilli = 100;     // ten times a second for the first hundred attempts
            }
            else
            {
                newMilli = 2000;    // then, every two seconds
            }
            // display the splash screen if it takes more than one second
            if (mAttemptNumber == 10)
            {
                Log.d("ScsCommander", "handleTimerExpiry waited one second, splash screen show instance: " + this.toString());
                setSplashScreenDisplayLevel(SHOW_SPLASH_SCREEN_LEVEL);
            }           
            armTimer(newMilli);
        }
    }
    

    private void processReadyToLaunch()
    {
        Log.d("ScsCommander", "processReadyToLaunch instance: " + this.toString());
        // Reset to IDLE before the prompts; each prompt sets its own state if it starts a child
        // activity.
        mState = ActivityState.IDLE;
        onReadyToLaunchActivity();
    }


    private void onReadyToLaunchActivity()
    {
        Log.d("ScsCommander", "onReadyToLaunchActivity instance: " + this.toString());
        // Steps run in a fixed order: EULA and disclaimer first, then settings, then the tabbed
        // frame. A step that starts a child activity stops the chain, and its result in
        // onActivityResult calls this method again, which re-checks from the top.
        boolean bSkipFurtherWork = false;
        
        if (promptForEulaAndEmergencyCallDisclaimer() == true)
        {
            bSkipFurtherWork = true;
        }
        else
        {
            Log.d("ScsCommander", "onReadyToLaunchActivity no need to present EULA instance: " + this.toString());
        }
        
        if (bSkipFurtherWork == false)
        {
            if (promptForSettingsIfNotSet() == true)
            {
                bSkipFurtherWork = true;
            }
            else
            {
                Log.d("ScsCommander", "onReadyToLaunchActivity no need to present settings instance: " + this.toString());
            }
        }

        if (bSkipFurtherWork == false)
        {
            mState = ActivityState.MAIN_ACTIVITY_LAUNCHED;

            // launch main Tabbed Frame
            // as well as tell it which tab to show         
            Intent tabbedFrameIntent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_TABBED_FRAME");

            // With no current intent, the tabbed frame starts without a tabToShow extra.
            if(mCurrentIntent != null)
            {
                // Intent Replacement Filter
                if( 
                		( mCurrentIntent.getAction() != null ) &&
                		( mCurrentIntent.getAction().equals(Intent.ACTION_VIEW) || mCurrentIntent.getAction().equals(Intent.ACTION_DIAL) || mCurrentIntent.getAction().equals(Intent.ACTION_CALL) ) && 
                		( mCurrentIntent.getScheme() != null ) &&
                		mCurrentIntent.getScheme().equals( getResources().getString(R.string.tel_uri_scheme) )
                )
                {
                	// Skip to DialPad and try to dial the requested number
            		Uri data = mCurrentIntent.getData();
            		
                	// Only VIEW, DIAL or CALL intents whose scheme is tel_uri_scheme reach this
                	// point, and they jump to tab 6 with the number. If their data is missing, no
                	// extras are added.
                	if( data != null ) 
                	{
                		String number = data.getSchemeSpecificPart();
                		
                		// A leading six-character prefix "#****#" is cut off before the number is
                		// passed on, e.g. "#****#1234" becomes "1234".
                		if( number.startsWith( "#****#" ) )
                			number = number.substring( 6, number.length() );

            			tabbedFrameIntent.putExtra( "tabToShow", 6 );
            			tabbedFrameIntent.putExtra( "DIALED_NEMBER", number );
        				
            			Log.d( "ScsCommander", "onReadyToLaunchActivity tab to show: " + 6 + " Dialed Number: " + number );
                	}
                }
                else
                {
	            	// use last remembered tab as default
	                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
	                // The default tab is the one stored under lastSelectedTab, or 4 when nothing
	                // is stored.
	                int tab = settings.getInt("lastSelectedTab", 4);
	                
	                // check where we come from
	                if( !isIntentLaunchedFromHistory(mCurrentIntent) )
	                {
	                	// Reached only for fresh launches. A relaunch from history repeats the
	                	// original extras, so in that case the remembered tab is used instead of
	                	// tabToShow.
	                	Log.d("ScsCommander", "onReadyToLaunchActivity tab to show from intent: " + tab + " instance: " + this.toString());
	
	                	// retrieve tab to show
	                	tab = mCurrentIntent.getIntExtra("tabToShow", tab);
	                }

	                Log.d("ScsCommander", "onReadyToLaunchActivity tab to show: " + tab + " instance: " + this.toString());
	                tabbedFrameIntent.putExtra("tabToShow", tab);	
                }
            }
          
            // launch the tabbed frame activity
            startActivity(tabbedFrameIntent);
          
            // no reason to have the splash screen activity running since tabbed frame replaces it
            finish();
        }
    }
    
    
    private boolean isIntentLaunchedFromHistory(Intent intent)
    {
        // Returns false for a null intent; otherwise it reports whether the system flagged the
        // intent as launched from history.
        boolean bLaunchedFromHistory = false;
        
        if(intent != null)
        {
            int intentFlags = intent.getFlags();
            if( (intentFlags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
            {
                bLaunchedFromHistory = true;
            }
            else
            {
                bLaunchedFromHistory = false;
            }
        }
        
        return bLaunchedFromHistory;
    }
    
    private boolean promptForSettingsIfNotSet()
    {
        Log.d("ScsCommander", "promptForSettingsIfNotSet instance: " + this.toString());
        boolean prompt = true;
        // The wizard is skipped when server name, user name and password are all non-empty, or
        // when this instance has already shown it. A user who dismisses it with blank fields is
        // therefore not sent back to it.
        if (mApp.getUserEnteredServerName().length() != 0 &&
            mApp.getUserName().length() != 0 &&
            mApp.getPassword().length() != 0)
        {
            prompt = false;
        } 
        else if (mSettingsAlreadyDisplayed == true)
        {
            prompt = false;
        }
        
        if (prompt)
        {
            // State and flag are set before the wizard starts, so onRestart and onResume leave the
            // screen idle until request code 1 comes back.
            mState = ActivityState.DISPLAYING_SETTINGS;
            mSettingsAlreadyDisplayed = true;
            /*
             * Launch Provisioning Wizard so the user can set up the application to talk to the SCS server
             */
            Intent provWizardIntent = new Intent(this, ProvisioningWizard.class);
            provWizardIntent.putExtra("osmi", true);
            
            /*
             * Callback will be on onActivityResult
             */
            startActivityForResult(provWizardIntent, 1);
            Log.d("ScsCommander", "promptForSettingsIfNotSet showing provisioning wizard: instance: " + this.toString());
        }
        // True means a child activity was started and the caller must stop.
        return prompt;
    }
    
    private boolean promptForEulaAndEmergencyCallDisclaimer()
    {
        boolean ret = true;
        
        // Both the EULA and the emergency call disclaimer must be accepted; if either is missing,
        // EulaPrompt is shown under SHOW_EULA.
        if (!mApp.isEulaAccepted() || !mApp.isEmergencyCallDisclaimerAccepted())
        {
            mState = ActivityState.DISPLAYING_EULA;           
            Intent eulaPromptIntent = new Intent(this, EulaPrompt.class);
            startActivityForResult(eulaPromptIntent, SHOW_EULA);
        }
        else
        {
            ret = false;
        }
        
        return ret;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Touches are consumed only in the about state; otherwise returning false lets the default
        // handling run.
        if(mState != ActivityState.DISPLAYING_ABOUT_DIALOG)
        {
            return false;
        }
        // The first ACTION_DOWN closes the about view; other actions in that state are consumed
        // with no effect.
        if(ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            finish();
        }
        return true;
    }
    
    
    /**
     * Create the options menu.  Options menu display is triggered
     * by pressing the Menu button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Items inflated here are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.aboutdialog_menu, menu);
        return true;
    }
    

    /**
     * Called when an options menu item has been selected.
     * Handle selection here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.log_transfer)
        {
            /*
             *  initiate log transmission to server
             */
            LogTransmitter logTransfer = new LogTransmitter();
            // Uploaded log files are prefixed with the user name when there is one, otherwise with
            // a generic user prefix.
            if (mApp.getUserName() != null)
            {
                logTransfer.setDestFileNamePrefix("logs_" + mApp.getUserName());
            }
            else
            {
                logTransfer.setDestFileNamePrefix("logs_user");
            }
            logTransfer.setisAnnounce(true);
            logTransfer.setXmppTransport(true);
            // The user gets a long message either way; start returning false means the transfer
            // did not begin.
            if (!logTransfer.start(mApp.getNextHandle(),
                                   LogTransmitter.LogTransmitOrigin.SplashScreen))
            {
                Log.e("ScsCommander", "Log transfer failed");
                mApp.getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.file_transfer_failed), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,null);
            }
            else
            {
                mApp.getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.request_being_handled), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,null);
            }
        }
        else if(item.getItemId() == R.id.exit)
        {
            // Exit goes through the application's kill path with USER_ACTION as the origin.
            mApp.onApplicationKill(ScsCommander.AppShutdownOrigin.USER_ACTION);
        }   
        else
        {
            // Unknown items go to the superclass; handled ones return true below.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("ScsCommander", "onActivityResult code: " + requestCode + " result: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Every EULA result first clears the waiting state. Rejection kills the application, while
        // OK and CANCELED both re-run onReadyToLaunchActivity, which shows the prompt again if
        // either acceptance is still missing. Any other code just leaves the screen idle.
        if (requestCode == SHOW_EULA)
        {
            // flip back to prior state
            mState = ActivityState.IDLE;

            // result code 1 means the EULA was rejected
            if (resultCode == Activity.RESULT_FIRST_USER)
            {
                Log.d("ScsCommander", "onActivityResult: EULA rejected - commit suicide");
                mApp.onApplicationKill(ScsCommander.AppShutdownOrigin.EULA_REJECTED);                
            }
            else if (resultCode == Activity.RESULT_OK)
            {
                Log.d("ScsCommander", "onActivityResult: EULA accepted - ready to launch");
                onReadyToLaunchActivity();
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                Log.d("ScsCommander", "onActivityResult: EULA canceled - go back to EULA");
                onReadyToLaunchActivity();
            }
        }
        else if (requestCode == 1)
        {
            // flip back to prior state
            mState = ActivityState.IDLE;

            // The wizard's result code is not checked: the application is told that settings
            // changed before the chain resumes, and mSettingsAlreadyDisplayed keeps the wizard
            // from opening a second time.
            Log.d("ScsCommander", "ProvisioningWizardDialog dismissed: Application Settings changed");
            mApp.onApplicationSettingsChange();
            onReadyToLaunchActivity();
        }
        else if (requestCode == ScsUserFeedbackRenderer.MY_DATA_CHECK_CODE)
        {
            /**
             * This request code was from a TTS provider that is to be used. the app needs to know the result so it does
             * not launch/attempt to launch the TTS again.
             */
            Log.d("ScsCommander", "onActivityResult: Application Init: " + requestCode );
            // Text-to-speech setup results are passed on to the application unchanged.
            mApp.onApplicationInitResult( this, requestCode, resultCode, data );
        }
    }
    
    /**
     * Handle permission responses from the system.
     */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		// An empty result array counts as not granted.
		boolean permissionsAccepted = grantResults.length > 0;
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denial also blocks the broadcast; e.g. [GRANTED, DENIED] stops at the second
        // entry and nothing is sent.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsAccepted = false;
                break;
            }
        }
		
        // The broadcast is sent only when every requested permission is granted, whatever the
        // requestCode.
        if (permissionsAccepted) {
        	Log.d("ScsCommander", "Permissons Granted ****.....");
		    announcePermissonsGranted();
		}
		
	}
	
	private void announcePermissonsGranted()
    {
    	// The grant is announced as a broadcast with this action and no extras.
    	String action = "com.jaltatia.ScsCommander.ScsCommander.PERMISSONS_ACCEPTED_ACTION";
		Intent intent = new Intent(action);
		sendBroadcast(intent);

    }
}
