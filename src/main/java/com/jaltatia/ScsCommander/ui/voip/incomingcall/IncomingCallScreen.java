package com.jaltatia.ScsCommander.ui.voip.incomingcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.ApplicationKillableActivity;
import com.jaltatia.ScsCommander.utils.CachingExtensionMapper;
import com.jaltatia.ScsCommander.voip.VoipCallError;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing the incoming calls for the user to accept or reject.
 */
public class IncomingCallScreen extends ApplicationKillableActivity implements IncomingCallClickListener
{
	private static ScsLog Log = new ScsLog(IncomingCallScreen.class);
	
    // The receiver, used to hear from the outside world
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onReceiveBroadcastIntent(intent);
        }
    };

    // The list of incoming calls
    private List<IncomingCallRow> mIncomingCallList = new ArrayList<IncomingCallRow>();

    private IncomingCallListViewAdapter mIncomingCallListViewAdapter;
    
    private ListView mIncomingCallListView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("ScsCommander", "onCreate: " + this.toString());
        super.onCreate(savedInstanceState);
        
        // This must run before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.incoming_call_screen);
        
        // Set the animation used when the dialog is dismissed
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        // Set up a BroadCastReceiver 
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaltatia.ScsCommander.IncomingCallManager.HIDE_INCOMING_CALL_SCREEN");
        // The receiver stays registered until onDestroy, so the hide broadcast closes this screen
        // even while it is paused or stopped.
        registerReceiver(mReceiver, filter);
        
        // Setup the list view of calls
        mIncomingCallListView = (ListView) findViewById(R.id.calls_listview);
        // The adapter wraps mIncomingCallList itself, so every change to that list must be
        // followed by notifyDataSetChanged.
        mIncomingCallListViewAdapter = new IncomingCallListViewAdapter(this, mIncomingCallList, this);
        mIncomingCallListView.setAdapter(mIncomingCallListViewAdapter);

        Intent intent = getIntent();
        // The launching call is added first and checked afterwards. If the VoipManager no longer
        // has data for its handle, the call ended before the screen appeared, and the screen
        // finishes.
        handleNewIncomingCallIntent(intent);
        String incomingCallHandleParam = intent.getStringExtra("sip_call_handle");
        if (!isCallHandleValid(incomingCallHandleParam))
        {
        	Log.i("ScsCommander", "onCreate: SIP call no longer active - finishing: " + incomingCallHandleParam);
        	this.finish();
        }
    }

    @Override
    protected void onResume()
    {
    	Log.d("ScsCommander", "onResume: " + this.toString());
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
    	Log.d("ScsCommander", "onDestroy: " + this.toString());
        super.onDestroy();
        
        unregisterReceiver(mReceiver);        
    }

    @Override
    protected void onStart()
    {
    	Log.d("ScsCommander", "onStart: " + this.toString());
        super.onStart();
    }

    @Override
    protected void onPause()
    {
    	Log.d("ScsCommander", "onPause: " + this.toString());
        super.onPause();
    }

    @Override
    protected void onStop()
    {
    	Log.d("ScsCommander", "onStop: " + this.toString());
        super.onStop();
    }

    @Override
    public void onAttachedToWindow()
    {
    	Log.d("ScsCommander", "onAttachedToWindow: " + this.toString());
    	
    	// Allow the activity to display when the screen is locked
    	Window mywin = getWindow();
        // These flags let the ringing screen show over the lock screen, dismiss the keyguard and
        // wake the display.
        mywin.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        mywin.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mywin.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	// Another incoming call that arrives while this screen is running lands here and becomes
    	// one more row. A repeat of a handle already in the list is dropped.
    	handleNewIncomingCallIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onIncomingCallAccepted(IncomingCallRow callRow)
    {
    	Log.d("ScsCommander", "onIncomingCallAccepted: " + callRow.getCallHandle() + " " + this.toString());
    	
    	// The call is accepted before its row is removed. When it was the last row, the tab switch
    	// in the removal step uses this call.
    	ScsCommander.getInstance().getVoipManager().acceptCall(callRow.getCallHandle());
    	
    	removeFromIncomingCallListAndFinishIfRequired(callRow);
    }
    
    @Override
    public void onIncomingCallRejected(IncomingCallRow callRow)
    {
    	Log.d("ScsCommander", "onIncomingCallRejected: " + callRow.getCallHandle() + " " + this.toString());
    	
    	ScsCommander.getInstance().getVoipManager().rejectCall(callRow.getCallHandle(), VoipCallError.LOCALLY_REJECTED);
    	
    	// The row is marked before the check so that the call just rejected counts. Rejected calls
    	// stay in the list and show disabled buttons.
    	callRow.markAsRejected();
    	
    	// We leave rejected calls in the list 
    	
    	// If all calls have been rejected, the finish the incoming call screen
    	if (areAllIncomingCallsRejected())
    	{
    		finish();
    	}
    	// Otherwise, disable the buttons
    	else
    	{
    		// Notify the listener that data set has been modified
    		mIncomingCallListViewAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Receives a broadcast intent
     * @param intent The received intent
     */
    private void onReceiveBroadcastIntent(Intent intent)
    {
    	Log.d("ScsCommander", "onReceiveBroadcastIntent: received " + intent.getAction() + " " + this.toString());
        if (intent.getAction().equals("com.jaltatia.ScsCommander.IncomingCallManager.HIDE_INCOMING_CALL_SCREEN"))
        {
        	finish();
        }
    }    
    
    /**
     * Handles a new incoming call intent
     * @param intent The received intent
     */
    private void handleNewIncomingCallIntent(Intent intent)
    {
    	String incomingCallHandle = intent.getStringExtra("sip_call_handle");
        String callerUri = intent.getStringExtra("caller_sip_uri");
        String callerDisplayName = intent.getStringExtra("caller_display_name");
        // Missing extras give null strings and a conference flag of false. A row is still created
        // for them.
        boolean bIsMeetMeConference = intent.getBooleanExtra("sip_is_meet_me_conference_call", false);
      
        Log.d("ScsCommander", "handleNewIncomingCallIntent: SIP call handle: " + incomingCallHandle + " " + this.toString());
      
        // Add the new incoming call to the list of incoming call handles
        IncomingCallRow newCall = new IncomingCallRow(incomingCallHandle, callerUri, callerDisplayName, bIsMeetMeConference);
        addToIncomingCallList(newCall);
    }

    /**
     * Adds the newly-arrived incoming call to the list, unless it is already there
     * @param newCall the call to add to the list
     */
    private void addToIncomingCallList(IncomingCallRow newCall)
    {
    	// Add the call to the list if it's not already there
    	if (!mIncomingCallList.contains(newCall))
    	{
            mIncomingCallList.add(newCall);

            // Notify the listener that data set has been modified
            mIncomingCallListViewAdapter.notifyDataSetChanged();
    	}
    	// Since the incoming call is already in the list, log it
    	else
    	{
    		Log.i("ScsCommander", "removeFromIncomingCallListAndFinishIfRequired: incoming call already in the list: " + newCall.getCallHandle() 
    				                                                                                                      + " " + this.toString());
    	}
    }
    
    /**
     * Removes the given call from the list and exits the activity, if required
     * @param callToRemove the call to remove the list
     */
    private void removeFromIncomingCallListAndFinishIfRequired(IncomingCallRow callToRemove)
    {
    	// Remove the call from the list
    	if (mIncomingCallList.remove(callToRemove))
    	{    	
	    	// If the list is empty, exit
	        if (mIncomingCallList.size() == 0)
	        {
	        	// Switch the splash screen to the tab matching the accepted call
	        	bringProperTabToFront(callToRemove.mCallerUri, callToRemove.getCallHandle());
	        	
	        	this.finish();
	        }
	        // Otherwise, if all remaining calls have been rejected, then finish
	        else if (areAllIncomingCallsRejected())
	        {
	        	this.finish();
	        }
	        
	    	// Notify the listener that data set has been modified
			mIncomingCallListViewAdapter.notifyDataSetChanged();
    	}
    }

    /**
     * Returns true if call handle is known to the VoipManager (i.e. call is still active.
     *
     * @param callHandle SIP call handle. May be null.
     * @return true if call handle is known to the VoipManager.
     */
    private boolean isCallHandleValid(String callHandle)
    {
        // A null handle counts as valid only if getSipCallData returns data for it.
        return ScsCommander.getInstance().getVoipManager().getSipCallData(callHandle) != null;
    }
    
    /**
     * Returns true if all calls in the call list have been rejected
     * @return true if all calls in the call list have been rejected
     */
    private boolean areAllIncomingCallsRejected()
    {
    	boolean bAreAllRejected = true;
        
        // An empty list counts as all rejected and returns true.
        for (IncomingCallRow callToCheck : mIncomingCallList )
        {
        	if (!callToCheck.wasRejectedByUser())
        	{
        		// There is one call that hasn't been rejected
        		bAreAllRejected = false;
        		break;
        	}
        }		
        
        return bAreAllRejected;
    }
    
    /**
     * Based on the given caller information, bring the proper tab of the splash screen to the front:
     * tab 0 for a call to the conference extension that is a conference, tab 6 otherwise.
     * 
     * @param callerUri the caller URI for the current call
     * @param callHandle the call handle for the current call
     */
    private void bringProperTabToFront(String callerUri, String callHandle)
    {
    	// Determine which tab to show
    	int tabToShow = 6;
    	
    	if (callerUri != null)
    	{
            // Only the part before the first "@" is compared. For "2000@host" the extension is
            // "2000", and a URI with no "@" is compared whole.
            String[] callerUriSplit = callerUri.split("@");
            String callerExtension = callerUriSplit[0];
            
            // Tab 0 needs both conditions: the caller is the conference extension and the
            // VoipManager reports the call as a conference. Otherwise tab 6 stays.
            if (callerExtension.equals(ScsCommander.getInstance().getConferenceManager().getConferenceExtension()) &&
                (ScsCommander.getInstance().getVoipManager().isConference(callHandle)))
            {
            	tabToShow = 0;
            }
    	}
    	
    	Log.d("ScsCommander", "bringProperTabToFront swithcing to  " + tabToShow);
    	// Switch to the appropriate tab
    	Intent i = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_SPLASH_SCREEN");
    	i.putExtra("tabToShow", tabToShow);
    	startActivity(i);
    }    
    
    /**
     * Class that holds information for one of the incoming call  rows
     */
    public class IncomingCallRow 
    {
    	// Information for incoming call entry
    	private String mCallHandle;
    	private String mCallerUri;
    	private String mCallerDisplayName;
    	private boolean mbRejectedByUser = false;
    	private boolean mIsConference;
    	private CachingExtensionMapper mExtensionMapper = new CachingExtensionMapper();
    	
    	// The view used to display the information
    	private View mAssociatedView;

    	/**
    	 * Constructs an incoming call row object
    	 * @param callHandle the call handle
    	 * @param callerUri the SIP URI of the caller
    	 * @param callerDisplayName the display name of the caller
    	 * @param bIsConference  true if the call is a conference
    	 */
        public IncomingCallRow(String callHandle, String callerUri, String callerDisplayName, boolean bIsConference)
        {
        	mCallHandle = callHandle;
        	mCallerUri = callerUri;
        	mCallerDisplayName = callerDisplayName;
        	mIsConference = bIsConference;
        }
        
        /**
         * Gets the call handle of the incoming call
         * @return the call handle of the incoming call
    	 */
        public String getCallHandle()
        {
        	return mCallHandle;
        }
        
        /**
         * Matches equals: it hashes the outer activity and the handle, and a null handle adds 0.
         * The result is 31 * (31 + outerHash) + handleHash.
         */
        @Override
		public int hashCode()
        {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((mCallHandle == null) ? 0 : mCallHandle.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			IncomingCallRow other = (IncomingCallRow) obj;
			// Rows from different screen instances never compare equal, even when they share a
			// handle.
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			// Two rows with null handles are equal, so only one such row can be in the list.
			if (mCallHandle == null)
			{
				if (other.mCallHandle != null)
					return false;
			}
			else if (!mCallHandle.equals(other.mCallHandle))
				return false;
			
			return true;
		}

		private IncomingCallScreen getOuterType()
		{
			return IncomingCallScreen.this;
		}

		/**
    	 * Gets the "associated view" for the call row.
    	 * 
    	 * @return The "associated view".  This is what the CallRow  is using as it's current view.
         */
    	public View getAssociatedView()
    	{
    		return mAssociatedView;
    	}
    	
    	/**
    	 * Sets the "associated view".  That is, the view being used for the call row.
    	 * 
    	 * @param associatedView the view being used to display call row  
    	 */
    	public void setgetAssociatedView(View associatedView)
    	{
    		mAssociatedView = associatedView;
    	}
    	
    	/**
         * Gets the caller's URI for this call
         * @return  the caller's URI for this call
         */
        public String getCallerUri()
        {
            return mCallerUri;
        }       
       
    	/**
         * Gets the caller's display name for this call
         * @return  the caller's display name for this call
         */
        public String getCallerDisplayName()
        {
            return mCallerDisplayName;
        }        
    	
    	/**
    	 * Marks the incoming call as rejected
    	 */
        public void markAsRejected()
        {
        	// Rejection is one-way. No code here clears the flag.
        	mbRejectedByUser = true;
        }
        
    	/**
    	 * @return true if this call was rejected by the user
    	 */
        public boolean wasRejectedByUser()
        {
        	return mbRejectedByUser;
        }
        
    	/**
    	 * @return true if this call was a conference
    	 */
        public boolean isConference()
        {
            return mIsConference;
        }
    }

    /**
     * super is not called, so BACK never closes this screen. It closes through the finish calls in
     * this class instead.
     */
    public void onBackPressed()
    {
    	// Disable the "BACK" button so call rows cannot be dismissed.
    	// (just returning ignores the click)
    	return;
    }
}
