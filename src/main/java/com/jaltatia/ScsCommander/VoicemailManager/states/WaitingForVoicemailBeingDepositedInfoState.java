/*
 * Queries the deposits currently in progress, the step just before the machine waits for live
 * voicemail events. On entry it arms a timeout and sends the query; a failed send or the timeout
 * goes to quarantine. Whatever the reply, the machine then moves to the events state. On success
 * it announces the deposit; on error it clears all in-progress deposit info. A folder change
 * notice during the wait flushes pending responses and restarts at the query for that folder.
 */
package com.jaltatia.ScsCommander.VoicemailManager.states;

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
 *   is waiting for the information regarding voicemails that are currently
 *   being deposited.
 * 
 */

public class WaitingForVoicemailBeingDepositedInfoState extends XmppDisconnectableBaseState
{
    private static ScsLog Log = new ScsLog(WaitingForVoicemailBeingDepositedInfoState.class);
    
    public WaitingForVoicemailBeingDepositedInfoState(VoicemailManagerStateMachine fsm)
    {
        super(fsm);
    }
    
    @Override
    public void doEntryAction()
    {
        armTimer(15000);
        
        if(getVoicemailManager().queryVoicemailBeingDepositedStateInfo() != ScsResult.SCS_OK)
        {
            getFsm().changeState(getFsm().mQuarantineState);
        }
    }

    @Override
    public void notifyIncomingQueryVoicemailBeingDepositedStateInfoResponse(ScsResult result, VoicemailDepositInfo depositInfo)
    {
        if(result == ScsResult.SCS_OK)
        {
            getVoicemailManager().announceVoicemailMessageBeingLeftEvent(depositInfo);
        }
        else
        {
            // On error, all in-progress deposit records are cleared so none from before the query
            // outlives a failed answer.
            getVoicemailManager().clearAllVoicemailsBeingLeftInfo(true);            
        }
        
        getFsm().changeState(getFsm().mWaitingForVoicemailEventsState);
    }

    @Override
    public void notifyVoicemailStatusChanged(NotifyVoicemailMessageStatusChanged.ChangeTypeEnum changeType, String voicemailId, VoicemailFolder.Type type)
    {
        // Example: a TRASH notice flushes pending responses and restarts at the deleted-folder
        // query. Notices for any folder type not listed in these branches are ignored.
        if (type == VoicemailFolder.Type.CONFERENCE)        
        {
            getVoicemailManager().flushPendingResponses();
            getFsm().changeState(getFsm().mWaitingForConferencesFolderInfoState);
        }
        else if (type == VoicemailFolder.Type.TRASH)
        {
            getVoicemailManager().flushPendingResponses();
            getFsm().changeState(getFsm().mWaitingForDeletedFolderInfoState);
        }
        else if (type == VoicemailFolder.Type.SAVED)
        {
            getVoicemailManager().flushPendingResponses();
            getFsm().changeState(getFsm().mWaitingForSavedFolderInfoState);
        }
        else if (type == VoicemailFolder.Type.INBOX && changeType == NotifyVoicemailMessageStatusChanged.ChangeTypeEnum.MovedOut)
        {
            getVoicemailManager().handleVoicemailRemoved(voicemailId, type);
        }
        else if (type == VoicemailFolder.Type.INBOX)
        {
            getVoicemailManager().flushPendingResponses();
            getFsm().changeState(getFsm().mWaitingForInboxFolderInfoState);
        }
    }

    @Override
    public void notifyTimerExpired()
    {
        Log.e("ScsCommander", "WaitingForVoicemailBeingDepositedInfoState timed out waiting for response");
        getFsm().changeState(getFsm().mQuarantineState);
    }
}
