/*
 * Defines what the conference states need from the screen that hosts them: switching among the
 * four screen layouts, keeping the active participant and to-invite lists, refreshing top bar
 * buttons, showing progress and sending invitations. The states reach it only through getClient().
 */
package com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.services.ScsAgent.ConferenceParticipant;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.adapters.UniversalContactToInvite;
import com.jaltatia.ScsCommander.ui.topbar.TopBar;

import java.util.Collection;
import java.util.List;

public interface ConferenceStateMachineClient {
	
	void showEmptyConferenceScreen();
	void showOrganizingConferenceScreen();
	void showOngoingConferenceScreen();
	void showAddToOngoingConferenceScreen();
	void seedParticipantsList( Collection<ConferenceParticipant> i_InitialParticipants );
    void resetConferenceData();
    void addActiveConferenceParticipant( ConferenceParticipant i_NewParticipant );
    void removeAllConferenceParticipants();
    /**
     * Returns an int, which the callers here ignore.
     */
    int removeActiveConferenceParticipant( ConferenceParticipant i_ParticipantToRemove );
    void setParticipantsToInviteList( Collection<UniversalContactDescriptor> i_ParticipantsToInvite );
    void appendParticipantsToInviteList( Collection<UniversalContactDescriptor> i_AdditionalParticipantsToInvite );
    void clearFailedConferenceInvitesList();
    /**
     * States compare this with zero when leaving AddingToOutgoingConferenceState, choosing between
     * the ongoing and the empty state.
     */
    int getActiveConferenceParticipantsCount();
	void setOngoingConferenceCaption();
	void refreshAllTopBarButtons();
	void showSpinningProgressBar();
	void hideSpinningProgressBar();

    boolean isConferenceLocked();

    void updateTopBarActionButton(TopBar.TopBarButtonDescriptor i_ButtonToUpdate);
    void updateTopBarSelectionButton(TopBar.TopBarButtonDescriptor i_ButtonToUpdate);

    /**
     * contactToCall may be null, because AddingToOutgoingConferenceState passes null for it.
     */
    void inviteConferenceParticipants(List<UniversalContactToInvite> contactsToInvite, UniversalContactToInvite contactToCall, ConferenceManager.ConferenceActionSource source);
}
