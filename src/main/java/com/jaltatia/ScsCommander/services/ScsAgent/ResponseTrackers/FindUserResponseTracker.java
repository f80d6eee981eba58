/*
 * Handles the server's reply to a user search and turns each user found into one line of readable
 * text. Only a FindUsersResponse is accepted. A PAUC_OK reply is formatted with the
 * find_command_found string, any other code is passed on through sendResponse without text, and
 * other message types are logged. The tracker adds no extras and is marked as a user action.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.FindUsersResponse;
import org.renratro.commons.paucparser.messages.complextypes.CallableUserDetails;

/**
 * For processing PAUC FindUsersResponse message
 *
 */
public class FindUserResponseTracker extends ResponseTracker {
	private static ScsLog Log = new ScsLog(FindUserResponseTracker.class);

	public FindUserResponseTracker(
			ResponseTrackerOwner owner,
			Context context,
			ScsResultListener listener,
			int responseAction, 
		    String vcsTransactionId) {
		
		super(owner, context, listener, responseAction, vcsTransactionId, "FindUserResult");
	}
	
	/**
	 * A 200 names each user found with its extension, one a line. Other codes send the result
	 * their code maps to, with its text. Any other message type is BAD_MESSAGE_TYPE.
	 */
	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage paucResponse) {
		ResponseTrackerResult result;
		if (paucResponse instanceof FindUsersResponse) {
			FindUsersResponse response = (FindUsersResponse)paucResponse;
			if (response.getResponseCode() == PAUC_OK) {
				// Each line is added with a trailing newline and the whole text is trimmed at the
				// end. Two users give "line1\nline2" with no final newline, and an empty user list
				// gives an empty string.
				String naturalLanguageResponse = "";
				for (CallableUserDetails user : response.getCallableUserDetails()) {
					naturalLanguageResponse += getContext().getString(R.string.find_command_found, user.getName(), user.getExtension()) + "\n";
				}
				sendResponse(response, naturalLanguageResponse.trim());
			} else {
				sendResponse(response);
			}
			result = ResponseTrackerResult.SUCCESS;
		} else {
			Log.d("ScsCommander", "FindUserResponseTracker did not expect right reponse type: " + paucResponse);
			result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
		}

		return result;
	}

	@Override
	public boolean isUserAction() {
		return true;
	}
}
