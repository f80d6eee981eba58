/*
 * Represents a conference with no participants yet. Its entry action refreshes the top bar, resets
 * conference data and shows the empty screen. The first participant or a seeded list moves the
 * machine to the ongoing state, and a list of contacts to invite moves it to the organizing state.
 * Removal events only update the client.
 */
package com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.states;

import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ConferenceParticipant;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.ConferenceStateMachine;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.ConferenceStateMachineClient;

import java.util.Collection;

public class EmptyConferenceState extends AbstractConferenceState {
	
	private static ScsLog Log = new ScsLog(EmptyConferenceState.class);

    public EmptyConferenceState(ConferenceStateMachine aMachine, ConferenceStateMachineClient client) {
		super(aMachine, client);
	}

	@Override
	public void doEntryAction() {
		getClient().refreshAllTopBarButtons();
		// The reset runs on every entry, so a return here from AddingToOutgoingConferenceState
		// with zero participants also clears the old data.
		getClient().resetConferenceData();
	    getClient().showEmptyConferenceScreen();
	}
	
	@Override
	public void handleActivityResumedEvent() {
	    getClient().showEmptyConferenceScreen();
	}
	
	/**
	 * Add the participants, then switch state
	 * 
	 */
	@Override
	public void seedParticipantsList( Collection<ConferenceParticipant> i_InitialParticipants ) {
	    getClient().seedParticipantsList( i_InitialParticipants );
	    // Seeding comes before the state change, so the ongoing state starts with the list already
	    // filled.
	    getStateMachine().changeState( getStateMachine().mOngoingConferenceState );
	}

    /**
	 * Add the participant, then switch state
	 * 
	 */
	@Override
	public void handleNewParticipantEvent( ConferenceParticipant i_NewParticipant ) {
	    getClient().addActiveConferenceParticipant( i_NewParticipant );
	    getStateMachine().changeState( getStateMachine().mOngoingConferenceState );
	}

	@Override
	public void handleNoParticipantsEvent() {
		// Stays in this state, since there are still no participants.
		getClient().removeAllConferenceParticipants();
	}
	
	@Override
	public void handleParticipantRemovedEvent( ConferenceParticipant i_RemovedParticipant ) {
	    getClient().removeActiveConferenceParticipant( i_RemovedParticipant );
	}

	@Override
	public void handleParticipantsToInviteEvent( Collection<UniversalContactDescriptor> i_ParticipantsToInvite ) {
     	// Replaces any earlier invite list, unlike the append used in
     	// AddingToOutgoingConferenceState.
     	getClient().setParticipantsToInviteList( i_ParticipantsToInvite );
     	getStateMachine().changeState( getStateMachine().mOrganizingConferenceState );
	}
}
