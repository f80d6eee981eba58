package com.jaltatia.ScsCommander.UniversalContactProvider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;

import com.jaltatia.ScsCommander.BackgroundTaskExecuter.BackgroundTask;
import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.ContactGroupManager.ContactGroup;
import com.jaltatia.ScsCommander.ContactGroupManager.ContactGroupPersistor;
import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.DirectoryManager.DirectoryDbTable;
import com.jaltatia.ScsCommander.DirectoryManager.DirectoryManager;
import com.jaltatia.ScsCommander.LocalPresenceManager.LocalPresenceManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor.Trit;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ContactDescriptor;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsDirectoryType;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.UserVCard;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.utils.db.DatabaseManagerListener;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Provider of all universal contacts that are displayed in the application.
 * <p>
 * This provider uses the {@link MasterContactList} and keeps it up to date by listening 
 * to the interesting updates (e.g. XMPP roster changes, native phone contacts changes, etc.)
 */
public class UniversalContactProvider extends ContentObserver implements CommanderMgrComponentIf 
{
    static ScsLog Log = new ScsLog(UniversalContactProvider.class);
    
    private ScsCommander mApp;
    
    /** Whether or not this component was initialized */
    private boolean mIsInitialized;
    
    /** Broadcast receiver */
    private BroadcastReceiver mReceiver = 
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveBroadcastIntent(intent);
            }
        };
    
    /**
     * The master list holds every contact this provider knows, except the self contact. Filtered
     * lists are created from it and destroyed through it.
     */
    private MasterContactList mMasterList = new MasterContactList();
    
    /** This is the special contact of ourselves */
    private UniversalContactDescriptor mSelfRosterContact;
    
    /** Listens to changes in the Directory */
    private DatabaseManagerListener mServerBasedContactDatabaseListener =
        new DatabaseManagerListener() {
            
            @Override
            public void notifyDatabaseOpened() {
                Log.d("ScsCommander", "serverBasedContactDatabaseListener:notifyDatabaseOpened");
                // Both directory types are reloaded on open and on change. Each reset removes that
                // type at once and re-adds it later from a background task, so the list briefly
                // lacks those contacts.
                resetCorporateDirectoryContacts();
                resetPersonalDirectoryContacts();
            }

            @Override
            public void notifyDatabaseClosed() {
                Log.d("ScsCommander", "serverBasedContactDatabaseListener:notifyDatabaseClosed");
            }

            @Override
            public void notifyDatabaseChanged() {
                Log.d("ScsCommander", "serverBasedContactDatabaseListener:notifyDatabaseChanged");
                resetPersonalDirectoryContacts();
                resetCorporateDirectoryContacts();
            }
        };

        
        
        private DatabaseManagerListener mContactGroupsContactDatabaseListener =
                new DatabaseManagerListener() {

                    @Override
                    public void notifyDatabaseOpened() 
                    {
                        Log.d("ScsCommander", "mContactGroupsContactDatabaseListener:notifyDatabaseOpened");
                        // Open and change both do a full remove and re-add of contact group
                        // contacts.
                        resetContactGroupContacts();
                    }

                    @Override
                    public void notifyDatabaseClosed() 
                    {
                        Log.d("ScsCommander", "mContactGroupsContactDatabaseListener:notifyDatabaseClosed");
                    }

                    @Override
                    public void notifyDatabaseChanged() 
                    {
                        Log.d("ScsCommander", "mContactGroupsContactDatabaseListener:notifyDatabaseChanged");
                        resetContactGroupContacts();
                    }};                    
    
    public UniversalContactProvider( ScsCommander application)
    {
        // new Handler() binds to the Looper of the thread that constructs the provider, so
        // onChange for native contact changes runs on that thread. Android throws if that thread
        // has no Looper.
        super(new Handler());
        mApp = application;
    }
    
    /**
     * Creates a new filtered list manager that is a part of the contact provider.
     * See {@link MasterContactList#createFilteredContactList()}.
     */
    public <T extends UniversalContactDescriptorWrapper> FilteredContactList<T> createFilteredContactList(FilteredContactList.UniversalContactListListener<T> listener, 
            Comparator<UniversalContactDescriptor> comparator, UniversalContactFilter filter,
            UniversalContactFilter preFilter, Builder<T> builder)
    {
        return mMasterList.createFilteredContactList(listener, comparator, filter, preFilter, builder);
    }
    
    /**
     * Destroys a filtered contact list previously crated by {@link #createFilteredContactList()}
     * See {@link MasterContactList#destroyFilteredContactList(FilteredContactList)}.
     */
    public void destroyFilteredContactList(FilteredContactList<? extends UniversalContactDescriptorWrapper> list)
    {
        // A null list is ignored.
        if (list != null)
        {
            mMasterList.destroyFilteredContactList(list);
        }
    }
    
    public UniversalContactDescriptor getContactDescriptor(UniqueKey key)
    {
        return mMasterList.getContactByUniqueKey(key);
    }
    
    public UniversalContactDescriptor getContactDescriptor(UniversalContactType contactType, String contactId)
    {
        // UniqueKey takes the id first and the type second.
        return mMasterList.getContactByUniqueKey(new UniqueKey(contactId, contactType));
    }
    
    public UniversalContactDescriptor getSelfContactDescriptor()
    {
        return mSelfRosterContact;
    }
    
    /**
     * Gets a universal contact corresponding to a JID. Our own JID yields the self contact;
     * any other JID is looked up among the roster contacts.
     *  
     * @param jid JabberID of the contact to find
     * @return {@link UniversalContactDescriptor} with the specified JID; null if not found.
     */
    public UniversalContactDescriptor getContactDescriptorByJid(String jid)
    {
        // Our own JID is checked before the roster lookup, ignoring case. If the roster also holds
        // an entry for our JID, this method returns the self contact and never that entry.
        if (mSelfRosterContact != null && 
                mSelfRosterContact.getBareJid().equalsIgnoreCase(jid))
        {
            return mSelfRosterContact;
        }
        
        return getContactDescriptor(UniversalContactType.ROSTER_CONTACT, jid);
    }

    /**
     * Looks up a contact by extension, trying native, corporate, personal and roster contacts in turn.
     * The result is delivered through the specified handler.
     */
    public void getContactDescriptorByExtension(final String extension, 
            final AsyncResultHandler<UniversalContactDescriptor> handler)
    {
        Log.d("ScsCommander", "getContactDescriptorByExtension: looking up " + extension);
        
        // The lookups run strictly in turn: native, corporate, personal, roster. The first SCS_OK
        // result goes to the caller and the later lookups never start. Any other result moves on
        // to the next source.
        getNativeContactDescriptorByExtension(extension, true, 
                new AsyncResultHandler<UniversalContactDescriptor>() {
                    @Override
                    public void processResult(ScsResult result, UniversalContactDescriptor contact) 
                    {
                        if (result == ScsResult.SCS_OK)
                        {
                            Log.d("ScsCommander", "getContactDescriptorByExtension: found native contact " + contact); 
                            handler.postResult(result, contact);
                        }
                        else
                        {
                            getCorporateContactDescriptorByExtension(extension, true, 
                                    new AsyncResultHandler<UniversalContactDescriptor>() {

                                        @Override
                                        public void processResult(ScsResult result,
                                                UniversalContactDescriptor contact) 
                                        {
                                            if (result == ScsResult.SCS_OK)
                                            {
                                                Log.d("ScsCommander", "getContactDescriptorByExtension: found corporate contact " + contact); 
                                                handler.postResult(result, contact);
                                            }
                                            else
                                            {
                                                getPersonalContactDescriptorByExtension(extension, true, 
                                                        new AsyncResultHandler<UniversalContactDescriptor>() {

                                                            @Override
                                                            public void processResult(ScsResult result,
                                                                    UniversalContactDescriptor contact) 
                                                            {
                                                                if (result == ScsResult.SCS_OK)
                                                                {
                                                                    Log.d("ScsCommander", "getContactDescriptorByExtension: found enterprise contact " + contact); 
                                                                    handler.postResult(result, contact);
                                                                }
                                                                else
                                                                {
                                                                    getRosterContactDescriptorByExtension(extension, 
                                                                            new AsyncResultHandler<UniversalContactDescriptor>() {

                                                                                @Override
                                                                                public void processResult(ScsResult result,
                                                                                        UniversalContactDescriptor contact) 
                                                                                {
                                                                                    if (result == ScsResult.SCS_OK)
                                                                                    {
                                                                                        Log.d("ScsCommander", "getContactDescriptorByExtension: found roster contact " + contact); 
                                                                                        handler.postResult(result, contact);
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        // Every source failed, so the caller always gets
                                                                                        // SCS_NOT_FOUND with a null contact, never the last
                                                                                        // source's own result code.
                                                                                        handler.postResult(ScsResult.SCS_NOT_FOUND,null);
                                                                                    }
                                                                                }});
                                                                    
                                                                }
                                                            }
                                                    
                                                        });
                                            }
                                        }
                                
                                    });
                        }
                    }    
                });
    }
    
    /**
     * Gets a compound contact for the given {@link UniqueKey}.
     * See {@link MasterContactList#getCompoundContactFor(UniqueKey)} for more information.
     * 
     * @param contactType Type of the contact for which to find a corresponding compound universal contact.
     * @param contactId Unique ID of a contact (w/i its type) for which compound universal contact is to be found
     * 
     * @return {@link UniversalContactDescriptor} of a compound contact containing a contact whose unique key equals to the specified key; or
     *         null if no such compound contact was found in the list.
     */
    public CompoundContactDescriptor getCompoundContactFor(UniversalContactType contactType, String contactId)
    {
        return getCompoundContactFor(new UniqueKey(contactId, contactType));
    }
    
    /**
     * Gets a compound contact for the given {@link UniqueKey}.
     * See {@link MasterContactList#getCompoundContactFor(UniqueKey)} for more information.
     * 
     * @param key {@link UniqueKey} of the contact for which to find a corresponding compound universal contact.
     * @return {@link UniversalContactDescriptor} of a compound contact containing a contact whose unique key equals to the specified key; or
     *         null if no such compound contact was found in the list.
     */
    public CompoundContactDescriptor getCompoundContactFor(UniqueKey key)
    {
        return mMasterList.getCompoundContactFor(key);
    }
    
    public int getContactCount(UniversalContactType contactType)
    {
        return mMasterList.getContactCount(contactType);
    }
    
    /**
     * Injects a "dialed number contact" into the provider. 
     * It is an ephemeral contact whose ID is the actual number being dialed.
     * 
     * Dialed number contacts should be withdrawn using {@link #withdrawDialedNumberContact(String)}
     * as soon as its ID is no longer relevant.
     * 
     * @param dialedNumber phone number that was dialed; it can also be a service feature access code
     * @param displayName if not null, it will be assigned as the display name of the contact. 
     */
    public void injectDialedNumberContact(String dialedNumber, String displayName)
    {
        // A null or empty number is ignored, so no contact with an empty id is ever injected.
        if (dialedNumber == null || dialedNumber.length() <= 0)
        {
            Log.i("ScsCommander", "injectDialedNumberContact: empty dialed numer");
            return;
        }
        
        Log.d("ScsCommander", "injectDialedNumberContact: " + dialedNumber + "; " + displayName);
        // The dialed number itself is the contact id, so withdrawDialedNumberContact needs the
        // same string.
        UniversalContactDescriptor newContact =
                UniversalContactDescriptorFactory.getNewContact(UniversalContactType.DIALED_NUMBER_CONTACT, 
                        dialedNumber, displayName, null, null,
                        Trit.NOT_SUPPORTED, Trit.NOT_SUPPORTED, Trit.NOT_SUPPORTED, null);
 
        mMasterList.add(newContact);
    }

    /**
     * Withdraws a number that was previously injected via {@link #injectDialedNumberContact(String, String)}.
     * 
     * @param dialedNumber
     */
    public void withdrawDialedNumberContact(String dialedNumber)
    {
        Log.d("ScsCommander", "withdrawDialedNumberContact: " + dialedNumber);
        // Removal is by the number string and DIALED_NUMBER_CONTACT type only, so other contact
        // types with the same id are untouched.
        mMasterList.remove(dialedNumber, UniversalContactType.DIALED_NUMBER_CONTACT);
    }
    
    /**
     * Immediately withdraws all previously dialed numbers.
     */
    public void withdrawAllDialedNumberContacts()
    {
        Log.d("ScsCommander", "withdrawAllDialedNumberContacts");
        // Only dialed number contacts are removed; every other type stays in the list.
        mMasterList.removeAll(UniversalContactType.DIALED_NUMBER_CONTACT);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onApplicationStarted(ScsCommander app) 
    {
        initialize();
    }

    /** {@inheritDoc} */
    @Override
    public void onApplicationRestarted(ScsCommander app) 
    {
        initialize();
    }

    
    /** {@inheritDoc} */
    @Override
    public boolean onApplicationSettingsChanged(ScsCommander app) 
    {
        // Settings changes are not acted on here.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void onAppOperational(ScsCommander arg0, ServerInformation arg1) 
    {
        // The self contact is created once the app is operational. If it already exists, nothing
        // changes.
        createSelfRosterContact();
    }
    
    /** {@inheritDoc} */
    @Override
    public void onXmppConnected(ScsCommander app, XmppConnection connection, boolean newConnection) 
    {
        // Roster contacts and the self contact are dropped only for a new connection; a resumed
        // connection keeps them. The self contact is created again by onAppOperational or by the
        // next vCard broadcast.
        if (newConnection)
        {
            // A new connection starts with an empty roster
            mMasterList.removeAll(UniversalContactType.ROSTER_CONTACT);
            mSelfRosterContact = null;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onXmppDisconnected(ScsCommander app) 
    {
        // A disconnect also drops personal and corporate directory contacts. Native, contact group
        // and dialed number contacts stay. Directory contacts come back only when the directory
        // database reports opened or changed.
        mMasterList.removeAll(UniversalContactType.ROSTER_CONTACT);
        mMasterList.removeAll(UniversalContactType.PERSONAL_DIR_CONTACT);
        mMasterList.removeAll(UniversalContactType.CORPORATE_DIR_CONTACT);
        mSelfRosterContact = null;
    }

    
    /** {@inheritDoc} */
    @Override
    public boolean deliverSelfNotifications()
    {
        // Returning true means changes made through this app's own content resolver also reach
        // onChange.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getComponentName() 
    {
        return UniversalContactProvider.class.getSimpleName();
    }

    /** {@inheritDoc} */
    @Override
    public void onNetworkConnected(ScsCommander app) 
    {
    }

    /** {@inheritDoc} */
    @Override
    public void onNetworkDisconnected(ScsCommander app) 
    {
    }

    /** {@inheritDoc} */
    @Override
    public void onApplicationShutdown(ScsCommander app, ScsCommander.AppShutdownOrigin origin) 
    {
        terminate();
    }

    /** {@inheritDoc} */
    @Override
    public void onScsAgentServiceBound(ScsCommander app, ScsAgentService.LocalBinder binder) 
    {
    }

    /** {@inheritDoc} */
    @Override
    public void onScsAgentServiceUnbound(ScsCommander app) 
    {
    }
    
    /** Invoked when native contact list has changed */
    @Override
    public void onChange(boolean selfChange) 
    {
        Log.i("ScsCommander", "onChange(): native phone contacts changed");
        // Every change notification reloads the whole native contact set, not just the contact
        // that changed.
        resetNativePhoneContacts();
    }


    /** {@inheritDoc} */
    @Override
    public void onApplicationReconnect(ScsCommander app, ScsAgentService.LocalBinder binder)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void onMediaMounted(ScsCommander app)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void onMediaUnMounted(ScsCommander app) 
    {
    }
    
    /** {@inheritDoc} */
    @Override
    public void onUserImInfoObtained(ScsCommander app, ScsUserImInfo imInfo) 
    {
    }

    /** Broadcast receiver handler */
    protected void onReceiveBroadcastIntent(Intent intent) 
    {
        // Each action handled here must also be added to the filter in initialize, or it is never
        // delivered. A roster or presence broadcast with a missing or empty JID is ignored.
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_ADDED"))
        {
            String jid = intent.getStringExtra("jid");
            if (jid != null && jid.length() > 0)
            {
                handleRosterEntryAdded(jid);
            }
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_UPDATED"))
        {
            String jid = intent.getStringExtra("jid");
            if (jid != null && jid.length() > 0)
            {
                handleRosterEntryUpdated(jid);
            }
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_REMOVED"))
        {
            String jid = intent.getStringExtra("jid");
            if (jid != null && jid.length() > 0)
            {
                handleRosterEntryRemoved(jid);
            }
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.SelfVcardManager.VCARD"))
        {
            updateSelfRosterContactDisplayName();
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED")) 
        {
            String jid = intent.getStringExtra("jid");
            if (jid != null && jid.length() > 0)
            {
                String presence = intent.getStringExtra("presence_state");  
                String statusMessage = intent.getStringExtra("status_message");
                // A missing boolean extra counts as false.
                boolean isLocationProvider = intent.getBooleanExtra("is_location_provider", false);
                boolean hasCalendarInfo = intent.getBooleanExtra("has_calendar_info", false);
                boolean isOnThePhone = intent.getBooleanExtra("is_on_the_phone", false);

                Log.d("ScsCommander", "SCS_AGENT_PRESENCE_CHANGED_ACTION New presence for " + jid + " : " + presence + " (" + statusMessage + ") LocationProvider? = " + isLocationProvider + "CalendarInfo? = " + hasCalendarInfo + "isOnThePhone? = " + isOnThePhone);
                // A presence string that is missing or does not name an XmppPresence constant
                // drops the whole update, including the status message and flags.
                XmppPresence presenceState = parsePresence(presence);
                if (presenceState != null)
                {
                    // Only the ROSTER_CONTACT with this JID is updated. The self contact is
                    // updated separately through LOCAL_PRESENCE_CHANGED.
                    mMasterList.updatePresenceAndStatus(jid, UniversalContactType.ROSTER_CONTACT, 
                            presenceState, statusMessage, isLocationProvider, hasCalendarInfo, isOnThePhone);
                }
            }
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCAL_PRESENCE_CHANGED"))
        {
            String presence = intent.getStringExtra("presence_state");  
            String statusMessage = intent.getStringExtra("status_message");
            XmppPresence presenceState = parsePresence(presence);
            if (presenceState != null)
            {
                updateSelfRosterContactPresence(presenceState, statusMessage);
            }
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.AvatarCacheManager.AVATAR_CHANGED_ACTION"))
        {
            // This broadcast carries the JID in the "bare_jid" extra, not in "jid".
            String jid = intent.getStringExtra("bare_jid");
            if (jid != null && jid.length() > 0)
            {
                // Avatar has changed; refresh the roster entry
                handleRosterEntryUpdated(jid);
            }
        }
    }

    /** Converts a presence state name into an {@link XmppPresence}; returns null if it is missing or unknown */
    private static XmppPresence parsePresence(String presence)
    {
        // Enum valueOf throws NullPointerException on null, so a missing state is caught here
        // first.
        if (presence == null)
        {
            Log.e("ScsCommander", "parsePresence: missing presence state");
            return null;
        }
        
        try
        {
            // Matching is case-sensitive and must equal a constant name exactly; anything else
            // throws IllegalArgumentException.
            return XmppPresence.valueOf(presence);
        }
        catch (IllegalArgumentException e)
        {
            Log.e("ScsCommander", "parsePresence: unknown presence state " + presence);
            return null;
        }
    }

    /** Initializes the provider for operation by registering for events that are needed */
    private synchronized void initialize() 
    {
        Log.d("ScsCommander", "initialize " + mIsInitialized);
        
        // initialize runs on both start and restart. The flag keeps the receiver, content observer
        // and database listeners from being registered twice. It shares the object lock with
        // terminate.
        if (mIsInitialized)
        {
            return;
        }
        
        mIsInitialized = true;
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_ADDED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_UPDATED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_REMOVED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCAL_PRESENCE_CHANGED");
        filter.addAction("com.jaltatia.ScsCommander.AvatarCacheManager.AVATAR_CHANGED_ACTION");
        filter.addAction("com.jaltatia.ScsCommander.SelfVcardManager.VCARD");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            mApp.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            mApp.registerReceiver(mReceiver, filter);
        }

        // Interested in native contacts
        ScsCommander.getInstance().getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, this);

        // Interested in Directory Database events
        ScsCommander.getInstance().getDirectoryManager().registerClient(
                mServerBasedContactDatabaseListener);

        // Interested in Contact Group Database events
        ScsCommander.getInstance().getContactGroupManager().registerClient(
                mContactGroupsContactDatabaseListener);

        //initialize with all native phone contacts
        addNativePhoneContacts();
    }

    /**
     * Adds all native phone contacts to the list.
     */
    private void addNativePhoneContacts() 
    {

        AsyncResultHandler<Cursor> resultHandler = new AsyncResultHandler<Cursor>() {

            @Override
            public void processResult(ScsResult result, Cursor contactCursor) 
            {
                if (result == ScsResult.SCS_OK && contactCursor != null)
                {
                    try
                    {
                        if (contactCursor.moveToFirst()) 
                        {
                            do 
                            {
                                String lookupKey = contactCursor.getString(0);
                                String displayName = contactCursor.getString(1);
                                String statusMsg = contactCursor.getString(2);
                                
                                UniversalContactDescriptor newContact;
                                
                                // The lookup key is used as the contact id, which is the same key
                                // that getNativeContactDescriptorByExtension resolves through
                                // PhoneLookup.
                                newContact = UniversalContactDescriptorFactory.getNewContact(UniversalContactType.NATIVE_PHONE_CONTACT, 
                                        lookupKey, displayName, null, statusMsg,
                                        Trit.NOT_SUPPORTED, Trit.NOT_SUPPORTED, Trit.NOT_SUPPORTED, null);
                                mMasterList.add(newContact);
                                
                            } while (contactCursor.moveToNext());
                        }
                    }
                    catch (Exception e)
                    {
                        // An exception partway through the cursor keeps the contacts added so far
                        // and drops the rest. The cursor is still closed.
                        Log.e("ScsCommander", "addNativePhoneContacts: caught exception", e);
                    }
                    finally 
                    {
                        contactCursor.close();
                    }
                }
            }
        };

        BackgroundTask<Cursor> task = new BackgroundTask<Cursor>(resultHandler) {

            @Override
            public void run() 
            {
                // Only contacts with at least one phone number are returned. The projection order
                // (lookup key, display name, status) must match the column indexes 0, 1 and 2 read
                // in the result handler.
                Cursor contactsCursor = ScsCommander.getInstance().getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        new String[] { 
                                ContactsContract.Contacts.LOOKUP_KEY,
                                ContactsContract.Contacts.DISPLAY_NAME,
                                ContactsContract.Contacts.CONTACT_STATUS,
                         },
                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?",
                        new String[] { "1" }, // selection args 
                        null);

                // SCS_OK is posted even when the query returns null; the result handler checks the
                // cursor for null.
                postResult(ScsResult.SCS_OK, contactsCursor);
            }
        };

        ScsCommander.getInstance().getBackgroundTaskExecuter().addTask(task);
    }

    /** Removes native contacts from the master list */
    private void removeNativePhoneContacts()
    {
        mMasterList.removeAll(UniversalContactType.NATIVE_PHONE_CONTACT);
    }
    
    /** Removes and then re-adds all native contacts */
    private void resetNativePhoneContacts()
    {
        // The removal takes effect at once, but the re-add happens in a background task, so native
        // contacts are missing from the list until it completes.
        removeNativePhoneContacts();
        addNativePhoneContacts();
    }
    
    
    /** Adds all contact groups contacts to the list.
     */
    private void addContactGroupContacts()
    {
        ContactGroupPersistor groupManager = ScsCommander.getInstance().getContactGroupManager();
        // Without a group manager, the groups removed by the reset are not re-added.
        if (groupManager != null)
        {
            groupManager.getAllGroups(new AsyncResultHandler<Collection<ContactGroup>>() {
                @Override
                public void processResult(ScsResult result,
                        Collection<ContactGroup> groups) {
                    if (result == ScsResult.SCS_OK)
                    {
                        // Each group's id and name become the id and display name of a
                        // CONTACT_GROUP_CONTACT. A failed fetch leaves no group contacts, because
                        // the reset has already removed them.
                        for (ContactGroup group: groups)
                        {
                            UniversalContactDescriptor contactGroupDescriptor =
                                    UniversalContactDescriptorFactory.getNewContact(UniversalContactType.CONTACT_GROUP_CONTACT,
                                            group.getId(),
                                            group.getName(),
                                            null, null,
                                            Trit.NOT_SUPPORTED, Trit.NOT_SUPPORTED, Trit.NOT_SUPPORTED, null);
                            mMasterList.add(contactGroupDescriptor);
                        }
                    }
                    else
                    {
                        Log.e("ScsCommander", "addContactGroupContacts : getAllGroups failed: " + result);
                    }
                }});
        }
        else
        {
            Log.e("ScsCommander", "addContactGroupContacts: groupManager is null");
        }
    }
    
    /** 
     * Removes contact groups from the master list 
     */
    private void removeContactGroupContacts()
    {
        mMasterList.removeAll(UniversalContactType.CONTACT_GROUP_CONTACT);
    }
    
    /** Removes and then re-adds all contact groups */
    private void resetContactGroupContacts()
    {
        removeContactGroupContacts();
        addContactGroupContacts();
    }
    
    /**
     * Adds all Corporate Directory contacts to the list. 
     */
    private void addCorporateDirectoryContacts()
    {
        addServerBasedDirectoryContacts(UniversalContactType.CORPORATE_DIR_CONTACT);
    }

    /** Removes corporate directory contacts from the master list. */
    private void removeCorporateDirectoryContacts()
    {
        mMasterList.removeAll(UniversalContactType.CORPORATE_DIR_CONTACT);
    }
    
    /** Removes and re-adds all corporate directory contacts */    
    private void resetCorporateDirectoryContacts()
    {
        removeCorporateDirectoryContacts();
        addCorporateDirectoryContacts();
    }
    
    /** Adds personal directory contacts to the list */
    private void addPersonalDirectoryContacts()
    {
        addServerBasedDirectoryContacts(UniversalContactType.PERSONAL_DIR_CONTACT);
    }

    /** Removes personal directory contacts from the master list. */
    private void removePersonalDirectoryContacts()
    {
        mMasterList.removeAll(UniversalContactType.PERSONAL_DIR_CONTACT);
    }
    
    /** Removes and re-adds all Personal Directory contacts */    
    private void resetPersonalDirectoryContacts()
    {
        removePersonalDirectoryContacts();
        addPersonalDirectoryContacts();
    }
    
    /**
     * Queries the Directory Manager for all contacts of a specified type and adds them to the 
     * master list.
     * 
     * This operation is asynchronous; the actual query will happen on a background thread.
     *  
     * @param contactType Contact type of contact; can be PERSONAL_DIR_CONTACT or CORPORATE_DIR_CONTACT
     */
    private void addServerBasedDirectoryContacts(final UniversalContactType contactType)
    {
        ScsDirectoryType dirType;
        
        // Only corporate and personal directory types can be loaded. Any other type is logged and
        // nothing is queued.
        if (contactType == UniversalContactType.CORPORATE_DIR_CONTACT)
        {
            dirType = ScsDirectoryType.ENTERPRISE;
        }
        else if (contactType == UniversalContactType.PERSONAL_DIR_CONTACT)
        {
            dirType = ScsDirectoryType.PERSONAL;
        }
        else
        {
            Log.e("addServerBasedDirectoryContacts: invalid contact type: " + 
                    contactType.toString());
            return;
        }
        
        // The anonymous task below can only capture a final local, so the chosen type is copied
        // into one.
        final ScsDirectoryType dirType_const = dirType;
        
        AsyncResultHandler<Cursor> resultCallback = 
            new AsyncResultHandler<Cursor>() {

            @Override
            public void processResult(ScsResult result, Cursor directoryCursor) 
            {
                if (result == ScsResult.SCS_OK && directoryCursor != null)
                {
                    // The set lives only for this one callback, so rows are collapsed only within
                    // a single query result, not against contacts already in the master list.
                    HashSet<String> contactIds = new HashSet<String>();
                    
                    try
                    {
                        if (directoryCursor.moveToFirst()) 
                        {
                            do 
                            {
                                // column 7: contact id
                                String id = directoryCursor.getString(7);
                                
                                // Each contact id is added only once per query: the first row for
                                // an id supplies the display name and JID, and later rows with the
                                // same id are skipped. Rows with ids A, A, B give two contacts.
                                if (contactIds.add(id))
                                {
                                    // Contact is not yet on the list (i.e. we have not seen it before)
                                    
                                    // column 1: display name
                                    String displayName = directoryCursor.getString(1);
                                    
                                    // Create and add ContactDescriptor to a master contact list
                                    UniversalContactDescriptor newContact = 
                                        UniversalContactDescriptorFactory.getNewContact(contactType, 
                                                id, displayName, null, null,
                                                Trit.NOT_SUPPORTED, Trit.NOT_SUPPORTED, Trit.NOT_SUPPORTED, null);

                                    // Column 8 holds all Jabber ids associated with the contact;
                                    // the first one is used
                                    String compositeJabberId = directoryCursor.getString(8);
                                    String[] jids = DirectoryDbTable.makeJidArray(compositeJabberId);
                        
                                    // When column 8 yields several JIDs, only the first is kept as
                                    // the bare JID. A null or empty array leaves the contact
                                    // without one.
                                    if (jids != null && jids.length >= 1)
                                    {
                                        newContact.setBareJid(jids[0]);
                                    }

                                    mMasterList.add(newContact);
                                }
                            } while (directoryCursor.moveToNext());
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("ScsCommander", "processResult: caught exception", e);
                    }
                    finally 
                    {
                        directoryCursor.close();
                    }    
                }
            }
        };
        
        BackgroundTask<Cursor> task = new BackgroundTask<Cursor>(resultCallback) {
            @Override
            public void run() 
            {
                // SCS_OK is posted even for a null cursor; the result callback checks for null
                // before reading.
                Cursor cursor = ScsCommander.getInstance().getDirectoryManager().getDirectoryRecords(dirType_const, null, null, null);

                postResult(ScsResult.SCS_OK, cursor);
            }
        };
            
        ScsCommander.getInstance().getBackgroundTaskExecuter().addTask(task);
    }
    
    /** Sets the provider in a state before its closure i.e. cleans up */
    private synchronized void terminate() 
    {
        Log.d("ScsCommander", "terminate " + mIsInitialized);
        
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered. The flag keeps a second terminate from doing that.
        if (!mIsInitialized)
        {
            return;
        }
        
        mIsInitialized = false;

        // Interested in Contact stuff
        mApp.unregisterReceiver(mReceiver);
        
        // Not interested in native or remote directory contacts changes any more
        ScsCommander.getInstance().getContentResolver().unregisterContentObserver(this);
        
        // Directory database listener
        ScsCommander.getInstance().getDirectoryManager().deregisterClient(
                mServerBasedContactDatabaseListener);
        
        // Contact groups
        ScsCommander.getInstance().getContactGroupManager().deregisterClient(
                mContactGroupsContactDatabaseListener);
        // Clearing empties the master list, including dialed number contacts. mSelfRosterContact
        // is left as it is.
        cleanUp();
    }
    
    /** Cleans up */
    private void cleanUp() 
    {
        mMasterList.clear();
    }
    
    /**
     * Handles additions of new roster entries. 
     * 
     * @param jid JID of the incomming roster entry
     */
    private void handleRosterEntryAdded(String jid)
    {
        Log.d("ScsCommander", "handleRosterEntryAdded: " + jid);
        
        ContactDescriptor newRosterEntry = getContactDescriptorFromRoster(jid);
        
        // When the roster has no entry for the JID, for example because the agent is not bound,
        // nothing is added and the broadcast is only logged.
        if (newRosterEntry != null)
        {
            UniversalContactDescriptor newContact = createNewUniversalContactDescriptor(newRosterEntry);
            mMasterList.add(newContact);
        }
        else
        {
            Log.e("ScsCommander", "handleRosterEntryAdded but roster contact is null for " + jid);
        }
    }

    /**
     * Handles changes of roster entries. 
     * 
     * @param jid JID of the changed roster entry
     */
    private void handleRosterEntryUpdated(String jid) 
    {
        Log.d("ScsCommander", "handleRosterEntryUpdated: " + jid);
        
        // Fetch the current entry from the roster
        ContactDescriptor newRosterEntry = getContactDescriptorFromRoster(jid);
        
        if (newRosterEntry != null)
        {
            UniversalContactDescriptor newContact = createNewUniversalContactDescriptor(newRosterEntry);
            // A fresh descriptor is built from the current roster entry and handed to replace,
            // rather than the existing contact being edited in place.
            mMasterList.replace(newContact);
        }
        else
        {
            Log.e("ScsCommander", "handleRosterEntryUpdated but roster contact is null for " + jid);
        }
    }

    /**
     * Handles deletion of roster entries. 
     * The work is done on the current thread.
     * 
     * @param jid jid of the roster contact entry that is being removed.
     */
    private void handleRosterEntryRemoved(String jid)
    {
        Log.d("ScsCommander", "handleRosterEntryRemoved: " + jid);
        mMasterList.remove(jid, UniversalContactType.ROSTER_CONTACT);
    }
    
    /**
     * Gets a contact descriptor in ScsAgent's roster with the specified JID.
     * 
     * @param jid JID of the descriptor to return
     * @return descriptor corresponding to the specified JID or null if not found or any error.
     */
    private ContactDescriptor getContactDescriptorFromRoster(String jid)
    {
        // A null agent binder yields null, which the roster handlers treat as a missing entry.
        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
        
        if (scsAgent != null)
        {
            return scsAgent.getRosterEntryCopy(jid);
        }
        else
        {
            Log.e("ScsCommander", "unexpected scsAgent null", new Exception());
            return null;
        }
    }

    /**
     * Roster flags are always mapped to TRUE or FALSE, never NOT_SUPPORTED. Native, directory,
     * group and dialed contacts use NOT_SUPPORTED for all three. The argument order is
     * on-the-phone, location provider, calendar.
     */
    private UniversalContactDescriptor createNewUniversalContactDescriptor(ContactDescriptor rosterContactDescriptor)
    {
        UniversalContactDescriptor newContact =
                UniversalContactDescriptorFactory.getNewContact(UniversalContactType.ROSTER_CONTACT, 
                        rosterContactDescriptor.getJid(), rosterContactDescriptor.getName(), 
                        rosterContactDescriptor.getPresence(), rosterContactDescriptor.getStatusMessage(),
                        rosterContactDescriptor.isOnThePhone() ? Trit.TRUE : Trit.FALSE, 
                                rosterContactDescriptor.isLocationProvider() ? Trit.TRUE : Trit.FALSE, 
                                        rosterContactDescriptor.hasCalendarInfo() ? Trit.TRUE : Trit.FALSE,
                                        rosterContactDescriptor.getGroups()
                        );

        Log.i("ScsCommander", "createNewUniversalContactDescriptor: " + newContact);
        return newContact;
    }
    
    /**
     * Gets a native contact having an phone number that matches the provided extension.
     * This function uses the "Phone Lookup" filter of the native contacts.
     * 
     * This method is synchronous and may block the calling thread while querying.
     * 
     * @param extension Extension to match
     * @param returnCompoundContactIfAvailable if set to true, the compound universal contact is returned if one exists;
     *                  otherwise the normal universal contact is returned
     * @param handler receives the matching {@link UniversalContactDescriptor}, or SCS_NOT_FOUND if none.
     */
    private void getNativeContactDescriptorByExtension(String extension, boolean returnCompoundContactIfAvailable, 
            AsyncResultHandler<UniversalContactDescriptor> handler)
    {
        UniversalContactDescriptor foundContact = null;
        
        Log.d("ScsCommander", "getNativeContactDescriptorByExtension: looking up extension " + extension);

        Cursor cursor = null;
        String lookupKey = null;
        
        // The extension is URI-encoded so that characters such as '#' in feature access codes stay
        // part of the path segment and are not read as a fragment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
                Uri.encode(extension));
        try
        {
            cursor = mApp.getContentResolver().query(uri,
                    new String[] { ContactsContract.Data.LOOKUP_KEY },
                    null, null, null);
            
            // Only the first matching row is used. When several native contacts share the number,
            // whichever the provider returns first wins.
            if (cursor != null && cursor.moveToFirst()) 
            {
                lookupKey = cursor.getString(0);
                Log.d("ScsCommander", "getNativeContactDescriptorByExtension: found lookup key: " + lookupKey);
                if (lookupKey != null)
                {
                    // This only matches native contacts already in the master list. A number whose
                    // contact has not yet been added by the background load gives SCS_NOT_FOUND.
                    foundContact = getContactDescriptor(UniversalContactType.NATIVE_PHONE_CONTACT, lookupKey);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("getNativeContactDescriptorByExtension " + extension + " caught an exception", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // An exception during the query leaves foundContact null, so it is reported as
        // SCS_NOT_FOUND and the lookup chain goes on.
        if (foundContact == null)
        {
            handler.postResult(ScsResult.SCS_NOT_FOUND, null);
        }
        else
        {
            if (returnCompoundContactIfAvailable)
            {
                // The compound contact is used only if one exists; otherwise the plain native
                // contact is returned.
                CompoundContactDescriptor compoundContact = getCompoundContactFor(foundContact.getUniqueKey()); 

                if (compoundContact != null)
                {
                    foundContact = compoundContact;
                }
            }
                
            handler.postResult(ScsResult.SCS_OK, foundContact);
        }
    }

    /**
     * Gets a corporate contact having an extension that matches the provided extension.
     * Matching is always done precisely i.e. the extension provided must exactly match the one 
     * possessed by the enterprise contact.
     * 
     * This operation is asynchronous; the lookup is done on a background thread.
     * 
     * @param extension Extension to match
     * @param returnCompoundContactIfAvailable if set to true, the compound universal contact is returned if one exists;
     *                  otherwise the normal universal contact is returned
     * @param handler receives the matching {@link UniversalContactDescriptor}, or SCS_NOT_FOUND if none.
     */
    final void getCorporateContactDescriptorByExtension(String extension, boolean returnCompoundContactIfAvailable, 
            AsyncResultHandler<UniversalContactDescriptor> handler)
    {
        Log.d("ScsCommander", "getCorporateContactDescriptorByExtension: looking up extension " + extension);
        
        // The enterprise directory holds the corporate contacts; results are matched against
        // CORPORATE_DIR_CONTACT.
        getServerBasedContactDescriptorByExtension(extension, returnCompoundContactIfAvailable, ScsDirectoryType.ENTERPRISE, handler);
    }
    
    /**
     * Gets a personal contact having an extension that matches the provided extension.
     * Matching is always done precisely i.e. the extension provided must exactly match the one 
     * possessed by the personal contact.
     * 
     * This operation is asynchronous; the lookup is done on a background thread.
     * 
     * @param extension Extension to match
     * @param returnCompoundContactIfAvailable if set to true, the compound universal contact is returned if one exists;
     *                  otherwise the normal universal contact is returned
     * @param handler receives the matching {@link UniversalContactDescriptor}, or SCS_NOT_FOUND if none.
     */
    final void getPersonalContactDescriptorByExtension(String extension, boolean returnCompoundContactIfAvailable, 
            AsyncResultHandler<UniversalContactDescriptor> handler)
    {
        Log.d("ScsCommander", "getPersonalContactDescriptorByExtension: looking up extension " + extension);
        
        // Results are matched against PERSONAL_DIR_CONTACT.
        getServerBasedContactDescriptorByExtension(extension, returnCompoundContactIfAvailable, ScsDirectoryType.PERSONAL, handler);
    }
    
    /**
     * Gets a server based contact having an extension that matches the provided extension.
     * Matching is always done precisely i.e. the extension provided must exactly match the one 
     * possessed by the contact.
     * 
     * This operation is asynchronous; the hard work is done and completed on another thread.
     * You must provide a valid, non-null result handler callback.
     * 
     * @param extension Extension to match
     * @param returnCompoundContactIfAvailable if set to true, the compound universal contact is returned if one exists;
     *                  otherwise the normal universal contact is returned
     * @param directoryType Type of server-based directory to search in (e.g. Personal or Enterprise)
     * @param asyncResultHandler Asynchronous callback to call when results are available
     */
    private void getServerBasedContactDescriptorByExtension(final String extension, final boolean returnCompoundContactIfAvailable, 
            final ScsDirectoryType directoryType, final AsyncResultHandler<UniversalContactDescriptor> asyncResultHandler)
    {
        final UniversalContactType universalContactType;
        
        if (directoryType == ScsDirectoryType.ENTERPRISE)
        {
            universalContactType = UniversalContactType.CORPORATE_DIR_CONTACT;
        }
        else if (directoryType == ScsDirectoryType.PERSONAL)
        {
            universalContactType = UniversalContactType.PERSONAL_DIR_CONTACT;
        }
        else
        {
            Log.e("ScsCommander", "getServerBasedContactDescriptorByExtension: invalid dir type: " + directoryType);
            // An unsupported directory type still posts SCS_NOT_FOUND, so the caller's chain of
            // lookups continues.
            asyncResultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
            return;
        }

        // -------------------------------------------------------------------

        AsyncResultHandler<String> contactIdHandler = new AsyncResultHandler<String>() {

            @Override
            public void processResult(ScsResult result, String contactId) 
            {
                // The contact id from the directory is looked up again in the master list. A
                // directory hit whose contact has not been loaded into the list yet is reported as
                // SCS_NOT_FOUND.
                if (result == ScsResult.SCS_OK)
                {
                    UniversalContactDescriptor enterpriseDir_Contact =
                            getContactDescriptor(universalContactType, contactId);
                    
                    if (enterpriseDir_Contact != null)
                    {
                        UniversalContactDescriptor compoundDir_Contact = null;

                        if (returnCompoundContactIfAvailable)
                        {
                            compoundDir_Contact = getCompoundContactFor(enterpriseDir_Contact.getUniqueKey()); 
                        }
                        
                        // When the compound lookup is off or finds nothing, the plain directory
                        // contact is returned.
                        asyncResultHandler.postResult(ScsResult.SCS_OK, 
                                (compoundDir_Contact != null) ? compoundDir_Contact : enterpriseDir_Contact);
                    }
                    else
                    {
                        asyncResultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
                    }
                }
                else
                {
                    asyncResultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
                }
            }};
        
        // -------------------------------------------------------------------

        final DirectoryManager dirMgr = ScsCommander.getInstance().getDirectoryManager();
        
        if (dirMgr != null)
        {
            BackgroundTask<String> task = new BackgroundTask<String>(contactIdHandler) {

                @Override
                public void run() 
                {
                    String contactId = dirMgr.getContactIdByExtension(extension, directoryType);

                    // A null or empty contact id from the directory counts as not found.
                    if (contactId != null && contactId.length() > 0)
                    {
                        Log.d("ScsCommander", "getServerBasedContactDescriptorByExtension: found contactId: " + contactId);
                        postResult(ScsResult.SCS_OK, contactId);
                    }
                    else
                    {
                        postResult(ScsResult.SCS_NOT_FOUND, null);
                    }
                }
            };
            
            ScsCommander.getInstance().getBackgroundTaskExecuter().addTask(task);
        }
        else
        {
            // Without a DirectoryManager no task is queued, and the handler gets SCS_NOT_FOUND
            // straight away.
            asyncResultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
        }
    }

    /**
     * This is the last step of the extension lookup chain and always reports SCS_NOT_FOUND.
     */
    final void getRosterContactDescriptorByExtension(String extension, AsyncResultHandler<UniversalContactDescriptor> handler)
    {
        // Roster contacts are not looked up by extension
        handler.postResult(ScsResult.SCS_NOT_FOUND, null);
    }
    
    /** Creates the self roster contact if it does not exist yet; returns true if it was created */
    private boolean createSelfRosterContact() 
    {
        Log.d("ScsCommander", "createSelfRosterContact"); 

        // If the contact already exists, this returns false, so updateSelfRosterContactDisplayName
        // checks for an existing contact first with ||.
        if (mSelfRosterContact == null)
        {
            Log.d("ScsCommander", "createSelfRosterContact: creating it");
            ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
            
            if (scsAgent != null)
            {
                String ourBareJid = scsAgent.getOurBareJid();
                
                // Without our bare JID no self contact is made, and the call returns false.
                if (ourBareJid != null)
                {
                    LocalPresenceManager localPresenceMgr = ScsCommander.getInstance().getLocalPresenceManager();
                    String statusMessage = localPresenceMgr.getStatusMessage();
                    XmppPresence presence = localPresenceMgr.getPresenceState();
                    // The display name starts as the localized "Me" string and changes only when a
                    // vCard supplies a name.
                    String name = mApp.getString(R.string.Me);
                    
                    // The self contact is held only in mSelfRosterContact; this class does not add
                    // it to the master list. It is reached through getSelfContactDescriptor and
                    // getContactDescriptorByJid.
                    mSelfRosterContact = UniversalContactDescriptorFactory.getNewContact(UniversalContactType.ROSTER_CONTACT, 
                            ourBareJid, name, presence, statusMessage,
                            Trit.FALSE, Trit.FALSE, Trit.FALSE, null);
                    
                    return true;
                }
                else
                {
                    Log.e("ScsCommander", "createSelfRosterContact ourBareJid is null");
                }
            }
            else
            {
                Log.e("ScsCommander", "createSelfRosterContact scsagent is null");
            }
        }
        
        return false;
    }
    
    /** Updates self roster contact with self VCARD info */
    private void updateSelfRosterContactDisplayName() 
    {
        // The name is built as "first last". With only one part present it is that part alone;
        // with neither, the nickname is used.
        if (mSelfRosterContact != null || createSelfRosterContact())
        {
            {
                UserVCard ownVcard = ScsCommander.getInstance().getSelfVcardManager().getOwnVcard();
                StringBuilder displayName = new StringBuilder();
                
                if (ownVcard != null)
                {
                    String firstName = ownVcard.getFirstName();
                    String lastName = ownVcard.getLastName();
                    
                    if (firstName != null && firstName.length() > 0)
                    {
                        displayName.append(firstName);
                    }
                    
                    if (lastName != null && lastName.length() > 0)
                    {
                        if (displayName.length() > 0)
                        {
                            displayName.append(' ');
                        }
                        
                        displayName.append(lastName);
                    }
                    
                    if (displayName.length() == 0)
                    {
                        String nickName = ownVcard.getNickName();
                        
                        if (nickName != null && nickName.length() > 0)
                        {
                            displayName.append(ownVcard.getNickName());
                        }
                    }
                    
                    // If the vCard gives no first name, last name or nickname, the current display
                    // name is kept.
                    if (displayName.length() > 0)
                    {
                        mSelfRosterContact.setDisplayName(displayName.toString());
                    }
                }
                else
                {
                    Log.d("ScsCommander", "createSelfRosterContact: our vcard is null");
                }
            }
        }
        else
        {
            Log.e("ScsCommander", "updateSelfRosterContactDisplayName: failed to update self contact");
        }
    }

    /** Updates self roster contact with the local presence and status message */
    private void updateSelfRosterContactPresence(XmppPresence presence, String statusMessage) 
    {
        // An update that arrives before the self contact exists is dropped.
        // createSelfRosterContact reads the current local presence and status when it creates the
        // contact.
        if (mSelfRosterContact != null)
        { 
            mSelfRosterContact.setPresence(presence);
            mSelfRosterContact.setStatusMessage(statusMessage);
        }
    }
}
