/*
 * Handles the reply listing voicemail folders. Each folder from the parser is converted into the
 * app's own VoicemailFolder type, and the list is put in the "vm_folders" extra before the
 * response is forwarded with SUCCESS. If any conversion throws, SCS_INVALID_PARAMS is sent instead
 * and INVALID_MESSAGE is returned, and other message types are logged and return BAD_MESSAGE_TYPE.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import java.util.ArrayList;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.VoicemailFolderNamesResponse;
import org.renratro.commons.paucparser.messages.complextypes.VoicemailFolder;

/**
 * Parses response to request folder names and sends the result back to the listener
 */
public class VoicemailFolderNamesResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(VoicemailFolderNamesResponseTracker.class);

    public VoicemailFolderNamesResponseTracker(ResponseTrackerOwner owner, Context context,
                                               ScsResultListener clientService, int clientId, String timestamp)
    {
        super(owner, context, clientService, clientId, timestamp, "GetVoicemailFolderNamesResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message)
    {
        if(message instanceof VoicemailFolderNamesResponse) {
            VoicemailFolderNamesResponse msg = (VoicemailFolderNamesResponse)message;

            // The fully qualified name separates the app's VoicemailFolder, which must be
            // Parcelable for putParcelableArrayListExtra, from the parser's VoicemailFolder
            // imported above.
            ArrayList<com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder> vmList = new ArrayList<com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder>();
            // The response code is not checked, so an empty folder collection yields an empty list
            // and still returns SUCCESS.
            for (VoicemailFolder folder : msg.getVoicemailFolders()) {
                try {
                    // One bad folder aborts the whole list: the folders already converted are
                    // dropped and "vm_folders" is never set. For example, a failure on the third
                    // of five folders sends only SCS_INVALID_PARAMS.
                    vmList.add(new com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder(folder));
                } catch (Exception e) {
                    e.printStackTrace();
                    sendResponse(ScsResult.SCS_INVALID_PARAMS);
                    return ResponseTrackerResult.INVALID_MESSAGE;
                }
            }
            // The extra is set before sendResponse so it is already on the intent when the result
            // is sent.
            getIntent().putParcelableArrayListExtra("vm_folders", vmList);

            sendResponse((PaucGenericResponse) message);
            return ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "VoicemailFolderNamesResponseTracker did not expect right reponse type: " + message);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    /**
     * Not a user action, like the other voicemail trackers.
     */
    @Override
    public boolean isUserAction() { return false; }
}
