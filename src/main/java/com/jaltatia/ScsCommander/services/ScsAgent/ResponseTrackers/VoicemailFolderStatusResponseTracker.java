/*
 * Handles the reply listing the voicemail messages in one folder. The folder type is put in
 * "vm_folder", and each parser Voicemail is wrapped as an ScsVoicemailMessage. The list is ordered
 * with LatestMessageFirstComparator and stored in "vm_list_extra", then the response is forwarded
 * with SUCCESS. Any exception along the way sends SCS_INVALID_PARAMS and returns INVALID_MESSAGE,
 * and other message types are logged and return BAD_MESSAGE_TYPE.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;

import java.util.ArrayList;
import java.util.Collections;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.VoicemailFolderStatusResponse;
import org.renratro.commons.paucparser.messages.complextypes.Voicemail;

/**
 * Parses response to request for list of voicemail messages and sends
 * the result back to the listener
 */
public class VoicemailFolderStatusResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(VoicemailFolderStatusResponseTracker.class);

    public VoicemailFolderStatusResponseTracker(ResponseTrackerOwner owner, Context context,
                                                ScsResultListener clientService, int clientId, String timestamp)
    {
        super(owner, context, clientService, clientId, timestamp, "GetVoicemailFolderStatusResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message)
    {
        if(message instanceof VoicemailFolderStatusResponse) {
            VoicemailFolderStatusResponse msg = (VoicemailFolderStatusResponse)message;

            // The try covers the whole conversion, so a null folder type, a null voicemail
            // collection or a failing wrapper all end in the catch below.
            try {
                // This extra is set first, so if a later step throws, "vm_folder" is already on
                // the intent when the error result is sent.
                getIntent().putExtra("vm_folder", msg.getVoicemailFolderType().getVoicemailFolderType().toString());
                ArrayList<ScsVoicemailMessage> vmList = new ArrayList<ScsVoicemailMessage>();
                // Unlike the single-message tracker, the response code is not checked; every
                // listed voicemail is converted whatever the code.
                for(Voicemail vm : msg.getVoicemails()) {
                    vmList.add(new ScsVoicemailMessage(vm));
                }

                // The sort happens before the list is stored, so the listener receives it in the
                // order the comparator defines.
                Collections.sort(vmList, new ScsVoicemailMessage.LatestMessageFirstComparator());

                getIntent().putParcelableArrayListExtra("vm_list_extra", vmList);

                sendResponse((VoicemailFolderStatusResponse) message);
                return ResponseTrackerResult.SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
                // The partial list is discarded and "vm_list_extra" is not set on this path.
                sendResponse(ScsResult.SCS_INVALID_PARAMS);
                return ResponseTrackerResult.INVALID_MESSAGE;
            }
        } else {
            Log.d("ScsCommander", "VoicemailFolderStatusResponseTracker did not expect right reponse type: " + message);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    /**
     * Not a user action, like the other voicemail trackers.
     */
    @Override
    public boolean isUserAction() { return false; }
}
