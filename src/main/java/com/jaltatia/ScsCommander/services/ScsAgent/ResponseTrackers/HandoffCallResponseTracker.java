/*
 * Reports the outcome of a call handoff request. A GenericResponse from the server is passed on
 * unchanged through the inherited sendResponse and counted as SUCCESS. Any other message type is
 * logged and returned as BAD_MESSAGE_TYPE, and nothing is sent. The tracker holds no state of its
 * own and adds no extras.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

/**
 * Asynchronous tracker for handoff call.
 *
 */
public class HandoffCallResponseTracker extends ResponseTracker {
	private static ScsLog Log = new ScsLog(HandoffCallResponseTracker.class);

	public HandoffCallResponseTracker(
			ResponseTrackerOwner owner, 
			Context context,
			ScsResultListener listener,
			int responseAction, 
		    String vcsTransactionId) {
		
		super(owner, context, listener, responseAction, vcsTransactionId, "HandoffCallResult");
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage paucMessage) {
		ResponseTrackerResult result;
		if (paucMessage instanceof GenericResponse) {
			GenericResponse response = (GenericResponse)paucMessage;
			sendResponse(response);
			result = ResponseTrackerResult.SUCCESS;
		} else {
			Log.d("ScsCommander", "HandoffCallResponseTracker did not expect right reponse type: " + paucMessage);
			result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
		}
		
		return result;
	}

	/**
	 * Returns true, so the handoff request counts as a user action.
	 */
	@Override
	public boolean isUserAction() {
		return true;
	}

}
