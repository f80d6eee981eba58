/*
 * Handles the reply to a request that sets the telephony do-not-disturb state. A GenericResponse
 * is passed to the base sendResponse and reported as SUCCESS, and any other message is logged and
 * reported as BAD_MESSAGE_TYPE. The requested state and the action source, fixed at construction,
 * are added to the base intent whenever sendResponse(ScsResult) runs.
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
 * Sends the response to Set DND STate
 */
public class SetTelephonyDndStateResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(SetTelephonyDndStateResponseTracker.class);

    /**
     * Origin of the request, stored unchanged and echoed to the listener in the "source" extra.
     */
    private MobileTwinningManager.TwinningActionSource mSrc;
    /**
     * Requested DND state, echoed in the "new_kind" extra; it is the value that was asked for, not
     * one read from the response.
     */
    private boolean mNewState;

    public SetTelephonyDndStateResponseTracker(ResponseTrackerOwner owner,
                                               Context context,
                                               ScsResultListener client,
                                               int clientId,
                                               MobileTwinningManager.TwinningActionSource src,
                                               boolean newState,
                                               String timestamp)
    {
        super(owner, context, client, clientId, timestamp, "SetDndState");
        this.mSrc = src;
        this.mNewState = newState;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message)
    {
        // Only a GenericResponse is accepted, and its result is forwarded whatever it reports, so
        // a failed request still returns SUCCESS here.
        if (message instanceof GenericResponse) {
            sendResponse((GenericResponse)message);
            return ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "doProcessPaucResponse did not expect right reponse type: " + message);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public void sendResponse(ScsResult result)
    {
        // Both extras are set before delegating, so they are already on the intent when the base
        // implementation runs.
        getIntent().putExtra("new_kind", mNewState);
        getIntent().putExtra("source", mSrc);
        super.sendResponse(result);
    }

    @Override
    public boolean isUserAction() { return true; }
}
