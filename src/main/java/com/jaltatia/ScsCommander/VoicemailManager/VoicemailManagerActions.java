package com.jaltatia.ScsCommander.VoicemailManager;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailDepositInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;

import java.util.List;

/**
 * What the voicemail state machine and its states ask of the voicemail manager.
 */
public interface VoicemailManagerActions
{
    ScsResult queryVoicemailFolderNames();

    ScsResult queryInboxFolderInfo();

    ScsResult querySavedFolderInfo();

    ScsResult queryDeletedFolderInfo();

    ScsResult queryConferencesFolderInfo();

    ScsResult queryVoicemailBeingDepositedStateInfo();

    ScsResult flushPendingResponses();

    ScsResult saveVoicemailFoldersInfo( List<VoicemailFolder> folderList );

    void saveVoicemailMessages( List<ScsVoicemailMessage> vmList, VoicemailFolder.Type folderType );

    void markVoicemailAsRead( String voicemailId, VoicemailFolder.Type folderType );

    void markVoicemailAsUnread( String voicemailId, VoicemailFolder.Type folderType );

    void handleVoicemailRemoved( String voicemailId, VoicemailFolder.Type folderType );

    void handleVoicemailMovedOut( String voicemailId, VoicemailFolder.Type folderType );

    /**
     * @return false when the moved voicemail is no longer known, so it must be queried again
     */
    boolean handleVoicemailMovedIn( String voicemailId, VoicemailFolder.Type folderType );

    void handleVoicemailAdded( String voicemailId, VoicemailFolder.Type folderType );

    void clearVoicemailMessages( VoicemailFolder.Type folderType );

    void armTimer( long delayInMS );

    void disarmTimer();

    boolean CheckForFolderExistence( VoicemailFolder.Type folderType );

    /**
     * Sends the next read state played offline to the server, or ends the reconciliation when
     * none is left.
     */
    void reconcileNextMessage();

    void announceVoicemailReadyEvent();

    void announceVoicemailMessageBeingLeftEvent( VoicemailDepositInfo newVoicemail );

    void addVoicemailBeingLeftInfo( VoicemailDepositInfo newVoicemail, boolean issueNewUINotification );

    void clearVoicemailBeingLeftInfo( String voicemailHandle, boolean clearUiNotification );

    void clearAllVoicemailsBeingLeftInfo( boolean clearNotification );
}
