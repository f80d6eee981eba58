/*
 * Keeps the user's phone numbers for each call facility in shared preferences and keeps them in
 * step with the server through the SCS agent service. A local change goes through saveNumber,
 * which cleans the input, records a pending operation under a fresh handle and sends the request.
 * The result listener later matches the response by that handle, persists the number with
 * doSaveNumber, shows user feedback and broadcasts CALL_FACILITY_NUMBER_CHANGE_EVENT. Remote
 * changes arrive as broadcast intents and query answers as listener callbacks, and both also
 * persist through doSaveNumber. initialize must run before the preference getters, since it is the
 * only place mSharedPreferences is assigned.
 */
package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.UserVCard;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;

import java.util.HashMap;
import java.util.LinkedList;

public class CallFacilityManager implements CommanderMgrComponentIf {
	/**
	 * Tells receivers of CALL_FACILITY_NUMBER_CHANGE_EVENT where a change came from: LocalChange
	 * after a saveNumber response, RemoteChange after an agent broadcast.
	 */
	public enum CallFacilityChangeOrigin { LocalChange, RemoteChange, AutoChange };
	public static final String CALL_FACILITY_NUMBER_CHANGE_EVENT = "com.jaltatia.ScsCommander.CallFacilityManager.CALL_FACILITY_NUMBER_CHANGE_EVENT";
    private static ScsLog Log = new ScsLog(CallFacilityManager.class);
	/**
	 * Upper bound on each facility's suggestion list; doSaveNumber drops the oldest entries beyond
	 * it.
	 */
	private static final int MAXIMUM_SUGGESTIONS_SIZE = 10;
	private ScsCommander mApp;
	private ScsSharedPreferences mSharedPreferences;
	private boolean mInitialized = false;
  /**
   * Remembers what a saveNumber request asked for, with the cleaned prefix and number kept apart,
   * so the response handler can persist them separately once the server accepts the combined
   * string.
   */
  public class CallFacilityOperation {
  	public CallFacilityOperation(ScsCallFacility callFacility, String prefix, String phoneNumber) {
      mCallFacility = callFacility;
      mPrefix = prefix;
      mPhoneNumber = phoneNumber;
    }
    public ScsCallFacility getCallFacility() {
      return mCallFacility;
    }
    public String getPrefix() {
      return mPrefix;
    }
    public String getPhoneNumber() {
      return mPhoneNumber;
    }
    private ScsCallFacility mCallFacility;
    private String mPrefix;
    private String mPhoneNumber;
  }
	/**
	 * Requests sent to the agent and still awaiting a response, keyed by the handle passed with
	 * the request; an entry leaves when its response arrives or when cleanup runs.
	 */
	private HashMap<Integer, CallFacilityOperation> mPendingCallFacilityOperations = new HashMap<Integer, CallFacilityOperation>();
	/**
	 * Registered in initialize and unregistered in terminate; forwards agent number-change
	 * broadcasts to onReceiveBroadcastIntent.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
	  public void onReceive(Context context, Intent intent) {
	    onReceiveBroadcastIntent(intent);
	  }
	};
	
	@Override
	public void onNetworkDisconnected(ScsCommander application) {
	  // This function is intentionally left blank.
	}
	@Override
    public void onNetworkConnected(ScsCommander application) {
      // This function is intentionally left blank.
    }
	@Override
	public void onMediaUnMounted(ScsCommander application) {
	  // This function is intentionally left blank.
	}
	@Override
	public void onMediaMounted(ScsCommander application) {
	  // This function is intentionally left blank.
	}

    public CallFacilityManager(ScsCommander app) { mApp = app; }
	/**
	 * Handles a server-side number change: each of the home and cell extras that is present is
	 * stored with a null prefix, which clears the has-prefix flag, and is then announced as a
	 * RemoteChange with SCS_OK. An intent carrying only cell_number touches only the cell
	 * facility.
	 */
	protected void onReceiveBroadcastIntent(Intent intent) {
	  Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);
	  if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_FACILITY_NUMBER_CHANGED_ACTION")) {
	    String _number;
	    _number = intent.getStringExtra("home_number");
	    if (_number != null) {
	      // refresh home number
	      doSaveNumber(new ScsCallFacility(ScsCallFacility.Facility.home), null, _number);
	      announceCallFacilityNumberChange(ScsCallFacility.Facility.home, _number, CallFacilityChangeOrigin.RemoteChange, ScsResult.SCS_OK);
	    }
	    _number = intent.getStringExtra("cell_number");	    
	    if (_number != null) {
	      // refresh cell number
	      doSaveNumber(new ScsCallFacility(ScsCallFacility.Facility.cell), null, _number);
	      announceCallFacilityNumberChange(ScsCallFacility.Facility.cell, _number, CallFacilityChangeOrigin.RemoteChange, ScsResult.SCS_OK);
	    }
	  }
	}
	/**
	 * The facility travels as its enum name, the origin as a serializable enum and the result as
	 * its ordinal, so a receiver maps the integer back through ScsResult.values().
	 */
	private void announceCallFacilityNumberChange(ScsCallFacility.Facility facility, String number, CallFacilityChangeOrigin origin, ScsResult result) {
	  Log.d("ScsCommander", "announceCallFacilityNumberChange  " + facility + " number " + number + " " + origin);
	  Intent i = new Intent();
	  i.setAction(CALL_FACILITY_NUMBER_CHANGE_EVENT);
	  i.putExtra("call_facility_extra", facility.name());
	  i.putExtra("call_facility_number_extra", number);
	  i.putExtra("call_facility_origin_extra", origin);
	  i.putExtra("scs_result", result.ordinal());
	  mApp.sendBroadcast(i);
	}
    private int getNextHandle() {
      return mApp.getNextHandle();
    }
    /**
     * Runs on application start or restart; the flag check under the lock keeps a second call from
     * starting the listener or registering the receiver twice.
     */
    private synchronized void initialize() {
      Log.d("ScsCommander", "initialize " + mInitialized);
      if (mInitialized)
        return;
      mInitialized = true;
      mSharedPreferences = ScsSharedPreferences.getInstance();
	  mResultListener.start(mApp);
	  // register on intent for CallFacilityNumbersChanged publications
	  IntentFilter filter = new IntentFilter();
      filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_FACILITY_NUMBER_CHANGED_ACTION");
      mApp.getApplicationContext().registerReceiver(mReceiver, filter);
	}
	/**
	 * Undoes initialize: drops pending operations, stops the listener and unregisters the
	 * receiver. A call before initialize, or a repeated call, returns at once.
	 */
	synchronized void terminate() {
	  Log.d("ScsCommander", "terminate " + mInitialized);
	  if (!mInitialized)
	    return;
	  cleanup();
      mInitialized = false;
      mResultListener.stop(mApp);
      mApp.getApplicationContext().unregisterReceiver(mReceiver);
	}
	
	/**
	 * Asks the agent for the current numbers once the app is operational; the answer arrives in
	 * onQueryCallFacilityNumbersResult. With no bound agent nothing is requested.
	 */
	public void onAppOperational(ScsCommander app, ServerInformation serverInfo) {
      ScsAgentService.LocalBinder b = ScsCommander.getInstance().getScsAgent();
      if (b != null) {
        b.queryCallFacilityNumbers(mResultListener, mApp.getNextHandle());
      }
	}
    /**
     * Returns the stored suggestion list, most recent first, or an empty list when none is stored.
     */
    public LinkedList<String> getNumberSuggestions(ScsCallFacility facility) {
      LinkedList<String> defaultNumbers = new LinkedList<String>();
      LinkedList<String> numbers = mSharedPreferences.getStringList(generateSharedPreferenceNumbersKey(facility), defaultNumbers);
      return numbers;
    }
	private void saveNumberSuggestions(ScsCallFacility facility, LinkedList<String> list) {
	  mSharedPreferences.putStringList(generateSharedPreferenceNumbersKey(facility), list);
	}
	/**
	 * Work counts as always set; every other facility, voip included, is set only when
	 * getWholeLastNumber yields a non-empty string.
	 */
	public boolean isCallFacilitySet(ScsCallFacility facility) {
	  if (facility.getCallFacility() == ScsCallFacility.Facility.work) return true;
	  String number = getWholeLastNumber(facility);
	  if (number != null && number.length() != 0)
	    return true;
	  return false;
	}
	/**
	 * Work and voip both read the work voice number from the own vCard, or empty without a vCard.
	 * Home and cell join the stored prefix, used only when its flag is true, with the stored
	 * number, e.g. prefix "0" and number "891234" give "0891234".
	 */
	public String getWholeLastNumber(ScsCallFacility facility) {
	  String wholeNum = "";
	  if (facility.getCallFacility() == ScsCallFacility.Facility.work ||
	      facility.getCallFacility() == ScsCallFacility.Facility.voip) {
	    // work/voip number is extracted from MyVCard
	    UserVCard v = ScsCommander.getInstance().getSelfVcardManager().getOwnVcard();
	    wholeNum = (v != null) ? v.getPhoneWorkVoice() : "";
	  }
	  else {
	    wholeNum += (isPrefixSet(facility)) ? getPrefix(facility) : "";
	    wholeNum += getLastNumberSuffix(facility);	    
	  }
      return wholeNum;
 	}
	public String getLastNumberSuffix(ScsCallFacility facility) {
	  String defaultString = "";
	  String number = mSharedPreferences.getString(generateSharedPreferenceLastNumberKey(facility), defaultString);
	  return number;
	}
	public String getPrefix(ScsCallFacility facility) {
	  String defaultString = "";
      String number = mSharedPreferences.getString(generateSharedPreferencePrefixKey(facility), defaultString);
      return number;
    }
    public boolean isPrefixSet(ScsCallFacility facility) {
      boolean defaultBoolean = false;
      return mSharedPreferences.getBoolean(generateSharedPreferenceHasPrefixKey(facility), defaultBoolean);
    }
	// saves number to be set for facility with result's listener processing
	// the response from server
	public synchronized void saveNumber(ScsCallFacility facility, String prefix, String newNumber) {
	  // clean number
	  // other chars than numbers are not accepted (other clients remove them, so for
	  // consistency do the same).
	  String cleanedNumber = newNumber.replaceAll("[^0-9#*+]", "");
	  // The prefix gets the same cleaning as the number, keeping only digits, #, * and +; a null
	  // or empty prefix stays empty. E.g. "+49 (89) 123-45" becomes "+498912345".
	  String cleanedPrefix = "";
	  if (prefix != null && prefix.length() > 0) {
        cleanedPrefix = prefix.replaceAll("[^0-9#*+]", "");
	  }
	  // The same handle keys the pending operation and travels with the request, so the response
	  // can be matched back to it.
	  int handle = getNextHandle();
	  // The server receives prefix and number joined, e.g. "0" and "89123" give "089123", while
	  // the pending operation keeps them apart so the prefix can be stored on its own.
	  String numberToSet = cleanedPrefix + cleanedNumber;
	    Log.d("ScsCommander", "saveNumber number " + numberToSet + " facility " + facility.getCallFacility().name());
	  // issue the combined prefix+number to server
	  ScsAgentService.LocalBinder b = ScsCommander.getInstance().getScsAgent();
	  // With no bound agent nothing is sent, no pending entry is made and no feedback is shown.
	  if (b != null) {
	    // Stored before the request goes out, so even a prompt response finds its entry.
	    mPendingCallFacilityOperations.put(new Integer(handle), new CallFacilityOperation(facility, cleanedPrefix, cleanedNumber));
	    b.setCallFacilityNumber(facility, numberToSet, mResultListener, handle);
	  }
	}
	/**
	 * Persists an accepted number: the has-prefix flag, the prefix, the number (null becomes
	 * empty), then, for a non-empty number, moves it to the front of the suggestion list. E.g.
	 * list [a, b, c] and number b give [b, a, c]; with ten entries already stored, a new number
	 * pushes out the last one. Each preference write is committed on its own.
	 */
	private void doSaveNumber(ScsCallFacility facility, String prefix, String newNumber) {
      String cleanedNumber = (newNumber == null) ? "" : newNumber;

      // set 'has prefix' flag
      if (prefix != null && prefix.length() > 0) {
        // has prefix
        mSharedPreferences.edit().putBoolean(generateSharedPreferenceHasPrefixKey(facility), true).commit();
      }
      else {
        // clear prefix
        mSharedPreferences.edit().putBoolean(generateSharedPreferenceHasPrefixKey(facility), false).commit();      
      }
      // keep the prefix separately
      mSharedPreferences.edit().putString(generateSharedPreferencePrefixKey(facility), prefix).commit();
      // store the last set number
      mSharedPreferences.edit().putString(generateSharedPreferenceLastNumberKey(facility), cleanedNumber).commit();

      // add new number to the suggestions list
      if (cleanedNumber.length() > 0) {
        LinkedList<String> list = getNumberSuggestions(facility);
        if (list != null) {
          list.remove(cleanedNumber); // remove if present
          list.addFirst(cleanedNumber); // put new first
          // truncate list if too long
          while (list.size() > MAXIMUM_SUGGESTIONS_SIZE)
            list.removeLast();
        }
        saveNumberSuggestions(facility, list);
      }
	  
	}
	/**
	 * Sends an empty number and prefix to the server; on success the handler stores empty values
	 * and shows the cleared message.
	 */
	public void clearNumber(ScsCallFacility facility) {
      saveNumber(facility, "", "");
    }
	/**
	 * Drops pending operations, so a response that arrives later is reported as a failed unknown
	 * request.
	 */
	public void onXmppDisconnected(ScsCommander app) {
	  cleanup();
	}
	public void onXmppConnected(ScsCommander app,
			XmppConnection xmppInformation, boolean success) {
	  // Only a failed connection clears pending operations.
	  if (!success) {
        cleanup();
      }
	}
    private synchronized void cleanup() {
      mPendingCallFacilityOperations.clear();
	}
    public void onScsAgentServiceBound(ScsCommander application, ScsAgentService.LocalBinder scsAgentBinder) {
      // This function is intentionally left blank.
    }
    public void onScsAgentServiceUnbound(ScsCommander application) {
      // This function is intentionally left blank.
    }
    public void onUserImInfoObtained(ScsCommander application, ScsUserImInfo imInfo) {
      // This function is intentionally left blank.
    }
    public boolean onApplicationSettingsChanged(ScsCommander application) {
      return false;
    }
    public void onApplicationStarted(ScsCommander application) {
      this.initialize();
    }
    public void onApplicationRestarted(ScsCommander application) {
      this.initialize();
    }
    public void onApplicationReconnect(ScsCommander application, ScsAgentService.LocalBinder scsAgent) {
      // This function is intentionally left blank.
    }
    public void onApplicationShutdown(ScsCommander application, ScsCommander.AppShutdownOrigin reason) {
      this.terminate();
    }
	/**
	 * Receives agent responses for this manager; started in initialize and stopped in terminate.
	 * Its callbacks synchronize on the listener object, not on the manager.
	 */
	private ScsResultListener mResultListener = new ScsResultListener(toString()) {
	  @Override  
	  public synchronized void onQueryCallFacilityNumbersResult(ScsResult result, String cellNumber, String homeNumber, String workNumber, int handle) {
	    // A successful query replaces the stored home and cell numbers, without prefix and without
	    // announcing a change; a failed query leaves storage untouched.
	    if (result == ScsResult.SCS_OK) {
		   Log.d("ScsCommander", "onQueryCallFacilityNumbersResult numbers received: home=" + homeNumber + "; cell=" + cellNumber);
		   // #TODO store all numbers
	       doSaveNumber(new ScsCallFacility(ScsCallFacility.Facility.home), null, homeNumber);
	       doSaveNumber(new ScsCallFacility(ScsCallFacility.Facility.cell), null, cellNumber);
	    }
	  }
	  @Override
	  public synchronized void onSetCallFacilityNumberResponseResult(ScsResult result, String info, int numericInfo) {
	    // numericInfo carries the request handle; because the entry is removed here, a duplicate
	    // response finds nothing and falls into the unknown-request branch.
	    CallFacilityOperation op = mPendingCallFacilityOperations.remove(numericInfo);
	    if (op != null) {
	      if (result == ScsResult.SCS_OK) {
	        Log.d("ScsCommander", "onSetCallFacilityNumberResponseResult success for " + op.getCallFacility().getCallFacility().name());
            // save the successfully set number
            CallFacilityManager.this.doSaveNumber(op.getCallFacility(), op.getPrefix(), op.getPhoneNumber());
            
            // do toast on Ui 
            int stringId = (op.getPhoneNumber().length() == 0) ? R.string.phone_number_cleared : R.string.phone_number_set;
            // Shows the cleared message when the stored number is empty, otherwise the set
            // message.
            mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(
            		mApp.getResources().getString(stringId),
            		ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
            		null);
	      }
	      else {
		    Log.w("ScsCommander", "onSetCallFacilityNumberResponseResult failed facility " + op.getCallFacility().getCallFacility().name());
		    mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(
		      mApp.getResources().getString(R.string.failed_to_set_phone_number),
		      ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
		      null);
	      }
	      // Announced for success and failure alike; the result tells receivers which, and after a
	      // failure storage still holds the old number.
	      announceCallFacilityNumberChange(op.getCallFacility().getCallFacility(), op.getPhoneNumber(), CallFacilityChangeOrigin.LocalChange, result);
	    }
	    else {
	      Log.w("ScsCommander", "onSetCallFacilityNumberResponseResult failed unknown request " + numericInfo);
	      // report failure
		  mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(
			mApp.getResources().getString(R.string.failed_to_set_phone_number),
		    ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
		    null);
	    }
	  }
	};
    @Override
    public String getComponentName() {
      return CallFacilityManager.class.getSimpleName();
    }
    /*****************************************************************
     * Shared Preferences keys
     */
    static String generateSharedPreferenceLastNumberKey(ScsCallFacility facility) {
      // Each key is the facility's toString() plus a lower-case suffix, e.g. "home_lastnumber"
      // when toString() gives "home"; only the suffix is lowercased.
      return facility.getCallFacility().toString() + "_lastnumber".toLowerCase();
    }
    static String generateSharedPreferenceNumbersKey(ScsCallFacility facility) {
      return facility.getCallFacility().toString() + "_numbers".toLowerCase();
    }
    static String generateSharedPreferenceHasPrefixKey(ScsCallFacility facility) {
      return facility.getCallFacility().toString() + "_hasprefix".toLowerCase();
    }
    static String generateSharedPreferencePrefixKey(ScsCallFacility facility) {
      return facility.getCallFacility().toString() + "_prefix".toLowerCase();
    }
}
