/*
 * Holds the voicemail manager idle for 30 seconds; the folder query states enter it when a query
 * cannot be sent or its response times out. On entry it flushes pending responses and arms the
 * timer. When the timer fires it changes to the folder-list state to query again.
 */
package com.jaltatia.ScsCommander.VoicemailManager.states;

import com.jaltatia.ScsCommander.VoicemailManager.VoicemailManagerStateMachine;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;

import org.renratro.commons.paucparser.messages.NotifyVoicemailMessageStatusChanged;

public class QuarantineState extends XmppDisconnectableBaseState
{
    private static ScsLog Log = new ScsLog(QuarantineState.class);
    private static final int VOICEMAIL_QUARANTINE_PERIOD_IN_MS = 30 * 1000;  // 30 seconds
    

    public QuarantineState(VoicemailManagerStateMachine ParentStateMachine)
    {
        super(ParentStateMachine);
    }

    
    public void doEntryAction()
    {
        Log.d("ScsCommander", "QuarantineState starting hiatus period");
        getFsm().getVoicemailManager().flushPendingResponses();
        armTimer(VOICEMAIL_QUARANTINE_PERIOD_IN_MS);
    }

    
    public void notifyTimerExpired()
    {
        Log.d("ScsCommander", "QuarantineState wait is over");
        getFsm().changeState(getFsm().mWaitingForVoicemailFolderInfoState);
    }

    
    @Override
    public void notifyVoicemailStatusChanged(NotifyVoicemailMessageStatusChanged.ChangeTypeEnum ChangeType,
            String UniqueId, VoicemailFolder.Type FolderType)
    {
        // Neither the change type nor the folder is checked: any status change ends the wait early
        // with the same transition as the timer.
        getFsm().changeState(getFsm().mWaitingForVoicemailFolderInfoState);
    }
}
