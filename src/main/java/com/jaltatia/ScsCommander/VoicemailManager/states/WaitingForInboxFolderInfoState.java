/*
 * Drives the inbox step of a voicemail sync. On entry it arms a timeout, asks the voicemail
 * manager for the inbox contents, and then waits for the folder list callback. A good inbox reply
 * is logged and stored through saveVoicemailMessages, and control passes to the saved-folder
 * state. A failed send, an error reply or the timeout sends the machine to quarantine. If an inbox
 * change notice arrives while the query is out, the reply is dropped and the state starts over
 * instead of storing a stale list.
 */
package com.jaltatia.ScsCommander.VoicemailManager.states;

import com.jaltatia.ScsCommander.VoicemailManager.VoicemailManagerStateMachine;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;

import java.util.List;

import org.renratro.commons.paucparser.messages.NotifyVoicemailMessageStatusChanged;

/*
 * DESCRIPTION
 *   This class extends from XmppDisconnectableBaseState and implements
 *   the methods that correspond to the state in which the VoicemailManager
 *   is waiting for the response of the Inbox query VM folder message.
 * 
 */

public class WaitingForInboxFolderInfoState extends XmppDisconnectableBaseState
{
    private static ScsLog Log = new ScsLog(WaitingForInboxFolderInfoState.class);
    
    public WaitingForInboxFolderInfoState(VoicemailManagerStateMachine fsm)
    {
        super(fsm);
    }
    
    /**
     * Set by notifyVoicemailStatusChanged when an inbox change notice lands mid-query, and read
     * when the reply arrives to choose between storing the reply and starting over.
     */
    private boolean mbVoicemailStatusChangeReceived = false;
    
    @Override
    public void doEntryAction()
    {
        // Cleared on every entry, including the re-entry after a dropped reply, so only changes
        // seen during the current query force another restart.
        mbVoicemailStatusChangeReceived = false;
        // Armed before the query goes out, so a reply that never comes still ends in
        // notifyTimerExpired.
        armTimer(15000);
        
        if (getVoicemailManager().queryInboxFolderInfo() != ScsResult.SCS_OK)
        {
            getFsm().changeState(getFsm().mQuarantineState);
        }
    }
    
    @Override
    public void notifyVoicemailFolderMessagesList(ScsResult result, VoicemailFolder.Type type, List<ScsVoicemailMessage> vmList)
    {
        if (result == ScsResult.SCS_OK)
        {
            if (type == VoicemailFolder.Type.INBOX)
            {
                // Example: the query is sent, an inbox change notice sets the flag, and then the
                // reply arrives. The reply is dropped, pending responses are flushed and this
                // state is entered again with the flag cleared.
                if (mbVoicemailStatusChangeReceived)
                {
                    getVoicemailManager().flushPendingResponses();
                    getFsm().changeState(this);
                }
                else
                {
                    for (ScsVoicemailMessage voicemail : vmList)
                    {
                        Log.d("ScsCommander", "Inbox VM: " + voicemail.getSenderName() + "; id: " + voicemail.getUniqueStringId() + "; date: " + voicemail.getDate().toString());
                    }
                    
                    getVoicemailManager().saveVoicemailMessages(vmList, VoicemailFolder.Type.INBOX);
                    getFsm().changeState(getFsm().mWaitingForSavedFolderInfoState);
                }
            }
            else
            {
                // A reply for another folder is only logged; the state keeps waiting, and the
                // timer armed on entry still bounds the wait.
                Log.e("ScsCommander", "WaitingForInboxFolderInfoState received VM for wrong folder type: " + type);
            }    
        }
        else
        {
            // Unlike the saved-folder step, an inbox error is fatal to the sync and ends in
            // quarantine.
            Log.e("ScsCommander", "WaitingForInboxFolderInfoState.notifyVoicemailFolderMessagesList has errors - cannot continue: " + result);                
            getFsm().changeState(getFsm().mQuarantineState);
        }
    }

    @Override
    public void notifyTimerExpired()
    {
        Log.e("ScsCommander", "WaitingForInboxFolderInfoState timed out waiting for response");
        getFsm().changeState(getFsm().mQuarantineState);
    }

    @Override
    public void notifyVoicemailStatusChanged(NotifyVoicemailMessageStatusChanged.ChangeTypeEnum changeType, String voicemailId, VoicemailFolder.Type type)
    {
        // Notices for other folders are ignored here, since only the inbox is being queried.
        if(type == VoicemailFolder.Type.INBOX)
        {
            Log.i("ScsCommander", "WaitingForInboxFolderInfoState Inbox is changing while we're querying it - wait for response then re-query");
            mbVoicemailStatusChangeReceived = true;
        }
    }
}
