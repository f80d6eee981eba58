/*
 * Drives the conference screen while the user is assembling contacts to invite. On entry it
 * refreshes the top bar and shows the organizing screen, and resuming the activity shows that
 * screen again. Participant events are passed straight to the client's list with no screen or
 * state change, so the roster stays current behind the invite list. The state is left in two ways:
 * once invitations are reported as sent, which goes to the ongoing state, or on back navigation,
 * where the active participant count picks between the ongoing and empty states.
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

public class OrganizingConferenceState  extends AbstractConferenceState
{
    private static ScsLog Log = new ScsLog(OrganizingConferenceState.class);

    public OrganizingConferenceState( ConferenceStateMachine stateMachine, ConferenceStateMachineClient client )
    {
        super( stateMachine, client );
    }
    
    @Override
    public void doEntryAction()
    {
        getClient().refreshAllTopBarButtons();
        getClient().showOrganizingConferenceScreen();
    }
    
    /**
     * Appends instead of replacing, so each batch of picked contacts adds to what is already
     * queued; the ongoing state replaces the list instead, through setParticipantsToInviteList.
     */
    @Override
    public void handleParticipantsToInviteEvent( Collection<UniversalContactDescriptor> aParticipantsToInvite )
    {
        getClient().appendParticipantsToInviteList( aParticipantsToInvite );
    }
    
    @Override
    public void handleActivityResumedEvent()
    {
        getClient().showOrganizingConferenceScreen();
    }
      
    /**
     * Always returns true, so the back press never reaches any default handling; the target state
     * depends on the active participant count at the moment of the press.
     */
    @Override
    public boolean handleBackNavigationButtonClicked()
    {
        //In case that there are active participants on the list, Trigger change of Conference State
        //to Ongoing Conference State.
        if (getClient().getActiveConferenceParticipantsCount() > 0) 
        {
            getStateMachine().changeState( getStateMachine().mOngoingConferenceState );
        }
        else
        {
            getStateMachine().changeState( getStateMachine().mEmptyConferenceState );
        }
            
        //Stop further handling of this back button press.
        return true;
        
    }
    
    @Override
	public void handleStartCallEvent( List<UniversalContactToInvite> selectedDynContactsList , UniversalContactToInvite dialedNumber, ConferenceManager.ConferenceActionSource conferenceActionSource )
	{
    	//Clear the previously failed conference invitations error list
    	getClient().clearFailedConferenceInvitesList();

    	getClient().inviteConferenceParticipants( selectedDynContactsList, dialedNumber, conferenceActionSource );
	}

    @Override
    public void seedParticipantsList( Collection<ConferenceParticipant> aConferenceParticipantsList )
    {
        getClient().seedParticipantsList( aConferenceParticipantsList );
    }

    /**
     * Adding, removing and clearing participants here never changes state. Even if the last
     * participant leaves, the organizing screen stays up, and the count is checked again only on
     * back navigation.
     */
    @Override
    public void handleNewParticipantEvent( ConferenceParticipant aNewParticipant )
    {
        getClient().addActiveConferenceParticipant( aNewParticipant );
    }

    @Override
    public void handleNoParticipantsEvent()
    {
       getClient().removeAllConferenceParticipants();
    }

    @Override
    public void handleParticipantRemovedEvent( ConferenceParticipant aRemovedParticipant )
    {
       getClient().removeActiveConferenceParticipant( aRemovedParticipant );
    }

    /**
     * Entering the ongoing state runs its entry action, which shows the participants or, if none
     * are active yet, a spinner and a timeout.
     */
    @Override
    public void handleConferenceParticipantsInvitedEvent()
    {
        //Trigger change of Conference State
        getStateMachine().changeState( getStateMachine().mOngoingConferenceState );
    }
}
