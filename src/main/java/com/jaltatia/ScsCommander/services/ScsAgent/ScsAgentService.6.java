package com.jaltatia.ScsCommander.services.ScsAgent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.LocalPresenceManager.LocalPresenceManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.im.ChatParticipant;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ApplicationKillableService;
import com.jaltatia.ScsCommander.tools.ScsJidStringUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.jivesoftware.smack.util.StringUtils;
import org.renratro.commons.paucparser.messages.NotifyVoicemailMessageStatusChanged;
import org.renratro.commons.paucparser.messages.complextypes.VoicemailFolderType;

/**
 * The ScsCommander class's companion that runs in the background implementing the various ScsCommander functionality that is not UI-related.
 */

public class ScsAgentService extends ApplicationKillableService implements MyBuddyTracker.MyBuddyTrackerOwner {

    private static ScsLog Log = new ScsLog(ScsAgentService.class);

    private enum ResiliencyStatus {
        PRIMARY,
        SECONDARY
    }

    private enum ConnectionState {
        IDLE,						            // Not connected
        WAIT_FOR_RECONNECT,			            // Not connected, network ok (waiting for reconnect timer)
        WAIT_FOR_NETWORK,			            // Waiting for network connectivity, not connected
        DISCONNECT_REQUESTED,		            // Disconnect operation is in progress
        IM_INFO_IN_PROGRESS,		            // We are gathering IM information, we are disconnected from XMPP though
        XMPP_CONNECTION_IN_PROGRESS,            // We are in the process of setting up an XMPP connection to the IM Server
        XMPP_CONNECTION_ESTABLISHED,            // We are connected to the XMPP server
        XMPP_CONNECTION_WAITING_FOR_MYBUDDY,    // We are connected to the XMPP server, but MyBuddy is offline, or is not in the buddylist
        CONNECTED_OPERATIONAL_STATE             // We are logged in and MyBuddy is online.
    }

    /**
     * Member variables
     */

    private boolean mbServerInstanceIdChanged;
    private Date mXmppOperationalTimestamp;

    private ConnectionState mConnectionState = ConnectionState.IDLE;


    private ServerInformation mServerInformation = null;

    private ResiliencyStatus         mResiliencyState       = ResiliencyStatus.PRIMARY;


    /**
     * Called by the connection management to announce that the XMPP connection is operational.
     */

    private void announceXmppOperational(ServerInformation srvr_info) {
        Log.d("ScsCommander", "announceXmppOperational");

        // This records when the connection last became operational. It is overwritten on every
        // transition into the operational state.
        mXmppOperationalTimestamp = Calendar.getInstance().getTime();

        // Clear the disconnect timestamp, so another period can be measured
        clearTimestampSharedPreference("discTimestamp");

        // Clear the connect timestamp, so another period can be measured
        clearTimestampSharedPreference("connTimestamp"); 

        // Clear any previously set status messages
        setXmppConnectedStatusString(null);

        // Let the application know that it is operational, passing the server information along
        ScsCommander.getInstance().onAppOperational(this.getXmppConnection(), srvr_info);

        // Broadcasy the operational event to any local listening entities
        announceAsynchronousEvent(new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL"));
    }

    /**
     * Returns the new value after persisting it. The count wraps from Integer.MAX_VALUE back to 0
     * instead of overflowing to a negative number, so callers only ever see values of 0 or more.
     */
    private int incrementXmppConnectionCounter() {
        int iConnectionAttempt = getXmppConnectionCounter();

        // Increment the count
        if (iConnectionAttempt == Integer.MAX_VALUE) {
            iConnectionAttempt = 0;
        }
        else {
            iConnectionAttempt++;
        }

        // Update the persisted key
        PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext())
                .edit().putInt("connCounter", iConnectionAttempt).commit();

        Log.d("ScsCommander", "New XMPP connection counter value is " + iConnectionAttempt);

        return iConnectionAttempt;
    }



    /**
     * Public methods
     */

    /**
     * @return Returns the persisted XMPP connection counter
     */
    public static int getXmppConnectionCounter() {
        // Returns 0 if the counter has never been persisted, so the first increment yields 1.
        return PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext())
                                        .getInt("connCounter", 0);
    }


    /**
     * Called by the connection management to announce that there was a login error.
     *
     * @param strStatusMessage Description of error
     */
    protected void announceXmppConnectFailed(String strStatusMessage) {
        Log.d("ScsCommander", "announceXmppConnectFailed");

        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECT_FAILED");

        // strStatusMessage must not be null, since length() is called on it. An empty message
        // leaves the "connect_error_message" extra out, so receivers must handle its absence.
        if (strStatusMessage.length() != 0) {
            intent.putExtra("connect_error_message", strStatusMessage);
        }

        // Broadcasy the connection failed event to any local listening entities
        announceAsynchronousEvent(intent);
    }


    /**
     * Called by the roster management to announce that the set of visible contact groups within ScsCommander has changed.
     */
    protected void announceVisibleContactGroupsChanged() {
    	Log.d("ScsCommander", "announceVisibleContactGroupsChanged");

    	// Broadcast the event to any local listening entities
        announceAsynchronousEvent(new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_VISIBLE_CONTACT_GROUPS_CHANGED_ACTION"));
    }


    /**
     * Called to announce to any interested local entities (UIs) that the status
     * of contacts being visible has changed.
     * This method prepares and sends the announcement broadcast.
     *
     * @param offlineHidden Is true iff offline contacts should now be hidden from view.
     */
    protected void announceOfflineContactsVisibilityChanged(boolean offlineHidden) {
    	Log.d("ScsCommander", "announceOfflineContactsVisibilityChanged");

        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_OFFLINE_CONTACTS_VISIBILITY_CHANGED_ACTION");
    	intent.putExtra("offline_hidden", offlineHidden);

        announceAsynchronousEvent(intent);
    }

    // -------------------------------------------------------------------------------------------------
    //
    // announce___UserActionResponsePending()
    //
    // -------------------------------------------------------------------------------------------------

    /**
     * Called to announce to any interested local entities that a user action was started and that it will take some time to complete.
     * Receivers of this broadcast can set up UI control to indicate to the user all the "watching" must stop until
     * the operation is complete.
     */
    public void announceUserActionResponsePending() {
    	Log.d("ScsCommander", "announceUserActionResponsePending");

    	// Broadcast the event to any listening entities
        announceAsynchronousEvent(new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_USER_ACTION_PENDING_ACTION"));
    }

    /**
     * Called to announce to any interested local entities that a user action has now finished.
     * Receivers of this broadcast can set up UI control, reversing the changes made in response to the completion of the user request.
     */
    public void announceNoUserActionResponsePending() {
    	Log.d("ScsCommander", "announceNoUserActionResponsePending");

    	// Broadcast the event to any listening entities
        announceAsynchronousEvent(new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_NO_USER_ACTION_PENDING_ACTION"));
    }

    /**
     * The companion of the connection management calls this method to announce ScsCommander's not having a working connectivity to its XMPP peer.
     */
    protected void onXmppLost() {
        Log.d("ScsCommander", "onXmppLost");

		// A lost connection triggers a reconnect only when a connection was actually in use. It is
		// ignored during a requested disconnect, in IDLE (which also covers a late loss after
		// application exit), and in WAIT_FOR_NETWORK, where no reconnect is scheduled from here.
		if (!getConnectionState().equals(ConnectionState.DISCONNECT_REQUESTED)) { // catch cases in which disconnect was request
			if (!getConnectionState().equals(ConnectionState.IDLE)) {  // catch race condition in which we'd schedule a reconnect immediately after an application exit.

                if (!getConnectionState().equals(ConnectionState.WAIT_FOR_NETWORK)) {
                    // Let any listening entities know about the status
                    announceXmppDisconnected();

                    doDisconnect();

                    scheduleReconnect();
                }
			}
		}
    }

    /**
     * Called to announce to any interested local entities that a new roster entry has been added.
     */
    public void announceRosterEntryAdded(String bareJid) {
        Log.d("ScsCommander", "announceRosterEntryAdded " + bareJid);

        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_ADDED");
        intent.putExtra("jid", bareJid);

        announceAsynchronousEvent(intent);
    }

    /**
     * Called to announce to any interested local entities that the specified JID was deleted from the contacts list.
     * This method prepares and sends the broadcast.
     *
     * @param jid of deleted roster entry
     */
    public void announceRosterEntryDeleted(String jid) {
        Log.d("ScsCommander", "announceRosterEntryDeleted " + jid);

        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_REMOVED");
        intent.putExtra("jid", jid);

        announceAsynchronousEvent(intent);
    }

    /**
     * Called to announce to any interested local entities that the specified JID's roster entry has changed.
     * This method prepares and sends the broadcast.
     *
     * @param jid of updated roster entry
     */
    public void announceRosterEntryUpdated(String jid) {
        Log.d("ScsCommander", "announceRosterEntryUpdated " + jid);

        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_UPDATED");
        intent.putExtra("jid", jid);

        announceAsynchronousEvent(intent);
    }

    /**
     * This method is called by ScsCommander's XMPP Facade to announce presence changes
     *
     * @param bareJid address of the newly present peer
     * @param fullJid address of the newly present peer, including his resource
     * @param presence Presence state of peer
     * @param statusMsg Status message as a human-readable text string
     * @param bIsLocationProvider Is true for a location provider
     *
     */

    public void announcePresenceChange (String bareJid, String fullJid, XmppPresence presence, String statusMsg, boolean bIsLocationProvider, boolean hasCalendarInfo, boolean isOnThePhone) {

        // broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED");
        intent.putExtra("jid", bareJid);
        intent.putExtra("full_jid", fullJid);
        // presence must not be null. The state travels as its toString() text, so receivers
        // compare strings rather than XmppPresence values.
        intent.putExtra("presence_state", presence.toString());
        intent.putExtra("status_message", statusMsg);
        intent.putExtra("is_location_provider", bIsLocationProvider);
        intent.putExtra("has_calendar_info", hasCalendarInfo);
        intent.putExtra("is_on_the_phone", isOnThePhone);

        announceAsynchronousEvent(intent);
    }

    /**
     * This method is called to announce local presence changes
     *
     * @param presence Local presence state
     * @param statusMsg Status message as a human-readable text string
     *
     */
    public void announceLocalPresenceChange (XmppPresence presence, String statusMsg,
                                             LocalPresenceManager.PresenceChangeOrigin origin) {

        // broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCAL_PRESENCE_CHANGED");
        // The JID attached is always our own bare JID, not one passed in by the caller.
        intent.putExtra("jid", getOurBareJid());
        intent.putExtra("presence_state", presence.toString());
        intent.putExtra("status_message", statusMsg);
        // The origin enum is stored as a Serializable extra.
        intent.putExtra("presence_origin", origin);

        announceAsynchronousEvent(intent);
    }

    public void announceLocationChange(String fullJid, ScsLocation location) {
        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_CHANGED_ACTION");
        intent.putExtra("location_full_jid", fullJid);
        // Each event carries two forms of the JID: the one received, and the one normalised by
        // ScsJidStringUtils.getConstantFullJid().
        intent.putExtra("location_quasi_full_jid", ScsJidStringUtils.getConstantFullJid(fullJid));
        intent.putExtra("location", location);

        announceAsynchronousEvent(intent);
    }

    public void announceCallFacilityChange(ScsCallFacility callFacility) {
        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_FACILITY_CHANGED_ACTION");
        // The facility value is sent as text. callFacility and its getCallFacility() result must
        // not be null.
        intent.putExtra("call_facility_extra", callFacility.getCallFacility().toString());

        announceAsynchronousEvent(intent);
    }

    public void announceCallFacilityNumberChanged(String cellDialString, String homeDialString) {
        // Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_FACILITY_NUMBER_CHANGED_ACTION");
        intent.putExtra("cell_number", cellDialString);
        intent.putExtra("home_number", homeDialString);

        announceAsynchronousEvent(intent);
    }



    /**
     * This method is called when the system wants the ScsCommander to announce a change in the local user's avatar image.
     *
     * @param selfBareJid is the user's bare jid
     * @param avatarData is the new avatar
     *
     */
    public void announceSelfAvatarUpdate(String selfBareJid, AvatarData avatarData) {  
    	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SELF_AVATAR_UPDATED");
    	intent.putExtra("bare_jid", selfBareJid);
    	intent.putExtra("avatar_data", avatarData);

        announceAsynchronousEvent(intent);
    }

	/**
	 * This method is called when the system needs to inform the ScsCommander that a participant was removed from a multi-user chat room.
	 */
    public void announceMUCParticipantDeleted(ChatParticipant chatParticipant) {
    	
    	// Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_PARTICIPANT_DELETED");
        intent.putExtra("chat_participant", chatParticipant);
        
        announceAsynchronousEvent(intent);
	}
    
    /**
     * This method is called when the system needs to inform the ScsCommander about the fact that our contact
     * has left a multi-user chat room,
     */
    public void announceMUCLoggedInParticipantLeftTheRoom(String roomName) {
    	
    	// Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_LEFT");
        intent.putExtra("room_name", roomName);
        
        announceAsynchronousEvent(intent);
	}
    
    /**
     * This method is called when the system needs to inform the ScsCommander about the fact that our contact
     * has joined a multi-user chat room.
     */
    public void announceMUCLoggedInParticipantJoinedTheRoom(String roomName) {

    	// Broadcast the event to any listening entities
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_JOINED");
        intent.putExtra("room_name", roomName);
        
        announceAsynchronousEvent(intent);
	}
    
    public void announceUserContactInfoAvailable() {
    	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.USER_CONTACT_INFO_AVAILABLE");
        announceAsynchronousEvent(intent);
    }
    
    public void announceUserImInfoAvailable() {
    	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.USER_CONTACT_INFO_AVAILABLE");
        announceAsynchronousEvent(intent);
    }
    
    
    /**
     * This method is called to announce that the user's talking to a conference, and that "talker change" kind of event has taken place
     */    
     public void announceActiveConferenceTalkerChangedEvent( String conferenceExtension, ConferenceParticipant conferenceParticipant) {
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.TALKER_CHANGED" );
        intent.putExtra("conference_extension", conferenceExtension);
        
        // Augment the event if possible, but if not possible, or not needed, it will be broadcast nevertheless.
        if(conferenceParticipant != null)
        	intent.putExtra("conference_participant", conferenceParticipant);

        announceAsynchronousEvent(intent);
     }
     
     /**
      * This method is called to announce that the user's talking to a conference, and that "locked state" kind of event has taken place
      */    
      public void announceConferenceLockStateChangedEvent( String conferenceExtension, boolean isLocked) {
         Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCKED_CHANGED" );
         intent.putExtra("conference_extension", conferenceExtension);
         intent.putExtra("conference_lock", isLocked);

         announceAsynchronousEvent(intent);
      }
      
      
      /**
       * This method is called to announce that a conference participant's alias has changed
       */    
       public void announceConferenceParticipantAliasChangedEvent( String originalParticipantName, String participantAlias) {
          Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.ALIAS_CHANGED" );
          intent.putExtra("conference_original_name", originalParticipantName);
          intent.putExtra("conference_alias", participantAlias);

          announceAsynchronousEvent(intent);
       }
       
       /**
        * This method is called to announce that the user's talking to a conference, and that a "User Mute" kind of event has occurred
        */
        public void announceConferenceParticipantMuteStateChangedEvent( String conferenceExtension, ConferenceParticipant silencedParticipant) {
            Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUTE_CHANGED" );
            intent.putExtra("conference_extension", conferenceExtension);
            intent.putExtra("conference_participant",silencedParticipant);

            announceAsynchronousEvent(intent);
         }
        
        /**
         * This method is called to let the observer know that a contact just joined a conference
         */
        public void announceParticipantEnteredConferenceEvent( String conferenceExtension, ConferenceParticipant participant) {
        	
        	// The broadcast intent extras to include all we know about the newly entered conference participant:
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.ENTERED_CONFERENCE" );
            intent.putExtra("conference_extension", conferenceExtension);
            intent.putExtra("conference_participant", participant);

            announceAsynchronousEvent(intent);
        }
        
        /**
         * This method is called when a participant left the conference.
         */
        public void announceParticipantLeftConferenceEvent( String conferenceExtension, ConferenceParticipant departingParticipant) {
        	
        	// The intent extras will include the conference ID, and descriptor of the departing participant:
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LEFT_CONFERENCE" );
            intent.putExtra("conference_extension", conferenceExtension);
            intent.putExtra("conference_participant", departingParticipant);

            announceAsynchronousEvent(intent);
        }
        
        public void announceVoicemailReadyEvent() {
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.VOICEMAIL_READY" );        	
            announceAsynchronousEvent(intent);
        }

        public void announceVoicemailMessageBeingLeftEvent( String senderName, String senderExtension, String senderSipId, String senderImId, boolean isFromLocal, String vmHandle) {
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LEAVING_VOICEMAIL" );
        	
        	// Name of the caller -- Priority to the name provided in the signaling. If it's null, we'll take its prefix out of the SIP id
        	if((senderName == null) || (senderName.length() == 0)) {
        		if(senderSipId != null)
        			senderName = StringUtils.parseName(senderSipId);
        		else
        			senderName = "";
        	}
    		intent.putExtra("sender_name", senderName);

    		// pass caller's info on, which may be useful depending on what the listener wants to do
    		intent.putExtra("sender_extension", senderExtension);
    		intent.putExtra("sender_sipid", senderSipId);
    		intent.putExtra("sender_imid", senderImId);
    		intent.putExtra("sender_is_local", isFromLocal);
    		intent.putExtra("sender_vm_handle", vmHandle);	
            announceAsynchronousEvent(intent);
        }

        public void announceVoicemailMessageLeftEvent( String vmHandle) {
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LEFT_VOICEMAIL" );
    		intent.putExtra("vm_handle", vmHandle);
            announceAsynchronousEvent(intent);
        }

        public void announceVoicemailMessageNotLeftEvent( String vmHandle) {
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.ABORTED_VOICEMAIL" );
    		intent.putExtra("vm_handle", vmHandle);
            announceAsynchronousEvent(intent);
        }
        
        public void announceVoicemailMessageStatusChangedEvent( VoicemailFolderType.VoicemailFolderTypeEnum changedFolder, NotifyVoicemailMessageStatusChanged.ChangeTypeEnum changeType, String vmHandle) { 
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.VOICEMAIL_STATUS_CHANGED" );
    		// changedFolder and changeType must not be null. Both are sent as their toString()
    		// text.
    		intent.putExtra("vm_folder", changedFolder.toString());
    		intent.putExtra("vm_change_type", changeType.toString());
    		intent.putExtra("vm_handle", vmHandle);
            announceAsynchronousEvent(intent);
        	
        }

        public void announceCallLogsChanged(ArrayList<CallLogEntry> callLogsList) {
            Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.CALL_LOGS_CHANGED");
            // The list entries travel as Parcelables inside the Intent.
            intent.putParcelableArrayListExtra("call_logs_list", callLogsList);
            announceAsynchronousEvent(intent);
        }

        public void announceCallLogsCleared(String type) {
            Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.CALL_LOGS_CLEARED");
            intent.putExtra("call_logs_type", type);
            announceAsynchronousEvent(intent);
        }

        public void announceFollowedUserMoreAvailableEvent(String followDescription, String followDialledAddress,
        												   String followingUserName, String followingUserId) {
        	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.FOLLOW_EVENT");
    		intent.putExtra("follow_description", followDescription);
    		intent.putExtra("follow_extension", followDialledAddress);
    		intent.putExtra("follow_userid", followingUserId);
    		intent.putExtra("follow_name", followingUserName);
            announceAsynchronousEvent(intent);
        	
        }

        public void announceLocationBeingObserved(ArrayList<String> observerNames) {
            Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_OBSERVED");
            // An empty list still produces a LOCATION_OBSERVED broadcast. LOCATION_NOT_OBSERVED is
            // sent only through announceLocationNotBeingObserved().
            intent.putStringArrayListExtra("observers", observerNames);
            announceAsynchronousEvent(intent);
        }

        public void announceLocationNotBeingObserved() {
            Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_NOT_OBSERVED");
            announceAsynchronousEvent(intent);
        }

        public void announceLocateNow() {
            Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATE_NOW");
            announceAsynchronousEvent(intent);
        }


    // -------------------------------------------------------------------------------------------------
	//
	// announceTwinningNumberChanged()
	//
	/**
	 * This method is called to notify other parts of the ScsCommander about a change in the user's twinning number.
	 */
    // -------------------------------------------------------------------------------------------------

	public void announceTwinningNumberChanged(boolean twinningNumEnabled, String newTwinningNum) {
    	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.TWINNING_CHANGED");
		intent.putExtra("twinning_flag", twinningNumEnabled);
		intent.putExtra("twinning_number", newTwinningNum);

        announceAsynchronousEvent(intent);
	}


    // -------------------------------------------------------------------------------------------------
	//
	// announceTwinningAllowedChanged()
	//
	/**
	 * This method is called to notify other parts of the ScsCommander about a change in the twinning allowed status.
	 */
    // -------------------------------------------------------------------------------------------------

    public void announceTwinningAllowedChanged(boolean twinningAllowed) {

    	Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.TWINNING_ALLOWED_CHANGED");
		intent.putExtra("twinning_allowed", twinningAllowed);

        announceAsynchronousEvent(intent);
    }


// -------------------------------------------------------------------------------------------------
//
// announceAsynchronousEvent()
//
// -------------------------------------------------------------------------------------------------

	/**
	 * This convenience method sends an asynchronous intent
     *
	 * @param intent The Intent which we want to asynchronously send.
	 */

	public void announceAsynchronousEvent(Intent intent) {
        // Setting the package limits delivery to receivers inside this application's own package.
        // sendBroadcast() returns without waiting for receivers, which is why these announcements
        // are asynchronous.
        intent.setPackage(getApplicationContext().getPackageName());
        getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * This hands MyBuddyTracker the application context rather than the service itself.
	 */
	@Override
	public Context getContext() {
		return getApplicationContext();
	}


    /**
     * The progress timer is touched only on two transitions. Entering XMPP_CONNECTION_IN_PROGRESS
     * disarms it, and entering IM_INFO_IN_PROGRESS arms it. Every other state leaves the timer as
     * it was.
     */
    protected void setConnectionState(ConnectionState conntectionState) {
        Log.d("ScsCommander", "setConnectionState from " + mConnectionState.toString() + " to " + conntectionState.toString());

        mConnectionState = conntectionState;

        // If we are transitioning into a state associated with an XMPP connection in progress, disarm the timer
        if (mConnectionState == ConnectionState.XMPP_CONNECTION_IN_PROGRESS) {
            disarmProgressTimer();

            // Reset any possible (defective) call facility override
            clearCallFacilityOverride();
        }

        // If we are transitioning into a non-XMPP set-up/tear-down state, re-arm the timer
        if (conntectionState == ConnectionState.IM_INFO_IN_PROGRESS) {
            // Re-arm the failure detector to fire after 3 minutes
            armProgressTimer(180000);
        }
    }

    protected ConnectionState getConnectionState() {
        return mConnectionState;
    }

    private void setResiliencyStatus(ResiliencyStatus resiliencyStatus) {
        mResiliencyState = resiliencyStatus;
    }

    private ResiliencyStatus getResiliencyStatus() {
        return mResiliencyState;
    }



    @Override
    public boolean createMyBuddyRosterEntry() {
        Log.d("ScsCommander", "createMyBuddyRosterEntry");

        return createRosterEntry(getMyBuddyJid(), getMyBuddyName(), null);
    }

    @Override
    public boolean removeMyBuddyRosterEntry() {
        Log.d("ScsCommander", "removeMyBuddyRosterEntry");
        return removeRosterEntry(getMyBuddyJid());
    }

    @Override
    public void onMyBuddyDeleted() {
        Log.d("ScsCommander", "onMyBuddyDeleted");

        // The change is made only when currently operational. In any other state, deleting MyBuddy
        // leaves both the state and the status string unchanged.
        if (getConnectionState().equals(ConnectionState.CONNECTED_OPERATIONAL_STATE)) {

            // Mark for later that the XMPP connection is up, although we are not operational
            setConnectionState(ConnectionState.XMPP_CONNECTION_WAITING_FOR_MYBUDDY);

            // Announce the condition
            announceXmppConnected(false);

            String strMessage = getString(R.string.connection_error_mybuddy_not_in_roster);

            // The status message is set after announceXmppConnected(false), so it replaces
            // whatever message is current when the condition is announced.
            setXmppConnectedStatusString(strMessage);
        }
    }

    @Override
    public void onMyBuddyAdded() {
        Log.d("ScsCommander", "onMyBuddyAdded");

        // Adding MyBuddy does not make the connection operational. It only updates the message,
        // and the state stays WAITING_FOR_MYBUDDY until MyBuddy comes online.
        if (getConnectionState().equals(ConnectionState.XMPP_CONNECTION_WAITING_FOR_MYBUDDY)) {

            // Show the waiting status message
            String strMessage = getString(R.string.connection_error_mybuddy_waiting);

            setXmppConnectedStatusString(strMessage);
        }
    }

    @Override
    public void onMyBuddyOnline(ServerInformation serverInformation) {
        Log.d("ScsCommander", "onMyBuddyOnline");

        // This is stored before delegating, because announceXmppOperational() is handed
        // mServerInformation when the state moves to operational.
        mServerInformation = serverInformation;

        // Check whether the server instance id has changed
        ServerInformation persistedServerInformation = ServerInformation.getPersistentServerInfo();

        // The persisted information is read and compared before the new information is persisted
        // below. Doing it the other way round would always compare the new id with itself, so a
        // change would never be detected.
        if (!persistedServerInformation.getInstanceId().equals(serverInformation.getInstanceId())) {
            mbServerInstanceIdChanged = true;
            Log.d("ScsCommander", "Server instance id changed.  Was: " + persistedServerInformation.toString() + "; New: " + serverInformation.toString());
        } else {
            Log.d("ScsCommander", "Server instance did not change");
            mbServerInstanceIdChanged = false;
        }

        // Persist the server information
        serverInformation.persistToPrefs();

        // The state change and the operational announcement happen only in the parameterless
        // overload, and only from XMPP_CONNECTION_WAITING_FOR_MYBUDDY.
        onMyBuddyOnline();
    }

    @Override
    public void onMyBuddyOnline() {
        Log.d("ScsCommander", "onMyBuddyOnline");

        // If we are not waiting for MyBuddy presence, we are out-of-sync
        if (getConnectionState().equals(ConnectionState.XMPP_CONNECTION_WAITING_FOR_MYBUDDY)) {

            // Mark that the connection is now operation
            setConnectionState(ConnectionState.CONNECTED_OPERATIONAL_STATE);

            announceXmppOperational(mServerInformation);
        }
    }

    @Override
    public void onMyBuddyOffline() {
        Log.d("ScsCommander", "onMyBuddyOffline");

        // If we are not in connected state, we are out-of-sync
        if (getConnectionState().equals(ConnectionState.CONNECTED_OPERATIONAL_STATE)) {

            // Mark that we are waiting for MyBuddy
            setConnectionState(ConnectionState.XMPP_CONNECTION_WAITING_FOR_MYBUDDY);

            announceXmppConnected(false);
        }

        // This runs whether or not the state changed above, so an offline event while already
        // waiting still refreshes the message.
        String strMessage = getString(R.string.connection_error_mybuddy_not_online);

        setXmppConnectedStatusString(strMessage);
    }
}
