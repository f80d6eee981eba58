/*
 * Handles the reply to a request that turns mobile twinning on or off for a number. A
 * GenericResponse is passed to the base sendResponse and reported as SUCCESS, and any other
 * message is logged and reported as BAD_MESSAGE_TYPE. The action source, the requested state and
 * the twinning number from the constructor are added to the base intent whenever
 * sendResponse(ScsResult) runs.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.MobileTwinningManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

/**
 * Parses response to Set Twinning and sends the result back to the listener
 */
public class SetTwinningResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(SetTwinningResponseTracker.class);

    /**
     * Origin of the request, echoed in the "source" extra.
     */
    private MobileTwinningManager.TwinningActionSource mSrc;
    /**
     * Requested twinning state, echoed in the "new_kind" extra rather than read back from the
     * response.
     */
    private boolean mState;
    /**
     * Number the request applied to; it is stored as given, so a null passed in is echoed as null.
     */
    private String mNumber;

    public SetTwinningResponseTracker(ResponseTrackerOwner owner, Context context,
                                      ScsResultListener client, int clientId,
                                      MobileTwinningManager.TwinningActionSource src,
                                      boolean newState,
                                      String number,
                                      String timestamp)
    {
        super(owner, context, client, clientId, timestamp, "SetTwinningResult");
        this.mSrc = src;
        this.mState = newState;
        this.mNumber = number;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message)
    {
        // Only the message type is checked here; the response's own result travels to the listener
        // through sendResponse.
        if (message instanceof GenericResponse) {
            sendResponse((GenericResponse)message);
            return ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "DisconnectCallResponseTracker did not expect right response type: " + message);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public void sendResponse(ScsResult result)
    {
        // All three extras are set before delegating, so the base implementation sees them on the
        // intent.
        getIntent().putExtra("source", mSrc);
        getIntent().putExtra("new_kind", mState);
        getIntent().putExtra("twinning_number", mNumber);

        super.sendResponse(result);
    }

    @Override
    public boolean isUserAction() { return true; }
}
