/*
 * Serves as the shared base for the server-facing states, giving them one way out when the
 * connection or the telephony system goes down, plus a no-op entry action that subclasses
 * override.
 */
package com.jaltatia.ScsCommander.VoicemailManager.states;

import com.jaltatia.ScsCommander.VoicemailManager.VoicemailManagerStateMachine;

/**
 * This base class implements the XMPP Connection-Down behaviour. 
 */
public abstract class XmppDisconnectableBaseState extends AbstractVoicemailManagerState
{
    public XmppDisconnectableBaseState(VoicemailManagerStateMachine fsm)
    {
        super(fsm);
    }

    @Override
    public void notifyXmppConnectionDown()
    {
        // Pending responses and in-progress deposit records are cleared before waiting, so nothing
        // from the lost session carries into the state entered on reconnect.
        getVoicemailManager().flushPendingResponses();
        
        getVoicemailManager().clearAllVoicemailsBeingLeftInfo(true);
        
        getFsm().changeState(getFsm().mWaitingForXmppConnectionState); //Wait for connection to be up again!
    }    
    
    @Override
    public void notifyTelephonySystemDown()
    {
        getFsm().changeState(getFsm().mWaitingForTelephonySystemUpState);
    }
    
    @Override
    public void doEntryAction()
    {
        // do nothing
    }
}
