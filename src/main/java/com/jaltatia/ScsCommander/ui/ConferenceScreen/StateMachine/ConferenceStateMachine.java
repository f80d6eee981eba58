/*
 * Drives the conference screen through four states: empty, organizing, ongoing and
 * AddingToOutgoingConferenceState. All four are created once in the constructor and kept in public
 * fields, so states can switch among themselves with changeState. Every public method forwards to
 * the current state, so the same event or query gets a different response depending on which state
 * is active. Each state acts on the screen through the one client passed to all of them.
 */
package com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ConferenceParticipant;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.states.AbstractConferenceState;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.states.AddingToOutgoingConferenceState;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.states.EmptyConferenceState;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.states.OngoingConferenceState;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.states.OrganizingConferenceState;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.adapters.UniversalContactToInvite;
import com.jaltatia.ScsCommander.ui.topbar.TopBar;
import com.jaltatia.ScsCommander.utils.fsm.FiniteStateMachine;

import java.util.Collection;
import java.util.List;

public class ConferenceStateMachine extends FiniteStateMachine {

	private static ScsLog Log = new ScsLog(ConferenceStateMachine.class);

    private ConferenceStateMachineClient mClient;

    /**
     * Public so that a state can pass a sibling instance to changeState, as
     * AddingToOutgoingConferenceState does with mOngoingConferenceState; the same instances are
     * reused on every transition.
     */
    public EmptyConferenceState mEmptyConferenceState;
    public OrganizingConferenceState mOrganizingConferenceState;
    public OngoingConferenceState mOngoingConferenceState;
    public AddingToOutgoingConferenceState mAddingToOutgoingConferenceState;
    
	public ConferenceStateMachine(ConferenceStateMachineClient client){
		
		super("ConferenceStateMachine");
		
		mClient = client;


        // Each state gets this machine and the same client, so all four drive one screen and can
        // read each other through the machine.
        mEmptyConferenceState = new EmptyConferenceState(this, client);
        mOrganizingConferenceState = new OrganizingConferenceState(this, client);
        mOngoingConferenceState = new OngoingConferenceState(this, client);
        mAddingToOutgoingConferenceState = new AddingToOutgoingConferenceState(this, client);

        // Begins in the empty state; from then on, events reach whichever state is current through
        // the forwarding methods below.
        start(mEmptyConferenceState);
	}   
	
	/**
	 * In the empty state this seeds the list and moves to the ongoing state; in a state without an
	 * override it is only logged.
	 */
	public void seedParticipantsList( Collection<ConferenceParticipant> i_InitialParticipants ) {
	    getCurrentState().seedParticipantsList( i_InitialParticipants );
	}
	
	public void handleNoParticipantsEvent() {
	    getCurrentState().handleNoParticipantsEvent();
    }

    public void handleNewParticipantEvent( ConferenceParticipant i_NewParticipant ) {
	    getCurrentState().handleNewParticipantEvent( i_NewParticipant );
    }

    public void handleParticipantRemovedEvent( ConferenceParticipant i_RemovedParticipant ) {
	    getCurrentState().handleParticipantRemovedEvent( i_RemovedParticipant );
    }

    public void handleParticipantsToInviteEvent( Collection<UniversalContactDescriptor> i_ParticipantsToInvite ) {
	    getCurrentState().handleParticipantsToInviteEvent( i_ParticipantsToInvite );
	}

	public void handleActivityResumed() {
		getCurrentState().handleActivityResumedEvent();
	}
	
	/**
	 * True means the state consumed the back press (AddingToOutgoingConferenceState always returns
	 * true); false is the base default.
	 */
	public boolean handleBackNavigationButtonClicked() {
		return getCurrentState().handleBackNavigationButtonClicked();
	}

    /**
     * The arguments are passed through unchanged; AddingToOutgoingConferenceState later replaces
     * contactToCall with null.
     */
    public void handleStartCallEvent(List<UniversalContactToInvite> contactsToInvite, UniversalContactToInvite contactToCall, ConferenceManager.ConferenceActionSource source) {
        getCurrentState().handleStartCallEvent(contactsToInvite, contactToCall, source);
    }
	
	public void handleConferenceParticipantsInvitedEvent() {
	    getCurrentState().handleConferenceParticipantsInvitedEvent();
	}

	public void handlePresenceChangeEvent(String contactUri, XmppPresence currentPresence, String status, boolean isCallActive){
        getCurrentState().handlePresenceChangeEvent();
    }
	
	/**
	 * May be null, because the base state returns null unless the current state overrides it.
	 */
	public TopBar.TopBarButtonDescriptor[] getTopBarActionButtons() {
		return getCurrentState().getTopBarActionButtons();
	}
	
	public TopBar.TopBarButtonDescriptor[] getTopBarSelectionButtons() {
		return getCurrentState().getTopBarSelectionButtons();
	}
	
	/**
	 * Provides the number of top bar action buttons to be visible as icon buttons,
	 * as decided by the current state.
	 *  	
	 * @return number of icons
	 */
	public int getNumberOfActionButtonsToShowAsIcons() {
		return getCurrentState().getNumberOfActionButtonsToShowAsIcons();
	}
	
	/**
	 * Provides the number of top bar selection buttons to be visible as icon buttons,
	 * as decided by the current state.
	 *  	
	 * @return number of icons
	 */
	public int getNumberOfSelectionButtonsToShowAsIcons() {
		return getCurrentState().getNumberOfSelectionButtonsToShowAsIcons();
	}
	
	/**
	 * Falls back to the base value of 7 when the current state does not override it.
	 */
	public int getDesiredCommonActionBarButtons() {
		return getCurrentState().getDesiredCommonActionBarButtons();
	}
	
	public int getSelectionModePreferences() {
		return getCurrentState().getSelectionModePreferences();
	}

	public int getActionModePreferences() {
		return getCurrentState().getActionModePreferences();
	}

	/**
	 * The base state ignores lock changes, so only a state that overrides notifyLockStateChanged
	 * reacts.
	 */
	public void notifyLockStateChanged(boolean isLocked) {getCurrentState().notifyLockStateChanged(isLocked);}
	
	/**
	 * The cast holds because every state given to start and changeState here is an
	 * AbstractConferenceState; any other AbstractState made current would make this throw
	 * ClassCastException.
	 */
	@Override
	public AbstractConferenceState getCurrentState() {
		return (AbstractConferenceState) super.getCurrentState();
	}
}
