/*
 * Gathers the action strings used to name the agent's broadcast events, grouped roughly as calls
 * and voicemail, XMPP connection state, REST replies, conference and MUC changes, IM and file
 * transfer, contacts, presence and location, directories, twinning and telephony state. Each field
 * is a compile-time String constant, so Java copies its value into every class that reads it, and
 * those classes must be recompiled after a value changes. An Android intent filter compares
 * actions by their exact string, so the value, not the field name, decides what matches. All
 * values but two start with the ScsAgent intent.action prefix; those two use a ui. prefix instead.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

/**
 * Declares only static fields and no constructor, so Java supplies a public no-argument one and an
 * instance holds nothing.
 */
public class ScsAgentEvents 
{
	// general events 
	public static final String SCS_AGENT_APPLICATION_SETTINGS_CHANGED			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.SETTINGS_CHANGED";
	/**
	 * Here the value ends in the same words as the field name; several later constants do not, and
	 * only the value counts when matching.
	 */
	public static final String SCS_AGENT_GOOGLE_PLAY_SERVICE_PROVIDER_INSTALLED_ACTION = "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_GOOGLE_PLAY_SERVICE_PROVIDER_INSTALLED";
	
	// call related events
	
	/**
	 * Issued when a call attempt is made.
	 */
	public static final String SCS_AGENT_CALL_ATTEMPT_ACTION 					= "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_ATTEMPT_MADE";

    /**
     * Counterpart of SCS_AGENT_LEFT_CONFERENCE_ACTION further down; the two values differ only in
     * ENTERED versus LEFT.
     */
    public static final String SCS_AGENT_ENTERED_CONFERENCE_ACTION	 			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.ENTERED_CONFERENCE";
    /**
     * The field lacks the _ACTION suffix many others carry; that suffix is part of the Java name
     * only and never affects matching.
     */
    public static final String SCS_AGENT_EXTERNAL_CALL_ESTABLISHED	 			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_ESTABLISHED";
    /**
     * when external (outgoing) call is no longer established
     */
    public static final String SCS_AGENT_EXTERNAL_CALL_DISCONNECTED	 			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_DISCONNECTED";

    /**
     * Start and stop of recording are two separate actions rather than one action with a flag, so
     * a filter that must see both has to list both.
     */
    public static final String SCS_AGENT_EXTERNAL_CALL_RECORDING_STARTED	 	= "com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_RECORDING_STARTED";
    public static final String SCS_AGENT_EXTERNAL_CALL_RECORDING_STOPPED		= "com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_RECORDING_STOPPED";
    /**
     * The value ends in ABORTED_VOICEMAIL, not in the words of the field name, so anything written
     * against the literal must use ABORTED_VOICEMAIL.
     */
    public static final String SCS_AGENT_DID_NOT_LEAVE_VOICEMAIL_ACTION			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.ABORTED_VOICEMAIL";
    
    /**
     * LEFT_VOICEMAIL, LEAVING_VOICEMAIL and VOICEMAIL_READY are three distinct values, each
     * needing its own filter entry.
     */
    public static final String SCS_AGENT_LEFT_VOICEMAIL_ACTION					= "com.jaltatia.ScsCommander.ScsAgent.intent.action.LEFT_VOICEMAIL";
    public static final String SCS_AGENT_LEAVING_VOICEMAIL_ACTION	            = "com.jaltatia.ScsCommander.ScsAgent.intent.action.LEAVING_VOICEMAIL";
    public static final String SCS_AGENT_VOICEMAIL_READY_ACTION		            = "com.jaltatia.ScsCommander.ScsAgent.intent.action.VOICEMAIL_READY";


    /**
     * The two pending values differ only by the NO_ prefix inside the string; each is matched
     * exactly, so neither ever matches the other.
     */
    public static final String SCS_AGENT_NO_USER_ACTION_PENDING_ACTION			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_NO_USER_ACTION_PENDING_ACTION";
    public static final String SCS_AGENT_USER_ACTION_PENDING_ACTION				= "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_USER_ACTION_PENDING_ACTION";
    /**
     * Both the field and the value end in _ACTION here, and the value repeats SCS_AGENT_ after
     * intent.action.
     */
    public static final String SCS_AGENT_CALL_FACILITY_CHANGED_ACTION		    = "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_FACILITY_CHANGED_ACTION";
    public static final String SCS_AGENT_CALL_FACILITY_NUMBER_CHANGED_ACTION    = "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_FACILITY_NUMBER_CHANGED_ACTION";
    /**
     * The value is VOICEMAIL_STATUS_CHANGED, without the SCS_AGENT_ prefix that the two facility
     * values above carry.
     */
    public static final String SCS_AGENT_VOICEMAIL_STATUS_CHANGED_ACTION        = "com.jaltatia.ScsCommander.ScsAgent.intent.action.VOICEMAIL_STATUS_CHANGED";
    /**
     * CLEARED and CHANGED are separate values, so a filter on CALL_LOGS_CHANGED does not receive
     * CALL_LOGS_CLEARED unless both are listed.
     */
    public static final String SCS_AGENT_CALL_LOGS_CLEARED                      = "com.jaltatia.ScsCommander.ScsAgent.intent.action.CALL_LOGS_CLEARED";
    public static final String SCS_AGENT_CALL_LOGS_CHANGED                      = "com.jaltatia.ScsCommander.ScsAgent.intent.action.CALL_LOGS_CHANGED";
    /**
     * this intent is sent when observers have been added
     */
    public static final String SCS_AGENT_OBSERVER_ADDED							= "com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_ADDED";
    /**
     * this intent is sent when observers have been removed
     */
    public static final String SCS_AGENT_OBSERVER_REMOVED						= "com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_REMOVED";

    // XMPP-related events
    public static final String SCS_AGENT_XMPP_CONNECTED_ACTION				    = "com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED";
    /**
     * Together with XMPP_CONNECTED these are four XMPP state values; a filter meant to see every
     * XMPP state change has to include all four.
     */
    public static final String SCS_AGENT_XMPP_CONNECT_FAILED_ACTION				= "com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECT_FAILED";
    public static final String SCS_AGENT_XMPP_DISCONNECTED_ACTION		        = "com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED";
    public static final String SCS_AGENT_XMPP_OPERATIONAL_ACTION				= "com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL";

 
    
    /**
     * Error replies use their own value, so a filter on REST_RESPONSE_RECEIVED alone never sees
     * REST_ERROR_RESPONSE_RECEIVED.
     */
    public static final String SCS_AGENT_REST_RESPONSE_RECEIVED			        = "com.jaltatia.ScsCommander.ScsAgent.intent.action.REST_RESPONSE_RECEIVED";
    public static final String SCS_AGENT_REST_ERROR_RESPONSE_RECEIVED			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.REST_ERROR_RESPONSE_RECEIVED";
    
    
    /**
     * Counterpart of SCS_AGENT_ENTERED_CONFERENCE_ACTION, declared here beside the MUC values
     * rather than with the call values.
     */
    public static final String SCS_AGENT_LEFT_CONFERENCE_ACTION				    = "com.jaltatia.ScsCommander.ScsAgent.intent.action.LEFT_CONFERENCE";
    public static final String SCS_AGENT_MUC_PRESENCE			                = "com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_PRESENCE";
    /**
     * The value joins LOGGEDIN and PARTICIPANT into one word, unlike the field name, so the
     * literal must be copied exactly.
     */
    public static final String SCS_AGENT_MUC_LOGGEDIN_PARTICIPANT_JOINED        = "com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_JOINED";
    public static final String SCS_AGENT_MUC_LOGGEDIN_PARTICIPANT_LEFT		    = "com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_LEFT";
    /**
     * PARTICIPANT_DELETED is distinct from LOGGEDINPARTICIPANT_LEFT; the two are never matched
     * interchangeably.
     */
    public static final String SCS_AGENT_MUC_PARTICIPANT_DELETED		    	= "com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_PARTICIPANT_DELETED";
    
    // conference - message types 
    
	public static final String SCS_AGENT_CONFERENCE_PARTICIPANT_ALIAS_CHANGED_ACTION = "com.jaltatia.ScsCommander.ScsAgent.intent.action.ALIAS_CHANGED";
    /**
     * Like ALIAS_CHANGED above, these values drop the CONFERENCE word and end as LOCKED_CHANGED
     * and TALKER_CHANGED.
     */
    public static final String SCS_AGENT_CONFERENCE_LOCKED_CHANGED_ACTION= "com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCKED_CHANGED";
    public static final String SCS_AGENT_CONFERENCE_TALKER_CHANGED_ACTION	= "com.jaltatia.ScsCommander.ScsAgent.intent.action.TALKER_CHANGED";
	/**
	 * The field says MUTE_STATE_CHANGED while the value is only MUTE_CHANGED.
	 */
	public static final String SCS_AGENT_CONFERENCE_PARTICIPANT_MUTE_STATE_CHANGED_ACTION = "com.jaltatia.ScsCommander.ScsAgent.intent.action.MUTE_CHANGED";

	
	// IM related actions
    public static final String SCS_AGENT_INCOMING_IM						= "com.jaltatia.ScsCommander.ScsAgent.intent.action.INCOMING_IM";
    public static final String SCS_AGENT_CHAT_STATE							= "com.jaltatia.ScsCommander.ScsAgent.intent.action.CHAT_STATE";
	/**
	 * The value ends in FILE_TRANSFER_PROGRESS, without the _EVENT of the field name.
	 */
	public static final String SCS_AGENT_FILE_TRANSFER_PROGRESS_EVENT = "com.jaltatia.ScsCommander.ScsAgent.intent.action.FILE_TRANSFER_PROGRESS";
	/**
	 * The field says INCOMING while the value says FILE_INBOUND_TRANSFER_REQUEST.
	 */
	public static final String SCS_AGENT_FILE_INCOMING_TRANSFER_REQUEST_EVENT = "com.jaltatia.ScsCommander.ScsAgent.intent.action.FILE_INBOUND_TRANSFER_REQUEST";

	
	// contact related actions
    public static final String SCS_AGENT_PRESENCE_CHANGED_ACTION 			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED";
    /**
     * Added, removed and updated roster entries each have a separate value; a filter must name
     * every one it wants.
     */
    public static final String SCS_AGENT_ROSTER_ENTRY_ADDED_ACTION			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_ADDED";
    public static final String SCS_AGENT_ROSTER_ENTRY_REMOVED_ACTION			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_REMOVED";
    public static final String SCS_AGENT_ROSTER_ENTRY_UPDATED_ACTION			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_UPDATED";
    /**
     * The value ends in FOLLOW_EVENT rather than the field's FOLLOW_USER_NOTIFICATION.
     */
    public static final String SCS_AGENT_FOLLOW_USER_NOTIFICATION_ACTION	    = "com.jaltatia.ScsCommander.ScsAgent.intent.action.FOLLOW_EVENT";
    /**
     * Of the location values, only this one keeps _ACTION inside the string itself.
     */
    public static final String SCS_AGENT_LOCATION_CHANGED_ACTION			    = "com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_CHANGED_ACTION";
    /**
     * The value drops OUR_ and BEING_, giving LOCATION_OBSERVED; its pair below is
     * LOCATION_NOT_OBSERVED.
     */
    public static final String SCS_AGENT_OUR_LOCATION_BEING_OBSERVED			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_OBSERVED";
    public static final String SCS_AGENT_OUR_LOCATION_NOT_BEING_OBSERVED	    = "com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_NOT_OBSERVED";
    public static final String SCS_AGENT_LOCATE_NOW							    = "com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATE_NOW";

    /**
     * LOCAL_PRESENCE_CHANGED is distinct from PRESENCE_CHANGED above; exact matching never treats
     * one as the other.
     */
    public static final String SCS_AGENT_LOCAL_PRESENCE_CHANGED_ACTION		    = "com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCAL_PRESENCE_CHANGED";


    
    public static final String SCS_AGENT_XMPP_USER_CONTACT_INFO_AVAILABLE	            = "com.jaltatia.ScsCommander.ScsAgent.intent.action.USER_CONTACT_INFO_AVAILABLE";
    public static final String SCS_AGENT_XMPP_USER_IM_INFO_AVAILABLE	                = "com.jaltatia.ScsCommander.ScsAgent.intent.action.USER_CONTACT_INFO_AVAILABLE";
    public static final String SCS_AGENT_RESOURCE_OFFLINE	                            = "com.jaltatia.ScsCommander.ScsAgent.intent.action.RESOURCE_OFFLINE";

    public static final String SCS_AGENT_CHAT_SESSION_CREATED_ACTION			= "com.jaltatia.ScsCommander.ScsAgent.intent.action.CHAT_SESSION_CREATED";

    public static final String SCS_AGENT_SELF_AVATAR_UPDATE_ACTION			    = "com.jaltatia.ScsCommander.ScsAgent.intent.action.SELF_AVATAR_UPDATED";

    
    /**
     * Unlike the ScsAgent values, this one sits under the ui.SettingsActivity namespace.
     */
    public static final String TTS_REGISTRATION_ACTION	                = "com.jaltatia.ScsCommander.ui.SettingsActivity.TTS_REGISTRATION";

    
    /**
     * Both directory values carry SCS_AGENT_ inside the string and end in _CHANGED, while the
     * field names end in _INTENT.
     */
    public static final String SCS_AGENT_CORPORATE_DIRECTORY_CHANGED_INTENT = "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CORPORATE_DIRECTORY_CHANGED";
    public static final String SCS_AGENT_PERSONAL_DIRECTORY_CHANGED_INTENT	= "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_PERSONAL_DIRECTORY_CHANGED";
    
    public static final String SCS_AGENT_INVISIBLE_CONTACT_GROUPS_CHANGED_ACTION = "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_VISIBLE_CONTACT_GROUPS_CHANGED_ACTION";
    /**
     * Both the field and the value end in _ACTION, and the value repeats SCS_AGENT_ after
     * intent.action.
     */
    public static final String SCS_AGENT_OFFLINE_CONTACTS_VISIBILITY_CHANGED_ACTION = "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_OFFLINE_CONTACTS_VISIBILITY_CHANGED_ACTION";

    
    /**
     * The field says TWINNING_NUMBER_CHANGED; the value is just TWINNING_CHANGED.
     */
    public static final String SCS_AGENT_TWINNING_NUMBER_CHANGED	= "com.jaltatia.ScsCommander.ScsAgent.intent.action.TWINNING_CHANGED";
    public static final String SCS_AGENT_TWINNING_ALLOWED_CHANGED	= "com.jaltatia.ScsCommander.ScsAgent.intent.action.TWINNING_ALLOWED_CHANGED";


    /**
     * Intent used to notify UI that user in session has changed.
     */
    public static final String IM_CONVERSATION_USER_CHANGE_INTENT = "com.jaltatia.ScsCommander.ui.ImContactScreen.UserChangeAction";

    
    /**
     * The field says TELEPHONY_DND while the value is SCS_AGENT_DND_STATE_CHANGED, without
     * TELEPHONY.
     */
    public static final String SCS_AGENT_TELEPHONY_DND_STATE_CHANGED = "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_DND_STATE_CHANGED";
    public static final String SCS_AGENT_TELEPHONY_SYSTEM_STATE_CHANGED = "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_TELEPHONY_SYSTEM_STATE_CHANGED";
    public static final String SCS_AGENT_GEO_LOCATION_STATE_CHANGED = "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_GEO_LOCATION_STATE_CHANGED";
    
    /**
     * The value is LOCAL_IP_ADDRESS_CHANGED; the field's ACTIVE does not appear in it.
     */
    public static final String SCS_AGENT_LOCAL_ACTIVE_IP_ADDRESS_CHANGED = "com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCAL_IP_ADDRESS_CHANGED";
    
    public static final String SCS_AGENT_PRIMARY_SERVER_UP = "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_PRIMARY_SERVER_UP";
    
}
