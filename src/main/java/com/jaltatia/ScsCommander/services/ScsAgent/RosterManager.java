/*
 * Keeps a cache of ContactDescriptor objects, keyed by the roster entry's bare JID and built from
 * the Smack Roster of the agent's XMPP connection, and turns roster and presence callbacks into
 * add, update, delete, presence and avatar announcements on ScsAgentService. Calls must run in
 * order: initialize fetches the roster, installs a presence packet listener and creates the
 * AvatarHarvester; start starts the harvester; continueStart registers the roster listener and
 * walks every roster entry; finish undoes all of it. Most lookups hide roster items whose type is
 * not both or to, though such items still sit in the cache. The object monitor guards mRoster and
 * mAvatarHarvester, the map's own monitor guards the cache, and here this is taken before
 * mRosterCache, never the reverse; keep that order to avoid deadlock. It also answers subscription
 * requests and loads or saves vCards, inline or on a new thread.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.graphics.Bitmap;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.AsyncResponseProcessors.GetUserVCardResponseProcessor;
import com.jaltatia.ScsCommander.services.ScsAgent.AsyncResponseProcessors.SetUserAvatarResponseProcessor;
import com.jaltatia.ScsCommander.tools.ScsJidStringUtils;
import com.jaltatia.ScsCommander.utils.HexArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.xml.sax.SAXException;

/**
 * Registered as the Smack RosterListener in continueStart and removed in finish; the entries*
 * callbacks feed each JID to the per-entry handlers below.
 */
public class RosterManager implements RosterListener 
{
	private static ScsLog Log = new ScsLog(RosterManager.class);
	
	/**
	 * Namespace of the XEP-0153 avatar update element; used both to find that extension on a
	 * presence and as the namespace the SAX parser expects on the x and photo elements.
	 */
	protected static final String VCARD_EXTENSION_NAMESPACE = "vcard-temp:x:update";
	
		
	/**
	 * Keyed by RosterEntry.getUser(); guarded by its own monitor rather than by this. Every roster
	 * entry looked up through getContactDescriptorUpdateCache lands here whatever its type, so
	 * readers must apply isEntryToBeExcluded themselves.
	 */
	private HashMap<String, ContactDescriptor> mRosterCache = new HashMap<String, ContactDescriptor>();
	
	private Roster mRoster;
	private ScsAgentService mScsAgent;
	private AvatarHarvester mAvatarHarvester;
	private PresenceListener mPresenceListener;
	
	/**
	 * Set false by initialize and true by finish; the loops over entry collections check it before
	 * each item and stop once it is true.
	 */
	private boolean mbDone;

	/**
	 * Stores the bitmap on the cached descriptor object itself, not on a copy; an unknown JID or
	 * an excluded item type only logs a warning because getCachedRosterEntry returns null for
	 * both.
	 */
	public void recordAvatarChange(String jid, Bitmap avatar)
	{	
		if (jid == null)
		{
			Log.w("ScsCommander", "announceAvatarChange jid is null");
		}
		else
		{
			ContactDescriptor contactRosterEntry = getCachedRosterEntry(jid);
			if (contactRosterEntry!=null)
			{
				contactRosterEntry.setAvatarBitmap(avatar);
			}
			else
			{
				Log.w("ScsCommander", "announceAvatarChange getRosterEntry returns null " + jid);
			}
		}
	}
	
	
	public RosterManager()
	{
		Log.d("ScsCommander", "ctor this="+this.toString());
	}
		
	@Override
	protected void finalize() throws Throwable 
	{
		Log.d("ScsCommander", "finalize this="+this.toString());
		super.finalize();
	}


	/**
	 * Returns false, leaving no presence listener and no harvester, when the connection is missing
	 * or getRoster throws. The cache is cleared first so that the later roster walk treats every
	 * entry as new and announces it as added.
	 */
	public synchronized boolean initialize(ScsAgentService scsAgent)
	{	
		Log.d("ScsCommander", "initialize " + this.toString() + " owner "+scsAgent.toString());
		mbDone = false;
		
		mScsAgent = scsAgent;
		
		synchronized (mRosterCache)
		{
			mRosterCache.clear();
		}
		
		
	  	XmppConnection xmppConnection = mScsAgent.getXmppConnection();
	
	  	if (xmppConnection != null)
	  	{
			// Cleared before the call so a failed getRoster leaves it null, which continueStart
			// and every roster-based method test for.
			mRoster = null;
			
			try 
			{
				mRoster = xmppConnection.getRoster();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Log.e("ScsCommander", "start getRoster failed");
				return false;	
			}
			
			// The presence listener is installed here, before continueStart adds the roster
			// listener, so subscription requests are handled from this point on.
			PacketTypeFilter filter = new PacketTypeFilter(Presence.class);
			
			mPresenceListener = new PresenceListener();			
			xmppConnection.addPacketListener(mPresenceListener, filter);
			
			mAvatarHarvester = new AvatarHarvester(this, mScsAgent);
			
		    return true;
	  	}
	  	else
	  	{
	  		Log.e("ScsCommander", "initialize XmppConnection is null");
	  	}
		
		return false;
	}

	
	/**
	 * Must follow an initialize that returned true, since mAvatarHarvester is only created there
	 * and finish sets it back to null.
	 */
	public synchronized void start()
	{
			// start the avatar harvester
			mAvatarHarvester.start();
	}
	
	
	/**
	 * Registers this as roster listener under the monitor, then calls getRoster(null) outside it;
	 * that walk runs entryUpdated on every roster entry, and because the cache was emptied by
	 * initialize each included entry is announced as added. Roster callbacks that arrive during
	 * the walk also go through the synchronized entryUpdated, so the two cannot interleave within
	 * one entry.
	 */
	boolean continueStart()
	{
		Log.d("ScsCommander", "continueStart");
		
		synchronized (this)
		{
			if (mRoster == null)
			{
				Log.e("ScsCommander", "continueStart could not get roster");
				return false;
			}
			
			mRoster.addRosterListener(this);
		}
		
		getRoster(null);
		
		return true;
	}
	

	/**
	 * Needs mScsAgent set by an earlier initialize, since it is dereferenced in the first log
	 * line. Tears down in the reverse order of setup: harvester, roster listener, presence
	 * listener, then state.
	 */
	public synchronized void finish()
	{
	   	Log.d("ScsCommander", "finish " + this.toString() + " owner "+mScsAgent.toString());
				
		if (mAvatarHarvester != null)
		{
			mAvatarHarvester.shutdown();
			mAvatarHarvester = null;
		}
		
		if (mRoster != null)
		{
			mRoster.removeRosterListener(this);
		}
		
		XmppConnection xmppConnection = mScsAgent.getXmppConnection();
		
		if (xmppConnection!=null)
			if (mPresenceListener != null)
				xmppConnection.removePacketListener(mPresenceListener);
		
		// Makes the entry loops and getRoster(null) stop at their next item, and mRoster becoming
		// null makes getRosterEntryUpdateCache return null from then on.
		mbDone = true;
		mRoster = null;
		
		synchronized (mRosterCache)
		{
			mRosterCache.clear();
		}
	}

	

	/**
	 * Routes each added JID through entryUpdated, not entryAdded, so the add or update choice is
	 * made from the cache state; a JID already cached is announced as updated.
	 */
	@Override
	public void entriesAdded(Collection<String> entries) 
	{
		Log.d("ScsCommander", "entriesAdded this="+this+" mRoster="+mRoster);
		
		for (String entry : entries) 
		{
			if (mbDone)
			{
				Log.i("ScsCommander", "entriesAdded this="+this+" done");
				break;
			}
			
			entryUpdated(entry);
		}
	}

	
	/**
	 * Announces an add only when the JID was absent from the cache and the roster lookup yields an
	 * included entry. An entry already cached is still refreshed by getRosterEntryUpdateCache but
	 * not announced.
	 */
	public synchronized void entryAdded(String entryJid)
	{
		Log.d("ScsCommander", "entryAdded entry: " + entryJid);

	
		boolean bNewEntry =true;
		
		if (getCachedContactDescriptor(entryJid) != null)
		{
			// entry was already in cache
			bNewEntry = false;
			Log.w("ScsCommander", "entriesAdded existing entry " + entryJid);
		}

		// This call also stores the refreshed descriptor, so a second entryAdded for the same JID
		// finds it cached and stays silent.
		ContactDescriptor contactDescEntry = getRosterEntryUpdateCache(entryJid, null);
		
		if ( (contactDescEntry!=null) && (bNewEntry) ) 
		{
			Log.d("ScsCommander", "entryAdded entry " + contactDescEntry.getJid() + 
														" type " + contactDescEntry.getType().toString());
			
			mScsAgent.announceRosterEntryAdded(entryJid);
		}
		else
		{
			Log.i("ScsCommander", "entryAdded suppressing entry " + entryJid);
		}
	}
	
	
	@Override
	public void entriesDeleted(Collection<String> entries) 
	{
		Log.d("ScsCommander", "entriesDeleted this="+this+" mRoster="+mRoster);
		
		for (String entry : entries) 
		{
			if (mbDone)
			{
				Log.i("ScsCommander", "entriesDeleted this="+this+" done");
				break;
			}
			
			entryDeleted(entry);
		}
	}

	/**
	 * Acts only on JIDs already in the cache. A cached entry of an excluded type was never
	 * announced, so it is dropped from the cache without a delete announcement; an included one is
	 * announced and then dropped.
	 */
	public synchronized void entryDeleted(String entryJid)
	{
		Log.d("ScsCommander", "entryDeleted entry "+ entryJid);
		ContactDescriptor contactDescEntry = getCachedContactDescriptor(entryJid);
		
		if (contactDescEntry != null) 
		{
			if (!isEntryToBeExcluded(contactDescEntry)) 
			{
				mScsAgent.announceRosterEntryDeleted(entryJid);
			}
			else
			{
				Log.i("ScsCommander", "entryDeleted suppressing entry " + entryJid + 
																			" type " + contactDescEntry.getType().toString());
			}
			
			deleteCachedContactDescriptor(entryJid);
		}
		else
		{
			Log.w("ScsCommander", "entryDeleted entry " + entryJid + " not in cache");
		}
	}

	
	@Override
	public void entriesUpdated(Collection<String> entries) 
	{
		Log.d("ScsCommander", "entriesUpdated this="+this+" mRoster="+mRoster);
		
		for (String entry: entries) 
		{
			if (mbDone)
			{
				Log.i("ScsCommander", "entriesUpdated this="+this+" done");
				break;
			}
			
			entryUpdated(entry);
		}
	}

	
	/**
	 * Chooses the announcement from the old cached state and the new roster state. Example
	 * transitions: absent to included gives add; included to included gives update; excluded to
	 * included gives add, because clients never saw it; included to excluded, or to a JID the
	 * roster no longer has, gives delete; excluded or absent to null gives nothing. A null here
	 * also follows from a null mRoster.
	 */
	public synchronized void entryUpdated(String entryJId)
	{
		Log.d("ScsCommander", "entryUpdated entry: " + entryJId);
		
		// was the entry existing and to be excluded?
		boolean bExisted;
		boolean bWasExcluded=false;
		ContactDescriptor oldEntry = getCachedContactDescriptor(entryJId);

		if (oldEntry != null)
		{
			bExisted = true;
			bWasExcluded = isEntryToBeExcluded(oldEntry);
		}
		else
		{
			bExisted = false;
		}
		
		// is the entry to be excluded?
		ContactDescriptor contactDescEntry = getRosterEntryUpdateCache(entryJId, null);

		if (contactDescEntry != null)
		{
			Log.d("ScsCommander", "entryUpdated entry " + contactDescEntry.getJid() + 
														" type " + contactDescEntry.getType().toString());

			// Checked before bExisted because an excluded entry does exist in the cache yet was
			// never announced, so its first visible state must be an add.
			if (bWasExcluded)
			{
				mScsAgent.announceRosterEntryAdded(entryJId);
			}
			else if (bExisted) 
			{
				mScsAgent.announceRosterEntryUpdated(entryJId);
			} 
			else 
			{
				mScsAgent.announceRosterEntryAdded(entryJId);
			}
		} 
		else 
		{

			Log.i("ScsCommander", "entryUpdated suppressing entry " + entryJId);

			// Only a previously announced entry gets a delete; an entry that was absent or already
			// excluded was never visible to clients.
			if (bExisted)
			{
				if (!bWasExcluded)
				{
					// was not excluded and is now excluded, announce delete
					mScsAgent.announceRosterEntryDeleted(entryJId);
				}
				
			}
		}
		
	}

	/**
	 * Refreshes the cache from this presence, announces the contact's combined state for included
	 * entries, announces a resource going offline, and then checks the avatar hash carried in the
	 * presence. Roster callbacks for JIDs the roster does not hold, or when mRoster is null, only
	 * log a warning.
	 */
	@Override
	public void presenceChanged(Presence presence) 
	{
		Log.d("ScsCommander", "presenceChanged this="+this+" mRoster="+mRoster);
		
		// The sender's resource is stripped and the result lowercased before the roster lookup;
		// the cache itself is keyed by the roster entry's getUser() value.
		String jid = StringUtils.parseBareAddress(presence.getFrom()).toLowerCase();
		ContactDescriptor entry = getRosterEntryUpdateCache(jid, presence);
		
		if (entry != null) 
		{		
			if (!isEntryToBeExcluded(entry)) 
			{
				// The values come from the refreshed cached descriptor, so they reflect the
				// roster's combined view of the user and not only the resource that sent this
				// presence.
				mScsAgent.announcePresenceChange(jid, 
												 entry.getFullJid(),
												 entry.getPresence(), 
												 entry.getStatusMessage(),
												 entry.isLocationProvider(),
												 entry.hasCalendarInfo(),
												 entry.isOnThePhone());
				
				// announce the resource going offline
				if (presence.getType().equals(Presence.Type.unavailable))
				{
					// Uses the full sender address, so clients learn which resource left while the
					// bare-JID announcement above reports what remains.
					mScsAgent.announceResourceOffline(presence.getFrom());
				}
				
				{
					AvatarData newAvatarData = getAvatarDetails(presence);    
					
					AvatarHarvester avatarHarvester;
					// The harvester is read under the monitor and kept in a local, so a concurrent
					// finish that nulls the field cannot change it between the null test and its
					// use.
					synchronized (this)
					{
						avatarHarvester = mAvatarHarvester;
					}
										
					if ((newAvatarData != null) && (avatarHarvester != null))
					{
					    // vcard-temp:x:update (XEP-0153 Avatars) extension is present 
						Log.d("ScsCommander", "presenceChanged found vcard-temp extension " +
												"for " + entry.getJid() + " exists: " + newAvatarData.doesExist());

						// No known avatar data means the first hash seen for this contact always
						// queues harvester work.
						AvatarData currentAvatarData = avatarHarvester.getAvatarData(entry.getJid());

						if (currentAvatarData == null)
						{
							Log.d("ScsCommander", "presenceChanged avatar not found for " + entry.getJid());
							avatarHarvester.addWorkForHarvester(entry, newAvatarData);
						}
						else if (currentAvatarData != null)
						{
							Log.d("ScsCommander", "presenceChanged oldHash: " + currentAvatarData.toString() + " newHash: " + newAvatarData.toString());
							
							// Only a changed hash queues work, so repeated presences carrying the
							// same hash add no harvester work.
							if (currentAvatarData.hasAvatarChanged(newAvatarData.getHash()))
							{
								Log.d("ScsCommander", "presenceChanged avatar needs updating for user, invoke avatarHarvester for " + entry.getJid());
								avatarHarvester.addWorkForHarvester(entry, newAvatarData);
							}
						}
					}	
				}
			}
			else 
			{	
				Log.d("ScsCommander", "presenceChanged suppressing presence update for " + 
										jid + " type " + entry.getType().toString());
			}
		}
		else 
		{
			Log.w("ScsCommander", "presenceChanged getRosterEntry failed for: " + jid);
		}
	}	
	
			
	/**
	 * Reads the string property user_locprov; Boolean.parseBoolean turns text equal to true,
	 * ignoring case, into true and anything else into false. A missing property throws, and the
	 * caller treats that as not a location provider and takes the status message from the roster
	 * presence instead.
	 */
	private boolean isLocationProvider(Presence presence) throws Exception
	{
		String userLocProv = (String)presence.getProperty("user_locprov");
		
		// note that a null location property might be for one of the user's resources
		
		if (userLocProv == null)
		{
			// if no location property is present for any of the user full JIDs it 
			// means the user is not a location provider
			
			Log.d("ScsCommander", "isLocationProvider no location property for full jid: " + presence.getFrom());				
			throw new Exception("No user location property for " + presence.getFrom());
		}
		
		Log.d("ScsCommander", "isLocationProvider full: " + presence.getFrom() + 
																	" user_locprov: "+ userLocProv);
		
		if (Boolean.parseBoolean(userLocProv))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Returns null when the presence is null, when calendar-event-type is absent, or when its text
	 * is not exactly the name of a CalendarEventType constant, since valueOf matches
	 * case-sensitively. Start date, end date and location are copied as raw strings and may each
	 * be null.
	 */
	private ContactDescriptor.CalendarPresenceInfo extractCalendarPresenceInformation(Presence presence)
	{
		ContactDescriptor.CalendarPresenceInfo calendarPresenceInfo = null;
		
		if (presence != null)
		{
			String calendarType = (String) presence.getProperty("calendar-event-type");	
			if (calendarType != null)
			{
				ContactDescriptor.CalendarEventType eventType;
				
				try
				{
					eventType = ContactDescriptor.CalendarEventType.valueOf(calendarType);
				}
				catch (Exception e)
				{
					Log.e("ScsCommander", "extractCalendarPresenceInformation failed to determine calendar event type for " + calendarType);
					return calendarPresenceInfo;
				}
				
				calendarPresenceInfo = new ContactDescriptor.CalendarPresenceInfo();
				calendarPresenceInfo.setEventType(eventType);
				calendarPresenceInfo.setStartDate((String) presence.getProperty("calendar-start-date"));	
				calendarPresenceInfo.setEndDate((String) presence.getProperty("calendar-end-date"));	
				calendarPresenceInfo.setLocation((String) presence.getProperty("calendar-location"));
	
				boolean multipleEventsFlag;
				String strMultipleEventFlag = (String) presence.getProperty("calendar-multiple-events");
				try
				{
					// Boolean.parseBoolean yields false for null or any text other than true,
					// ignoring case, so a missing calendar-multiple-events property reads as
					// false.
					multipleEventsFlag = Boolean.parseBoolean(strMultipleEventFlag);
				}
				catch (Exception e)
				{
					Log.e("ScsCommander", "extractCalendarPresenceInformation failed to determine calendar multiple events flag " + strMultipleEventFlag);
					multipleEventsFlag = false;
				}
				calendarPresenceInfo.setMultipleEventsFlag(multipleEventsFlag);

			}
			
		}

		return calendarPresenceInfo;
	}
	
	
	/**
	 * Returns null unless telephony-on-the-phone parses as true; only then is an info object
	 * built, carrying the telephony-remote-party string, which may be null.
	 */
	private ContactDescriptor.OnThePhonePresenceInfo extractOnThePhonePresenceInformation(Presence presence)
	{
		ContactDescriptor.OnThePhonePresenceInfo onThePhonePresenceInfo = null;
		boolean onThePhoneFlag = false;
		
		if (presence != null)
		{
			String onThePhone = (String) presence.getProperty("telephony-on-the-phone");	
			try 
			{
				onThePhoneFlag = Boolean.parseBoolean(onThePhone);
				
				if (onThePhoneFlag == false) return null;		// No. Not on the phone.
				
				// Yes -- user is on the phone.
				onThePhonePresenceInfo = new ContactDescriptor.OnThePhonePresenceInfo();
				onThePhonePresenceInfo.setIsOnThePhone(onThePhoneFlag);
				
				String remotePartyDetails = (String) presence.getProperty("telephony-remote-party");	
				onThePhonePresenceInfo.setRemotePartyDetails(remotePartyDetails);
			}
			catch (Exception e)
			{
				Log.e("ScsCommander", "extractOnThePhonePresenceInformation Failed to determine calendar multiple events flag " + onThePhone);
			}
		}

		return onThePhonePresenceInfo;
	}

	
	/**
	 * Returns the original-status-msg property, or null when the presence or the property is
	 * missing.
	 */
	private String extractUserProvidedStatusMessageInformation(Presence presence)
	{
		if (presence != null)
		{
			return (String) presence.getProperty("original-status-msg");
		}
		
		return null;
	}
	
	/**
	 * Has three outcomes. Null means no avatar extension, malformed XML, or photo text that is
	 * neither empty nor 40 characters. An empty photo element yields the parser's one-byte marker
	 * and an AvatarData that does not exist. Forty hex characters yield a 20-byte hash and an
	 * AvatarData that exists but has no image yet.
	 */
	private AvatarData getAvatarDetails(Presence presence) 
	{

		PacketExtension packetExt = presence.getExtension(VCARD_EXTENSION_NAMESPACE);

		if (packetExt != null) 
		{
			String extensionXML = packetExt.toXML();

			Log.d("ScsCommander", "getAvatarDetails has " + extensionXML);

			// A fresh parser per call, because the parser keeps its result in a field that is
			// never reset between calls.
			VcardExtInfoParser vcardExtInfo = new VcardExtInfoParser();

			byte[] avatarHash = vcardExtInfo.parse(extensionXML);

			if (avatarHash == null) 
			{
				return null;
			}

			// a single byte array means the user has their avatar
			// defined as an empty photo entry
			if (avatarHash.length == 1) 
			{
				// photo tag with zero avatar
				return new AvatarData(null, null, false);
			} 
			else 
			{
				// does exists - avatar bits aren't available though.
				return new AvatarData(avatarHash, null, true);
			}

		} 
		else 
		{
			return null;
		}
	}

	
	/**
	 * Returns a new ContactDescriptor built by the copy constructor from the cached one, or null
	 * when the JID is not cached or its item type is excluded.
	 */
	public ContactDescriptor getRosterEntryCopy(String jid) 
	{
		ContactDescriptor entry = getCachedRosterEntry(jid);

		if (entry != null) 
		{
			return new ContactDescriptor(entry);
		}
		else
		{
			return null;
		}
	}

	
    /**
     * Reads only the cache and never queries the roster; excluded item types come back as null
     * just like unknown JIDs.
     */
    private ContactDescriptor getCachedRosterEntry(String jid)
    {
		Log.v("ScsCommander", "getCachedRosterEntry " + jid +
				" this="+this+" mRoster="+mRoster);

		ContactDescriptor contactDescEntry = getCachedContactDescriptor(jid);
       	
        if (contactDescEntry != null)
        {
	        if (isEntryToBeExcluded(contactDescEntry)) 
			{
	        	contactDescEntry = null;
			}
        }
        
        return contactDescEntry;
    }
    
    
	/**
	 * Under the monitor, looks the JID up in the live roster, merges the roster's presence for
	 * that user and the optional specific presence into the cache, and only then applies the type
	 * filter. An excluded entry is therefore cached but not returned. Null also means no roster or
	 * no roster entry.
	 */
	private ContactDescriptor getRosterEntryUpdateCache(String jid, Presence presence) 
	{
		Log.d("ScsCommander", "getRosterEntry " + jid + 
										" this="+this+" mRoster="+mRoster);
		synchronized (this)
		{
			if (mRoster == null)
			{
				Log.w("ScsCommander", "getRosterEntry failed for " + jid + " mRoster is null");
				return null;
			}
			
			RosterEntry entry = mRoster.getEntry(jid);

			if (entry == null) 
			{
				Log.w("ScsCommander", "getRosterEntry failed for " + jid + " no roster entry");
				return null;
			}
			
			
			
			// The first presence argument is the roster's presence for the user; the second is the
			// one just received, or null when the caller has none.
			ContactDescriptor ret = getContactDescriptorUpdateCache(entry, 
																	mRoster.getPresence(entry.getUser()), 
																	presence);

			if (!isEntryToBeExcluded(ret)) 
			{
				return ret;
			}
			else
			{
				Log.d("ScsCommander", "getRosterEntry suppressing entry " +
										ret.getJid() + " type " + ret.getType().toString());
				return null;
			}
		}
	}

	private ContactDescriptor getCachedContactDescriptor(String entryJid)
	{
		Log.v("ScsCommander", "getCachedContactDescriptor");
		
		synchronized (mRosterCache)
		{
			return mRosterCache.get(entryJid);
		}
	}
	
	private boolean deleteCachedContactDescriptor(String entryJid)
	{
		synchronized (mRosterCache)
		{
			return (mRosterCache.remove(entryJid) != null) ? true : false;
		}
	}
	
	
	/**
	 * Both overloads reduce to the item-type rule below.
	 */
	private boolean isEntryToBeExcluded(ContactDescriptor contactDescEntry)
	{
		return isEntryToBeExcluded(contactDescEntry.getType());
	}
	
	private boolean isEntryToBeExcluded(RosterEntry entry)
	{
		return isEntryToBeExcluded(entry.getType());
	}
	
	/**
	 * Keeps only both and to; from, none, remove and a null type are all excluded.
	 */
	private boolean isEntryToBeExcluded(RosterPacket.ItemType itemType)
	{
		// we only deal with BOTH and TO items
		
		if ( (itemType != RosterPacket.ItemType.both) && (itemType != RosterPacket.ItemType.to) )
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Creates the cached descriptor on first sight or updates it in place, then recomputes the
	 * flags taken from presence properties. Needs mAvatarHarvester from initialize, since it is
	 * asked for the current avatar and handed new entries. Called with this already held by
	 * getRosterEntryUpdateCache and nests the cache lock inside it.
	 */
	private synchronized ContactDescriptor getContactDescriptorUpdateCache(RosterEntry entry,
																		   Presence rosterPresence,
																		   Presence presence) 
	{
		Log.d("ScsCommander", "getContactDescriptorUpdateCache");
		
		XmppPresence xmppPresence = XmppPresence.fromSmackPresence(rosterPresence);
		
		ContactDescriptor contactDescEntry;
		
		boolean bNewEntry = false;
		
		contactDescEntry = getCachedContactDescriptor(entry.getUser());

		if (contactDescEntry == null)
		{

			contactDescEntry = new ContactDescriptor(entry.getUser(), 
													 rosterPresence.getFrom(), 
													 entry.getName(),
													 entry.getType(),
													 xmppPresence,
													 mRoster.getPresence(entry.getUser()).getStatus(),
													 mAvatarHarvester.getAvatar(entry.getUser()),
													 entry.getGroups());
			
			bNewEntry = true;		
		}
		else
		{
			contactDescEntry.update(entry, 
									rosterPresence.getFrom(), 
									xmppPresence,
									mRoster.getPresence(entry.getUser()).getStatus(),
									mAvatarHarvester.getAvatar(entry.getUser()),
									entry.getGroups());
		}
		
		// Without a specific presence, the location, calendar and on-the-phone flags come from the
		// roster's presence for the user.
		if (presence == null)
		{
			presence = rosterPresence;
		}

			
		try
		{
			// An unavailable roster presence forces the flag to false without reading properties.
			// When the property is missing, isLocationProvider throws before the setter runs, so
			// the descriptor keeps its previous flag.
			contactDescEntry.setIsLocationProvider( (rosterPresence.getType() != Presence.Type.unavailable) ? isLocationProvider(presence) : false );
						 
			// The status message is always read from the roster presence, even when a specific
			// presence was passed in.
			contactDescEntry.setUserProvidedStatusMessage(extractUserProvidedStatusMessageInformation(rosterPresence));
		}
		catch (Exception e)
		{
			Log.d("ScsCommander", "getContactDescriptorUpdateCache can't "
					+ "determine if user is a location provider for user " + 
					presence.getFrom() + " Exception:" + e.getMessage());
			
			// This means the user is not a location provider
			contactDescEntry.setUserProvidedStatusMessage(rosterPresence.getStatus());
		}
		
		contactDescEntry.setCalendarPresenceInfo(extractCalendarPresenceInformation(presence));

		contactDescEntry.setOnThePhoneInfo(extractOnThePhonePresenceInformation(presence));

		synchronized(mRosterCache)
		{
			// Stored for every item type; excluded entries are filtered only when read.
			mRosterCache.put(entry.getUser(), contactDescEntry);
		}
												
		if (bNewEntry)
		{								
			// Avatar for cache entry defaults to null and hasAvatarChanged is true - i.e.
			// a new entry is being created.
			
			mAvatarHarvester.addWorkForHarvester(contactDescEntry, new AvatarData(null, null, true));
		}
		
		return contactDescEntry;
	}
	
	/**
	 * Appends a copy of each included cached entry to the caller's list; the whole walk runs under
	 * the cache lock, so the copies come from one consistent state. Always returns SCS_OK.
	 */
	public ScsResult getRosterCopy(List<ContactDescriptor> retval) 
	{
		Collection<ContactDescriptor> contactDesc;
				
		synchronized(mRosterCache)
		{
			contactDesc = mRosterCache.values();
			
			if (contactDesc != null)
			{		
				for (ContactDescriptor clientDesc : contactDesc)
				{
					if (!isEntryToBeExcluded(clientDesc))
					{
						retval.add(new ContactDescriptor(clientDesc));
					}
				}
			}
		}

		return ScsResult.SCS_OK;
	}
	
	/**
	 * Has two modes. With a list it appends the live cached objects, not copies. With null it
	 * re-walks every roster entry through entryUpdated, refreshing the cache and announcing
	 * changes, and returns SCS_INVALID_STATE when there is no roster. The entry collection is
	 * taken under the monitor but walked outside it, and each entryUpdated takes the monitor
	 * again.
	 */
	ScsResult getRoster(List<ContactDescriptor> retval) 
	{
		Log.d("ScsCommander", "getRoster " + retval);
		
		ScsResult res = ScsResult.SCS_OK;
		
		if (retval != null)
		{
			Collection<ContactDescriptor> contactDesc;
									
			synchronized(mRosterCache)
			{
				contactDesc = mRosterCache.values();
				
				if (contactDesc != null)
				{		
					for (ContactDescriptor clientDesc : contactDesc)
					{
						if (!isEntryToBeExcluded(clientDesc))
						{
							retval.add(clientDesc);
						}
					}
				}
			}
			res = ScsResult.SCS_OK;
		}
		else
		{
			Collection<RosterEntry> entries;
			
			synchronized (this)
			{
				if (mRoster == null)
				{
					Log.w("ScsCommander", "getRoster failed mRoster is null");
					return ScsResult.SCS_INVALID_STATE;
				}
				
				entries = mRoster.getEntries();
			}
			
			if (entries != null)
			{			
				for (RosterEntry entry: entries) 
				{
					Log.d("ScsCommander", "getRoster roster entry to check against cache: " + entry.getUser());
									
					if (mbDone)
					{
						Log.i("ScsCommander", "getRoster done");
						res = ScsResult.SCS_OK;
						break;
					}
 					
					entryUpdated(entry.getUser());
				}
			}
		}
		
		return res;
	}

	
	/**
	 * Returns false when there is no roster or when Smack's createEntry throws. The cache is not
	 * touched here; it only changes when the roster listener callbacks arrive.
	 */
	public synchronized boolean createRosterEntry(String jid, String name, String[] groups)
	{
		Log.d("ScsCommander", "createRosterEntry " + jid );
		
		if (mRoster == null)
		{		
			Log.w("ScsCommander", "createEntry mRoster is null");
			return false;
		}
		
		boolean res = false;

		try 
		{
			mRoster.createEntry(jid, name, groups);
			res = true;
		}
		catch (XMPPException e) 
		{
			Log.w("ScsCommander", "createEntry XMPPException " + e.getMessage());
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			Log.w("ScsCommander", "createEntry IllegalStateException " + e.getMessage());
			e.printStackTrace();			
		}
		catch (Exception e)
		{
			Log.w("ScsCommander", "createEntry Exception " + e.getMessage());
			e.printStackTrace();			
		}
		
		return res;
	}

	
	/**
	 * Returns true only when the JID is in the roster and removeEntry does not throw; as with
	 * creation, the cache is updated by the later roster callbacks.
	 */
	public synchronized boolean removeRosterEntry(String jid)
	{
		Log.d("ScsCommander", "removeRosterEntry " + jid );
		
		if (mRoster == null)
		{		
			Log.w("ScsCommander", "removeRosterEntry mRoster is null");
			return false;
		}
		
		RosterEntry entry = mRoster.getEntry(jid);
		
		if (entry != null)
		{
			try 
			{
				mRoster.removeEntry(entry);
				return true;
			} 
			catch (XMPPException e) 
			{
				Log.w("ScsCommander", "removeRosterEntry XMPPException " + e.getMessage());
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				Log.w("ScsCommander", "removeRosterEntry IllegalStateException " + e.getMessage());
				e.printStackTrace();			
			}
			catch (Exception e)
			{
				Log.w("ScsCommander", "removeRosterEntry Exception " + e.getMessage());
				e.printStackTrace();			
			}
		}
		else
		{
			Log.w("ScsCommander", "removeRosterEntry entry not in roster " + jid);			
		}
		
		return false;
	}
		
	/**
	 * Returns null when there is no roster; the set holds each group name once.
	 */
	public HashSet<String> getGroupNames() 
	{
		Collection<RosterGroup> groups;	
		
		synchronized (this)
		{
			if (mRoster == null)
			{
				return null;
			}
			
			groups = mRoster.getGroups();
		}
		
		HashSet<String> groupNames = new HashSet<String>();
		
		for (RosterGroup rosterGroup : groups) 
		{
			groupNames.add(rosterGroup.getName());
		}
		
		return groupNames;
	}

	
	/**
	 * Counts the members that getSanitizedGroupEntries keeps: included item types, minus the own
	 * buddy JID when it is known. Throws when there is no roster or no such group.
	 */
	public int getGroupMemberCount(String groupName, boolean excludeSelf) throws Exception
	{
		Collection<RosterEntry> entries =getSanitizedGroupEntries(groupName, true);

		if (entries != null)
		{
			return entries.size();
		}
		else
		{
			return 0;
		}
	}
	
	
    /**
     * Throws instead of returning null when the roster or the group is missing. Self-exclusion is
     * switched off when the buddy JID is null or empty, so equals is never called on null. The
     * comparison is an exact string match with getUser(). The result is a new list, so callers
     * iterate it outside the monitor.
     */
    private synchronized Collection<RosterEntry> getSanitizedGroupEntries(String groupName, 
    																	   boolean fExcludeSelf) throws Exception
    {
    	if (mRoster == null)
    	{
    		throw new Exception("XMPP roster not found");
    	}
    	
		RosterGroup group = mRoster.getGroup(groupName);
		
		if (group == null)
		{
			throw new Exception("group " + groupName + " not found in roster");
		}
		
		String myJid = mScsAgent.getMyBuddyJid();
		
		if ((myJid == null) || (myJid.length()==0)) 
		{
			fExcludeSelf = false;
		}
		
		Collection<RosterEntry> entries = new ArrayList<RosterEntry>();
		
		Collection<RosterEntry> groupEntries = group.getEntries();
		
		for (RosterEntry entry : groupEntries)
		{
			// filter entries to be excluded based on type
			if (isEntryToBeExcluded(entry))
				continue;
			
			// The buddy JID is compared with the entry's user JID.
			if (fExcludeSelf && myJid.equals(entry.getUser()))
				continue;
		
			entries.add(entry);
		}
		
		return entries;
	}
 
	
	/**
	 * Returns null when getSanitizedGroupEntries throws, for example for an unknown group, and
	 * otherwise a list of bare JIDs, which can be empty.
	 */
	public ArrayList<String> getUsersByGroupName(String groupName)
	{
		try
		{
			Collection<RosterEntry> entries = getSanitizedGroupEntries(groupName, true);
			
			ArrayList<String> members = null;
			
			if (entries != null)
			{
				members = new ArrayList<String>();
				
				for (RosterEntry entry : entries)
				{
					members.add(entry.getUser());
				}
			}
			
			return members;
		}
		catch (Exception e)
		{
			Log.e("ScsCommander", "getUsersByGroupName exception: " + e.getMessage());
		}
		
		return null;
	}

	
	/**
	 * Built from the cache only; null for unknown or excluded JIDs.
	 */
	public XmppPresenceAndStatusMessage getUserXmppPresenceAndStatus(String userBareJid) 
	{			
		ContactDescriptor entry = getCachedRosterEntry(userBareJid);
		
		if (entry != null)
		{			
			return new XmppPresenceAndStatusMessage(entry.getPresence(), entry.getStatusMessage(), entry.getFullJid());	
		}
		else
			return null;
	}
	
	/**
	 * Needs a full JID: a null input, or one equal to its own bare address and so without a
	 * resource, returns null. The bare contact must be cached and included. Non-PAUC JIDs get the
	 * roster's presence for that exact resource; PAUC JIDs are matched against the user's PAUC
	 * presences by their constant form.
	 */
	public org.jivesoftware.smack.packet.Presence getResourceXmppPresence(String resFullJid) 
	{	
		String bareJid = StringUtils.parseBareAddress(resFullJid);
		
		if (bareJid == null || resFullJid == null)
		{
			Log.e("ScsCommander", "getResourceXmppPresenceAndStatus invalid parameter " + resFullJid);
			return null;
		}
		else if (bareJid != null && bareJid.equals(resFullJid))
		{
			// a resource JID should be passed to this method
			Log.e("ScsCommander", "getResourceXmppPresenceAndStatus called with bare JID");
			return null;
		}
		
		ContactDescriptor entry = getCachedRosterEntry(bareJid);
		
		if ( entry != null )
		{
			if (!ScsJidStringUtils.isPaucJid(resFullJid)) 
			{
				synchronized (this)
				{
					return (mRoster != null) ? mRoster.getPresenceResource(resFullJid) : null;
				}
			} 
			else 
			{
				Iterator<Presence> presenceIt = null;
				
				synchronized (this)
				{
					presenceIt = (mRoster != null) ? mRoster.getPresences(bareJid) : null;
				}
				
				if (presenceIt == null)
				{
					Log.w("ScsCommander", "getResourceXmppPresenceAndStatus failed mRoster is null");
					return null;
				}
				
				// Both sides go through getConstantFullJid on the resource part, so two PAUC
				// resources match when their constant forms are equal, even if the raw resource
				// strings differ.
				String inConstantJid = ScsJidStringUtils.getConstantFullJid(StringUtils.parseResource(resFullJid));
	
				while (presenceIt.hasNext()) 
				{
					Presence presence = presenceIt.next();
	
					if (!ScsJidStringUtils.isPaucJid(presence.getFrom())) 
					{
						continue;
					}
	
					String iterConstantJid = ScsJidStringUtils.getConstantFullJid(StringUtils.parseResource(presence.getFrom()));
		
					if (!inConstantJid.equals(iterConstantJid)) 
					{
						continue;
					}
	
					return presence;
				}
			}
		}
		else
		{
			return null;
		}

		return null;
	}
	

	/**
	 * The local roster shadows the field, so this reads the connection's current roster directly
	 * and works regardless of initialize or finish.
	 */
	public Iterator<org.jivesoftware.smack.packet.Presence> getXmppPresences(String userBareJid)
	{			
		XmppConnection xmppConn = mScsAgent.getXmppConnection();
		
		if (xmppConn!=null)
		{
			Roster mRoster = xmppConn.getRoster();
			
			if (mRoster!=null)
			{
				return mRoster.getPresences(userBareJid);
			}
			else
			{
				Log.e("ScsCommander", "getXmppPresences roster is null");
				return null;
			}
		}
		else
		{
			Log.e("ScsCommander", "getXmppPresences connection is null");
			return null;
		}
	}

	
	/**
	 * Answers from the cache; unknown or excluded JIDs read as false.
	 */
	public boolean isLocationProvider(String userBareJid)
	{
		ContactDescriptor entry = getCachedRosterEntry(userBareJid);
		
		if (entry != null)
		{
			return entry.isLocationProvider();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Cache-only like the other accessors here; false when the JID is unknown or excluded.
	 */
	public boolean hasCalendarInformation(String userBareJid)
    {   	
		ContactDescriptor entry = getCachedRosterEntry(userBareJid);
	    
		if (entry != null)
		{
			return entry.hasCalendarInfo();
		}
		else
		{
			return false;
		}
    }

	/**
	 * Null both when the contact has no calendar data and when the JID is unknown or excluded.
	 */
	public ContactDescriptor.CalendarPresenceInfo getCalendarPresenceInformation(String userBareJid)
	{
	    ContactDescriptor entry = getCachedRosterEntry(userBareJid);
		
	    if (entry != null)
	    {
	        return entry.getCalendarPresenceInfo();
	    }
	    else
	    {
	        return null;
	    }
	}

	/**
	 * Cache-only; false when the JID is unknown or excluded.
	 */
	public boolean isOnThePhone(String userBareJid)
    {   	
		ContactDescriptor entry = getCachedRosterEntry(userBareJid);
	    
		if (entry != null)
		{
			return entry.isOnThePhone();
		}
		else
		{
			return false;
		}
    }

	/**
	 * Null both when the contact is not on the phone and when the JID is unknown or excluded.
	 */
	public ContactDescriptor.OnThePhonePresenceInfo getOnThePhonePresenceInformation(String userBareJid)
    {   	
		ContactDescriptor entry = getCachedRosterEntry(userBareJid);
	    
		if (entry != null)
		{
			return entry.getOnThePhoneInfo();
		}
		else
		{
			return null;
		}
    }

	/**
	 * The cached path reads the map directly and does not apply the type filter; the other path
	 * asks the live roster. Either way a missing entry or a missing name falls back to the JID
	 * itself, so a contact whose roster name is null displays as its bare JID.
	 */
	public String getDisplayName(String userBareJid, boolean bGetCachedName)
	{
		
		String displayName = null;
		
		if (bGetCachedName)
		{
			ContactDescriptor contactDescEntry;
	
			synchronized(mRosterCache)
			{
				contactDescEntry  = mRosterCache.get(userBareJid);
			}
		
			if (contactDescEntry != null) 
			{
				displayName = contactDescEntry.getName();
			}
		}
		else
		{
			synchronized (this)
			{
				if (mRoster != null)
				{
					RosterEntry entry = mRoster.getEntry(userBareJid);
					
					if (entry != null)
					{
						displayName = entry.getName();
					}
				}
			}
		}
		
		return (displayName != null) ? displayName : userBareJid;
	}
	

	/**
	 * Returns 0 when there is no roster.
	 */
	public synchronized int getGroupCount()
	{
		if (mRoster != null)
		{
			return mRoster.getGroupCount();
		}
		
		return 0;
	}
	
	/**
	 * Presences from the account's own bare JID skip the roster handling; only a present avatar
	 * extension is forwarded, with the exists flag telling clients whether an avatar is set.
	 */
	private void onOwnJidPresenceUpdate(String userBareJid, Presence presence)
	{
		AvatarData newAvatarData = getAvatarDetails(presence); 
		
		if (newAvatarData != null)
		{
		    // vcard-temp:x:update (XEP-0153 Avatars) extension is present in a presence update for own JID 
			Log.d("ScsCommander", "onOwnJidPresenceUpdate found vcard-temp extension " +
									"from " + presence.getFrom() + " exists: " + newAvatarData.doesExist());
				
			mScsAgent.announceSelfAvatarUpdate(userBareJid, newAvatarData);
		}
	}
	
	/**
	 * Sees every presence packet through the Presence type filter. A subscribe request is accepted
	 * only from the buddy JID: it is answered with subscribed and then a subscribe of our own,
	 * making the subscription mutual; other subscribe requests get no reply. An unsubscribe
	 * request is answered with unsubscribed when authorized, otherwise with subscribed. Any other
	 * type is checked only for an avatar update from our own JID.
	 */
	private class PresenceListener implements PacketListener 
	{

		@Override
		public void processPacket(Packet packet) 
		{			
			if (!(packet instanceof Presence)) 
			{	
				return;
			}
		
			Presence presence = (Presence) packet;
			
			// Not lowercased, so the comparisons below against the buddy JID and our own JID are
			// exact string matches.
			String userBareJid = StringUtils.parseBareAddress(presence.getFrom());
			
			if (userBareJid == null)
			{
				Log.w("ScsCommander", "processPacket jid is null");
				return;
			}
		
			Presence presenceToSend = null;
			XmppConnection xmppConnection;
			
			switch (presence.getType()) 
			{
				case subscribe:
					
					if (isSubscribeRequestAuthorized(userBareJid))
					{
						Log.d("ScsCommander", "processPacket accepting subscription from " + 
							  					userBareJid);
					
						// Approval goes out first and the reverse subscribe second, both addressed
						// to the full sender address.
						presenceToSend = new Presence(Presence.Type.subscribed);
						presenceToSend.setTo(presence.getFrom());
						
						xmppConnection = mScsAgent.getXmppConnection();
						
						if (xmppConnection != null)
						{
							xmppConnection.sendPacket(presenceToSend);
									
							Log.d("ScsCommander", "processPacket sending subscription to " + 
										  			userBareJid);
							
							presenceToSend = new Presence(Presence.Type.subscribe);
							presenceToSend.setTo(presence.getFrom());
							
							xmppConnection.sendPacket(presenceToSend);
						}
					}
					else
					{
						Log.d("ScsCommander", "processPacket rejecting subscription from " + 
								userBareJid);
					}
					
					break;
					
				case unsubscribe:
			
					if (!isUnsubscribeRequestAuthorized(userBareJid))
					{
						Log.d("ScsCommander", "processPacket rejecting unsubscribe from " + 
											  	userBareJid);
						// Rejection is expressed by re-confirming the subscription.
						presenceToSend = new Presence(Presence.Type.subscribed);
					}
					else
					{
						Log.d("ScsCommander", "processPacket accepting unsubscribe from " + 
								  				userBareJid);
						presenceToSend = new Presence(Presence.Type.unsubscribed);											
					}
					
					presenceToSend.setTo(presence.getFrom());
					
					xmppConnection = mScsAgent.getXmppConnection();
					
					if (xmppConnection != null)
					{
						xmppConnection.sendPacket(presenceToSend);
					}
					break;
					
				default:
					Log.d("ScsCommander", "processPacket presence packet of type " + 
														   presence.getType().name() + " from " + userBareJid);

					if (userBareJid.equals(mScsAgent.getOurBareJid()))
					{
						// check if an avatar update exists
						onOwnJidPresenceUpdate(userBareJid, presence);
					}
					break;
			}

		}
		
	}
	
	/**
	 * Subclasses can override; here only the JID that equals getMyBuddyJid exactly is accepted,
	 * and a null buddy JID rejects everyone.
	 */
	protected boolean isSubscribeRequestAuthorized(String userBareJid)
	{
		// only allow our buddy JID
		
		String ourBuddyJid = mScsAgent.getMyBuddyJid();
		
		if ((ourBuddyJid != null) && (ourBuddyJid.equals(userBareJid)))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Subclasses can override; here every unsubscribe request is accepted.
	 */
	protected boolean isUnsubscribeRequestAuthorized(String userJid)
	{
		// by default allow unsubscribe requests
		return true;
	}
	
	/**
	 * Blocking call. Returns null when the connection is missing, disconnected or loadVCard
	 * throws. On success it also hands the vCard to the harvester to refresh the avatar, but only
	 * for a cached, included contact and only while the harvester exists.
	 */
	public UserVCard getUserVCard (String userBareJid)
	{
		Log.d("ScsCommander", "getUserVCard jid: " + userBareJid);
	
		UserVCard userVCard = null;
		
		VCard vcard = null;
		
		XmppConnection xmppConnection = mScsAgent.getXmppConnection();
	
		if ((xmppConnection == null) || !xmppConnection.isConnected())
		{
			Log.e("ScsCommander", "getUserVCard connection is not set or not connected " + userBareJid);
		}
		else
		{
			try 
			{
				vcard = xmppConnection.loadVCard(userBareJid);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				Log.e("ScsCommander", "getUserVCard " + userBareJid + "  failed: " + e.getMessage());
			}
		}
		
		if (vcard != null)
		{
			userVCard = new UserVCard(vcard, userBareJid);
			
			// get avatar bitmap updated.
			ContactDescriptor entry = getCachedRosterEntry(userBareJid);
			
			if (entry != null)
			{
				if (mAvatarHarvester != null)
				{
					mAvatarHarvester.updateAvatar(entry, vcard);
				}
			}
			else
			{
				Log.w("ScsCommander", "getUserVCard entry is not in the roster " + userBareJid);
			}
		}
		
				
		return userVCard;
	}
	
	
	/**
	 * Runs the blocking fetch, then answers through the processor: the result and SCS_OK, or
	 * SCS_INTERNAL_ERROR when the vCard could not be loaded.
	 */
	public void getUserVCard (GetUserVCardResponseProcessor getVCardResp)
	{
		Log.d("ScsCommander", "getUserVCard " + getVCardResp.getJid());
		
		UserVCard userVCard = getUserVCard(getVCardResp.getJid());
		
		if (userVCard != null)
		{
			getVCardResp.processResult(userVCard);
			getVCardResp.sendResponse(ScsCommander.getInstance(), ScsResult.SCS_OK);
		}
		else
		{
			getVCardResp.sendErrorResponse(ScsCommander.getInstance(), ScsResult.SCS_INTERNAL_ERROR, null);
		}
	}
		
	
	/**
	 * Starts a new thread per request and returns SCS_OK at once; the real outcome reaches
	 * resultListener through the response processor.
	 */
	public ScsResult getUserVCardAsync (String userBareJid, 
									    ScsResultListener resultListener,
									    int requestId)
	{
		Log.d("ScsCommander", "getUserVCardAsync " + userBareJid);
			
		GetUserVCardResponseProcessor getVCardResp = new GetUserVCardResponseProcessor(resultListener, requestId, userBareJid);
		
		new Thread(null, new GetUserVCardRunnable(getVCardResp),"GetUserVCard").start();
		
        return ScsResult.SCS_OK;
	}
	
		
	/**
	 * Carries one processor into the worker thread and calls the blocking getUserVCard on it.
	 */
	class GetUserVCardRunnable implements Runnable 
	{
		private GetUserVCardResponseProcessor processor;

		GetUserVCardRunnable(GetUserVCardResponseProcessor processor) 
		{
			this.processor = processor;
		}
		
		@Override
		public void run() 
		{
			getUserVCard(processor);
		}
	}
		
	
	/**
	 * Loads the user's current vCard, replaces only its avatar bytes and saves the whole vCard
	 * through the underlying connection. Returns true only after the save returns without
	 * throwing; a missing connection, a null vCard or any exception gives false.
	 */
	public boolean setUserAvatar(String userBareJid, byte[] avatarBits)
	{
		Log.d("ScsCommander", "setUserAvatar jid " + userBareJid);

		VCard vcard = null;
		
		XmppConnection xmppConnection = mScsAgent.getXmppConnection();
		
		if ( (xmppConnection == null) || (!xmppConnection.isConnected()) )
		{
			Log.e("ScsCommander", "setUserAvatar can't obtain avatar for " 
									+ userBareJid + " XmppConnection is null or not connected");

		}
		else
		{
			try
			{
				vcard = xmppConnection.loadVCard(userBareJid);
				
				if (vcard != null)
				{
					vcard.setAvatar(avatarBits);
					vcard.save(xmppConnection.getConnection());
					
					return true;
				}
				else
				{
					Log.e("ScsCommander", "setUserAvatar can't load vcard for " + userBareJid);
				}
			}
			catch (XMPPException e) 
			{
				e.printStackTrace();
				Log.e("ScsCommander", "setUserAvatar save failed: " + e.getMessage());
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				Log.w("ScsCommander", "setUserAvatar save failed: " + e.getMessage());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.w("ScsCommander", "setUserAvatar save failed: " + e.getMessage());			
			}
		}
		return false;
	}
	
	
	/**
	 * Sends SCS_OK after a successful save, otherwise SCS_INTERNAL_ERROR.
	 */
	public void setUserAvatar (SetUserAvatarResponseProcessor setAvatarResp)
	{
		Log.d("ScsCommander", "setUserAvatar " + setAvatarResp.getJid());
		
		if (setUserAvatar(setAvatarResp.getJid(), setAvatarResp.getBitmap()))
		{
			setAvatarResp.sendResponse(ScsCommander.getInstance(), ScsResult.SCS_OK);
		}
		else
		{
			setAvatarResp.sendErrorResponse(
				ScsCommander.getInstance(), ScsResult.SCS_INTERNAL_ERROR, null);
		}
	}
	
	
	/**
	 * Like getUserVCardAsync: one new thread per call, SCS_OK returned at once, result delivered
	 * through the listener.
	 */
	public ScsResult setUserAvatarAsync (String userBareJid,
									     byte[] avatarBits, 
									     ScsResultListener resultListener,
									     int requestId)
	{
		Log.d("ScsCommander", "setUserAvatarAsync " + userBareJid);
			
		SetUserAvatarResponseProcessor setAvatarResp = 
				new SetUserAvatarResponseProcessor(resultListener, requestId, userBareJid, avatarBits);
		
		new Thread(null, new SetUserAvatarRunnable(setAvatarResp),"SetUserAvatar").start();
		
        return ScsResult.SCS_OK;
	}
	
	
	/**
	 * Carries one processor into the worker thread and calls the blocking setUserAvatar on it.
	 */
	class SetUserAvatarRunnable implements Runnable 
	{
		private SetUserAvatarResponseProcessor processor;

		SetUserAvatarRunnable(SetUserAvatarResponseProcessor processor) 
		{
			this.processor = processor;
		}
		
		@Override
		public void run() 
		{
			setUserAvatar(processor);
		}
	}
	
	
	/**
	 * Extracts the photo hash from an avatar update element. The result is null when there is no
	 * photo element, when its text has an unrecognized length, or when the XML fails to parse; a
	 * 20-byte array for a hex hash; a one-byte array for an empty photo element.
	 */
	protected class VcardExtInfoParser 
	{
	
		final static  String X = "x";
		final static  String PHOTO = "photo";
		
		final static int SHA1_BYTE_LENGTH = 20;
		/**
		 * Written by the element listener during parse and returned afterwards; it is never reset,
		 * which is why each use creates a new parser.
		 */
		byte[] hash = null; // init to null, can be zero filled or 20 byte filled 
		public VcardExtInfoParser() 
		{
		}

		public byte[] parse(String xml) 
		{
			// Root element x and its child photo must both be in the update namespace; other
			// children are ignored.
			RootElement root = new RootElement(RosterManager.VCARD_EXTENSION_NAMESPACE,X);

			android.sax.Element photo = root.getChild(RosterManager.VCARD_EXTENSION_NAMESPACE,PHOTO);

			photo.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) 
				{
					// A 20-byte SHA-1 in hex takes 40 characters, so only text of exactly that
					// length is decoded.
					if(body.length() == (SHA1_BYTE_LENGTH * 2))
					{
						// 20 bytes found
						byte[] b = HexArray.hexStringToByteArray(body);
						
						VcardExtInfoParser.this.hash = b;
	
					}
					else if(body.length() == 0)
					{
						// zero length body means empty photo entry
						byte b[] = {0};
						VcardExtInfoParser.this.hash = b;
					}
				}
			});
			try 
			{
				// Android's Xml.parse reports malformed input as SAXException; that and an
				// AssertionError both make the result null, never a partial hash.
				Xml.parse(xml, root.getContentHandler());
			}
			catch (AssertionError e) 
			{
				// null, malformed presence packet found
				return null;		
			} 
			catch (SAXException e) 
			{
				// null, malformed presence packet found
				return null;
			}

			return this.hash;
		}
	}
}
