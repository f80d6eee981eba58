/*
 * Handles the server's answer to a request to join the user's conference. A GenericResponse is
 * mapped to an ScsResult, and that result picks the text. Success or an unset call facility sends
 * no text, SCS_NOT_FOUND sends a no-conference-configured message, and every other result sends a
 * join-failed message. The sendResponse(ScsResult) override puts the action source given at
 * construction on the intent.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

public class JoinConferenceResponseTracker extends ResponseTracker {
	private static ScsLog Log = new ScsLog(JoinConferenceResponseTracker.class);
	private ConferenceManager.ConferenceActionSource mSrc;
	public JoinConferenceResponseTracker(
			ResponseTrackerOwner owner,
			Context context,
			ScsResultListener listener,
			int responseAction,
            ConferenceManager.ConferenceActionSource src,
            String vcsTransactionId) {
		
		super(owner, context, listener, responseAction, vcsTransactionId, "JoinConferenceResult");
        mSrc = src;
	}
	
	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage paucResponse) {
		ResponseTrackerResult result;
        if (paucResponse instanceof GenericResponse) {
            GenericResponse response = (GenericResponse)paucResponse;
            ScsResult conferenceResult = convertPaucResponseCodeToScsResult(response);
            // The tracker result is SUCCESS in all three branches, because it only records that
            // the reply was handled; whether the join worked is carried by what sendResponse
            // passes on.
            if (ScsResult.SCS_OK == conferenceResult ||
                conferenceResult == ScsResult.SCS_CALL_FACILITY_NOT_SET) {
                // A missing call facility is reported like a success, without a message
                sendResponse(response);
                result = ResponseTrackerResult.SUCCESS;
            } else if (ScsResult.SCS_NOT_FOUND == conferenceResult) {
                sendResponse(response, getContext().getString(R.string.conf_no_conf_configured));
                result = ResponseTrackerResult.SUCCESS;
            } else {
                sendResponse(response, getContext().getString(R.string.conf_join_conference_fail));
                result = ResponseTrackerResult.SUCCESS;
            }
		} else {
			Log.d("ScsCommander", "JoinConferenceResponseTracker did not expect right reponse type: " + paucResponse);
			result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
		}
		
		return result;
	}

	@Override
	public boolean isUserAction() {
		return true;
	}
    /**
     * Adds the source under "source" before the base class sends, so the result carries the
     * ConferenceActionSource the request was made with.
     */
    public void sendResponse(ScsResult result) {
        getIntent().putExtra("source",mSrc);
        super.sendResponse(result);
    }
}
