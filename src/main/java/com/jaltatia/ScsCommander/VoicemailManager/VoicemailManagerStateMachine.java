/*
 * Drives the voicemail manager through its states, each built once in the constructor with a back
 * reference to this machine and reached by other states through the public fields. Callers start
 * the machine, then feed it events through the notify methods. Each notify method logs the event
 * with the current state's name and forwards it to that state, which may act, call changeState, or
 * log the event as unexpected. Because the notify methods share this object's lock, events are
 * handled one at a time, and a state change made by a handler is finished before the next event is
 * seen.
 */
package com.jaltatia.ScsCommander.VoicemailManager;

import com.jaltatia.ScsCommander.VoicemailManager.states.AbstractVoicemailManagerState;
import com.jaltatia.ScsCommander.VoicemailManager.states.QuarantineState;
import com.jaltatia.ScsCommander.VoicemailManager.states.WaitingForConferencesFolderInfoState;
import com.jaltatia.ScsCommander.VoicemailManager.states.WaitingForDeletedFolderInfoState;
import com.jaltatia.ScsCommander.VoicemailManager.states.WaitingForInboxFolderInfoState;
import com.jaltatia.ScsCommander.VoicemailManager.states.WaitingForSavedFolderInfoState;
import com.jaltatia.ScsCommander.VoicemailManager.states.WaitingForTelephonySystemUpState;
import com.jaltatia.ScsCommander.VoicemailManager.states.WaitingForVoicemailBeingDepositedInfoState;
import com.jaltatia.ScsCommander.VoicemailManager.states.WaitingForVoicemailEventsState;
import com.jaltatia.ScsCommander.VoicemailManager.states.WaitingForVoicemailFolderListState;
import com.jaltatia.ScsCommander.VoicemailManager.states.WaitingForXmppConnectionState;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailDepositInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;
import com.jaltatia.ScsCommander.utils.fsm.FiniteStateMachine;

import java.util.List;

import org.renratro.commons.paucparser.messages.NotifyVoicemailMessageStatusChanged;

public class VoicemailManagerStateMachine extends FiniteStateMachine
{
    private static ScsLog Log = new ScsLog(VoicemailManagerStateMachine.class);
    
    /**
     * Actions object given at construction; states reach it through getVoicemailManager to arm and
     * disarm the timer, send folder queries and save results.
     */
    private VoicemailManagerActions mVoicemailManager;
    /**
     * Public so that a state's handlers can name their successor as getFsm().mSomeState when
     * calling changeState.
     */
    public WaitingForXmppConnectionState mWaitingForXmppConnectionState;
    /**
     * Holds the WaitingForVoicemailFolderListState instance; QuarantineState changes to it both
     * when its timer expires and when any status change arrives.
     */
    public WaitingForVoicemailFolderListState mWaitingForVoicemailFolderInfoState;
    public WaitingForInboxFolderInfoState mWaitingForInboxFolderInfoState;
    public WaitingForSavedFolderInfoState mWaitingForSavedFolderInfoState;
    public WaitingForDeletedFolderInfoState mWaitingForDeletedFolderInfoState;
    public WaitingForConferencesFolderInfoState mWaitingForConferencesFolderInfoState;
    public WaitingForVoicemailBeingDepositedInfoState mWaitingForVoicemailBeingDepositedInfoState;
    public WaitingForVoicemailEventsState mWaitingForVoicemailEventsState;
    public WaitingForTelephonySystemUpState mWaitingForTelephonySystemUpState;
    public QuarantineState mQuarantineState;
    /**
     * Private, so states cannot transition to it; only stop enters it.
     */
    private NullVoicemailManagerState mNullState;
    

    /**
     * Package-private, so only this package can build the machine. Every state object is created
     * here, before start, and the states' transitions pass these same instances to changeState
     * rather than making new ones.
     */
    VoicemailManagerStateMachine(VoicemailManagerActions FeatureConfigurationManager)
    {
        super("VoicemailManagerFsm");

        mVoicemailManager = FeatureConfigurationManager;
        
        mWaitingForXmppConnectionState = new WaitingForXmppConnectionState(this);
        mWaitingForVoicemailFolderInfoState = new WaitingForVoicemailFolderListState(this);
        mWaitingForInboxFolderInfoState = new WaitingForInboxFolderInfoState(this);
        mWaitingForSavedFolderInfoState = new WaitingForSavedFolderInfoState(this);
        mWaitingForDeletedFolderInfoState = new WaitingForDeletedFolderInfoState(this);
        mWaitingForConferencesFolderInfoState = new WaitingForConferencesFolderInfoState(this);
        mWaitingForVoicemailBeingDepositedInfoState = new WaitingForVoicemailBeingDepositedInfoState(this);
        mWaitingForVoicemailEventsState = new WaitingForVoicemailEventsState(this);
        mWaitingForTelephonySystemUpState = new WaitingForTelephonySystemUpState(this);
        mQuarantineState = new QuarantineState(this);
        mNullState = new NullVoicemailManagerState();
    }

    public void start()
    {
        // Begins in the state that waits for the XMPP connection. Call this before any notify
        // method, because each of them dereferences getCurrentState().
        super.start(mWaitingForXmppConnectionState);
    }

    public void stop()
    {
        // Parks the machine in the null state instead of leaving it with no state, so a notify
        // call arriving afterwards still finds a state, and that state's inherited handlers only
        // log the event as unexpected.
        super.stop(mNullState);
    }

    public void onTimerExpired()
    {
        // Not synchronized itself; notifyTimerExpired takes the lock, so a timer callback cannot
        // interleave with another event.
        notifyTimerExpired();    
    }
    
    
    public VoicemailManagerActions getVoicemailManager()
    {
        return mVoicemailManager;
    }

    
    @Override
    public AbstractVoicemailManagerState getCurrentState()
    {
        // Narrows the inherited return type so the notify methods can call the voicemail event
        // handlers; the cast expects the current state to be one of the voicemail states.
        return (AbstractVoicemailManagerState)super.getCurrentState();
    }


    
    /**
     * Passes null as its parent machine, so anything here that reached getVoicemailManager would
     * throw NullPointerException; the empty entry action avoids that.
     */
    private class NullVoicemailManagerState extends AbstractVoicemailManagerState
    {
        NullVoicemailManagerState()
        {
            super(null);
        }
        
        /**
         * Does nothing, so entering this state after stop arms no timer and sends no query.
         */
        @Override
        public void doEntryAction()
        {
        }
    }
   
    
    public synchronized void notifyVoicemailBeingDeposited(VoicemailDepositInfo Info)
    {
        Log.d("ScsCommander", "Event notifyVoicemailBeingDeposited received in state " + getCurrentState().getName());
        getCurrentState().notifyVoicemailBeingDeposited(Info);
    }
    
    
    public synchronized void notifyVoicemailNotDeposited(String UniqueId)
    {
        Log.d("ScsCommander", "Event notifyVoicemailNotDeposited received in state " + getCurrentState().getName());
        getCurrentState().notifyVoicemailNotDeposited(UniqueId);
    }
    
    
    public synchronized void notifyVoicemailDeposited(String UniqueId)
    {
        Log.d("ScsCommander", "Event notifyVoicemailDeposited received in state " + getCurrentState().getName());
        getCurrentState().notifyVoicemailDeposited(UniqueId);
    }
    
    
    /**
     * The folder query states use FolderType to decide which folder to re-query, and they treat an
     * inbox MovedOut as an immediate removal instead.
     */
    public synchronized void notifyVoicemailStatusChanged(NotifyVoicemailMessageStatusChanged.ChangeTypeEnum ChangeType, 
            String UniqueId, VoicemailFolder.Type FolderType)
    {
        Log.d("ScsCommander", "Event notifyVoicemailStatusChanged received in state " + getCurrentState().getName());
        getCurrentState().notifyVoicemailStatusChanged(ChangeType, UniqueId, FolderType);
    }


    public synchronized void notifyXmppConnectionUp()
    {
        Log.d("ScsCommander", "Event notifyXmppConnectionUp received in state " + getCurrentState().getName());
        getCurrentState().notifyXmppConnectionUp();
    }


    public synchronized void notifyXmppConnectionDown()
    {
        Log.d("ScsCommander", "Event notifyXmppConnectionDown received in state " + getCurrentState().getName());
        getCurrentState().notifyXmppConnectionDown();
    }

    
    public synchronized void notifyVoicemailFoldersInfo(ScsResult Result, List<VoicemailFolder> voicemailFolders)
    {
        Log.d("ScsCommander", "Event notifyVoicemailFoldersInfo received in state " + getCurrentState().getName());
        getCurrentState().notifyVoicemailFoldersInfo(Result, voicemailFolders);
    }    
    
    
    /**
     * The log names the event 'VoicemailMessagesList', the same name that the base state's
     * unexpected-event message uses.
     */
    public synchronized void notifyVoicemailFolderMessagesList(ScsResult Result, VoicemailFolder.Type FolderType, List<ScsVoicemailMessage> Messages)
    {
        Log.d("ScsCommander", "Event VoicemailMessagesList received in state " + getCurrentState().getName());
        getCurrentState().notifyVoicemailFolderMessagesList(Result, FolderType, Messages);
    }

    
    public synchronized void notifyIncomingQueryVoicemailBeingDepositedStateInfoResponse(ScsResult Result, VoicemailDepositInfo Info)
    {
        Log.d("ScsCommander", "Event notifyIncomingQueryVoicemailBeingDepositedStateInfoResponse received in state " + getCurrentState().getName());
        getCurrentState().notifyIncomingQueryVoicemailBeingDepositedStateInfoResponse(Result, Info);
    }

    
    /**
     * Ends the current state's wait: QuarantineState leaves for the folder-list state, while the
     * folder query states treat it as a timeout and go to quarantine.
     */
    public synchronized void notifyTimerExpired()
    {
        Log.d("ScsCommander", "Event notifyTimerExpired received in state " + getCurrentState().getName());
        getCurrentState().notifyTimerExpired();
    }

    
    public synchronized void notifyReconcileProgress(ScsResult Result)
    {
        Log.d("ScsCommander", "Event notifyReconcileProgress received in state " + getCurrentState().getName());
        getCurrentState().notifyReconcileProgress(Result);
    }

    
    /**
     * Like the other notify methods this one takes the machine's lock, so it never runs while another
     * event is being handled.
     */
    public synchronized void notifyTelephonySystemUp()
    {
        Log.d("ScsCommander", "Event notifyTelephonySystemUp received in state " + getCurrentState().getName());
        getCurrentState().notifyTelephonySystemUp();
    }    

    
    public synchronized void notifyTelephonySystemDown()
    {
        Log.d("ScsCommander", "Event notifyTelephonySystemDown received in state " + getCurrentState().getName());
        getCurrentState().notifyTelephonySystemDown();
    }
}
