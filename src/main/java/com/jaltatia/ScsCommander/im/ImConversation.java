package com.jaltatia.ScsCommander.im;

import android.content.Intent;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsChatState;

import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

public class ImConversation implements Comparable<ImConversation>
{
    private static ScsLog Log = new ScsLog(ImConversation.class);
    
    private String mFarEndBareJid;
    private String mFarEndFullJid;
    private String mDisplayName;
    private TreeSet<InstantMessageDescriptor> mUnreadImMessages = new TreeSet<InstantMessageDescriptor>();
    private InstantMessageDescriptor mLastReadImMessage = null;
    private Date mLastActivityDate;              // date of the latest non-automatic message
    private ScsChatState mChatState;
    
    public ImConversation(String farEndBareJid, String farEndFullJid, String farEndDisplayName)
    {
        mFarEndBareJid = farEndBareJid;
        mFarEndFullJid = farEndFullJid;
        mDisplayName = farEndDisplayName;
        mChatState = ScsChatState.ACTIVE;
    }
    
    // Two conversations are considered equal only if they refer to same bare JID
    @Override
    public int hashCode()
    {
        return mFarEndBareJid.hashCode();
    }
    
    // Two conversations are considered equal only if they refer to same bare JID
    @Override
    public boolean equals(Object otherObject)
    {
        if (otherObject == null)
        {
            return false;
        }
        
        if (this == otherObject) 
        {
            return true;  
        }
        
        // Object is not of right type
        if (!(otherObject instanceof ImConversation)) 
        {
            return false; 
        }
        
        return (this.mFarEndBareJid.equals(((ImConversation) otherObject).getFarEndBareJid()));
    }

    private void addReadMessage(InstantMessageDescriptor message)
    {
        if (message.isUnread() == false)
        {
            // If there is no last message or if new message is later than last message
            // we need to replace lastMessage with the new message
            if ((mLastReadImMessage == null) ||
                (mLastReadImMessage.getDate().before(message.getDate())))
            {
                Log.d("ScsCommander", "addReadMessage " + message.getFarEndBareJid() + " " + message.getDate().toString());
                mLastReadImMessage = message;
            }
        }
    }
    
    // Adds IM message to the list of unread IM messages
    protected void addMessage(InstantMessageDescriptor message)
    {
        if (message == null)
        {
            Log.e("ScsCommander", "addMessage message is null");
            return;
        }
        else
        {
            Log.d("ScsCommander", "addMessage " + message.getFarEndBareJid());
        }
        
        if (message.isUnread())
        {
            // For unread messages we simply store them in the array
            mUnreadImMessages.add(message);
        }
        else
        {
            // For Read messages we only store the last read message
            addReadMessage(message);
        }

        // update last activity date
        if (!message.isAuto())
        {
            Date messageDate = message.getDate();
            if (messageDate != null)
            {
                if ((mLastActivityDate == null) ||
                    (messageDate.compareTo(mLastActivityDate) > 0))
                {
                    mLastActivityDate = messageDate;
                    Log.d("ScsCommander", "addMessage update timestamp: " + mLastActivityDate.toString());
                }
            }
        }
    }

    public String getFarEndMessageDestination()
    {
        return (mFarEndFullJid == null)? (mFarEndBareJid) : (mFarEndFullJid);
    }
    
    // Returns iterator object to traverse unread IMs TreeSet
    public Iterator<InstantMessageDescriptor> getUnreadMessageHistoryIterator()
    {
        return mUnreadImMessages.iterator();
    }
    
    /**
     * This method marks all Instant Messages as fully processed by Application
     * @return boolean - returns always true
     */
    protected boolean markAllImMessagesAsRead()
    {
        Iterator<InstantMessageDescriptor> imIterator = getUnreadMessageHistoryIterator();
        
        // Iterate over each IM in unread queue and mark is as read
        while (imIterator.hasNext())
        {
            InstantMessageDescriptor currentImMessage = imIterator.next();
            
            imIterator.remove();
            currentImMessage.setIsUnread(false);
            addReadMessage(currentImMessage);
        }
        
        return true;
    }

    /**
     * This method marks Instant Message as fully processed by Application
     * @param imMessage - instant message to be marked as being processed
     * @return boolean - returns false if the message is null, true otherwise
     */
    protected boolean markImMessageAsRead(InstantMessageDescriptor imMessage)
    {
        if (imMessage == null)
        {
            Log.e("ScsCommander", "markImMessageAsRead message is null");
            return false;
        }
        
        if (mUnreadImMessages.remove(imMessage) == false)
        {
            Log.e("ScsCommander", "markImMessageAsRead message is not in unread IM list " + imMessage.getFarEndBareJid());
        }
        
        imMessage.setIsUnread(false);
        addReadMessage(imMessage);
        
        return true;
    }

    protected boolean markImMessageAsRead(Iterator<InstantMessageDescriptor> imIterator, InstantMessageDescriptor currentImMessage)
    {
        if (currentImMessage == null)
        {
            Log.e("ScsCommander", "markImMessageAsRead message is null");
            return false;
        }
        
        if (mUnreadImMessages.contains(currentImMessage) == false)
        {
            Log.e("ScsCommander", "markImMessageAsRead message is not in unread IM list " + currentImMessage.getFarEndBareJid());
        }
        
        imIterator.remove();
        currentImMessage.setIsUnread(false);
        addReadMessage(currentImMessage);

        return true;
    }
    
    // Returns latest in time IM message - unread or read
    public InstantMessageDescriptor getLastOutstanding()
    {
        try
        {
            // last() throws if the unread queue is empty
            InstantMessageDescriptor lastIm = mUnreadImMessages.last();
            return lastIm;
        }
        catch (NoSuchElementException e)
        {
            // return LAST read IM
            return mLastReadImMessage;
        }
    }
    
    /*******************  Public methods ********************/
    
    // Update full JID
    public void updateJid(String jid)
    {
        mFarEndFullJid = jid;
    }
    
    public void updateDisplayName(String newName)
    {
        mDisplayName = newName;
    }
    
    public String getFarEndFullJid()
    {
        return mFarEndFullJid;
    }
    
    public String getFarEndDisplayName()
    {
        return mDisplayName;
    }
    
    protected void clear()
    {
        mUnreadImMessages.clear();
        mLastReadImMessage = null;
    }

    public String getFarEndBareJid()
    {
        return mFarEndBareJid;
    }
    
    /*******************  Comparable ********************/
    
    public int compareTo(ImConversation another)
    {
        if (another == null)
        {
            return 1;
        }
        
        if (this == another)
        {
            return 0;
        }
        
        InstantMessageDescriptor thisLastIm = getLastOutstanding();
        InstantMessageDescriptor anotherLastIm = another.getLastOutstanding();
        
        if ((thisLastIm == null) &&
            (anotherLastIm == null))
        {
            // Neither conversation has messages - compare by bare JID
            return this.getFarEndBareJid().compareTo(another.getFarEndBareJid());
        }
        else if ((thisLastIm == null) &&
                 (anotherLastIm != null))
        {
            // I have no messages
            return -1;
        }
        else if ((thisLastIm != null) &&
                 (anotherLastIm == null))
        {
            // The other conversation has no messages
            return 1;
        }
        

        // My last IM is unread and another's last IM was read
        if ((thisLastIm.isUnread() == true) &&
            (anotherLastIm.isUnread() == false))
        {
            return 1;
        }

        // Another IM's last IM is unread and mine was read
        if ((thisLastIm.isUnread() == false) &&
            (anotherLastIm.isUnread() == true))
        {
            return -1;
        }
        
        // Compare the last IMs of both conversations
        int timeCompare = thisLastIm.compareTo(anotherLastIm);
        if (timeCompare != 0)
        {
            return timeCompare;
        }

        // compare by JID (alphabetically)
        return this.getFarEndBareJid().compareTo(another.getFarEndBareJid());
    }

    public Date getLastActivityDate()
    {
      return mLastActivityDate; 
    }
    
    public ScsChatState getChatState()
    {
        return mChatState;
    }
    
    public void setChatState(ScsChatState chatState)
    {
        mChatState = chatState;
    }
    
    public String getTitle()
    {
      return mDisplayName; 
    }
    
    public Intent getLaunchIntent()
    {
        Intent intentToStart = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_IM_CONTACT_SCREEN");
        intentToStart.putExtra("bare_jid", getFarEndBareJid());
        intentToStart.putExtra("display_name", getFarEndDisplayName());
        intentToStart.putExtra("room_name", getTitle());
        intentToStart.putExtra("chat_moderator", getChatModeratorJID());
        intentToStart.putExtra("descriptor_required", isConversationActive()); 
        return intentToStart;
    }
    
    public String getChatModeratorJID()
    {
        return mFarEndBareJid;
    }

    public boolean isConversationActive()
    {
        return true;
    }

}
