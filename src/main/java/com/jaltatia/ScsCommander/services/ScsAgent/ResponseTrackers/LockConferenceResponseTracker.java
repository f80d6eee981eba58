/*
 * Reports the outcome of a lock-conference request. A GenericResponse is passed on through
 * sendResponse and counted as SUCCESS; any other type is logged and returned as BAD_MESSAGE_TYPE.
 * The sendResponse(ScsResult) override puts the ConferenceActionSource given at construction on
 * the intent under "source" before the base class sends the result.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

/**
 * Asynchronous tracker for lock conference.
 * 
 *
 */
public class LockConferenceResponseTracker extends ResponseTracker {
	private static ScsLog Log = new ScsLog(LockConferenceResponseTracker.class);
	/**
	 * Package-private and set once in the constructor; it is read only when the result is sent.
	 */
	ConferenceManager.ConferenceActionSource mSrc;
	public LockConferenceResponseTracker(
			ResponseTrackerOwner owner, 
			Context context,
			ScsResultListener listener,
			int responseAction,
            ConferenceManager.ConferenceActionSource src,
            String vcsTransactionId) {
		
		super(owner, context, listener, responseAction, vcsTransactionId, "LockConfResult");
		mSrc = src;
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage paucMessage) {
		ResponseTrackerResult result;
		if (paucMessage instanceof GenericResponse) {
			GenericResponse response = (GenericResponse)paucMessage;
			sendResponse(response);
			result = ResponseTrackerResult.SUCCESS;
		} else {
			Log.d("ScsCommander", "LockConferenceResponseTracker did not expect right reponse type: " + paucMessage);
			result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
		}
		
		return result;
	}

	/**
	 * Returns true, so the lock request counts as a user action.
	 */
	@Override
	public boolean isUserAction() {
		return true;
	}
    public void sendResponse(ScsResult result) {
        getIntent().putExtra("source",mSrc);
        super.sendResponse(result);
    }

}
