/*
 * Handles the reply to a disconnect-call request. A GenericResponse is sent through the inherited
 * path and returns SUCCESS. Any other type is logged and returns BAD_MESSAGE_TYPE, and nothing is
 * sent. It adds no extras and counts as a user action.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

public class DisconnectCallResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(DisconnectCallResponseTracker.class);

    public DisconnectCallResponseTracker(ResponseTrackerOwner owner, Context ctx, ScsResultListener listener, int handle, String resultType)
    {
        super(owner, ctx, listener, handle, resultType, "DisconnectCallResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage response)
    {
        if(response instanceof GenericResponse)
        {
            // No response code is read here, so any GenericResponse takes the success return.
            sendResponse((GenericResponse) response);
            return ResponseTrackerResult.SUCCESS;
        }
        else
        {
            Log.d("ScsCommander", "DisconnectCallResponseTracker did not expect right response type: " + response);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public boolean isUserAction()
    {
        return true;
    }
}
