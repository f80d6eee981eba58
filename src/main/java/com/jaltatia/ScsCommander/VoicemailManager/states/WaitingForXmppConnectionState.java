package com.jaltatia.ScsCommander.VoicemailManager.states;

import com.jaltatia.ScsCommander.VoicemailManager.VoicemailManagerStateMachine;

/*
 * DESCRIPTION
 *   This class extends from AbstractVoicemailManagerState and implements
 *   the methods that correspond to the state in which the VoicemailManager
 *   is waiting for a XMPP connection to be established before requests can
 *   be sent.
 * 
 */

public class WaitingForXmppConnectionState extends AbstractVoicemailManagerState
{
    public WaitingForXmppConnectionState(VoicemailManagerStateMachine fsm)
    {
        super(fsm);
    }
    
    @Override
    public void notifyXmppConnectionUp()
    {
        // This state does not extend XmppDisconnectableBaseState, so connection-down and
        // telephony-down events are left to AbstractVoicemailManagerState. Only connection-up
        // restarts the folder queries.
        getFsm().changeState(getFsm().mWaitingForVoicemailFolderInfoState);
    }

    @Override
    public void doEntryAction()
    {
        // Do nothing
    }
}
