/*
 * Runs the saved-folder step that follows the inbox step. If the saved folder exists, it arms a
 * timeout and queries the folder; otherwise it skips straight to the deleted-folder state. A good
 * reply is logged and stored, and control moves on to the deleted-folder state. An error reply is
 * tolerated and also moves on, while a failed send or the timeout goes to quarantine. Change
 * notices that arrive during the query mark the reply as stale and choose where to restart,
 * through the shared pair mbVoicemailStatusChangeReceived and mResetState, while an inbox MovedOut
 * notice is applied at once.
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
 *   is waiting for the response of the "Saved" query VM folder message.
 * 
 */

public class WaitingForSavedFolderInfoState extends XmppDisconnectableBaseState
{
    private static ScsLog Log = new ScsLog(WaitingForSavedFolderInfoState.class);
    
    public WaitingForSavedFolderInfoState(VoicemailManagerStateMachine fsm)
    {
        super(fsm);
    }
    
    /**
     * True once a change notice has made the pending reply stale; cleared on entry.
     */
    boolean mbVoicemailStatusChangeReceived;
    /**
     * Where to go when a stale reply arrives. It is assigned by the same notice that sets the
     * flag, so it is always set whenever the flag is true.
     */
    AbstractVoicemailManagerState mResetState;
    
    @Override
    public void doEntryAction()
    {
        mbVoicemailStatusChangeReceived = false;
        
        // With no saved folder there is nothing to query, so no timer is armed and the chain moves
        // on.
        if (!getVoicemailManager().CheckForFolderExistence(VoicemailFolder.Type.SAVED))
        {
            getFsm().changeState(getFsm().mWaitingForDeletedFolderInfoState);
        }
        else
        {
            armTimer(15000);
            
            if (getVoicemailManager().querySavedFolderInfo() != ScsResult.SCS_OK)
            {
                getFsm().changeState(getFsm().mQuarantineState);
            }
        }
    }
    
    @Override
    public void notifyVoicemailFolderMessagesList(ScsResult result, VoicemailFolder.Type type, List<ScsVoicemailMessage> vmList)
    {
        if (result == ScsResult.SCS_OK)
        {
            if (type == VoicemailFolder.Type.SAVED)
            {
                // A stale reply is dropped and the machine goes to mResetState, which is either
                // this state or the inbox state.
                if (mbVoicemailStatusChangeReceived)
                {
                    getVoicemailManager().flushPendingResponses();
                    getFsm().changeState(mResetState);
                }
                else
                {
                    for (ScsVoicemailMessage voicemail : vmList)
                    {
                        Log.d("ScsCommander", "Saved VM: " + voicemail.getSenderName() + "; id: " + voicemail.getUniqueStringId() + "; date: " + voicemail.getDate().toString());
                    }
                    
                    getVoicemailManager().saveVoicemailMessages(vmList, VoicemailFolder.Type.SAVED);
                    getFsm().changeState(getFsm().mWaitingForDeletedFolderInfoState);
                }
            }
            else
            {
                Log.e("ScsCommander", "WaitingForSavedFolderInfoState received VM for wrong folder type: " + type);
            }
        }
        else
        {
            // An error here is not fatal: the saved list is skipped and the chain continues with
            // the deleted folder.
            Log.i("ScsCommander", "WaitingForSavedFolderInfoState.notifyVoicemailFolderMessagesList has errors - carry on: " + result);
            getFsm().changeState(getFsm().mWaitingForDeletedFolderInfoState);
        }
    }
    
    @Override
    public void notifyVoicemailStatusChanged(NotifyVoicemailMessageStatusChanged.ChangeTypeEnum changeType, String voicemailId, VoicemailFolder.Type type)
    {
        if(type == VoicemailFolder.Type.SAVED)
        {
            Log.i("ScsCommander", "WaitingForSavedFolderInfoState Saved folder is changing while we're querying it - wait for response then re-query");
            // Only the first saved-folder notice picks this state, so an inbox restart that was
            // already chosen is never replaced. Example: an inbox Added notice followed by a saved
            // notice gives the inbox state. A saved notice followed by an inbox Added notice also
            // gives the inbox state, because the inbox branch overwrites mResetState.
            if (!mbVoicemailStatusChangeReceived)
            {
                mResetState = this;
            }
            mbVoicemailStatusChangeReceived = true;
        }
        else if (type == VoicemailFolder.Type.INBOX && changeType == NotifyVoicemailMessageStatusChanged.ChangeTypeEnum.MovedOut)
        {
            getVoicemailManager().handleVoicemailRemoved(voicemailId, type);
        }
        else if (type == VoicemailFolder.Type.INBOX)
        {
            mbVoicemailStatusChangeReceived = true;
            mResetState = getFsm().mWaitingForInboxFolderInfoState;
        }
    }

    @Override
    public void notifyTimerExpired()
    {
        Log.e("ScsCommander", "WaitingForSavedFolderInfoState timed out waiting for response");        
        getFsm().changeState(getFsm().mQuarantineState);
    }
}
