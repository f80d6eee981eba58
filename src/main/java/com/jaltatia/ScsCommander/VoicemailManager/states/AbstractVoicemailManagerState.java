/*
 * Base for the voicemail manager's states. It holds the owning machine and gives subclasses access
 * to it and to its actions object. It also supplies a default for every event handler, and that
 * default only logs the event as unexpected together with the state's name. A subclass overrides
 * just the events it reacts to, so any other event is logged and dropped with no state change. The
 * default exit action disarms the actions object's timer, so a timer armed on entry covers only
 * that state's stay.
 */
package com.jaltatia.ScsCommander.VoicemailManager.states;

import com.jaltatia.ScsCommander.VoicemailManager.VoicemailManagerActions;
import com.jaltatia.ScsCommander.VoicemailManager.VoicemailManagerStateMachine;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailDepositInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;
import com.jaltatia.ScsCommander.utils.fsm.AbstractState;

import java.util.List;

import org.renratro.commons.paucparser.messages.NotifyVoicemailMessageStatusChanged;

/**
 * The base class for all VoicemailManager state classes.
 */
public abstract class AbstractVoicemailManagerState extends AbstractState
{
    private static ScsLog Log = new ScsLog(AbstractVoicemailManagerState.class);

    /**
     * Null only for the machine's null state; both accessors below go through it.
     */
    private VoicemailManagerStateMachine mVoicemailManagerStateMachine;

    public AbstractVoicemailManagerState(VoicemailManagerStateMachine ParentStateMachine)
    {
        mVoicemailManagerStateMachine = ParentStateMachine;
    }

    /**
     * Package-private, so only states in this package use it to call changeState and reach sibling
     * states through the machine's fields.
     */
    VoicemailManagerStateMachine getFsm()
    {
        return mVoicemailManagerStateMachine;
    }
    	
    /**
     * Shortcut to the actions object owned by the machine; throws NullPointerException when the
     * parent machine is null.
     */
    VoicemailManagerActions getVoicemailManager()
    {
        return mVoicemailManagerStateMachine.getVoicemailManager();
    }

    @Override
    public void doExitAction()
    {
        // Runs whenever a state that does not override it is left, so a timeout armed in one state
        // cannot fire into the next. A state that arms its timer, sends a request and changes
        // state when the send fails relies on this to drop that timer.
        getVoicemailManager().disarmTimer();
    }

    protected void armTimer(int lengthInMs)
    {
        // Length is in milliseconds. Arming is delegated, so whether a second call replaces a
        // running timer depends on the actions object.
        getVoicemailManager().armTimer(lengthInMs);
    }


    /**
     * The following serves as an input event to the state machine. These functions 
     * provide the state with the capability to handle the specific internal event.
     */
    public void notifyXmppConnectionUp()
    {
        Log.e("ScsCommander", "Unexpected event 'notifyXmppConnectionUp' while in state " + getName());
    }


    public void notifyXmppConnectionDown()
    {
        Log.e("ScsCommander", "Unexpected event 'notifyXmppConnectionDown' while in state " + getName());
    }
    

    public void notifyVoicemailStatusChanged(NotifyVoicemailMessageStatusChanged.ChangeTypeEnum ChangeType,
            String UniqueId, VoicemailFolder.Type FolderType)
    {
        Log.e("ScsCommander", "Unexpected event 'notifyVoicemailStatusChanged' while in state " + getName());
    }
    

    public void notifyVoicemailBeingDeposited(VoicemailDepositInfo Info)
    {
        Log.e("ScsCommander", "Unexpected event 'notifyVoicemailBeingDeposited' while in state " + getName());
    }


    public void notifyVoicemailNotDeposited(String UniqueId)
    {
        Log.e("ScsCommander", "Unexpected event 'notifyVoicemailNotDeposited' while in state " + getName());
    }


    public void notifyVoicemailDeposited(String UniqueId)
    {
        Log.e("ScsCommander", "Unexpected event 'notifyVoicemailDeposited' while in state " + getName());
    }


    public void notifyVoicemailFoldersInfo(ScsResult Result, List<VoicemailFolder> folderList)
    {
        Log.e("ScsCommander", "Unexpected event 'notifyVoicemailFoldersInfo' while in state " + getName());
    }

    
    public void notifyVoicemailFolderMessagesList(ScsResult Result,  VoicemailFolder.Type FolderType, List<ScsVoicemailMessage> InboxMessages)
    {
        Log.e("ScsCommander", "Unexpected event 'VoicemailMessagesList' while in state " + getName());
    }


    /**
     * A state that arms a timer must override this; otherwise the expiry is only logged and the
     * state never leaves.
     */
    public void notifyTimerExpired()
    {
        Log.e("ScsCommander", "Unexpected event 'notifyTimerExpired' while in state " + getName());
    }

    
    public void notifyIncomingQueryVoicemailBeingDepositedStateInfoResponse(ScsResult Result, VoicemailDepositInfo Info)
    {
        Log.e("ScsCommander", "Unexpected event 'notifyIncomingQueryVoicemailBeingDepositedStateInfoResponse' while in state " + getName());
    }


    public void notifyReconcileProgress(ScsResult Result)
    {
        Log.e("ScsCommander", "Unexpected event 'notifyReconcilePrigress' while in state " + getName());
    }


    public void notifyTelephonySystemUp()
    {
        Log.e("ScsCommander", "Unexpected event 'notifyTelephonySystemUp' while in state " + getName());
    }

    
    public void notifyTelephonySystemDown()
    {
        Log.e("ScsCommander", "Unexpected event 'notifyTelephonySystemDown' while in state " + getName());
    }
}
