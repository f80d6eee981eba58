/*
 * Handles the reply to a request that unmutes one conference participant. A GenericResponse is
 * forwarded through sendResponse and the tracker returns SUCCESS, while any other message type is
 * logged and returns BAD_MESSAGE_TYPE without sending a result. The action source given at
 * construction is stored and, each time sendResponse(ScsResult) runs, is added to the base intent
 * as the "source" extra before the base implementation is called.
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
 * Parses response to unmute a conference participant and sends the result, with the action source, back to the listener
 */
public class UnmuteConferenceParticipantResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(UnmuteConferenceParticipantResponseTracker.class);

    /**
     * Origin of the unmute request, stored unchanged and echoed in the "source" extra.
     */
    private ConferenceManager.ConferenceActionSource mSrc;

    public UnmuteConferenceParticipantResponseTracker(ResponseTrackerOwner owner,
                                                      Context context,
                                                      ScsResultListener client,
                                                      int clientId,
                                                      ConferenceManager.ConferenceActionSource src,
                                                      String timeStamp)
    {
        super(owner, context, client, clientId, timeStamp, "UnmuteConfResult");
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
            Log.d("ScsCommander", "UnmuteConferenceParticipantResponseTracker did not expect right reponse type: " + message);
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
