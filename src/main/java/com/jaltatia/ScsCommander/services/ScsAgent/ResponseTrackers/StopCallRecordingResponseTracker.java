/*
 * Handles the reply to a stop-call-recording request. A GenericResponse is forwarded through the
 * base sendResponse and the tracker returns SUCCESS, while any other message type is logged and
 * returns BAD_MESSAGE_TYPE without sending anything.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

/**
 * Parses response to Stop Call Recording and sends the result back to the listener
 */
public class StopCallRecordingResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(StopCallRecordingResponseTracker.class);

    public StopCallRecordingResponseTracker(ResponseTrackerOwner owner, Context context,
                                            ScsResultListener client, int clientId, String timestamp)
    {
        super(owner, context, client, clientId, timestamp, "StopRecordingResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message)
    {
        // A matching type counts as SUCCESS even when the response itself reports a failure,
        // because that result is only passed on to the listener.
        if(message instanceof GenericResponse) {
            sendResponse((GenericResponse)message);
            return ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "StopCallRecordingResponseTracker did not expect right reponse type: " + message);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    /**
     * Reports this tracker as belonging to a user action; the voicemail trackers return false.
     */
    @Override
    public boolean isUserAction() { return true; }
}
