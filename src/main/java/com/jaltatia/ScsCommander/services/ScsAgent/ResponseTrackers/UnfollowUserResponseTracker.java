/*
 * Handles the reply to an unfollow-user request. A GenericResponse is forwarded through the base
 * sendResponse and the tracker returns SUCCESS, while any other message type is logged and returns
 * BAD_MESSAGE_TYPE, and no result is sent in that case.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

/**
 * Parses response to unfollow user request and sends the result back to the listener
 */
public class UnfollowUserResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(UnfollowUserResponseTracker.class);

    public UnfollowUserResponseTracker(ResponseTrackerOwner owner, Context context, ScsResultListener client, int clientId, String timestamp)
    {
        super(owner, context, client, clientId, timestamp, "UnfollowUserResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage response)
    {
        // A matching type counts as SUCCESS even when the response reports a failure, because that
        // result is only passed on to the listener.
        if (response instanceof GenericResponse) {
            sendResponse((GenericResponse)response);
            return ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "UnfollowUserResponseTracker did not expect right reponse type: " + response);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    /**
     * Reports this tracker as belonging to a user action; the voicemail trackers return false.
     */
    @Override
    public boolean isUserAction() { return true; }
}
