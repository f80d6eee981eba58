/*
 * Handles the server reply to an add-to-roster request, which arrives as a GenericResponse. A
 * matching reply goes to the inherited send path and counts as a success. Any other message type
 * is logged and reported as BAD_MESSAGE_TYPE, and nothing is sent. The tracker reports itself as a
 * user action.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

public class AddToRosterResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(AddToRosterResponseTracker.class);

    public AddToRosterResponseTracker(ResponseTrackerOwner owner, Context ctx, ScsResultListener listener, int handle, String resultType)
    {
        super(owner, ctx, listener, handle, resultType, "AddToRosterResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage response)
    {
        if(response instanceof GenericResponse)
        {
            // The instanceof check above guarantees this cast succeeds.
            sendResponse((GenericResponse) response);
            return ResponseTrackerResult.SUCCESS;
        }
        else
        {
            Log.d("ScsCommander", "AddToRosterResponseTracker did not expect right reponse type: " + response);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public void sendResponse(ScsResult scsResult)
    {
        // Adds no extras and behaves exactly as the inherited method.
        super.sendResponse(scsResult);
    }

    @Override
    public boolean isUserAction()
    {
        return true;
    }

}
