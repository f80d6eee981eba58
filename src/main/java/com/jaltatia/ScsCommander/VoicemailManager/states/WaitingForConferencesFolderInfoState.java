/*
 * Fetches the conferences folder's messages as one step of the folder queries. On entry it skips
 * to the deposit-info state if the folder is missing; otherwise it arms a 15 second timeout and
 * sends the query. A failed send or the timeout leads to quarantine. A good response is saved
 * before moving on to the deposit-info state. Status changes that arrive while the query is
 * outstanding are recorded, and if any were seen the response is dropped and the machine restarts
 * at the state of the highest-ranked changed folder.
 */
package com.jaltatia.ScsCommander.VoicemailManager.states;

import com.jaltatia.ScsCommander.VoicemailManager.VoicemailManagerStateMachine;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;

import java.util.List;

import org.renratro.commons.paucparser.messages.NotifyVoicemailMessageStatusChanged;

public class WaitingForConferencesFolderInfoState extends XmppDisconnectableBaseState
{
    private static ScsLog Log = new ScsLog(WaitingForConferencesFolderInfoState.class);
    /**
     * Reset on each entry and set by any change that needs a re-query, so whenever it is true
     * mResetState was set during this visit.
     */
    boolean mbVoicemailStatusChangeReceived;
    /**
     * Keeps the highest-ranked changed folder's state, ranking INBOX over SAVED over TRASH over
     * CONFERENCE. Its value lingers from earlier visits but is read only while the flag is true.
     */
    AbstractVoicemailManagerState mResetState;
    
    
    public WaitingForConferencesFolderInfoState(VoicemailManagerStateMachine ParentStateMachine)
    {
        super(ParentStateMachine);
    }

    
    public void doEntryAction()
    {
        mbVoicemailStatusChangeReceived = false;
        
        // With no conference folder the return skips the timer and the query, so nothing is sent
        // after the transition.
        if(!getVoicemailManager().CheckForFolderExistence(VoicemailFolder.Type.CONFERENCE))
        {
            getFsm().changeState(getFsm().mWaitingForVoicemailBeingDepositedInfoState);
            return;
        }
                
        armTimer(15000);
        
        // A failed send goes straight to quarantine, and the default exit action disarms the timer
        // armed just above.
        if(getVoicemailManager().queryConferencesFolderInfo() != ScsResult.SCS_OK)
            getFsm().changeState(getFsm().mQuarantineState);
    }


    public void notifyVoicemailFolderMessagesList(ScsResult Result,  VoicemailFolder.Type FolderType, List<ScsVoicemailMessage> Messages)
    {
        if(Result == ScsResult.SCS_OK)
        {
            // Lists for other folders are only logged; the state and its running timer stay as
            // they are, so the expected list or the timeout still ends the wait.
            if(FolderType == VoicemailFolder.Type.CONFERENCE)
            {
                // The list may predate the recorded change, so it is not saved; pending responses
                // are flushed and the machine goes to mResetState, which is this state when only
                // the conference folder changed.
                if(mbVoicemailStatusChangeReceived)
                {
                    getVoicemailManager().flushPendingResponses();
                    getFsm().changeState(mResetState);
                }
                else
                {
                    for (ScsVoicemailMessage vm : Messages)
                    {
                        Log.d("ScsCommander", "Conf VM: " + vm.getSenderName() + "; id: " +
                                			    vm.getUniqueStringId() + "; date: " + vm.getDate().toString());                    
                    }

                    getVoicemailManager().saveVoicemailMessages(Messages, VoicemailFolder.Type.CONFERENCE);
                    getFsm().changeState(getFsm().mWaitingForVoicemailBeingDepositedInfoState);
                }
            }
            else
                Log.e("ScsCommander", "WaitingForConferencesFolderInfoState received VM for wrong folder type: " + FolderType);
        }
        else
        {
            // An error response is not retried; this folder is skipped and the sequence carries
            // on.
            Log.i("ScsCommander", "WaitingForConferencesFolderInfoState.notifyVoicemailFolderMessagesList has errors - carry on: " + Result);
            getFsm().changeState(getFsm().mWaitingForVoicemailBeingDepositedInfoState);
        }
    }
    
    
    public void notifyVoicemailStatusChanged(NotifyVoicemailMessageStatusChanged.ChangeTypeEnum ChangeType,
            																  String UniqueId, VoicemailFolder.Type FolderType)
    {
        // Example: CONFERENCE, then TRASH, then CONFERENCE sets this state, then the
        // deleted-folder state, then leaves it, so the reset goes to the deleted-folder state.
        // SAVED then TRASH keeps the saved-folder state, because TRASH overrides only an unset
        // value or this state.
        if(FolderType == VoicemailFolder.Type.CONFERENCE)
        {
            Log.i("ScsCommander", "WaitingForConferencesFolderInfoState conference folder is changing while we're querying it - re-query");
            if (!mbVoicemailStatusChangeReceived)
            {
                mResetState = this;
            }
            mbVoicemailStatusChangeReceived = true;
        }
        else if(FolderType == VoicemailFolder.Type.TRASH)
        {
            if (!mbVoicemailStatusChangeReceived || mResetState == this)
            {
                mResetState = getFsm().mWaitingForDeletedFolderInfoState;
            }
            mbVoicemailStatusChangeReceived = true;
        }    
        else if(FolderType == VoicemailFolder.Type.SAVED)
        {
            if (!mbVoicemailStatusChangeReceived || mResetState != getFsm().mWaitingForInboxFolderInfoState)
            {
                mResetState = getFsm().mWaitingForSavedFolderInfoState;
            }
            mbVoicemailStatusChangeReceived = true;
        }    
        else if(FolderType == VoicemailFolder.Type.INBOX && ChangeType == NotifyVoicemailMessageStatusChanged.ChangeTypeEnum.MovedOut)
        {
            // An inbox MovedOut is passed to handleVoicemailRemoved at once and does not force a
            // re-query; any other inbox change always overrides the recorded state.
            getVoicemailManager().handleVoicemailRemoved(UniqueId, FolderType);
        }
        else if(FolderType == VoicemailFolder.Type.INBOX)
        {
            mbVoicemailStatusChangeReceived = true;
            mResetState = getFsm().mWaitingForInboxFolderInfoState;
        }
    }
    
    
    public void notifyTimerExpired()
    {
        Log.e("ScsCommander", "WaitingForConferencesFolderInfoState timed out waiting for response");
        getFsm().changeState(getFsm().mQuarantineState);
    }
}
