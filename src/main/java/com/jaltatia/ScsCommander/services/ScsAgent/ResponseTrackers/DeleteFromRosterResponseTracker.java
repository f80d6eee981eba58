/*
 * Handles the reply to a remove-from-roster request. A GenericResponse is sent through the
 * inherited path and returns SUCCESS. Anything else is logged and returns BAD_MESSAGE_TYPE, and
 * nothing is sent. It counts as a user action.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

public class DeleteFromRosterResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(DeleteFromRosterResponseTracker.class);

    public DeleteFromRosterResponseTracker(ResponseTrackerOwner owner, Context ctx, ScsResultListener listener, int handle, String resultType)
    {
        super(owner, ctx, listener, handle, resultType, "DeleteFromRosterResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage response)
    {
        if(response instanceof GenericResponse)
        {
            // The instanceof test above guarantees this cast succeeds.
            sendResponse((GenericResponse) response);
            return ResponseTrackerResult.SUCCESS;
        }
        else
        {
            Log.d("ScsCommander", "DeleteFromRosterResponseTracker did not expect right reponse type: " + response);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public void sendResponse(ScsResult scsResult)
    {
        // Adds no extras of its own, unlike the voicemail and call-log trackers, which set theirs
        // before delegating.
        super.sendResponse(scsResult);
    }

    @Override
    public boolean isUserAction()
    {
        return true;
    }

}
