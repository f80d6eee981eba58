package com.jaltatia.ScsCommander.VoicemailManager.states;

import com.jaltatia.ScsCommander.VoicemailManager.VoicemailManagerStateMachine;
import com.jaltatia.ScsCommander.logging.ScsLog;

/*
 * DESCRIPTION
 *   This class extends from XmppDisconnectableBaseState and implements
 *   the methods that correspond to the state in which the VoicemailManager
 *   is waiting the telephony system to come back up after a restart has occured.
 * 
 */

public class WaitingForTelephonySystemUpState extends XmppDisconnectableBaseState
{
    private static ScsLog Log = new ScsLog(WaitingForTelephonySystemUpState.class);
    
    public WaitingForTelephonySystemUpState(VoicemailManagerStateMachine fsm)
    {
        super(fsm);
    }
    
    @Override
    public void doEntryAction()
    {
        // After a restart, outstanding replies and in-progress deposit info are discarded. The
        // folder queries start over once notifyTelephonySystemUp arrives.
        getVoicemailManager().flushPendingResponses();
        getVoicemailManager().clearAllVoicemailsBeingLeftInfo(true);
    }
    
    @Override
    public void notifyTelephonySystemUp()
    {
        getFsm().changeState(getFsm().mWaitingForVoicemailFolderInfoState);
    }
}
