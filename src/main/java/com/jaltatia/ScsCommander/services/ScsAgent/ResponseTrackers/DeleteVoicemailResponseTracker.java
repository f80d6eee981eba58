/*
 * Handles the reply to a delete-voicemail request and tags the result with the voicemail's own
 * handle, which is separate from the request handle. A GenericResponse is sent and returns
 * SUCCESS; any other type is logged and returns BAD_MESSAGE_TYPE.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

public class DeleteVoicemailResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(DeleteVoicemailResponseTracker.class);

    /**
     * Identifies the voicemail that was deleted; it is a string, unlike the int request handle.
     */
    private String mVmHandle;

    /**
     * Note the parameter order: vmHandle comes second, before the Context.
     */
    public DeleteVoicemailResponseTracker(ResponseTrackerOwner owner, String vmHandle, Context ctx, ScsResultListener listener, int handle, String resultType)
    {
        super(owner, ctx, listener, handle, resultType, "deleteVoicemailResult");
        mVmHandle = vmHandle;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage response)
    {
        if(response instanceof GenericResponse)
        {
            sendResponse((GenericResponse) response);
            return ResponseTrackerResult.SUCCESS;
        }
        else
        {
            Log.d("ScsCommander", "DeleteVoicemailResponseTracker did not expect right response type: " + response);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public void sendResponse(ScsResult scsResult)
    {
        // Added before delegating so it goes out on every result this tracker sends.
        getIntent().putExtra("vm_handle", mVmHandle);

        super.sendResponse(scsResult);
    }

    @Override
    public boolean isUserAction()
    {
        return true;
    }

}
