/*
 * Acts as the steady state reached after the sync chain. It applies each voicemail change notice
 * to the stored folders where it can, and falls back to re-running that folder's query when it
 * cannot. Deposits that start, finish or fail are tracked through the manager's being-left
 * records. On entry, and after every reconcile progress report, it asks the manager to reconcile
 * the next message, so reconciling advances one message per callback.
 */
package com.jaltatia.ScsCommander.VoicemailManager.states;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.VoicemailManager.VoicemailManagerStateMachine;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailDepositInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;

import org.renratro.commons.paucparser.messages.NotifyVoicemailMessageStatusChanged;

/*
 * DESCRIPTION
 *   This class extends from XmppDisconnectableBaseState and implements
 *   the methods that correspond to the state in which the VoicemailManager
 *   is waiting for voicemail status update messages.
 * 
 */

public class WaitingForVoicemailEventsState extends XmppDisconnectableBaseState
{
    private static ScsLog Log = new ScsLog(WaitingForVoicemailEventsState.class);
    
    public WaitingForVoicemailEventsState(VoicemailManagerStateMachine fsm)
    {
        super(fsm);
    }

    @Override
    public void notifyVoicemailStatusChanged(NotifyVoicemailMessageStatusChanged.ChangeTypeEnum changeType, String messageId, VoicemailFolder.Type type)
    {
        // Read and Unread change the state of a stored message. MovedOut and Deleted, plus MovedIn
        // and Added when they can be handled, are also applied without a new query.
        if(changeType == NotifyVoicemailMessageStatusChanged.ChangeTypeEnum.Read)
        {
            getVoicemailManager().markVoicemailAsRead(messageId, type);
        }
        else if(changeType == NotifyVoicemailMessageStatusChanged.ChangeTypeEnum.Unread)
        {
            getVoicemailManager().markVoicemailAsUnread(messageId, type);
        }
        else if (changeType == NotifyVoicemailMessageStatusChanged.ChangeTypeEnum.MovedOut)
        {
            getVoicemailManager().handleVoicemailMovedOut(messageId, type);
        }
        else if (changeType == NotifyVoicemailMessageStatusChanged.ChangeTypeEnum.MovedIn)
        {
            // If the moved-in message can't be handled, re-query the whole folder
            if(!getVoicemailManager().handleVoicemailMovedIn(messageId, type))
            {
                requeryVoicemailData(type);
            }
        }
        else if (changeType == NotifyVoicemailMessageStatusChanged.ChangeTypeEnum.Deleted)
        {
            getVoicemailManager().handleVoicemailRemoved(messageId, type);
        }
        else if (changeType == NotifyVoicemailMessageStatusChanged.ChangeTypeEnum.Added)
        {
            // Added messages are fetched one by one only when the server reports the
            // QueryVoicemailMessage capability; otherwise the whole folder is queried again.
            if (ScsCommander.getInstance().getServerCapabilitiesManager().isSupported("QueryVoicemailMessage", false, false))
            {
                getVoicemailManager().handleVoicemailAdded(messageId, type);
            }
            else
            {
                requeryVoicemailData(type);
            }
        }
        else
        {
            // Any change type not matched above also triggers a full re-query of that folder.
            requeryVoicemailData(type);
        }
    }
    
    /**
     * Maps a folder type to the state that queries that folder. A type outside SAVED, INBOX, TRASH
     * and CONFERENCE leaves the state unchanged, so that notice has no effect.
     */
    private void requeryVoicemailData(VoicemailFolder.Type type)
    {
        if(type == VoicemailFolder.Type.SAVED)
        {
            getFsm().changeState(getFsm().mWaitingForSavedFolderInfoState);
        }
        else if (type == VoicemailFolder.Type.INBOX)
        {
            getFsm().changeState(getFsm().mWaitingForInboxFolderInfoState);
        }
        else if (type == VoicemailFolder.Type.TRASH)
        {
            getFsm().changeState(getFsm().mWaitingForDeletedFolderInfoState);
        }
        else if (type == VoicemailFolder.Type.CONFERENCE)
        {
            getFsm().changeState(getFsm().mWaitingForConferencesFolderInfoState);
        }
    }
    
    @Override
    public void notifyVoicemailBeingDeposited(VoicemailDepositInfo depositInfo)
    {
        // Each deposit start is recorded. The matching messageId later clears the record, whether
        // or not the deposit completed.
        getVoicemailManager().addVoicemailBeingLeftInfo(depositInfo, true);
    }
    
    @Override
    public void notifyVoicemailDeposited(String messageId)
    {
        getVoicemailManager().clearVoicemailBeingLeftInfo(messageId, true);
    }
    
    @Override
    public void notifyVoicemailNotDeposited(String messageId)
    {
        getVoicemailManager().clearVoicemailBeingLeftInfo(messageId, true);
    }
    
    @Override
    public void doEntryAction()
    {
        // Starts reconciling on entry; each progress callback then triggers the next step.
        getVoicemailManager().reconcileNextMessage();
    }
    
    @Override
    public void notifyReconcileProgress(ScsResult result)
    {
        Log.i("ScsCommander", "notifyReconcileProgress " + result.name());
        
        // Called whatever the result, so a failed step does not stall the remaining messages.
        getVoicemailManager().reconcileNextMessage();
    }
}
