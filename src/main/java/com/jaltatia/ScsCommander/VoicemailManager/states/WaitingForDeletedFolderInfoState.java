/*
 * Fetches the TRASH folder's messages and then hands off to the conferences folder state. A
 * missing folder or an error response skips straight there. A failed send or a 15 second timeout
 * leads to quarantine, and a good response is saved before moving on. Changes to TRASH, SAVED or
 * INBOX that arrive while the query is outstanding make the response be dropped, and the machine
 * restarts at the highest-ranked changed folder's state, ranking INBOX over SAVED over TRASH.
 * Conference folder changes are ignored here because the next state queries that folder.
 */
package com.jaltatia.ScsCommander.VoicemailManager.states;

import com.jaltatia.ScsCommander.VoicemailManager.VoicemailManagerStateMachine;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;

import java.util.List;

import org.renratro.commons.paucparser.messages.NotifyVoicemailMessageStatusChanged;

public class WaitingForDeletedFolderInfoState extends XmppDisconnectableBaseState
{
    private static ScsLog Log = new ScsLog(WaitingForDeletedFolderInfoState.class);
    /**
     * Reset on each entry; whenever it is true, mResetState has been set during this visit.
     */
    boolean mbVoicemailStatusChangeReceived;
    AbstractVoicemailManagerState mResetState;
    
    
    public WaitingForDeletedFolderInfoState(VoicemailManagerStateMachine ParentStateMachine)
    {
        super(ParentStateMachine);
    }

    
    public void doEntryAction()
    {
        mbVoicemailStatusChangeReceived = false;
        
        // With no TRASH folder the return skips the timer and the query, so nothing is sent after
        // the transition.
        if(!getVoicemailManager().CheckForFolderExistence(VoicemailFolder.Type.TRASH))
        {
            getFsm().changeState(getFsm().mWaitingForConferencesFolderInfoState);
            return;
        }
                
        armTimer(15000);
        
        // A failed send goes to quarantine, and the default exit action disarms the timer armed
        // just above.
        if(getVoicemailManager().queryDeletedFolderInfo() != ScsResult.SCS_OK)
            getFsm().changeState(getFsm().mQuarantineState);
    }


    public void notifyVoicemailFolderMessagesList(ScsResult Result,  VoicemailFolder.Type FolderType, List<ScsVoicemailMessage> Messages)
    {
        if(Result == ScsResult.SCS_OK)
        {
            // Lists for other folders are only logged, and the running timer still bounds the
            // wait.
            if(FolderType == VoicemailFolder.Type.TRASH)
            {
                // The list may predate the recorded change, so it is not saved; pending responses
                // are flushed and the machine goes to mResetState, which is this state when only
                // TRASH changed.
                if(mbVoicemailStatusChangeReceived)
                {
                    getVoicemailManager().flushPendingResponses();
                    getFsm().changeState(mResetState);
                }
                else
                {
                    for (ScsVoicemailMessage vm : Messages)
                    {
                        Log.d("ScsCommander", "Deleted VM: " + vm.getSenderName() + "; id: " +
                                			    vm.getUniqueStringId() + "; date: " + vm.getDate().toString());                    
                    }

                    getVoicemailManager().saveVoicemailMessages(Messages, VoicemailFolder.Type.TRASH);
                    getFsm().changeState(getFsm().mWaitingForConferencesFolderInfoState);
                }
            }
            else
                Log.e("ScsCommander", "WaitingForDeletedFolderInfoState received VM for wrong folder type: " + FolderType);
        }
        else
        {
            // An error response skips this folder instead of retrying it.
            Log.i("ScsCommander", "WaitingForDeletedFolderInfoState.notifyVoicemailFolderMessagesList has errors - carry on: " + Result);
            getFsm().changeState(getFsm().mWaitingForConferencesFolderInfoState);
        }
    }
    
    
    public void notifyVoicemailStatusChanged(NotifyVoicemailMessageStatusChanged.ChangeTypeEnum ChangeType,
            String UniqueId, VoicemailFolder.Type FolderType)
    {
        // Example: TRASH then SAVED gives this state, then the saved-folder state; SAVED then
        // TRASH keeps the saved-folder state, because TRASH sets the value only when no change was
        // recorded yet.
        if(FolderType == VoicemailFolder.Type.TRASH)
        {
            Log.i("ScsCommander", "WaitingForDeletedFolderInfoState Deleted folder is changing while we're querying it - re-query");
            if (!mbVoicemailStatusChangeReceived)
            {
                mResetState = this;
            }
            mbVoicemailStatusChangeReceived = true;
        }
        else if(FolderType == VoicemailFolder.Type.SAVED)
        {
            if (!mbVoicemailStatusChangeReceived || mResetState == this)
            {
                mResetState = getFsm().mWaitingForSavedFolderInfoState;
            }
            mbVoicemailStatusChangeReceived = true;
        }    
        else if(FolderType == VoicemailFolder.Type.INBOX && ChangeType == NotifyVoicemailMessageStatusChanged.ChangeTypeEnum.MovedOut)
        {
            // An inbox MovedOut is passed to handleVoicemailRemoved at once and leaves any
            // recorded re-query untouched.
            getVoicemailManager().handleVoicemailRemoved(UniqueId, FolderType);
        }
        else if(FolderType == VoicemailFolder.Type.INBOX)
        {
            // Any other inbox change always wins, overriding whatever state was recorded before.
            mbVoicemailStatusChangeReceived = true;
            mResetState = getFsm().mWaitingForInboxFolderInfoState;
        }
    }
    
    
    public void notifyTimerExpired()
    {
        Log.e("ScsCommander", "WaitingForDeletedFolderInfoState timed out waiting for response");
        // A timeout leaves the TRASH list unread and sends the machine to quarantine.
        getFsm().changeState(getFsm().mQuarantineState);
    }
}
