package com.jaltatia.ScsCommander.services.ScsAgent.SharedPresenceManager;

import android.content.Intent;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.UserVCard;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * The purpose of this class is to manage publishing Presence packets to keep them synced with shared presence.
 * Any updates to presence packets should be triggered using the public API of this class:
 * {@link #start(XMPPConnection)}, {@link #stop()}, and {@link #publishPresence(XmppPresence, String, boolean, UserVCard)}
 * 
 * When the local application's presence is updated, {@link #publishPresence(XmppPresence, String, boolean, UserVCard)} should be called.
 * If the server supports shared presence and there is a change to shared presence, that presence will be updated and sent out.  After any
 * interaction with shared presence the local presence manager will be notified of the response from the server and as a result
 * the new acknowledged presence will be sent out.
 * 
 * When shared presence is updated from any other SCS client, the {@link #processPacket(Packet)} method will notify the
 * local presence manager to update the local application's presence without modifying shared presence.
 */
public class PresencePublisher implements PacketListener
{
	private static ScsLog Log = new ScsLog(PresencePublisher.class);
	
	/**
	 * Created lazily in getInstance under the class lock, so only one publisher exists per
	 * process.
	 */
	private static PresencePublisher sInstance = null;
	private XMPPConnection mXmppConnection = null;
	/**
	 * STOPPED, then start, then WAITING_FOR_INITIAL_PRESENCE. The first publish moves to
	 * WAITING_FOR_SHARED_PRESENCE. A response, an error, a timeout or a send failure then leads to
	 * STEADY_STATE.
	 */
	private enum State { STOPPED, WAITING_FOR_INITIAL_PRESENCE, WAITING_FOR_SHARED_PRESENCE, STEADY_STATE }; 
	private State mState = State.STOPPED;
	
	/**
	 * Reset to true on every start. It is cleared on an error response, on stop, or when no agent
	 * is available. Once false, shared presence IQs are only logged.
	 */
	private boolean mbSharedPresenceSupportedByServer = true;
	/**
	 * Packet ID of the outstanding GET. While waiting, only a reply carrying this ID ends the
	 * wait.
	 */
	private String mPendingResponseId;
	private String mOwnBareJid;
	private Presence mLastPublishedPresence;
	/**
	 * Compared with newly published presence, so the server is not rewritten with what it already
	 * holds.
	 */
	private Presence mLastReceivedSharedPresence;
	
	// Timer used in the case of getPresence when we need to wait for a response
    private InsomniousTimer.InsomniousTimerUser  mResponseTimerHandler = new InsomniousTimer.InsomniousTimerUser() {
		@Override
		public void onTimerExpired(Intent intent) {
			onResponseTimerExpired(intent);
		}
    };
    private InsomniousTimer mResponseTimer = new InsomniousTimer(mResponseTimerHandler);
	
	private class AvatarUpdateExtension implements PacketExtension
	{
		private String photoHash;
		
		public void setPhotoHash(String photoHash) {
			this.photoHash = photoHash;
		}

		@Override
		public String getElementName() {
			return "x";
		}

		@Override
		public String getNamespace() {
			return "vcard-temp:x:update";
		}

		@Override
		public String toXML() {
			StringBuffer buffer = new StringBuffer();
			// A null hash yields an empty string, so no element is emitted. An empty hash yields
			// an explicit empty photo element.
			if(photoHash != null) {
				buffer.append("<");
				buffer.append(getElementName());
				buffer.append(" xmlns=\"");
				buffer.append(getNamespace());
				buffer.append("\">");
				if(photoHash.length() != 0) {
					buffer.append("<photo>");
					buffer.append(photoHash);
					buffer.append("</photo>");
				} else {
					buffer.append("<photo/>");
				}
				buffer.append("</");
				buffer.append(getElementName());
				buffer.append(">");
			}
			return buffer.toString();
		}
	}
	
	private PresencePublisher() {
	}
	
	public static synchronized PresencePublisher getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new PresencePublisher();
		}
		return sInstance;
	}

	public synchronized void start(XMPPConnection xmppConnection)
	{
		Log.d("ScsCommander", "started");
		
		// Without the agent our own JID is unknown. Shared presence is then disabled and the state
		// goes straight to STEADY_STATE with no packet listener added.
		ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
		if(scsAgent != null) {
			mbSharedPresenceSupportedByServer = true;
			mOwnBareJid = scsAgent.getOurBareJid();
			
			// Starting while not stopped is only logged; the state is still reset below.
			if(mState != State.STOPPED)
			{
				Log.e("ScsCommander", "start called while in state " + mState, new Exception());
			}
			
			changeState(State.WAITING_FOR_INITIAL_PRESENCE);
			
			mXmppConnection = xmppConnection;
			// Drops any expiry left from an earlier session.
			mResponseTimer.disarmTimer();
			
			PacketTypeFilter filter = new PacketTypeFilter(SharedPresenceIQ.class);
			mXmppConnection.addPacketListener(this, filter);
		} else {
			Log.e("ScsCommander", "Failed to obtain our own JID - shared presence disabled");
			mbSharedPresenceSupportedByServer = false;
			mXmppConnection = xmppConnection;
			changeState(State.STEADY_STATE);
		}
	}
	
	public synchronized void stop()
	{
		Log.d("ScsCommander", "stopped");
		
		// Repeated calls to stop do nothing.
		if(mState != State.STOPPED)
		{
			changeState(State.STOPPED);
			mResponseTimer.disarmTimer();
			if(mXmppConnection != null)
			{
				mbSharedPresenceSupportedByServer = false;
				mXmppConnection.removePacketListener(this);
				mXmppConnection = null;
			}
		}
	}
	
	public synchronized void publishPresence(XmppPresence localPresencePresenceState, String localStatusMessage, boolean fullyInitialized, UserVCard lastPublishedUserPhoto)
	{
		Presence packet = buildPresencePacket(localPresencePresenceState, localStatusMessage, fullyInitialized, lastPublishedUserPhoto);
		publishPresence(packet);
	}
	
	@Override
	public synchronized void processPacket(Packet packet)
	{
		if(packet instanceof SharedPresenceIQ)
		{
			SharedPresenceIQ sharedPresenceResponse = (SharedPresenceIQ)packet;

			if(mState == State.WAITING_FOR_SHARED_PRESENCE)
			{
				// Replies to other requests are ignored while waiting, so a stale response cannot
				// end the wait.
				if(packet.getPacketID().equals(mPendingResponseId))
				{
					handleAwaitedSharedPresenceResponse(sharedPresenceResponse);
				}
				else
				{
					Log.d("ScsCommander", "waiting for shared presence but received unexpected packet Id: " 
	                    		+ packet.getPacketID() + " -> waiting for " + mPendingResponseId);
				}
			}
			else if (mState == State.STEADY_STATE)
			{
				Log.d("ScsCommander", "received new shared presence in steady state: " + sharedPresenceResponse.toString());
				
				// A change made by another client is applied locally only. No shared presence IQ
				// is sent back, so the update does not echo between clients.
				mLastReceivedSharedPresence = getPresenceFrom(sharedPresenceResponse);
				
				if(mLastReceivedSharedPresence != null)
				{
					if(!arePresencesEqual(mLastReceivedSharedPresence, mLastPublishedPresence))
					{
						Log.d("ScsCommander", "syncing app presence to shared presence: " + mLastReceivedSharedPresence);
						setNewPresenceForClient(mLastReceivedSharedPresence);
					}
					else
					{
						Log.d("ScsCommander", "processPacket in STEADY_STATE: app presence already in sync with shared presence");
					}
				}
				else
				{
					Log.d("ScsCommander", "received null presence");
				}
			}
			else
			{
				Log.d("ScsCommander", "received sharedPresenceResponseIQ in wrong state " + mState);
			}
		}
		else
		{
			Log.e("ScsCommander", "processPacket received packet of wrong type: " + packet.getClass().getSimpleName(), new Exception());
		}
	}
	
	private void handleAwaitedSharedPresenceResponse(SharedPresenceIQ sharedPresenceResponseIQ)
	{
		// The timer is disarmed first. onResponseTimerExpired also checks the state, so a late
		// expiry is ignored either way.
		mResponseTimer.disarmTimer();

		// Check for error response
		XMPPError error = sharedPresenceResponseIQ.getError();
		if(error != null)
		{
			// Shared presence not supported by server (or something else is very wrong)
			// So disable it and act like regular instant messaging agent (only send XMPP presence, no IQ for shared presence)
			mbSharedPresenceSupportedByServer = false;
			Log.w("ScsCommander", "handleAwaitedSharedPresenceResponse detected error " + error.getCode() + "; " + error.getCondition());
			changeState(State.STEADY_STATE);
			// Restore presence that wasn't properly sent before
			sendPresence(mLastPublishedPresence, true);
		}
		else
		{
			Log.i("ScsCommander", "awaited shared presence successfully received" + sharedPresenceResponseIQ.toString());
			changeState(State.STEADY_STATE);

			// We got our presence, update local and refresh the UI
			mLastReceivedSharedPresence = getPresenceFrom(sharedPresenceResponseIQ);
			
			if(mLastReceivedSharedPresence != null) {
				// Set newly obtained presence
				Log.d("ScsCommander", "handleAwaitedSharedPresenceResponse got valid presence, use it");
				setNewPresenceForClient(mLastReceivedSharedPresence);
			}
			else
			{
				// We've just got response, but received null - it seems our IQ wasn't preserved recently
				// Give it another try
				Log.d("ScsCommander", "handleAwaitedSharedPresenceResponse got null presence, set it ");
				// The server holds no presence for us, so ours is written to it first and then
				// sent as plain presence.
				sendSharedPresence(mLastPublishedPresence);
				sendPresence(mLastPublishedPresence, true);
			}
		}
	}
	
	protected synchronized void onResponseTimerExpired(Intent intent)
	{
		if(mState == State.WAITING_FOR_SHARED_PRESENCE)
		{
			Log.i("ScsCommander", "Timed out waiting for shared presence");
			changeState(State.STEADY_STATE);
			sendPresence(mLastPublishedPresence, true);
		}
		else
		{
			Log.d("ScsCommander", "Unexpected onResponseTimerExpired");
		}
	}
		
	private void getSharedPresence()
	{
		SharedPresenceIQ sharedPresenceIQ;
		
		try
		{
			// The wake lock is held only around the send and is released in finally, even when
			// sending fails.
			CountingWakeLock.acquire();
			
			sharedPresenceIQ = new SharedPresenceIQ();
			
			Log.d("ScsCommander", "Getting shared presence " + sharedPresenceIQ.getPacketID());
			
	        sharedPresenceIQ.setType(IQ.Type.GET);
	        sharedPresenceIQ.setTo(mOwnBareJid);

	        // The ID is recorded before sending. Replies are handled under the same lock, so
	        // processPacket always sees it.
	        mPendingResponseId = sharedPresenceIQ.getPacketID();
	        mXmppConnection.sendPacket(sharedPresenceIQ);
			// The wait is twice Smack's reply timeout; for example, 5000 ms gives 10000 ms.
			mResponseTimer.armTimer(2 * SmackConfiguration.getPacketReplyTimeout(), new Intent());
		}
		catch (Exception e)
		{
			Log.e("ScsCommander", "getSharedPresence caught exception", e);
			// If the query cannot be sent, plain presence is used and applied locally instead of
			// waiting.
			changeState(State.STEADY_STATE);
			sendPresence(mLastPublishedPresence, true);
		}
		finally
		{
			CountingWakeLock.release();
		}
	}
	
	private void sendSharedPresence(Presence presence)
	{
		sendSharedPresence(presence.getMode(), presence.getStatus());
	}
	
	private void sendSharedPresence(Presence.Mode mode, String status)
	{
		if(mbSharedPresenceSupportedByServer)
		{
			Log.d("ScsCommander", "sendSharedPresence to " + mode.toString() + ":" + status);

			SharedPresenceIQ sharedPresenceIQ;
			try
			{
				CountingWakeLock.acquire();

				sharedPresenceIQ = new SharedPresenceIQ();
				
		        sharedPresenceIQ.setTo(mOwnBareJid);
		        sharedPresenceIQ.setMode(mode);
		        sharedPresenceIQ.setStatus(status);
		        sharedPresenceIQ.setType(IQ.Type.SET);
		        
		        mXmppConnection.sendPacket(sharedPresenceIQ);
			}
			catch (Exception e)
			{
				Log.e("ScsCommander", "sendSharedPresence caught exception", e);
			}
			finally
			{
				CountingWakeLock.release();
			}
		}
		else
		{
			Log.d("ScsCommander", "sendSharedPresence() but server does not support it");				
		}
	}
	
	private void setNewPresenceForClient(Presence newPresence)
	{
		if(newPresence != null)
		{
			ScsCommander.getInstance().getLocalPresenceManager().announceNewSharedPresencePresenceStateAndStatusMessage(
					XmppPresence.fromSmackPresence(newPresence), newPresence.getStatus());
		}
		else
		{
			Log.e("ScsCommander", "setNewPresenceForClient got null presence", new Exception());			
		}
	}

	private  Presence getPresenceFrom(SharedPresenceIQ sharedPresenceResponse)
	{
		// Check if received iq contains presence information
		Presence receivedPresence = null;
		// Only the mode decides whether presence is present. A status alone yields null.
		if (sharedPresenceResponse.hasPresenceInformation())
		{
			// This is the presence message containing presence info, prepare an empty presence
			receivedPresence = new Presence(Presence.Type.available);
			
			// Set the presence info fields from the received IQ
			receivedPresence.setMode(sharedPresenceResponse.getMode());
			receivedPresence.setStatus(sharedPresenceResponse.getStatus());
			
			// Get priority by creating the presence of supported type
			// and then assigning it into the received (custom) presence 
			XmppPresence xmppPresence = XmppPresence.fromSmackPresence(receivedPresence);
			// Priority is derived from the mode through XmppPresence, so it matches the priority
			// used for locally built packets.
			receivedPresence.setPriority(xmppPresence.getPriority());
		}
		
		return receivedPresence;
	}

	private Presence buildPresencePacket(XmppPresence localPresencePresenceState, String localStatusMessage,
			boolean fullyInitialized, UserVCard lastPublishedUserPhoto) {
		
		Presence presence = new Presence(Presence.Type.available);
		presence.setMode(localPresencePresenceState.getSmackMode());
		presence.setPriority(localPresencePresenceState.getPriority());
		presence.setStatus(localStatusMessage);
		
		if(fullyInitialized) {
			// fullyInitialized travels as the string property "true" or "false".
			presence.setProperty("res_locprov", "true");
		} else {
			presence.setProperty("res_locprov", "false");
		}
		
		if(lastPublishedUserPhoto != null) {
			AvatarUpdateExtension avatarUpdateExtension = new AvatarUpdateExtension();
			avatarUpdateExtension.setPhotoHash( lastPublishedUserPhoto.getAvatarHash());
			presence.addExtension(avatarUpdateExtension);
		}
		
		return presence;
	}
	
	private void publishPresence(Presence newPresence) throws IllegalStateException
	{
		Log.d("ScsCommander", "publishPresence: " + newPresence.toString());
		
		// Set the reference to the last published presence.
		mLastPublishedPresence = newPresence;
		
	    switch(mState)
	    {
	    	case STOPPED:
	    		// The presence is still stored before this exception is thrown.
	    		throw new IllegalStateException("publishPresence while PresencePublisher is stopped");
	    	case WAITING_FOR_INITIAL_PRESENCE:
	    		// Plain presence goes out at once without a local announce. The shared presence
	    		// query follows, and its outcome decides what is applied locally.
	    		sendPresence(mLastPublishedPresence, false);
				changeState(State.WAITING_FOR_SHARED_PRESENCE);
				getSharedPresence();
	    		break;
	    	case WAITING_FOR_SHARED_PRESENCE:
	    		// Publish presence called while waiting for the shared presence response.
	    		// Do nothing in this case.
	    		break;
	    	case STEADY_STATE:
	    		// The shared presence IQ is sent only when it differs from what the server last
	    		// reported. Plain XMPP presence is always sent.
	    		if(!arePresencesEqual(newPresence, mLastReceivedSharedPresence))
				{
					sendSharedPresence(newPresence);
				}
		    	sendPresence(mLastPublishedPresence, false);
	    		break;
	    	default:
				Log.e("ScsCommander", "unhandled state in publishPresence " + mState);
				break;
	    }
	}
	
	private void sendPresence(Presence presence, boolean setAsLocallyAppliedPresence)
	{
		Log.d("ScsCommander", "sendPresence: " + presence.toString() + " : " + setAsLocallyAppliedPresence);

		// When disconnected, the packet is dropped, not queued, and any local announce is skipped
		// too.
		if(mXmppConnection == null || !mXmppConnection.isConnected())
		{
			Log.w("ScsCommander", "sendPresence: XMPPConn is null or not connected " + presence.toString());
		}
		else
		{
			try
			{
				CountingWakeLock.acquire();

				if (setAsLocallyAppliedPresence)
				{
					setNewPresenceForClient(presence);
				}
				
				mXmppConnection.sendPacket(presence);
			}
			catch (Exception e)
			{
				Log.w("ScsCommander", "sendPresence caught exception", e);
			}
			finally
			{
				CountingWakeLock.release();
			}
		}
	}
	
	private void changeState(State newState)
	{
		Log.d("ScsCommander", "Changing state to " + newState);
		mState  = newState;
	}
	
	/**
	 * Compares only mode and status; priority, properties and extensions are ignored. Two nulls
	 * count as equal.
	 */
	private boolean arePresencesEqual(Presence presence1, Presence presence2)
	{
		if((presence1 == null) && (presence2 == null))
		{
			return true;
		}
		if((presence1 == null) || (presence2 == null))
		{
			return false;
		}
		
		if(presence1.getMode() != presence2.getMode())
		{
			return false;
		}
		
		if((presence1.getStatus() == null) && (presence2.getStatus() == null))
		{
			return true;
		}
		
		if((presence1.getStatus() == null) || (presence2.getStatus() == null))
		{
			return false;
		}

		return presence1.getStatus().equals(presence2.getStatus());
	}
}
