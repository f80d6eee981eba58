/*
 * Handles the reply carrying a single voicemail message. When the code is 200 and a voicemail is
 * present, the message is wrapped as an ScsVoicemailMessage and put in "voicemail_message", with
 * its folder type in "vm_folder", and the response is forwarded with SUCCESS. Any exception sends
 * SCS_INVALID_PARAMS and returns INVALID_MESSAGE, and other message types are logged and return
 * BAD_MESSAGE_TYPE.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.VoicemailMessageResponse;

/**
 * Parses response to request for individual message and sends the result back to the listener
 */
public class VoicemailMessageResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(VoicemailMessageResponseTracker.class);

    public VoicemailMessageResponseTracker(ResponseTrackerOwner owner, Context context,
                                           ScsResultListener clientService, int clientId, String timestamp)
    {
        super(owner, context, clientService, clientId, timestamp, "getVoicemailMessageResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message)
    {
        if(message instanceof VoicemailMessageResponse) {
            VoicemailMessageResponse msg = (VoicemailMessageResponse)message;

            try {
                // A non-200 code or a null voicemail skips the extras, but the response is still
                // forwarded and SUCCESS returned, so the listener gets the result without a
                // message.
                if (msg.getResponseCode() == 200 && msg.getVoicemail() != null) {
                    // The wrapper is built before any extra is set, so if its constructor throws,
                    // neither extra is on the intent when the error is sent.
                    ScsVoicemailMessage vm = new ScsVoicemailMessage(msg.getVoicemail());
                    // This is not checked for null, so a missing folder type throws here and takes
                    // the catch path, even though "voicemail_message" has not been set yet.
                    getIntent().putExtra("vm_folder", msg.getVoicemailFolderType().getVoicemailFolderType().toString());
                    getIntent().putExtra("voicemail_message", vm);
                }
                sendResponse((VoicemailMessageResponse) message);
                return ResponseTrackerResult.SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
                // The error result replaces the normal response; the response is not also sent on
                // this path.
                sendResponse(ScsResult.SCS_INVALID_PARAMS);
                return ResponseTrackerResult.INVALID_MESSAGE;
            }
        } else {
            Log.d("ScsCommander", "VoicemailMessageResponseTracker did not expect right reponse type: " + message);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    /**
     * Not a user action, like the other voicemail trackers.
     */
    @Override
    public boolean isUserAction() { return false; }
}
