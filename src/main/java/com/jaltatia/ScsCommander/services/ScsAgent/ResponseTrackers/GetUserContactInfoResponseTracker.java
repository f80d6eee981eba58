/*
 * Sends contact details for a list of JIDs back to the listener. The JIDs the request was made for
 * are kept from construction. When a GetUserContactInfoResponse arrives, they are put on the
 * intent together with the server's contact entries, each wrapped in the app's own UserContactInfo
 * type, and then sendResponse is called. Other message types are logged and return
 * BAD_MESSAGE_TYPE. The request is marked as not a user action.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import java.util.ArrayList;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GetUserContactInfoResponse;
import org.renratro.commons.paucparser.messages.complextypes.UserContactInfo;

/**
 * Asynchronous tracker for get user contact.
 * 
 *
 */
public class GetUserContactInfoResponseTracker extends ResponseTracker {
	private static ScsLog Log = new ScsLog(
			GetUserContactInfoResponseTracker.class);
	private ArrayList<String> mJids;

	public GetUserContactInfoResponseTracker(ResponseTrackerOwner owner,
			Context context, ScsResultListener listener, ArrayList<String> jids,
			int responseAction, String vcsTransactionId) {

		super(owner, context, listener, responseAction, vcsTransactionId,
				"GetUserContactInfoResult");
		mJids = jids;
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(
			PaucMessage paucMessage) {
		ResponseTrackerResult result;
		if (paucMessage instanceof GetUserContactInfoResponse) {
			GetUserContactInfoResponse response = (GetUserContactInfoResponse) paucMessage;
			// Both extras are set before sendResponse so they travel with the result; the
			// requested JIDs are sent back as given at construction, not read from the response.
			getIntent()
					.putStringArrayListExtra("jids_list",
							mJids);

			// Convert a List of PAUC UserContactInfo type to a list of SCS
			// UserContactInfo type
			ArrayList<com.jaltatia.ScsCommander.services.ScsAgent.UserContactInfo> 
				scsUserContactInfos = new ArrayList<com.jaltatia.ScsCommander.services.ScsAgent.UserContactInfo>();
			// Each server entry maps to one app entry in the same order; an empty response still
			// puts an empty list under "user_contact_info_list".
			for (UserContactInfo userContactInfo : response
					.getUserContactInfos()) {
				scsUserContactInfos
						.add(new com.jaltatia.ScsCommander.services.ScsAgent.UserContactInfo(
								userContactInfo));
			}
			getIntent()
					.putParcelableArrayListExtra("user_contact_info_list", scsUserContactInfos);

			sendResponse(response);
			
			result = ResponseTrackerResult.SUCCESS;
		} else {
			Log.d("ScsCommander", "doProcessPaucResponse"
					+ " did not expect right response type: " + paucMessage);
			result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
		}

		return result;
	}

	@Override
	public boolean isUserAction() {
		return false;
	}

}
