/*
 * Tracks the reply to a request that mutes one conference participant. A GenericResponse is passed
 * to sendResponse and the method returns SUCCESS. Any other message type is logged and returns
 * BAD_MESSAGE_TYPE. The sendResponse override adds the stored action source to the tracker's
 * intent under "source" and then hands over to the base class, so the result carries the UI
 * element that started the mute. isUserAction returns true for this request.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;
import android.content.Intent;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

/**
 * Response tracker for MuteConferenceParticipant request type
 * <p/>
 * We are looking for responses of type
 * MuteConfResult
 */
public class MuteConferenceParticipantResponseTracker extends ResponseTracker {
    private static ScsLog Log = new ScsLog(MuteConferenceParticipantResponseTracker.class);

    /**
     * UI element that started the mute. sendResponse copies it onto the result intent as the
     * "source" extra.
     */
    private ConferenceManager.ConferenceActionSource mSrc;

    /**
     * @param owner           Listener for when response is received
     * @param context         Used to send broadcasts
     * @param src             The UI element that resulted in this operation
     */
    public MuteConferenceParticipantResponseTracker(
            ResponseTrackerOwner owner,
            Context context,
            ScsResultListener scsResultListener,
            int handle,
            ConferenceManager.ConferenceActionSource src,
            String contactUriToMute) {
        // contactUriToMute fills the base class's id argument. "MuteConfResult" names the response
        // this tracker waits for, as the class comment states.
        super(owner, context, scsResultListener, handle, contactUriToMute, "MuteConfResult");

        this.mSrc = src;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message) {
        ResponseTrackerResult result;

        if (message instanceof GenericResponse) {
            sendResponse((GenericResponse) message);

            result = ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "MuteConferenceParticipantResponseTracker did not expect right reponse type: " + message);
            result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }

        return result;
    }

    public boolean isUserAction() {
        return true;
    }


    @Override
    public void sendResponse(ScsResult result) {
        Intent resultIntent = getIntent();
        // The extra is put on before super.sendResponse, so it is already on the intent when the
        // base class handles the result.
        resultIntent.putExtra("source", mSrc);
        super.sendResponse(result);
    }
}
