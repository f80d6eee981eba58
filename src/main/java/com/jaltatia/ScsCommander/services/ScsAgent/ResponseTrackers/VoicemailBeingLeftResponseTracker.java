/*
 * Handles the reply that identifies who is leaving a voicemail. For a VoicemailBeingLeftResponse
 * with code 200, the caller's details and the voicemail handle are copied into intent extras, with
 * a display name derived when the server gives none. Any VoicemailBeingLeftResponse, successful or
 * not, is then forwarded and returns SUCCESS, while other types are logged and return
 * BAD_MESSAGE_TYPE.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.jivesoftware.smack.util.StringUtils;
import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.VoicemailBeingLeftResponse;

/**
 * Parses response to get voicemail being left details (i.e. who) and sends the result back to the listener
 */
public class VoicemailBeingLeftResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(VoicemailBeingLeftResponseTracker.class);

    public VoicemailBeingLeftResponseTracker(ResponseTrackerOwner owner, Context context,
                                             ScsResultListener clientService, int clientId, String timestamp)
    {
        super(owner, context, clientService, clientId, timestamp, "GetVoicemailBeingLeftResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message)
    {
        if(message instanceof VoicemailBeingLeftResponse) {
            VoicemailBeingLeftResponse msg = (VoicemailBeingLeftResponse)message;
            // On any code other than 200 no sender extras are added, but the response is still
            // forwarded below and SUCCESS is returned.
            if (msg.getResponseCode() == 200) {

                // There is no try block here, so an exception thrown by these getters leaves this
                // method without sending a response.
                String name = msg.getCallableUserDetails().getName();
                String sipId = msg.getCallableUserDetails().getSipId();

                // A null or empty name falls back to the part of the SIP id before the '@', as
                // returned by Smack's StringUtils.parseName; with no SIP id either, the name
                // becomes "" so the extra is never null.
                if (name == null || name.length() == 0) {
                    if (sipId != null) {
                        name = StringUtils.parseName(sipId);
                    } else {
                        name = "";
                    }
                }

                getIntent().putExtra("sender_name", name);
                // The SIP id is stored as received, so it can be null even when the name extra was
                // filled in.
                getIntent().putExtra("sender_sipid", sipId);
                getIntent().putExtra("sender_extension", msg.getCallableUserDetails().getExtension());
                getIntent().putExtra("sender_imid", msg.getCallableUserDetails().getImId());
                getIntent().putExtra("sender_is_local", msg.getCallableUserDetails().getIsLocal());
                getIntent().putExtra("sender_vm_handle", msg.getVoicemailHandle());
            }

            // Reached for every VoicemailBeingLeftResponse, so a non-200 reply is still sent to
            // the listener, just without sender extras.
            sendResponse((PaucGenericResponse) message);
            return ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "VoicemailBeingLeftResponseTracker did not expect right reponse type: " + message);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    /**
     * Not a user action, like the other voicemail trackers.
     */
    @Override
    public boolean isUserAction() { return false; }
}
