/*
 * Handles the screen for adding contacts to a conference. New contacts are appended to the invite
 * list rather than replacing it. Participant events keep updating the active list without a state
 * change. Leaving, by back navigation or by starting the call, goes to the ongoing state while at
 * least one active participant remains, or to the empty state otherwise.
 */
package com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.states;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ConferenceParticipant;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.ConferenceStateMachine;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.ConferenceStateMachineClient;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.adapters.UniversalContactToInvite;

import java.util.Collection;
import java.util.List;

public class AddingToOutgoingConferenceState extends AbstractConferenceState {
	
	private static ScsLog Log = new ScsLog(AddingToOutgoingConferenceState.class);

    public AddingToOutgoingConferenceState(ConferenceStateMachine aMachine, ConferenceStateMachineClient client) {
		super(aMachine, client);
	}

	@Override
	public void doEntryAction() {
		// The top bar is refreshed before the add screen is shown.
		getClient().refreshAllTopBarButtons();
	    getClient().showAddToOngoingConferenceScreen();
	}
	
	@Override
	public void handleParticipantsToInviteEvent( Collection<UniversalContactDescriptor> i_ParticipantsToInvite ) {
	    // Appends instead of replacing, so contacts already chosen stay listed, unlike
	    // EmptyConferenceState, which calls setParticipantsToInviteList.
	    getClient().appendParticipantsToInviteList( i_ParticipantsToInvite );
	}

	@Override
	public void handleActivityResumedEvent() {
	    getClient().showAddToOngoingConferenceScreen();
	}
	
	@Override
	public boolean handleBackNavigationButtonClicked() {
		// Example: a count of 2 moves to ongoing, a count of 0 moves to empty; true is returned in
		// both cases, so the back press is always consumed.
		if ( 0 < getClient().getActiveConferenceParticipantsCount() )
			getStateMachine().changeState( getStateMachine().mOngoingConferenceState );
		else
			getStateMachine().changeState( getStateMachine().mEmptyConferenceState );
		return true;
	}

	@Override
	public void handleStartCallEvent(List<UniversalContactToInvite> contactsToInvite, UniversalContactToInvite contactToCall, ConferenceManager.ConferenceActionSource source) {
        // Failed invites from an earlier round are cleared before the new invitations go out.
        getClient().clearFailedConferenceInvitesList();
		// Only the invite list goes on; null replaces contactToCall, so that argument is not used
		// in this state.
		getClient().inviteConferenceParticipants(contactsToInvite, null, source);
		// The count is read after inviting; zero leads to the empty state, whose entry action
		// resets conference data.
		if ( 0 < getClient().getActiveConferenceParticipantsCount() )
        	getStateMachine().changeState( getStateMachine().mOngoingConferenceState );
        else
        	getStateMachine().changeState( getStateMachine().mEmptyConferenceState );
	}

    @Override
    public void seedParticipantsList(Collection<ConferenceParticipant> i_InitialParticipants) {

        getClient().seedParticipantsList(i_InitialParticipants);
    }

    /**
     * Participant updates change only the client's list and keep this state, so the user can go on
     * adding contacts.
     */
    @Override
    public void handleNewParticipantEvent(ConferenceParticipant i_NewParticipant) {
        getClient().addActiveConferenceParticipant(i_NewParticipant);
    }

    @Override
    public void handleNoParticipantsEvent() {
        getClient().removeAllConferenceParticipants();
    }

    @Override
    public void handleParticipantRemovedEvent(ConferenceParticipant i_RemovedParticipant) {
        getClient().removeActiveConferenceParticipant(i_RemovedParticipant);
    }
}
