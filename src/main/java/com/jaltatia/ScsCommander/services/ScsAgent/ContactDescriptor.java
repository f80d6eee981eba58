/*
 * Models one roster contact for display: its bare and full JID, name, roster item type, XMPP
 * presence, two kinds of status message, avatar, group names, and optional calendar and
 * on-the-phone details. It is created from roster data, refreshed in place with update, or
 * duplicated with the copy constructor. The copy duplicates the nested presence objects and the
 * group list but shares the avatar bitmap. Equality and hashing use only the bare JID. The nested
 * CalendarPresenceInfo parses its dates through one shared formatter guarded by synchronization,
 * and OnThePhonePresenceInfo is a plain holder.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.graphics.Bitmap;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

public class ContactDescriptor
{
    private static ScsLog Log = new ScsLog(ContactDescriptor.class);

    private String mJid;
    private String mFullJid;
    private String mName;
    private RosterPacket.ItemType mType;
    private XmppPresence mXmppPresence;
    private String mStatusMessageWithRichPresence;
    private String mUserProvidedStatusMessage;
    private Bitmap mAvatarBitmap;
    private boolean mbIsLocationProvider = false;
    private CalendarPresenceInfo mCalendarPresenceInfo = null;
    private OnThePhonePresenceInfo mOnThePhonePresenceInfo = null;
    /**
     * Stores group names only, not RosterGroup objects; it starts empty so the constructor and
     * update can add to it directly.
     */
    private ArrayList<String> mGroups = new ArrayList<String>();

    @Override
    public int hashCode()
    {
        // Needs a non-null bare JID and uses only mJid, matching equals.
        return mJid.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof ContactDescriptor))
        {
            return false;
        }

        ContactDescriptor contactDescriptor = (ContactDescriptor) obj;
        // Case is ignored when comparing bare JIDs.
        return (mJid.equalsIgnoreCase(contactDescriptor.mJid));
    }

    /**
     * toString - allows ContactDesriptors to show up in ArrayAdapters and such...
     */
    @Override
    public String toString()
    {
        return (mName == null) ? mJid : mName;
    }

    
    /**
     * Strings, presence and the bitmap are shared by reference; calendar info, phone info and the
     * group list get fresh copies, so edits to them don't reach the source.
     */
    public ContactDescriptor(ContactDescriptor other)
    {
        mJid = other.mJid;
        mFullJid = other.mFullJid;
        mName = other.mName;
        mType = other.mType;
        mXmppPresence = other.mXmppPresence;
        mStatusMessageWithRichPresence = other.mStatusMessageWithRichPresence;
        mAvatarBitmap = other.mAvatarBitmap;
        mbIsLocationProvider = other.mbIsLocationProvider;
        mUserProvidedStatusMessage = other.mUserProvidedStatusMessage;

        if (other.mCalendarPresenceInfo != null)
        {
            mCalendarPresenceInfo = new CalendarPresenceInfo(other.mCalendarPresenceInfo);
        }

        if (other.mOnThePhonePresenceInfo != null)
        {
            mOnThePhonePresenceInfo = new OnThePhonePresenceInfo(other.mOnThePhonePresenceInfo);
        }

        if (other.mGroups != null)
        {
            mGroups = new ArrayList<String>(other.mGroups);
        }
    }
    
    
    public ContactDescriptor(String jid, String fullJid, String name, RosterPacket.ItemType type, XmppPresence xmppPresence, String message, Bitmap avatarBitmap, Collection<RosterGroup> groups)
    {
        mJid = jid;
        mFullJid = fullJid;
        mName = name;
        // A missing or empty name is replaced by the JID with its node unescaped. This call reads
        // mJid, so mJid must be assigned before it.
        if (mName == null || mName.length() == 0)
        {
            mName = getHumanFriendlyJid();
        }
        mType = type;
        mXmppPresence = xmppPresence;
        mStatusMessageWithRichPresence = message;
        mAvatarBitmap = avatarBitmap;

        // The two log branches exist only because name() can't be called on a null presence.
        if (xmppPresence != null)
        {
            Log.d("ScsCommander", "ctor jid: "+mJid+" full: "+fullJid+" name: "+name+" pres: "+xmppPresence.name()+" mes: "+message);
        }
        else
        {
            Log.d("ScsCommander", "ctor jid: "+mJid+" full: "+fullJid+" name: "+name+" pres: "+null+" mes: "+message);
        }
        
        if (groups != null)
        {
            for (RosterGroup g : groups)
            {
                mGroups.add(g.getName());
            }
        }
    }

    /**
     * Takes the node before the '@', undoes JID node escaping, and rebuilds it as node plus '@'
     * and host. For example, "a\20b@host" gives "a b@host". When unescaping changes nothing, the
     * JID is returned as is. If the node changes but no '@' follows the first character, or the
     * JID is null, the result is the empty string.
     */
    public String getHumanFriendlyJid()
    {
        if (mJid != null)
        {
            String node = StringUtils.parseName(mJid);
            String unescapedNode = StringUtils.unescapeNode(node);
            
            if (node.equals(unescapedNode))
            {
                return mJid;
            }
            
            int indexOfHost = mJid.lastIndexOf("@");
            if (indexOfHost > 0)
            {
                return unescapedNode + mJid.substring(indexOfHost);
            }
        }

        return "";
    }

    public String getJid()
    {
        return mJid;
    }

    public String getFullJid()
    {
        return mFullJid;
    }
    
    public void setFullJid(String fullJid)
    {
        mFullJid = fullJid;
    }

    /**
     * Compares the server part of the full JID, not the bare JID, with the agent's XMPP domain,
     * ignoring case; when the agent service is unavailable the contact is reported as not
     * federated.
     */
    public boolean isFederated()
    {
        boolean isFederated = false;
        
        // If requested information is available - check if contact is in same XMPP domain
        ScsAgentService.LocalBinder agentService = ScsCommander.getInstance().getScsAgent();
        if (agentService != null)
        {
            String xmppDomain = agentService.getXmppDomain();

            isFederated = !StringUtils.parseServer(mFullJid).equalsIgnoreCase(xmppDomain);
        }
        
        return isFederated;
    }

    public String getName()
    {
        return mName;
    }

    public RosterPacket.ItemType getType()
    {
        return mType;
    }

    public XmppPresence getPresence()
    {
        return mXmppPresence;
    }
    
    public void setPresence(XmppPresence xmppPresence)
    {
        mXmppPresence = xmppPresence;
    }

    public String getStatusMessageWithRichPresence()
    {
        return mStatusMessageWithRichPresence;
    }
    
    public void setStatusMessageWithRichPresenceAnnotations(String message)
    {
        mStatusMessageWithRichPresence = message;
    }

    public String getUserProvidedStatusMessage()
    {
        return mUserProvidedStatusMessage;
    }
    
    public void setUserProvidedStatusMessage(String message)
    {
        mUserProvidedStatusMessage = message;
    }
    
    // Display only user provided field
    public String getStatusMessage()
    {
        return mUserProvidedStatusMessage;
    }
    
    public Bitmap getAvatarBitmap()
    {
        return mAvatarBitmap;
    }
    
    public void setAvatarBitmap(Bitmap bitmap)
    {
        mAvatarBitmap = bitmap;
    }
    
    /**
     * Refreshes the roster-derived fields in place and leaves the bare JID, location flag,
     * user-provided message, calendar details and on-the-phone details unchanged. Unlike the
     * constructor, an empty roster name falls back to the entry's user rather than to the
     * unescaped JID.
     */
    public void update(RosterEntry contact, String fullJid, XmppPresence presence, String message, Bitmap avatarBitmap, Collection<RosterGroup> groups)
    {
        if (presence != null)
        {
            Log.d("ScsCommander", "update jid: "+mJid+" full: "+fullJid+" pres: "+presence.name()+" mes: "+message);
        }
        else
        {
            Log.d("ScsCommander", "update jid: "+mJid+" full: "+fullJid+" pres: "+null+" mes: "+message);
        }
        
        mName = contact.getName();
        if (mName == null || mName.length() == 0)
        {
            mName = contact.getUser();
        }

        mType = contact.getType();
        mXmppPresence = presence;
        mFullJid = fullJid;
        mStatusMessageWithRichPresence = message;
        mAvatarBitmap = avatarBitmap;

        // Clearing before refilling makes the list mirror the new roster groups and drops groups
        // the contact has left.
        mGroups.clear();
        if (groups != null)
        {
            for (RosterGroup g : groups)
            {
            	mGroups.add(g.getName());
            }
        }
    }

    public boolean isLocationProvider()
    {
        return mbIsLocationProvider;
    }

    public void setIsLocationProvider(boolean bIsLocationProvider)
    {
        mbIsLocationProvider = bIsLocationProvider;
    }
    
    public void clearCalendarPresenceInfo()
    {
        mCalendarPresenceInfo = null;
    }
    
    public void clearOnThePhoneInfo()
    {
        mOnThePhonePresenceInfo = null;
    }
    
    public void clearUserProvidedStatusMessage()
    {
        mUserProvidedStatusMessage = null;
    }

    /**
     * SimpleDateFormat isn't thread-safe, so every parse through this shared instance happens
     * inside synchronized(sFormatter).
     */
    static private SimpleDateFormat sFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z");

    public enum CalendarEventType
    {
        meeting,
        appointment
    }

    /**
     * Calendar-derived presence details; start and end are set from strings in the sFormatter
     * pattern and stored as Date objects.
     */
    public static class CalendarPresenceInfo
    {
        private CalendarEventType mEventType;
        private Date mStartDate;
        private Date mEndDate;
        private String mMeetingLocation;
        private boolean mMultipleCalendarEvents = false;

        /**
         * CalendarPresenceInfo - ctor for buiding object from local fields
         */
        public CalendarPresenceInfo()
        {
        }

        /**
         * Dates are copied into new Date objects because Date is mutable; the other fields are
         * enum values, strings or booleans.
         */
        public CalendarPresenceInfo(CalendarPresenceInfo other)
        {
            mEventType = other.mEventType;
            if (other.mStartDate != null)
            {
                mStartDate = new Date(other.mStartDate.getTime());
            }
            if (other.mEndDate != null)
            {
                mEndDate = new Date(other.mEndDate.getTime());
            }
            mMeetingLocation = other.mMeetingLocation;
            mMultipleCalendarEvents = other.mMultipleCalendarEvents;
        }

        public CalendarEventType getEventType()
        {
            return mEventType;
        }
        
        public void setEventType(CalendarEventType type)
        {
            mEventType = type;
        }

        public Date getStartDate()
        {
            return mStartDate;
        }
        
        public void setStartDate(String startDate)
        {
            if (startDate != null)
            {
                synchronized (sFormatter)
                {
                    // The ParsePosition overload returns null instead of throwing when the text
                    // doesn't match, so an unparseable start leaves mStartDate null.
                    mStartDate = sFormatter.parse(startDate, new ParsePosition(0));
                }
            }
            else
            {
                mStartDate = null;
            }
        }

        public Date getEndDate()
        {
            return mEndDate;
        }
        
        public void setEndDate(String endDate)
        {
            if (endDate != null)
            {
                synchronized (sFormatter)
                {
                    // Same null-on-mismatch behaviour as setStartDate; the end date plays no part
                    // in isAllDayEvent.
                    mEndDate = sFormatter.parse(endDate, new ParsePosition(0));
                }
            }
            else
            {
                mEndDate = null;
            }
        }

        public String getLocation()
        {
            return mMeetingLocation;
        }
        
        public void setLocation(String location)
        {
            mMeetingLocation = location;
        }
        
        public boolean isMultipleEvents()
        {
            return mMultipleCalendarEvents;
        }

        /**
         * Any event without a start date counts as all-day, including one whose start string was
         * null or failed to parse.
         */
        public boolean isAllDayEvent()
        {
            return (mStartDate == null);
        }
        
        public void setMultipleEventsFlag(boolean bMulti)
        {
            mMultipleCalendarEvents = bMulti;
        }
    }

    /**
     * Holds whether the contact is on a call and a free-text description of the other party.
     */
    public static class OnThePhonePresenceInfo
    {
        private boolean mbOnThePhone = false;
        private String mRemotePartyDetails;

        /**
         * OnThePhonePresenceInfo - ctor for buiding object from local fields
         */
        public OnThePhonePresenceInfo()
        {
        }

        public OnThePhonePresenceInfo(OnThePhonePresenceInfo other)
        {
            mbOnThePhone = other.mbOnThePhone;
            mRemotePartyDetails = other.mRemotePartyDetails;
        }

        public boolean isOnThePhone()
        {
            return mbOnThePhone;
        }
        
        public void setIsOnThePhone(boolean bOnThePhone)
        {
            mbOnThePhone = bOnThePhone;
        }
        
        public String getRemotePartyDetails()
        {
            return mRemotePartyDetails;
        }
        
        public void setRemotePartyDetails(String remoteParty)
        {
            mRemotePartyDetails = remoteParty;
        }
    }

    public void setCalendarPresenceInfo(CalendarPresenceInfo calendarInfo)
    {
        mCalendarPresenceInfo = calendarInfo;
    }
    
    public void setOnThePhoneInfo(OnThePhonePresenceInfo onThePhoneInfo)
    {
    	mOnThePhonePresenceInfo = onThePhoneInfo;
    }
    
    public boolean hasCalendarInfo()
    {
        return mCalendarPresenceInfo != null;
    }

    public CalendarPresenceInfo getCalendarPresenceInfo()
    {
        return mCalendarPresenceInfo;
    }
    
    public OnThePhonePresenceInfo getOnThePhoneInfo()
    {
        return mOnThePhonePresenceInfo;
    }
    
    public boolean isOnThePhone()
    {
    	// False when no phone info has been set, so callers need no null check.
    	return mOnThePhonePresenceInfo != null && mOnThePhonePresenceInfo.isOnThePhone();
    }
    
    public ArrayList<String> getGroups()
    {
    	// Returns the live list, so changes made by the caller alter this contact's groups.
    	return mGroups;
    }
}
