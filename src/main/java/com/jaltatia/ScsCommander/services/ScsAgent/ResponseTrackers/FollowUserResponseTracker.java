/*
 * Reports the outcome of a follow-user request. A GenericResponse from the server is passed on
 * unchanged through the inherited sendResponse and counted as SUCCESS. Any other message type is
 * logged and returned as BAD_MESSAGE_TYPE, and nothing is sent. The tracker keeps no state of its
 * own and marks its request as a user action.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

/**
 * Asynchronous tracker for follow user.
 *
 */
public class FollowUserResponseTracker extends ResponseTracker {
	private static ScsLog Log = new ScsLog(FollowUserResponseTracker.class);
	
	public FollowUserResponseTracker(
			ResponseTrackerOwner owner, 
			Context context,
			ScsResultListener listener,
			int responseAction, 
		    String vcsTransactionId) {
		
		super(owner, context, listener, responseAction, vcsTransactionId, "FollowUserResult");
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage paucMessage) {
		ResponseTrackerResult result;
		if (paucMessage instanceof GenericResponse) {
			GenericResponse response = (GenericResponse)paucMessage;
			sendResponse(response);
			result = ResponseTrackerResult.SUCCESS;
		} else {
			Log.d("ScsCommander", "FollowUserResponseTracker did not expect right reponse type: " + paucMessage);
			result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
		}
		
		return result;
	}

	/**
	 * Returns true, marking the follow request as one started by the user.
	 */
	@Override
	public boolean isUserAction() {
		return true;
	}

}
