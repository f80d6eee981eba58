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
 * Response tracker for MuteAllConferenceParticipants request type
 * <p/>
 * We are looking for responses of type
 * MuteAllConferenceParticipantsResult
 */
public class MuteAllConferenceParticipantsResponseTracker extends ResponseTracker {
    private static ScsLog Log = new ScsLog(MuteAllConferenceParticipantsResponseTracker.class);

    private ConferenceManager.ConferenceActionSource mSrc;

    /**
     * @param owner Listener for when response is received
     * @param context Used to send broadcasts
     * @param scsResultListener Listener for completed response processing
     * @param src  The UI element that resulted in this operation
     */
    public MuteAllConferenceParticipantsResponseTracker(
            ResponseTrackerOwner owner,
            Context context,
            ScsResultListener scsResultListener,
            int requestType,
            ConferenceManager.ConferenceActionSource src,
            String locationId) {
        // The last argument is the result name this tracker waits for, and locationId is handed to
        // the base class as the request id.
        super(owner, context, scsResultListener, requestType, locationId, "MuteAllConferenceParticipantsResult");
        this.mSrc = src;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message) {
        ResponseTrackerResult result;

        // SUCCESS only means the message type matched. Any GenericResponse is forwarded whatever
        // its response code, so a failed mute is still reported as SUCCESS.
        if (message instanceof GenericResponse) {
            sendResponse((GenericResponse) message);

            result = ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "MuteAllConferenceParticipantsResponseTracker did not expect right reponse type: " + message);
            // Other message types are logged and rejected, and no response is sent.
            result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }

        return result;
    }

    public boolean isUserAction() {
        return true;
    }


    /**
     * The source extra is put on the intent before the super call so it is already there when the
     * base sendResponse runs.
     */
    @Override
    public void sendResponse(ScsResult result) {
        Intent resultIntent = getIntent();
        resultIntent.putExtra("source", mSrc);
        super.sendResponse(result);
    }
}
