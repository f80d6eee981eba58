package com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.states;

import android.content.Intent;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ConferenceParticipant;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.ConferenceStateMachine;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.ConferenceStateMachineClient;
import com.jaltatia.ScsCommander.ui.topbar.TopBar;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import java.util.Collection;

/**
 * State for a running conference. If it is entered with no active participants, it shows a spinner
 * and arms a timer that falls back to the empty state when nobody arrives.
 */
public class OngoingConferenceState  extends AbstractConferenceState implements InsomniousTimer.InsomniousTimerUser
{
	private static ScsLog Log = new ScsLog(OngoingConferenceState.class);
	
	private TopBar.TopBarButtonDescriptor mLockActionButtonDescriptor;
	private TopBar.TopBarButtonDescriptor mMuteAllActionButtonDescriptor; 
	private TopBar.TopBarButtonDescriptor mUnmuteAllActionButtonDescriptor;
	private TopBar.TopBarButtonDescriptor mMuteSelectionButtonDescriptor; 
	private TopBar.TopBarButtonDescriptor mUnmuteSelectionButtonDescriptor;
	private TopBar.TopBarButtonDescriptor mDisconnectSelectionButtonDescriptor;
	
	/**
	 * The timer is armed only on entry with an empty list. It is disarmed by the first seed or
	 * participant event and on every exit, so onTimerExpired cannot reach a state that has already
	 * been left.
	 */
	private InsomniousTimer mTimer = new InsomniousTimer(OngoingConferenceState.this);
	
    /**
     * Action button IDs are 0-2 and selection button IDs are 3-5, so no ID value is shared between
     * the two sets.
     */
    public static final int TOP_BAR_BUTTON_ID_LOCK				= 0;
    public static final int TOP_BAR_BUTTON_ID_MUTE_ALL			= 1;
    public static final int TOP_BAR_BUTTON_ID_UNMUTE_ALL		= 2;
    public static final int TOP_BAR_BUTTON_ID_SEL_DISCONNECT	= 3;
    public static final int TOP_BAR_BUTTON_ID_SEL_MUTE			= 4;
    public static final int TOP_BAR_BUTTON_ID_SEL_UNMUTE		= 5;
	
	public OngoingConferenceState( ConferenceStateMachine stateMachine, ConferenceStateMachineClient client )
	{
		super( stateMachine, client );
	}

	@Override
	public void doEntryAction()
	{
		// Runs before the participant count check, so the top bar matches this state whichever
		// screen is shown next.
		getClient().refreshAllTopBarButtons();
		
		//In case that there are active participants on the list, display the active conference.
	    if (getClient().getActiveConferenceParticipantsCount() > 0)
        {
	       getClient().showOngoingConferenceScreen();
        }
		//In case that the list is empty, display an empty list with a spinning progress bar.
	    else        
        {
	        getClient().showEmptyConferenceScreen();
	        getClient().showSpinningProgressBar();
        
	        //Trigger a (dummy) timeout timer, in case no participants arrive.
	        Intent dummyIntent = new Intent("com.jaltatia.ScsCommander.OngoingConferenceState.dummy");
		    // 25000 ms is 25 seconds to wait for a first participant. The intent only tags the
		    // timer; onTimerExpired does not read it.
		    mTimer.armTimer( 25000L, dummyIntent );
        }
	}

    /**
     * Only redraws. The timer is neither armed nor rearmed here, so a timer armed on entry keeps
     * its original deadline.
     */
    @Override
    public void handleActivityResumedEvent()
    {
        //In case that there are active participants on the list, display the active conference.
        if (getClient().getActiveConferenceParticipantsCount() > 0) 
        {
           getClient().showOngoingConferenceScreen();
        }
        else
        {
	        getClient().showEmptyConferenceScreen();
	        getClient().showSpinningProgressBar();
        }
    }
	
	/**
	 * Has no visible effect until getTopBarActionButtons has created the lock descriptor.
	 */
	@Override
	public void notifyLockStateChanged(boolean bIsConferenceLocked) 
	{
		//Update Lock action button
		adjustLockActionButtonRepresentation(bIsConferenceLocked);
	}
	
	/**
	 * The count is checked before the batch is added, so the screen switch and timer disarm happen
	 * only when the list was empty. Later seeds just add to the list.
	 */
	@Override
	public void seedParticipantsList( Collection<ConferenceParticipant> aConferenceParticipantsList )
	{
        //In the scenario where there are no active participants on the list
		if (getClient().getActiveConferenceParticipantsCount() == 0)
        {
           //Display the ongoing conference screen
		   getClient().showOngoingConferenceScreen();
		   
		   //Hide the progress spin
		   getClient().hideSpinningProgressBar();
		   
		   //Disarm the dummy timeout timer
		   mTimer.disarmTimer();
        }
		
		//Add the reported participants to the participant list
		getClient().seedParticipantsList( aConferenceParticipantsList );

		//Refresh the conference screen caption
		getClient().setOngoingConferenceCaption();
	}
	
	/**
	 * As in seedParticipantsList, the check must come before addActiveConferenceParticipant; after
	 * the add the count would never be 0.
	 */
	@Override
    public void handleNewParticipantEvent( ConferenceParticipant aParticipant )
    {
        //In the scenario where there are no active participants on the list
	    if (getClient().getActiveConferenceParticipantsCount() == 0)
        {
	       //Display the ongoing conference screen
		   getClient().showOngoingConferenceScreen();
		   
		   //Hide the progress spin
		   getClient().hideSpinningProgressBar();
		   
		   //Disarm the dummy timeout timer
		   mTimer.disarmTimer();
        }
	    
		//Add the newly added participant to the participant list as an active one.
	    getClient().addActiveConferenceParticipant( aParticipant );
		
		//Refresh the conference screen caption
		getClient().setOngoingConferenceCaption();
	}
	
	/**
	 * The list and caption are cleared before the state change, so the empty state starts with no
	 * participants.
	 */
	@Override
	public void handleNoParticipantsEvent()
	{
		//Clear the participant list
		getClient().removeAllConferenceParticipants();

		//Refresh the conference screen caption
		getClient().setOngoingConferenceCaption();
		
		//The Ongoing conference is over - change the state to empty
		getStateMachine().changeState( getStateMachine().mEmptyConferenceState );
	}

	/**
	 * The count returned after the removal decides the outcome. At 0 the caption is not refreshed,
	 * because the state is left.
	 */
	@Override
	public void handleParticipantRemovedEvent( ConferenceParticipant aParticipant )
	{
		//Remove the disconnected participant from the list of (active) participants
		int nResultingParticipantCount = getClient().removeActiveConferenceParticipant( aParticipant );
		
		//If this is the last participant
		if ( nResultingParticipantCount == 0 )
		{
			//Change the state of the state machine to "empty conference" state
			getStateMachine().changeState( getStateMachine().mEmptyConferenceState );
		}
		else
		{
			//Refresh the conference screen caption
			getClient().setOngoingConferenceCaption();
		}
	}
	
	
    @Override
    public void handleParticipantsToInviteEvent( Collection<UniversalContactDescriptor> aParticipantsToInvite )
    {
    	// The invite list is stored before the state change, so it is already in place when the
    	// adding state is entered.
    	getClient().setParticipantsToInviteList( aParticipantsToInvite );

		//Trigger change of Conference State
		getStateMachine().changeState( getStateMachine().mAddingToOutgoingConferenceState );
    }
    
	/**
	 * New descriptors are built on every call. The lock descriptor is kept in a field so later
	 * lock-state changes can update it in place.
	 */
	@Override
	public TopBar.TopBarButtonDescriptor[] getTopBarActionButtons()
	{
        mLockActionButtonDescriptor = new TopBar.TopBarButtonDescriptor( TOP_BAR_BUTTON_ID_LOCK,
                ScsCommander.getInstance().getApplicationContext().getString( R.string.lock ),
                R.drawable.ic_lock_lock, 
                false, true);
        // The lock button is brought in line with the current lock state straight away, not only
        // on the next change.
        adjustLockActionButtonRepresentation( getClient().isConferenceLocked() );
        
        
        mMuteAllActionButtonDescriptor = new TopBar.TopBarButtonDescriptor( TOP_BAR_BUTTON_ID_MUTE_ALL,
                ScsCommander.getInstance().getApplicationContext().getString( R.string.mute_all ),
                R.drawable.transparent_spacer, 
                false, true );
        
        mUnmuteAllActionButtonDescriptor = new TopBar.TopBarButtonDescriptor( TOP_BAR_BUTTON_ID_UNMUTE_ALL,
                ScsCommander.getInstance().getApplicationContext().getString( R.string.unmute_all ),
                R.drawable.transparent_spacer, 
                false, true );
        
        return new TopBar.TopBarButtonDescriptor[] { mLockActionButtonDescriptor, 
                mMuteAllActionButtonDescriptor, mUnmuteAllActionButtonDescriptor };
	}

    /**
     * New descriptors are built on every call, each with its own selection ID.
     */
    @Override
    public TopBar.TopBarButtonDescriptor[] getTopBarSelectionButtons()
    {
        mDisconnectSelectionButtonDescriptor = new TopBar.TopBarButtonDescriptor( TOP_BAR_BUTTON_ID_SEL_DISCONNECT,
                ScsCommander.getInstance().getApplicationContext().getString( R.string.disconnect ),
                R.drawable.list_item_hang_up, 
                false, true );
        mMuteSelectionButtonDescriptor = new TopBar.TopBarButtonDescriptor( TOP_BAR_BUTTON_ID_SEL_MUTE,
                ScsCommander.getInstance().getApplicationContext().getString( R.string.mute ),
                R.drawable.muted, 
                false, true );
        mUnmuteSelectionButtonDescriptor = new TopBar.TopBarButtonDescriptor( TOP_BAR_BUTTON_ID_SEL_UNMUTE,
                ScsCommander.getInstance().getApplicationContext().getString( R.string.unmute ),
                R.drawable.unmuted, 
                false, true );
        
        return new TopBar.TopBarButtonDescriptor[] { mDisconnectSelectionButtonDescriptor, 
        		mMuteSelectionButtonDescriptor, mUnmuteSelectionButtonDescriptor };
    }	
    
    @Override
    public int getDesiredCommonActionBarButtons()
    {
		return 0;
    }

    @Override
    public int getSelectionModePreferences()
    {
        return 1;
    }

    @Override
    public int getActionModePreferences()
    {
        return 1;
    }
    
    @Override
	public int getNumberOfActionButtonsToShowAsIcons()
	{
		return 2;
	}
	
	@Override
	public int getNumberOfSelectionButtonsToShowAsIcons()
	{
        return 2;
	}
    
	/**
	 * Runs on every exit path, so neither the spinner nor the timer outlives this state.
	 */
	@Override
	public void doExitAction()
	{
		//Hide the progress spin
		getClient().hideSpinningProgressBar();
		
		//Disarm the dummy timeout timer
		mTimer.disarmTimer();
	}

	/**
	 * Reached only when no participant arrived within 25 seconds of an entry with an empty list.
	 */
	@Override
	public void onTimerExpired( Intent aExpiredTimerTag )
	{
		//Hide the progress spin
		getClient().hideSpinningProgressBar();
		
		//No participants arrived in time - change the state to empty.
		getStateMachine().changeState( getStateMachine().mEmptyConferenceState );
	}

    /**
     * Does nothing while mLockActionButtonDescriptor is still null, i.e. before
     * getTopBarActionButtons has run.
     */
    private void adjustLockActionButtonRepresentation( boolean bIsConferenceLocked )
    {
    	if ( mLockActionButtonDescriptor != null )
    	{
            // The label names the action the button would take: a locked conference shows
            // "unlock".
            if ( bIsConferenceLocked )
            {
            	mLockActionButtonDescriptor.setLabel( ScsCommander.getInstance().getString( R.string.unlock ) );
            	mLockActionButtonDescriptor.setDrawableResource( R.drawable.ic_lock_lock );
            }
            else
            {
            	mLockActionButtonDescriptor.setLabel( ScsCommander.getInstance().getString( R.string.lock ) );
            	mLockActionButtonDescriptor.setDrawableResource( R.drawable.ic_lock_lock );
            }
            getClient().updateTopBarActionButton( mLockActionButtonDescriptor );
    	}
    }
}
