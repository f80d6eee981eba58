/*
 * Handles the reply to a request that unmutes every conference participant. A GenericResponse is
 * forwarded through sendResponse and the tracker returns SUCCESS, while any other message type is
 * logged and returns BAD_MESSAGE_TYPE without sending a result. The conference action source given
 * at construction is stored and, each time sendResponse(ScsResult) runs, is added to the base
 * intent as the "source" extra before the base implementation is called.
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
 * Parses response to unmute all conference participants and
 * sends the result, with the action source, back to the listener
 */
public class UnmuteAllConferenceParticipantsResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(UnmuteAllConferenceParticipantsResponseTracker.class);

    /**
     * Origin of the unmute-all request; it has package access rather than private, and is read
     * only by sendResponse.
     */
    ConferenceManager.ConferenceActionSource mSrc;

    public UnmuteAllConferenceParticipantsResponseTracker(ResponseTrackerOwner owner,
                                                          Context context,
                                                          ScsResultListener client,
                                                          int clientId,
                                                          ConferenceManager.ConferenceActionSource src,
                                                          String timestamp)
    {
        super(owner, context, client, clientId, timestamp, "UnmuteAllConferenceParticipantsResult");
        this.mSrc = src;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message)
    {
        // The type check is the only test here, so a response reporting a failure still returns
        // SUCCESS and its result is passed on.
        if (message instanceof GenericResponse) {
            sendResponse((GenericResponse)message);
            return ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "UnmuteAllConferenceParticipantsResponseTracker did not expect right reponse type: " + message);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public void sendResponse(ScsResult result)
    {
        // The source is put on the intent before delegating, so the base implementation sees it;
        // with the calls swapped it would be added too late.
        getIntent().putExtra("source", mSrc);
        super.sendResponse(result);
    }

    /**
     * Marks this as a user action, like the other conference trackers.
     */
    @Override
    public boolean isUserAction() { return true; }
}
