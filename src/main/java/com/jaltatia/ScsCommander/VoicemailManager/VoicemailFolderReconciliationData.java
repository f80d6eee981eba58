package com.jaltatia.ScsCommander.VoicemailManager;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The voicemails of one folder played while the server could not be told. Their read state is
 * applied to lists fetched from the server until the server has been told.
 */
public class VoicemailFolderReconciliationData
{
    private final VoicemailFolder.Type mType;
    private final Set<String> mOfflinePlayedUnreadVoicemails = new LinkedHashSet<String>();

    public VoicemailFolderReconciliationData( VoicemailFolder.Type type )
    {
        mType = type;
    }

    public void addOfflinePlayedUnreadVoicemail( String voicemailId )
    {
        mOfflinePlayedUnreadVoicemails.add( voicemailId );
    }

    public void removeOfflinePlayedUnreadVoicemail( String voicemailId )
    {
        mOfflinePlayedUnreadVoicemails.remove( voicemailId );
    }

    /**
     * @return the live set: removing an id through it (or its iterator) marks it reconciled
     */
    public Set<String> getVoicemailsTobeReconciled()
    {
        return mOfflinePlayedUnreadVoicemails;
    }

    /**
     * Marks read the messages of a fresh server list of this folder that were played offline.
     *
     * @return the same list
     */
    public List<ScsVoicemailMessage> reconcileLists( List<ScsVoicemailMessage> serverList )
    {
        for( ScsVoicemailMessage message : serverList )
        {
            if( mOfflinePlayedUnreadVoicemails.contains( message.getUniqueStringId() ) )
                message.setIsRead( true );
        }
        return serverList;
    }
}
