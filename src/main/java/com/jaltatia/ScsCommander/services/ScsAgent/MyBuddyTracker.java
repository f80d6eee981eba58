/*
 * Tracks whether one designated roster contact (the buddy JID supplied by the owner) exists and is
 * reachable, using a state machine driven by roster and presence broadcasts and a wake-capable
 * timer. start() registers a broadcast receiver, a result listener and an InsomniousTimer, then
 * evaluates the roster entry; stop() tears these down. While the buddy is present and not offline,
 * keepalive queries tagged with an increasing handle are sent through the ScsAgent service, and
 * their replies arrive in mResultListener and are funnelled into onMyBuddyQueryResult, which
 * rearms the keepalive timer. When the buddy is offline, the inner IqTester pings our own bare JID
 * to check the XMPP link, and when the buddy is missing a timer later asks the owner to create the
 * entry. Outcomes reach the owner through MyBuddyTrackerOwner callbacks.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Nothing happens until start() is called; the constructor only stores the owner, which supplies
 * context, roster, connection and buddy JID and receives every notification.
 */
public class MyBuddyTracker {
    
    /**
     * IDLE means broadcasts are ignored; DELETED and DELETED_CREATION_INITIATED mean the roster
     * lacks the buddy; WAIT_FOR_ONLINE runs the IqTester; ONLINE_QUERYING is the only state in
     * which query results are accepted; ONLINE_QUERY_FAILED and ONLINE_OPERATOINAL both requery on
     * the next timer expiry.
     */
    enum MyBuddyTrackerState {
        IDLE,
        DELETED,
        DELETED_CREATION_INITIATED,
        WAIT_FOR_ONLINE,
        ONLINE_QUERYING,
        ONLINE_QUERY_FAILED,
        ONLINE_OPERATOINAL
    };
    
    /**
     * Roster creation and removal are called on spawned threads and their boolean results are not
     * used by the tracker.
     */
    public interface MyBuddyTrackerOwner {
        Context getContext();
        RosterManager getRosterManager();
        String getMyBuddyJid();
        XMPPConnection getXMPPConnection();
        boolean removeMyBuddyRosterEntry();
        boolean createMyBuddyRosterEntry();
        void onMyBuddyAdded();
        void onMyBuddyOnline();
        void onMyBuddyOnline(ServerInformation serverInformation);
        void onMyBuddyDeleted();
        void onMyBuddyOffline();
        void onMyBuddyKeepaliveFailed();
    }
    
    /**
     * Action of every Intent handed to the timer; timer expiries come back through mUser, not
     * through the registered receiver, whose filter does not list this action.
     */
    private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.services.ScsAgent.MyBuddyTracker.TimerIntent";
    /**
     * Interval between keepalive queries; the IqTester's reply timeout is passed to the same
     * armTimer, where it is Smack's packet reply timeout doubled.
     */
    private static final long MY_BUDDY_KEEPALIVE_TIMEOUT = 60000;
    /**
     * Wait before asking the owner to create a missing roster entry, and then again before giving
     * up.
     */
    private static final long MY_BUDDY_CREATION_TIMEOUT = 30000;
    private static final long MY_BUDDY_KEEPAWAKE_TIMEOUT = 50;
    
    private static ScsLog Log = new ScsLog(MyBuddyTracker.class);
    private MyBuddyTrackerOwner mOwner;
    private MyBuddyTrackerState  mState = MyBuddyTrackerState.IDLE;
    private boolean mStarted = false;
    /**
     * Each query takes the next value, so the first query after construction uses 242; a reply
     * carrying any older value is discarded.
     */
    private int mHandle = 241;
    /**
     * Set by start() and cleared after the first accepted result, so an expiry on the very first
     * query does not report a keepalive failure.
     */
    private boolean mbIsFirstQuery;

    public enum PaucServerInfoMessageSupportLevel {
        UNKNOWN,
        UNSUPPORTED,
        SUPPORTED
    };
    
    /**
     * Learned from the first non-expired server-information reply and never reset by stop() or
     * start(), so it persists for the life of the tracker.
     */
    private PaucServerInfoMessageSupportLevel mServerInformationSupportLevel = PaucServerInfoMessageSupportLevel.UNKNOWN;
    /**
     * These two flags resolve the ordering of the two parallel replies sent while the support
     * level is UNKNOWN; sendMyBuddyQuery clears both before sending.
     */
    private boolean mbInitialQueryDomainInfoReceived = false;
    private boolean mbInitialServerInformationExpired = false;
    
    MyBuddyTracker(MyBuddyTrackerOwner owner) {
        Log.d("ScsCommander", "ctor " + this.toString() + " owner " + owner.toString());
        mOwner = owner;
    }
    
    private MyBuddyTrackerState getState() {
        return mState;
    }
    private synchronized void setState(MyBuddyTrackerState state) {
        Log.d("ScsCommander", "setMyBuddyState " + this.toString() + " from " + mState.name() + " to " + state.name());
        mState = state;
    }
    
    // Race condition prevention
    private synchronized int getHandle() {
        return mHandle;
    }
    // Race condition prevention
    private synchronized int getNextHandle() {
        return ++mHandle;
    }
    
    /**
     * Sink for every keepalive reply: a non-expired result of any kind counts as alive, while
     * SCS_EXPIRED counts as failure; either way the 60000 timer is rearmed.
     */
    private synchronized void onMyBuddyQueryResult(ServerInformation serverInfo,
    						ScsResult result, int handle) {
        Log.d("ScsCommander", "onMyBuddyQueryResult " + handle);
        // Also drops the second of two replies sharing a handle, because the first one already
        // moved the state out of ONLINE_QUERYING.
        if ((handle != getHandle()) ||
           (getState() != MyBuddyTrackerState.ONLINE_QUERYING)) {
            Log.w("ScsCommander", "onQueryDomainInformationResult received handle: " + handle
                + " in state " + getState().name());
            return;
        }
        if (result == ScsResult.SCS_EXPIRED) {
            Log.w("ScsCommander", "MyBuddy not responding: " + handle);
            if (getState() == MyBuddyTrackerState.ONLINE_QUERYING) {
                setState(MyBuddyTrackerState.ONLINE_QUERY_FAILED);
                armTimer(MY_BUDDY_KEEPALIVE_TIMEOUT, MY_BUDDY_KEEPAWAKE_TIMEOUT);
                
                // Let's not send this on first query (i.e. when starting up APK).  Only send if this
                // is a keepalive query.
                if(!mbIsFirstQuery) {
                    mOwner.onMyBuddyKeepaliveFailed();
                }
            }
        }
        else {
            Log.d("ScsCommander", "MyBuddy is alive and well: " + handle);
            setState(MyBuddyTrackerState.ONLINE_OPERATOINAL);
            armTimer(MY_BUDDY_KEEPALIVE_TIMEOUT, MY_BUDDY_KEEPAWAKE_TIMEOUT);
            // A null serverInfo comes from domain-information replies forwarded without server
            // data, and selects the owner's no-argument online callback.
            if (serverInfo == null) {
	            mOwner.onMyBuddyOnline();
            } else { 
            	mOwner.onMyBuddyOnline(serverInfo);
            }
        }
        // Only reached for accepted results, so stale replies leave the first-query flag set.
        mbIsFirstQuery = false;
    }

    /**
     * A no-op before start() and after stop(), because mTimer is null then.
     */
    private void armTimer(long timeout, long wakeTimeout) {
        Log.d("ScsCommander", "armTimer " + timeout);
        Intent intent = new Intent(TIMER_INTENT);
        if (mTimer != null)
        	mTimer.armTimer(timeout,intent,wakeTimeout);
    }
    
    private void disarmTimer() {
        Log.d("ScsCommander", "disarmTimer");
        if (mTimer != null)
        	mTimer.disarmTimer();
    }
    
    private void releaseTimerWakeLock() {
        Log.d("ScsCommander", "releaseTimerWakeLock");
        if (mTimer != null)
        	mTimer.releaseTimerWakeLock();
    }

    private InsomniousTimer mTimer;

    /**
     * Returns false when the agent is missing or the send reports anything but SCS_OK; the three
     * support-level branches are exhaustive, so result is always reassigned from a send.
     */
    private boolean sendMyBuddyQuery() {
        Log.d("ScsCommander", "sendMyBuddyQuery");
        ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        ScsResult result = null;
        if (scsAgent != null) {
            int aliveQueryHandle = getNextHandle();
            result = ScsResult.SCS_OK;
            
        	// With the support level unknown, both queries go out under the same handle; only the
        	// domain query's send result decides the return value.
        	if( mServerInformationSupportLevel == PaucServerInfoMessageSupportLevel.UNKNOWN) {
        		mbInitialServerInformationExpired = false;
        		mbInitialQueryDomainInfoReceived = false;
	            // kick off a QueryServerInformation packet, I should reeceive a result from this tool
	            scsAgent.testConnectivityWithQueryServerInformation(mResultListener, aliveQueryHandle);
	          
	            // And also kick off a QueryDomainInformation packet, I should receive a different result from this tool
	            result = scsAgent.testConnectivityWithQueryDomainInformation(mResultListener, aliveQueryHandle);
	         
        	} else if (mServerInformationSupportLevel == PaucServerInfoMessageSupportLevel.SUPPORTED) {
        		// We know QueryServerInformatio is supported, so just kick that one off;
        		result = scsAgent.testConnectivityWithQueryServerInformation(mResultListener, aliveQueryHandle);
        		
        	} else if (mServerInformationSupportLevel == PaucServerInfoMessageSupportLevel.UNSUPPORTED) {
        		// We know QueryServerInformation is unsupported, so just kick QueryDomainInformation off.
        		result = scsAgent.testConnectivityWithQueryDomainInformation(mResultListener, aliveQueryHandle);
        	} 
            
            if (result != ScsResult.SCS_OK) {
                Log.e("ScsCommander", "sendMyBuddyQuery failed");
                return false;
            }
        }
        else {
            Log.e("ScsCommander", "sendMyBuddyQuery failed scsAgent is null");
            return false;
        }
        return true;
    }

    /**
     * Timer expiries go through onReceiveBroadcastIntent, so one expiring while the state is IDLE
     * is ignored.
     */
    private InsomniousTimer.InsomniousTimerUser mUser=new InsomniousTimer.InsomniousTimerUser() {
		@Override
		public void onTimerExpired(Intent intent) {
			//Don't need to check if timer belongs to us, this BroadcastReceiver is
			//not shared
			onReceiveBroadcastIntent(intent);
		}
	};
	
	private BroadcastReceiver mReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//No filtering  - cause we did that when we registered the reciever!
			onReceiveBroadcastIntent(intent);
		}
	};

    /**
     * The timer is disarmed first and rearmed only by the branches that need another expiry; the
     * timer's wake lock is released only after the handling is done.
     */
    protected void handleTimerExpiry() {
        Log.d("ScsCommander", "handleTimerExpiry");
        disarmTimer();
        // Both online states start a new keepalive query; a failed send is treated like an expired
        // reply.
        if ((getState() == MyBuddyTrackerState.ONLINE_OPERATOINAL) ||
        	(getState() == MyBuddyTrackerState.ONLINE_QUERY_FAILED)) {
            setState(MyBuddyTrackerState.ONLINE_QUERYING);
            if (!sendMyBuddyQuery()) {
                setState(MyBuddyTrackerState.ONLINE_QUERY_FAILED);
                armTimer(MY_BUDDY_KEEPALIVE_TIMEOUT, MY_BUDDY_KEEPAWAKE_TIMEOUT);
                mOwner.onMyBuddyKeepaliveFailed();
            }
        }
        else if (getState() == MyBuddyTrackerState.DELETED) {
            setState(MyBuddyTrackerState.DELETED_CREATION_INITIATED);
            armTimer(MY_BUDDY_CREATION_TIMEOUT, MY_BUDDY_KEEPAWAKE_TIMEOUT);
            createMyBuddyRosterEntry();
        }
        else if (getState() == MyBuddyTrackerState.DELETED_CREATION_INITIATED) {
            Log.e("ScsCommander", "handleTimerExpiry createMyBuddyRoster entry did not help - giving up");
            mOwner.onMyBuddyKeepaliveFailed();
        }
        else if (getState() == MyBuddyTrackerState.WAIT_FOR_ONLINE) {
            // See if the IqTester elected this for failure
            handleIqTesterTimerExpiry();
        }
        else {
            Log.e("ScsCommander", "handleTimerExpiry Unexpected timer expiry in state " + getState());
        }
        releaseTimerWakeLock();
    }
    
    @Override
    protected void finalize() throws Throwable {
        Log.d("ScsCommander", "finalize this=" + this.toString());
        super.finalize();
    }
    
    /**
     * stopIqTester runs before mStarted is cleared because it returns early when not started;
     * mTimer is nulled afterwards so later armTimer calls do nothing.
     */
    public synchronized void stop() {
        Log.d("ScsCommander", "stop " + this.toString());
        if (mStarted) {
            // unregister for XMPP intents
            mOwner.getContext().unregisterReceiver(mReceiver);
            mResultListener.stop(mOwner.getContext());
            disarmTimer();
            stopIqTester();
            mTimer = null;
            
            mStarted = false;
            setState(MyBuddyTrackerState.IDLE);
        }
    }
    
    /**
     * The timer must exist before processMyBuddyStateChange, which may arm it, and mStarted must
     * be true before stopIqTester for it to act.
     */
    public synchronized void start() {
        Log.d("ScsCommander", "start " + this.toString());
        if (!mStarted) {
            mStarted = true;
            // register for logged in XMPP state messages
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL");
            filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED");
            filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED");
            filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_ADDED");
            filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_REMOVED");
            filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_UPDATED");
            filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED");
            // On Android 13 and later the receiver is registered as not exported, so only
            // broadcasts from within the app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mOwner.getContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mOwner.getContext().registerReceiver(mReceiver, filter);
            }
            mResultListener.start(mOwner.getContext());
            mbIsFirstQuery = true;
            mTimer = new InsomniousTimer(mUser);
            setState(MyBuddyTrackerState.IDLE);
            stopIqTester();
            processMyBuddyStateChange();
        }
    }

    /**
     * Re-reads the roster entry and presence each time rather than trusting broadcast extras, then
     * picks the next state.
     */
    private synchronized void processMyBuddyStateChange() {
        Log.d("ScsCommander", "processMyBuddyStateChange");
        ContactDescriptor buddy = null;
        RosterManager rosterManager = mOwner.getRosterManager();
        if (rosterManager != null) {
            buddy = rosterManager.getRosterEntryCopy(mOwner.getMyBuddyJid());
        }
        // If buddy NOT in local roster, arm the creation timer and tell the owner it is gone
        if (buddy == null) {
            // Guards against rearming the creation timer and re-notifying the owner on repeated
            // roster broadcasts while the entry is still missing.
            if ((getState() != MyBuddyTrackerState.DELETED) &&
            		(getState() != MyBuddyTrackerState.DELETED_CREATION_INITIATED)) {
                setState(MyBuddyTrackerState.DELETED);
                armTimer(MY_BUDDY_CREATION_TIMEOUT, MY_BUDDY_KEEPAWAKE_TIMEOUT);
                mOwner.onMyBuddyDeleted();
            }
        }
        // If buddy IS in local roster and not offline, kick off a MyBuddy query to see if it
        // is really online; otherwise start the IQ tester and wait for it to come online
        else {
            XmppPresence presence = buddy.getPresence();
            if (presence != null) {
                Log.d("ScsCommander", "processMyBuddyStateChange pres: " + presence.name());
                // Any presence other than OFFLINE counts as online.
                if (presence.compareTo(XmppPresence.OFFLINE) != 0) {
                    // Stopping the tester also disarms the shared timer before the keepalive cycle
                    // takes it over.
                    if (getState() == MyBuddyTrackerState.WAIT_FOR_ONLINE) {
                        stopIqTester();
                    }
                    // The online states are left out, so a presence update while already online
                    // does not restart the running keepalive cycle.
                    if ((getState() == MyBuddyTrackerState.IDLE) || (getState() == MyBuddyTrackerState.DELETED) ||
                        (getState() == MyBuddyTrackerState.WAIT_FOR_ONLINE) || 
                        (getState() == MyBuddyTrackerState.DELETED_CREATION_INITIATED)) {
                        setState(MyBuddyTrackerState.ONLINE_QUERYING);
                        if (!sendMyBuddyQuery()) {
                            armTimer(MY_BUDDY_KEEPALIVE_TIMEOUT, MY_BUDDY_KEEPAWAKE_TIMEOUT);
                            setState(MyBuddyTrackerState.ONLINE_QUERY_FAILED);
                            mOwner.onMyBuddyKeepaliveFailed();
                        }
                    }
                }
                else {
                    // Entered at most once per offline spell, so the owner gets one offline
                    // notification and the tester is not restarted on every update.
                    if (getState() != MyBuddyTrackerState.WAIT_FOR_ONLINE) {
                        setState(MyBuddyTrackerState.WAIT_FOR_ONLINE);
                        startIqTester();
                        mOwner.onMyBuddyOffline();
                    }
                }
            }
            else {
                Log.w("ScsCommander", "processMyBuddyStateChange presence is null");
                // Unknown presence is handled exactly like OFFLINE.
                if (getState() != MyBuddyTrackerState.WAIT_FOR_ONLINE) {
                    setState(MyBuddyTrackerState.WAIT_FOR_ONLINE);
                    startIqTester();
                    mOwner.onMyBuddyOffline();
                }
            }
        }
    }

    /**
     * Replaces any running tester, so at most one listens on the connection at a time.
     */
    private synchronized void startIqTester() {
        Log.d("ScsCommander", "startIqTester");
        if (!mStarted) {
            return;
        }
        stopIqTester();
        mIqTester = new IqTester();
        mIqTester.start(mOwner.getXMPPConnection());
    }

    /**
     * Disarms the shared timer even when no tester exists, which also cancels any pending
     * keepalive or creation expiry.
     */
    private synchronized void stopIqTester() {
        Log.d("ScsCommander", "stopIqTester");
        if (!mStarted) {
            return;
        }
        disarmTimer();
        if (mIqTester != null) {
            mIqTester.stop();
            mIqTester = null;
        }
    }
    
    private synchronized void handleIqTesterTimerExpiry() {
        Log.d("ScsCommander", "handleIqTesterTimerExpiry");
        if (mIqTester != null) {
            mIqTester.onTimerExpiry();
        }
    }

    /**
     * After a successful ping the next expiry, still in WAIT_FOR_ONLINE, reaches
     * IqTester.onTimerExpiry with no pending id and sends another ping.
     */
    private synchronized void handleIqTesterSuccess() {
        Log.d("ScsCommander", "handleIqTesterSuccess");
        armTimer(MY_BUDDY_KEEPALIVE_TIMEOUT, MY_BUDDY_KEEPAWAKE_TIMEOUT);
    }

    /**
     * No timer is armed on failure, so testing stops until a state change starts a new tester.
     */
    private synchronized void handleIqTesterFailure() {
        Log.d("ScsCommander", "handleIqTesterFailure");
        mOwner.onMyBuddyKeepaliveFailed();
    }

    /**
     * A null mPendingResponseId means no ping is outstanding; a non-null one means the last ping
     * is unanswered.
     */
    class IqTester implements PacketListener {

        private ScsLog Log = new ScsLog(IqTester.class);
        private String mPendingResponseId;
        private String mOwnBareJid;
        private XMPPConnection mXmppConnection;
        
        public synchronized void start(XMPPConnection xmppConnection) {
            Log.d("ScsCommander", "start");
            mPendingResponseId = null;
            ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
            if (scsAgent != null) {
                mOwnBareJid = scsAgent.getOurBareJid();
                mXmppConnection = xmppConnection;
                // Receives every IQ on the connection; processPacket keeps only the reply whose id
                // matches the pending one.
                mXmppConnection.addPacketListener(this, new PacketTypeFilter(IQ.class));
                sendIqTest();
            }
            else {
                Log.e("ScsCommander", "Failed to obtain our own JID");
                handleIqTesterFailure();
            }
        }
        
        public synchronized void stop() {
            Log.d("ScsCommander", "stop");
            // A non-null id makes a later onTimerExpiry on this instance report failure instead of
            // sending again.
            mPendingResponseId = "";
            if (mXmppConnection != null) {
                mXmppConnection.removePacketListener(this);
                mXmppConnection = null;
            }
        }
        
        /**
         * Example: a ping sent, then its timer expires with the id still pending, so failure is
         * reported; after a reply cleared it, the next 60000 expiry sends a fresh ping.
         */
        public synchronized void onTimerExpiry() {
            Log.d("ScsCommander", "onTimerExpiry");
            if (mPendingResponseId != null) {
                // Simulate a failure
                processPacket(null);
            }
            else {
                // Retry
            	sendIqTest();
            }
        }
        
        /**
         * The counting wake lock keeps the device awake only for the send itself; the reply wait
         * is covered by the timer.
         */
        private void sendIqTest(){
        	try{
	        	CountingWakeLock.acquire();
	            // Private storage query to our own bare JID; any reply with the same id proves connectivity
	            IQ iq = new IQ() {
	                public String getChildElementXML() {
	                    return "<query xmlns=\"jabber:iq:private\">" + "</query>";
	                }
	            };
	            iq.setType(IQ.Type.GET);
	            iq.setTo(mOwnBareJid);
	            // Recorded before sending so a fast reply can already be matched.
	            mPendingResponseId = iq.getPacketID();
	            mXmppConnection.sendPacket(iq);
	            armTimer(SmackConfiguration.getPacketReplyTimeout()*2, MY_BUDDY_KEEPAWAKE_TIMEOUT);
        	} catch(Exception e){
            	Log.e("ScsCommander","sendIqTest caught exception", e);
            	// Any exception, including a send on a missing connection, is reported the same
            	// way as an unanswered ping.
            	processPacket(null); // simulate a failure
            } finally{
            	CountingWakeLock.release();
            }
        }
        
        /**
         * Called by Smack for incoming IQs and by this class with null to signal failure.
         */
        public void processPacket(Packet packet) {
            Log.d("ScsCommander", "processPacket " + packet);
            if (packet == null) {
                // Tell the owning service that the test failed
                mPendingResponseId = null;
                handleIqTesterFailure();
            }
            else if ((packet instanceof IQ) && packet.getPacketID().equals(mPendingResponseId)) {
                Log.d("ScsCommander", "processPacket IqTest successful");
                mPendingResponseId = null;
                handleIqTesterSuccess();
            }
            else {
                Log.d("ScsCommander", "processPacket iqnore received packet id: " + packet.getPacketID() + " expected: " + mPendingResponseId);
            }
        }
    };
    private IqTester mIqTester;
	
	/**
	 * Runs the owner's call on its own thread, so this synchronized method returns at once; its
	 * result is not checked here.
	 */
	protected synchronized void createMyBuddyRosterEntry() {
		Log.d("ScsCommander", "createMyBuddyRosterEntry");
		Thread buddyRoutine=new Thread(new Runnable() {
			public void run() {
				mOwner.createMyBuddyRosterEntry();
			}
		},"CreateMyBuddyRosterEntry");
		buddyRoutine.start();
	}
	
	/**
	 * Removal and creation run one after the other on a single thread, so creation starts only
	 * once removal has returned.
	 */
	protected synchronized void recreateMyBuddyRosterEntry() {
		Log.d("ScsCommander", "recreateMyBuddyRosterEntry");
		Thread buddyRoutine=new Thread(new Runnable() {
			public void run() {
				mOwner.removeMyBuddyRosterEntry();
				mOwner.createMyBuddyRosterEntry();
			}
		},"RecreateMyBuddyRosterEntry");
		buddyRoutine.start();
	}
    
	/**
	 * Shared entry point for broadcasts and timer expiries; in IDLE everything is dropped,
	 * including expiries left over after stop().
	 */
	protected synchronized void onReceiveBroadcastIntent(Intent intent) {
        if (getState() == MyBuddyTrackerState.IDLE) {
            Log.w("ScsCommander", "onReceiveBroadcastIntent ignoring intent in state " + getState().name());
            return;
        }
		// Is it the presence change?
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED")) {
            String contactId = intent.getStringExtra("jid");
            if ((contactId != null) && contactId.equalsIgnoreCase(mOwner.getMyBuddyJid())) {
            	// These extras are only logged; the decision below re-reads presence from the
            	// roster.
            	String state = intent.getStringExtra("presence_state");
            	String message = intent.getStringExtra("status_message");
                Log.d("ScsCommander", "New MyBuddy presence: " + state + " (" + message + ")");
                processMyBuddyStateChange();
            }
        }
        
        // Is it a timer?
        else if (intent.getAction().equals(TIMER_INTENT)) {
			handleTimerExpiry();
		}
        
        // Is it a contact added intent?
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_ADDED")) {
            String contactId = intent.getStringExtra("jid");
            if ((contactId != null) && contactId.equalsIgnoreCase(mOwner.getMyBuddyJid())) {
                Log.d("ScsCommander", "Added");
                processMyBuddyStateChange();
            }
        }
        
        // Is it a contact removed intent?
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_REMOVED")){
            String contactId = intent.getStringExtra("jid");
            if ((contactId != null) && contactId.equalsIgnoreCase(mOwner.getMyBuddyJid())) {
                Log.d("ScsCommander", "Removed");
                processMyBuddyStateChange();
            }
        }
        
        // Is it a contact updated intent?
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_UPDATED")) {
            String contactId = intent.getStringExtra("jid");
            if ((contactId != null) && contactId.equalsIgnoreCase(mOwner.getMyBuddyJid())) {
                Log.d("ScsCommander", "Updated");
                processMyBuddyStateChange();
            }
        }

        // Is it an XMPP disconnected?
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED")) {
            Log.d("ScsCommander", "XmppDisconnected");
        }

        // Is it an XMPP connected?
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED")) {
            Log.d("ScsCommander", "XmppConnected");
        }

        // Is it an XMPP logged in?
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL")) {
            Log.d("ScsCommander", "XmppOperational");
        }
    }
    
    /**
     * Replies from both query types arrive here and are reduced to a single onMyBuddyQueryResult
     * call per query where the ordering allows.
     */
    private ScsResultListener mResultListener = new ScsResultListener(toString()) {
        @Override
        public void onQueryServerInformationResult(ScsResult result, String from, ServerInformation information, int handle) {
        	if (result != ScsResult.SCS_EXPIRED) {
                Log.d("ScsCommander", "onQueryServerInformationResult: result in - process it: " + result.toString());
            	
            	// The first non-expired reply fixes the level: SCS_OK means SUPPORTED, and any
            	// other non-expired result means UNSUPPORTED.
            	if( mServerInformationSupportLevel == PaucServerInfoMessageSupportLevel.UNKNOWN ) {
            		if( result == ScsResult.SCS_OK ) {
            			// QueryServerinformation is supported!
            			Log.d("ScsCommander", "onQueryServerInformationResult setting serverInfo support to SUPPORTED");
                		mServerInformationSupportLevel = PaucServerInfoMessageSupportLevel.SUPPORTED;
            		} else {
            			Log.d("ScsCommander", "onQueryServerInformationResult setting serverInfo support to UNSUPPORTED");
                		mServerInformationSupportLevel = PaucServerInfoMessageSupportLevel.UNSUPPORTED;
            		}
            	} 
                // Non-OK results are passed on unchanged, and onMyBuddyQueryResult still treats
                // them as a live buddy because they are not SCS_EXPIRED.
                onMyBuddyQueryResult(information, result, handle);
            } else {
            	
            	if (mServerInformationSupportLevel == PaucServerInfoMessageSupportLevel.UNKNOWN) {
            		// We could be in a race condition where QueryServerInformationResult expiration
            		// occurred before QueryDomainInformationResult could be received. If we already received
            		// QueryDomainInformation, we need to send the default Server Information to our owner.
            		// otherwise we need to wait for a possible QueryDomainInformation Result.
            		mbInitialServerInformationExpired = true;
            		// Example: the domain reply arrived first and set its flag and waited, then
            		// server information expires, so the level becomes UNSUPPORTED and the query
            		// is completed as OK.
            		if(mbInitialQueryDomainInfoReceived) {
            			Log.d("ScsCommander", "onQueryServerInformationResult expired.  We already received DomainInfo. Process result and provide default server info. setting serverInfo support to UNSUPPORTED");
                		mServerInformationSupportLevel = PaucServerInfoMessageSupportLevel.UNSUPPORTED;
                		onMyBuddyQueryResult(information, ScsResult.SCS_OK, handle);
            		}
            		else {
            	        Log.d("ScsCommander", "onQueryServerInformationResult expired.  Wait to see outcome of QueryDomainInfo to determine MyBuddy state and ServerInfo support");
            		}
            	}
            	else {
	            	// Support level already known: pass the expiry on as a failed test
	                onMyBuddyQueryResult(information, result, handle);
            	}
            }
        }
    	
        @Override
        public void onQueryDomainInformationResult(ScsResult result, String from, String queryCKey,
                                                   String publicDomain, int handle) {
        	
           // Example: server information expires first and sets its flag, then this reply arrives
           // and completes the query as OK with a default ServerInformation.
           if (result != ScsResult.SCS_EXPIRED ) {
                // Let's record the fact we received result in case result packet happens to
                // become unordered with QueryServerInformation.
                mbInitialQueryDomainInfoReceived = true;
                
                // If server information has not yet answered or expired, this reply only sets its
                // flag and leaves completion to the server-information callback.
                if ( mServerInformationSupportLevel == PaucServerInfoMessageSupportLevel.UNKNOWN) {
                	// This is my first query. What did QueryServerInformation indicate?
                	if(mbInitialServerInformationExpired) {
                		Log.d("ScsCommander", "onQueryDomainInformationResult: ServerInformation has already expired.  Process result and provide default server info.  setting serverInfo support to SUPPORTED");
                		mServerInformationSupportLevel = PaucServerInfoMessageSupportLevel.UNSUPPORTED;
						ServerInformation serverInfo = new ServerInformation();

						// This is like treating things as if we had a successful test.
						onMyBuddyQueryResult(serverInfo,ScsResult.SCS_OK,handle);
                	}
                	else {
                		Log.d("ScsCommander", "onQueryDomainInformationResult: waiting for Server Information before to process result.");
                	}
                } else if (mServerInformationSupportLevel == PaucServerInfoMessageSupportLevel.UNSUPPORTED) {
                	// We already determined that QueryServerInformation is unsupported.
                	// This is like treating things as if we had a sucessful test.
                    Log.d("ScsCommander", "onQueryDomainInformationResult: ServerInformation is not supported.  Process result and provide default server info");
                	// With server information known to be unsupported, a domain reply completes
                	// the query with a default ServerInformation.
                	ServerInformation serverInfo = new ServerInformation();
                	onMyBuddyQueryResult(serverInfo,ScsResult.SCS_OK, handle);	
                	
                } else if (mServerInformationSupportLevel == PaucServerInfoMessageSupportLevel.SUPPORTED) {
                	// We already determined that QueryServerInformation is supported; pass the result on
                	// without server information.
                    Log.d("ScsCommander", "onQueryDomainInformationResult: Server Information already received.  Process reult");
                	// The reply is forwarded without server data, which selects the owner's
                	// no-argument online callback.
                	onMyBuddyQueryResult(null, result, handle);
                }
            } else {
                Log.d("ScsCommander", "onQueryDomainInformationResult expired.  Process reult");
            	// An expired domain query is forwarded as a failure at every support level,
            	// without waiting for the server-information reply.
            	onMyBuddyQueryResult(null, result, handle);
            }
        }
    };
};
