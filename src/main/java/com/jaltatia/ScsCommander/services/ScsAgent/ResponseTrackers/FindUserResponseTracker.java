package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;

/**
 * For processing PAUC FindUserResponse message
 *
 */
public class FindUserResponseTracker extends ResponseTracker {
	public FindUserResponseTracker(
			ResponseTrackerOwner owner,
			Context context,
			ScsResultListener listener,
			int responseAction, 
		    String vcsTransactionId) {
		
		super(owner, context, listener, responseAction, vcsTransactionId, "FindUserResult");
	}
	
	/**
	 * No message type is handled here: every response is reported as BAD_MESSAGE_TYPE and no
	 * result is sent.
	 */
	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage paucResponse) {
		return ResponseTrackerResult.BAD_MESSAGE_TYPE;
	}

	@Override
	public boolean isUserAction() {
		return true;
	}
}
