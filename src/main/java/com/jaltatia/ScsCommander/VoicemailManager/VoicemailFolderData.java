package com.jaltatia.ScsCommander.VoicemailManager;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The voicemail messages of one folder, kept sorted: unread first in the inbox, latest first
 * elsewhere.
 */
public class VoicemailFolderData
{
    private final String mName;
    private final VoicemailFolder.Type mType;
    private final Comparator<ScsVoicemailMessage> mOrder;
    private List<ScsVoicemailMessage> mMessages = new ArrayList<ScsVoicemailMessage>();

    public VoicemailFolderData( String name, VoicemailFolder.Type type, boolean isInbox )
    {
        mName = name;
        mType = type;
        mOrder = isInbox ? new ScsVoicemailMessage.UnReadFirstComparator() : new ScsVoicemailMessage.LatestMessageFirstComparator();
    }

    public String getName()
    {
        return mName;
    }

    public VoicemailFolder.Type getType()
    {
        return mType;
    }

    /**
     * @return a copy of the messages, in folder order
     */
    public synchronized List<ScsVoicemailMessage> getVoicemailMessagesList()
    {
        return new ArrayList<ScsVoicemailMessage>( mMessages );
    }

    /**
     * @return true when the new list differs from the current one (messages or read states)
     */
    public synchronized boolean setVoicemailMessagesList( List<ScsVoicemailMessage> messages )
    {
        List<ScsVoicemailMessage> sorted = new ArrayList<ScsVoicemailMessage>( messages );
        Collections.sort( sorted, mOrder );
        if( sorted.equals( mMessages ) )
            return false;
        mMessages = sorted;
        return true;
    }

    public synchronized void add( ScsVoicemailMessage message )
    {
        mMessages.add( message );
        Collections.sort( mMessages, mOrder );
    }

    /**
     * @return the removed message, or null when the folder does not hold it
     */
    public synchronized ScsVoicemailMessage remove( String voicemailId )
    {
        ScsVoicemailMessage message = find( voicemailId );
        if( message != null )
            mMessages.remove( message );
        return message;
    }

    public synchronized void clearVoicemailMessagesList()
    {
        mMessages.clear();
    }

    public synchronized boolean hasVoicemail( String voicemailId )
    {
        return find( voicemailId ) != null;
    }

    /**
     * @return true when the message was found unread and is now read
     */
    public synchronized boolean markVoicemailAsRead( String voicemailId )
    {
        return setIsRead( voicemailId, true );
    }

    /**
     * @return true when the message was found read and is now unread
     */
    public synchronized boolean markVoicemailAsUnread( String voicemailId )
    {
        return setIsRead( voicemailId, false );
    }

    public synchronized int getNumberOfUnreadMessages()
    {
        int count = 0;
        for( ScsVoicemailMessage message : mMessages )
        {
            if( !message.isRead() )
                count++;
        }
        return count;
    }

    public synchronized int getTotalNumberOfMessages()
    {
        return mMessages.size();
    }

    public synchronized boolean anyUrgentUnreadVoicemail()
    {
        for( ScsVoicemailMessage message : mMessages )
        {
            if( !message.isRead() && message.isUrgent() )
                return true;
        }
        return false;
    }

    private boolean setIsRead( String voicemailId, boolean isRead )
    {
        ScsVoicemailMessage message = find( voicemailId );
        if( message == null || message.isRead() == isRead )
            return false;
        message.setIsRead( isRead );
        Collections.sort( mMessages, mOrder );
        return true;
    }

    private ScsVoicemailMessage find( String voicemailId )
    {
        for( ScsVoicemailMessage message : mMessages )
        {
            if( message.getUniqueStringId().equals( voicemailId ) )
                return message;
        }
        return null;
    }
}
