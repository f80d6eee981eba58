/*
 * Handles the reply to an unlock-conference request. A GenericResponse is forwarded through
 * sendResponse and the tracker returns SUCCESS, while any other message type is logged and returns
 * BAD_MESSAGE_TYPE. The conference action source given at construction is added to the base intent
 * as the "source" extra each time sendResponse(ScsResult) runs.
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
 * Parses response to unlock conference and sends the result, with the action source, back to the listener
 */
public class UnlockConferenceResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(UnlockConferenceResponseTracker.class);

    /**
     * Origin of the unlock request; it has package access rather than private, and is only read in
     * sendResponse.
     */
    ConferenceManager.ConferenceActionSource mSrc;

    public UnlockConferenceResponseTracker(ResponseTrackerOwner owner, Context context, ScsResultListener client, int clientId, ConferenceManager.ConferenceActionSource src, String timestamp)
    {
        super(owner, context, client, clientId, timestamp, "UnlockConfResult");
        this.mSrc = src;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message)
    {
        // The response's own result is not inspected here, so a refused unlock still returns
        // SUCCESS and its result reaches the listener.
        if (message instanceof GenericResponse) {
            sendResponse((GenericResponse)message);
            return ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "UnlockConferenceResponseTracker did not expect right reponse type: " + message);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public void sendResponse(ScsResult result)
    {
        // The source is set before delegating, so the base implementation already sees it on the
        // intent.
        getIntent().putExtra("source", mSrc);
        super.sendResponse(result);
    }

    /**
     * Marks this as a user action, like the other conference trackers.
     */
    @Override
    public boolean isUserAction() { return true; }
}
