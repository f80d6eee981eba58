/*
 * Supplies the default behaviour for every conference state. Each event handler only writes a
 * debug log naming the state and the event. Each top bar query returns an empty answer: null
 * arrays, zero counts, and 7 for the common buttons. Concrete states override just the events they
 * accept, so an event arriving in the wrong state is logged and otherwise dropped. The machine and
 * the client given to the constructor are kept and handed to subclasses.
 */
package com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.states;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ConferenceParticipant;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.ConferenceStateMachine;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.ConferenceStateMachineClient;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.adapters.UniversalContactToInvite;
import com.jaltatia.ScsCommander.ui.topbar.TopBar;
import com.jaltatia.ScsCommander.utils.fsm.AbstractState;

import java.util.Collection;
import java.util.List;

public class AbstractConferenceState extends AbstractState {

	private static ScsLog Log = new ScsLog(AbstractConferenceState.class);
	
    private ConferenceStateMachine mStateMachine;
    private ConferenceStateMachineClient mConferenceStateMachineClient;

	public AbstractConferenceState(ConferenceStateMachine mStateMachine, ConferenceStateMachineClient client) {
		mConferenceStateMachineClient = client;
		this.mStateMachine = mStateMachine;

	}
	
	/**
	 * Entry and exit actions do nothing by default; subclasses override doEntryAction to set up
	 * their own screen.
	 */
	@Override
	public void doEntryAction() {

	}

	@Override
	public void doExitAction() {

	}

    /**
     * The default only logs, so the participants are not stored; a state that should keep them
     * must override this.
     */
    public void seedParticipantsList( Collection<ConferenceParticipant> i_InitialParticipants ) {
        Log.d("ScsCommander", getName() + " received unexpected event handleNewParticipantsEvent");
    }

    public void handleNoParticipantsEvent() {
	    Log.d("ScsCommander", getName() + " received unexpected event handleNoParticipantsEvent");
	}

    public void handleNewParticipantEvent( ConferenceParticipant i_NewParticipant ) {
	    Log.d("ScsCommander", getName() + " received unexpected event handleNewParticipantEvent");
	}

    public void handleParticipantRemovedEvent( ConferenceParticipant i_RemovedParticipant ) {
	    Log.d("ScsCommander", getName() + " received unexpected event handleParticipantRemovedEvent");
	}

    public void handleParticipantsToInviteEvent( Collection<UniversalContactDescriptor> i_ParticipantsToInvite ) {
	    Log.d("ScsCommander", getName() + " received unexpected event handleParticipantsToInviteEvent");
	}

	public void handleActivityResumedEvent() {
	    Log.d("ScsCommander", getName() + " received unexpected event handleActivityResumedEvent");
	}

    public void handleStartCallEvent(List<UniversalContactToInvite> contactsToInvite, UniversalContactToInvite contactToCall, ConferenceManager.ConferenceActionSource source) {
	    Log.d("ScsCommander", getName() + " received unexpected event handleStartCallEvent");
	}

	public void handleConferenceParticipantsInvitedEvent() {
        Log.d("ScsCommander", getName() + " received unexpected event handleConferenceStartedEvent");
	}

    public void handlePresenceChangeEvent(){
        Log.d("ScsCommander", getName() + " received unexpected event handlePresenceChangeEvent");
    }

	/**
	 * Subclasses call back into the screen through this; it is the constructor's client and is
	 * never reassigned.
	 */
	protected ConferenceStateMachineClient getClient() {
		return mConferenceStateMachineClient;
	}

	/**
	 * Gives subclasses the machine, so they can call changeState with its public state fields.
	 */
	protected ConferenceStateMachine getStateMachine() {
		return mStateMachine;
	}
	
	/**
	 * Returning false reports the back press as not handled by this state.
	 */
	public boolean handleBackNavigationButtonClicked() {
		return false;
	}
	
	/**
	 * Callers of the machine's top bar getters must cope with null from states that do not
	 * override these.
	 */
	public TopBar.TopBarButtonDescriptor[] getTopBarActionButtons() {
		return null;
	}

	public TopBar.TopBarButtonDescriptor[] getTopBarSelectionButtons() {
		return null;
	}

	public int getNumberOfActionButtonsToShowAsIcons() {
		return 0;
	}
	
	public int getNumberOfSelectionButtonsToShowAsIcons() {
		return 0;
	}
	
	/**
	 * Returned through the machine for any state without its own override.
	 */
	public int getDesiredCommonActionBarButtons() {
		return 7;
	}
	
	public int getActionModePreferences() {
		return 0;
	}
	
	/**
	 * Provide the preferences for the selection mode.
	 */
	public int getSelectionModePreferences() {
		return 0;
	}

	/**
	 * Lock changes are ignored unless a state overrides this.
	 */
	public void notifyLockStateChanged(boolean isLocked) {}
}
