/*
 * Turns the server's answer to a conference invitation into a message for the user. The invitee's
 * name comes from the first user in the response, or from the party given at construction if the
 * response lists none. The code from convertPaucResponseCodeToScsResult then selects a progress,
 * no-conference or failure text. The sendResponse(ScsResult) override adds the action source,
 * identifier and group count to the intent; the invited party is not added as an extra.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.InviteToConferenceResponse;

public class InviteToConferenceResponseTracker extends ResponseTracker {
	private static ScsLog Log = new ScsLog(
			InviteToConferenceResponseTracker.class);
    /**
     * Party named in the request, used only as the fallback name in messages.
     */
    private String mConfParty;
    int mId, mGroupSize;
    ConferenceManager.ConferenceActionSource mSrc;
	public InviteToConferenceResponseTracker(
			ResponseTrackerOwner owner,
			Context context,
			ScsResultListener listener,
			int responseAction, 
            ConferenceManager.ConferenceActionSource src, int id, int groupsize,
            String vcsTransactionId, String confParty) {
		
		super(owner, context, listener, responseAction, vcsTransactionId, "InviteToConferenceResult");
		mConfParty = confParty;
        mSrc = src;
        mId = id;
        mGroupSize = groupsize;
	}
	
	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage paucResponse) {
		ResponseTrackerResult result;
        if (paucResponse instanceof InviteToConferenceResponse) {
            InviteToConferenceResponse response = (InviteToConferenceResponse)paucResponse;
            
            //Use the invitee name from the response, falling back to the requested party
            String confParty;
            // An empty user list makes get(0) throw IndexOutOfBoundsException, which selects the
            // fallback; a reply that lists no users therefore produces a message naming the party
            // that was originally requested.
            try {
                confParty = response.getCallableUserDetails().get(0).getName();
            } catch (IndexOutOfBoundsException e) {
                confParty = mConfParty;
            }
            ScsResult conferenceResult = convertPaucResponseCodeToScsResult(response);
            String message;
            if (ScsResult.SCS_OK == conferenceResult) {
                message = getContext().getString(R.string.invite_conference_command_progress, confParty);
            } else if (ScsResult.SCS_NOT_FOUND == conferenceResult) {
                // No conference is configured for the user
                message =  getContext().getString(R.string.conf_no_conf_configured);
            } else {
                // Every result other than SCS_OK and SCS_NOT_FOUND gets the generic invite-failed
                // text with the party name.
                message = getContext().getString(R.string.conf_invite_conference_fail, confParty);
            }
            sendResponse(response, message);
			result = ResponseTrackerResult.SUCCESS;
		} else {
			Log.d("ScsCommander", "InviteToConferenceResponse did not expect right reponse type: " + paucResponse);
			result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
		}
		
		return result;
	}

	@Override
	public boolean isUserAction() {
		return true;
	}
    public void sendResponse(ScsResult result) {
        getIntent().putExtra("source",mSrc);
        getIntent().putExtra("identifier",mId);
        getIntent().putExtra("count",mGroupSize);
        super.sendResponse(result);
    }
}
