/*
 * Turns the server's reply to a request that removes a participant from a conference into a result
 * for the listener. doProcessPaucResponse accepts only a GenericResponse and passes it on through
 * sendResponse. The sendResponse(ScsResult) override first puts the participant id, action source,
 * group count and identifier given at construction onto the intent from getIntent(). Any other
 * message type is logged and reported as BAD_MESSAGE_TYPE, and nothing is sent.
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
 * Asynchronous tracker for disconnection of conference participant.
 *
 */
public class DisconnectConferenceParticipantResponseTracker extends ResponseTracker {
	private static ScsLog Log = new ScsLog(DisconnectConferenceParticipantResponseTracker.class);
    private String mParticipantId;
    private int mGroupSize;
    private int mId;
    private ConferenceManager.ConferenceActionSource mSrc;
	
	/**
	 * Keeps the participant and its group details so they can travel with the result; the base
	 * constructor gets the owner, context, listener, action and transaction id plus the fixed
	 * string "DiscConfResult".
	 */
	public DisconnectConferenceParticipantResponseTracker(
			ResponseTrackerOwner owner, String participantId, Context context,
			ScsResultListener listener, int responseAction, ConferenceManager.ConferenceActionSource src, int id, int groupSize,
			String vcsTransactionId) {
		super(owner, context, listener, responseAction, vcsTransactionId, "DiscConfResult");
		mParticipantId = participantId;
        mSrc = src;
        mGroupSize = groupSize;
        mId = id;
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(
			PaucMessage paucResponse) {
		ResponseTrackerResult result;
		if (paucResponse instanceof GenericResponse) {
			GenericResponse response = (GenericResponse)paucResponse;
			sendResponse(response);
			result = ResponseTrackerResult.SUCCESS;
		} else {
			Log.d("ScsCommander", "DisconnectConferenceParticipantResponseTracker did not expect right reponse type: " + paucResponse);
			result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
		}
		
		return result;
	}

	@Override
	public boolean isUserAction() {
		return true;
	}
    public void sendResponse(ScsResult result) {
        //Add extra fields to the result
        getIntent().putExtra("conference_participant",mParticipantId);
        getIntent().putExtra("source",mSrc);
        getIntent().putExtra("count",mGroupSize);
        getIntent().putExtra("identifier",mId);
        super.sendResponse(result);
    }
}
