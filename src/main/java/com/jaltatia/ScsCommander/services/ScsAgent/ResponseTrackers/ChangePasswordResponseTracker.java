/*
 * Handles the reply to a change-password request. A ChangePasswordResponse has its nested result
 * value copied to the Intent as a string and is then sent. Any other message is logged and
 * returned as BAD_MESSAGE_TYPE. It counts as a user action.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.ChangePasswordResponse;

public class ChangePasswordResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(ChangePasswordResponseTracker.class);

    public ChangePasswordResponseTracker(ResponseTrackerOwner owner, Context ctx, ScsResultListener listener, int handle, String resultType)
    {
        super(owner, ctx, listener, handle, resultType, "ChangePasswordResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage response)
    {
        if(response instanceof ChangePasswordResponse)
        {
            ChangePasswordResponse changePasswordResponse = (ChangePasswordResponse)response;

            // The result is unwrapped twice and sent through toString(), so receivers parse a
            // string; a null at either level throws here.
            getIntent().putExtra("change_password_result_extra", changePasswordResponse.getChangePasswordResult().getChangePasswordResult().toString());

            // The extra is added before this call so it is on the Intent when the response goes
            // out.
            sendResponse(changePasswordResponse);
            return ResponseTrackerResult.SUCCESS;
        }
        else
        {
            Log.d("ScsCommander", "ChangePasswordResponseTracker did not expect right reponse type: " + response);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public boolean isUserAction()
    {
        return true;
    }

}
