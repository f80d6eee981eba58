/*
 * Connects a Smack XMPP connection to the agent service for both one-to-one chats and multi-user
 * chat rooms. A single map holds one session object per conversation, keyed by a full JID, a bare
 * JID or a room address. Incoming chat messages, chat-state changes and groupchat messages are
 * routed by looking up the sender's full address first and then its bare address. The matching
 * session then hands them on to the agent. Each room gets three listeners, recorded in per-room
 * maps so they can be detached when we leave, fail to join or fail to create the room. The
 * constructor captures the chat and chat-state managers from the agent's connection, and start()
 * must run before chats opened by peers reach this object.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.im.ChatParticipant;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.smack.XMPPConnection;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * Smack calls back into this object as chat listener, chat-state listener, one-to-one message
 * listener and room invitation listener. The inner listener classes call the private room helpers
 * below on the same shared maps.
 */
public class XmppChatManager implements ChatManagerListener, ChatStateListener, MessageListener, InvitationListener {
    private static ScsLog Log = new ScsLog(XmppChatManager.class);
    private ChatManager                                  mSmackChatManager;

    private ScsAgentService                              mScsAgent                               = null;
    /**
     * Keys are whatever address the caller or callback used: a full JID from chatCreated, a bare
     * JID from startChatSession, or a room address for multi-user chats. Lookups elsewhere try the
     * full address, then the bare one, so the form of the key decides which session a message
     * reaches.
     */
    private Map<String, AbstractChatSession>             mChatSessionMap                         = new HashMap<String, AbstractChatSession>();
    private ChatStateManager                             mSmackChatStateMgr                      = null;
    /**
     * These three maps are keyed by the same room string as the session map. The removal helpers
     * find each listener here, while they find the MultiUserChat through the session map.
     */
    private Map<String, MUCPresencePacketListener>       mRoomToPresencePacketListenerMapping    = new HashMap<String, MUCPresencePacketListener>();
    private Map<String, MUCMessagePacketListener>        mRoomToMessagePacketListenerMapping     = new HashMap<String, MUCMessagePacketListener>();
    private Map<String, MUCParticipantStatusListener>    mRoomToParticipantStatusMapping         = new HashMap<String, MUCParticipantStatusListener>();

    /**
     * If the agent has no XmppConnection, both managers stay null and later calls that need them
     * log an error or report a failure. The chat-state manager is also left null when the
     * underlying connection is absent. mScsAgent is set in every case because the room and session
     * code reaches the agent through it.
     */
    public XmppChatManager(ScsAgentService scsAgent)
    {
        Log.d("ScsCommander", "ctor this" + "=" + this);
        XmppConnection xc = scsAgent.getXmppConnection();
        if (xc != null) {
            mSmackChatManager = xc.getSmackChatManager();
            XMPPConnection mConnection = xc.getConnection();
            if (mConnection != null) {
                // One ChatStateManager is obtained per connection and used by changeChatState to
                // send typing and other states.
                mSmackChatStateMgr = ChatStateManager.getInstance(mConnection);
            }
            // Invitations to rooms on this connection arrive at invitationReceived, which joins
            // them without asking the user.
            MultiUserChat.addInvitationListener(scsAgent.getXMPPConnection(), this);
        } else {
            Log.e("ScsCommander", "ctor " + "failed XMPP connection is null");
        }
        mScsAgent = scsAgent;
    }

    protected void finalize() throws Throwable
    {
        Log.d("ScsCommander", "finalize this" + "=" + this);
        super.finalize();
    }

    /**
     * Registering as a ChatManagerListener makes chatCreated run for each new Chat, so messages in
     * chats opened by peers reach processMessage. If the chat manager was not captured in the
     * constructor, no chats are tracked and only an error is logged.
     */
    void start()
    {
        Log.d("ScsCommander", "XmppChatManager start() called");
        Log.d("ScsCommander", "start");
        if (mSmackChatManager != null) {
            mSmackChatManager.addChatListener(this);
        } else {
            Log.e("ScsCommander", "XmppChatManager start "+ "failed mSmackChatManager is null");
        }

    }

    /**
     * Undoes start(). Sessions already in the map and listeners already attached to existing Chat
     * objects are left as they are.
     */
    void stop()
    {
        Log.d("ScsCommander", "XmppChatManager stop() called");
        Log.d("ScsCommander", "stop");
        if (mSmackChatManager != null) {
            mSmackChatManager.removeChatListener(this);
        } else {
            Log.e("ScsCommander", "XmppChatManager stop failed mSmackChatManager is null");
        }
    }

    /**
     * Runs for chats opened locally and by peers, and makes sure every Chat has some session and
     * delivers its messages here.
     */
    @Override
    public void chatCreated(Chat chat, boolean createdLocally)
    {
        Log.d("ScsCommander", "XmppChatManager chatCreated() called");
        String fullName = chat.getParticipant();
        String bareName = StringUtils.parseBareAddress(fullName);
        Log.d("ScsCommander", "chatCreated" + " " + bareName);
        // Both address forms are checked so that a session stored under the bare address by
        // startChatSession is not replaced. Example: participant "alice@host/phone" with a session
        // under "alice@host" gets no default session. Otherwise a DefaultChatSession is stored
        // under the full address.
        if ((mChatSessionMap.get(fullName) == null) && mChatSessionMap.get(bareName) == null) {
            /* No chat session for that user (jid), create a default session */
            AbstractChatSession newChatSession = new DefaultChatSession();
            newChatSession.setChatObject(chat);
            mChatSessionMap.put(fullName, newChatSession);
        }

        // The listener is attached even when a session already existed, because processMessage is
        // the only path from a one-to-one Chat to processIMMessages.
        chat.addMessageListener(this);
    }

    /**
     * Joins only rooms that service discovery can find. When muc is null, a new MultiUserChat and
     * session are created and stored under roomName. When a muc is passed in, the caller has
     * already stored its session. Returns true only when the join request succeeds.
     */
    private boolean joinRoom(String roomName, MultiUserChat muc)
    {
        Connection mConnection = mScsAgent.getXMPPConnection();

        if (this.roomAlreadyExistsOnServer(mConnection, roomName)) {
            Log.d("ScsCommander", "XmppChatManager Join MUC room called " + roomName);
            // invitationReceived passes in the MultiUserChat it already stored, so this branch
            // runs only for reJoinMUCRoom.
            if (muc == null) {
                muc = new MultiUserChat(mConnection, roomName);
                AbstractChatSession newMUCChatSession = new MultiUserChatSession(mScsAgent,
                                mScsAgent.getXMPPConnection().getUser(), muc);
                mChatSessionMap.put(roomName, newMUCChatSession);
            }
            // Listeners are attached before join() so that the presence packets the room sends
            // back during the join, including our own, are already handled.
            registerMUCPacketListener(muc, roomName);

            try {
                // The room nickname is the local part of our bare JID, for example "bob" for
                // "bob@host". The presence and message listeners compare against this same value
                // to recognise our own packets.
                muc.join(StringUtils.parseName(mScsAgent.getOurBareJid()));
                Log.d("ScsCommander", "XmppChatManager user will now join the room");
                return true;
            } catch (XMPPException xf) {
                Log.d("ScsCommander", "XmppChatManager Xmpp Exception caught while joining the room, Exception is "
		      + xf.toString());
                xf.printStackTrace();
            }
            // A failed join detaches the room listeners, but the session stays in mChatSessionMap.
            removeMessageAndPresenceListener(roomName);
            removeParticipantStatusListener(roomName);
        }
        return false;
    }

    /**
     * Synchronized so two rejoin attempts do not interleave their map and listener updates. Any
     * failure in joinRoom, whether a missing room or a join exception, is reported as
     * SCS_MUC_ROOM_DOES_NOT_EXISTS.
     */
    protected synchronized ScsResult reJoinMUCRoom(String roomName)
    {
        if (joinRoom(roomName, null)) {
            return ScsResult.SCS_OK;
        }

        // Tells the agent that the room is unavailable, using the room's local part both as the
        // room name and as the nickname.
        mScsAgent.announceMUCPresenceMessage(roomName, StringUtils.parseBareAddress(roomName),
	       ScsCommander.getInstance().getApplicationContext().getResources().getString(R.string.muc_room_does_not_exists, 
	       StringUtils.parseName(roomName)),
	       StringUtils.parseName(roomName), // Room Name
	       StringUtils.parseName(roomName), // Room nick name
	       Presence.Type.unavailable.name(), false,
	       "noOne@conference.apac");
        return ScsResult.SCS_MUC_ROOM_DOES_NOT_EXISTS;
    }

    /**
     * Creates a new room on the server, configures it with defaults and sends invitations. It
     * refuses straight away with ROOM_EXISTS when discovery already finds the room.
     */
    public ScsResult createChatRoom(String roomName, ArrayList<String> mChatInvitationList, ScsChatState chatState)
    {
        Connection mConnection = mScsAgent.getXMPPConnection();

        if (!this.roomAlreadyExistsOnServer(mConnection, roomName)) {
            Log.d("ScsCommander", "createChatRoom room name to join is " + roomName);
            // The session and listeners are registered before create(), so presence that arrives
            // during creation is processed.
            MultiUserChat muc = new MultiUserChat(mScsAgent.getXMPPConnection(), roomName);
            AbstractChatSession newMUCChatSession = new MultiUserChatSession(mScsAgent,
                            mScsAgent.getXMPPConnection().getUser(), muc);
            mChatSessionMap.put(roomName, newMUCChatSession);
            registerMUCPacketListener(muc, roomName);

            try {
                // We enter the new room with the same nickname joinRoom uses: the local part of
                // our bare JID.
                muc.create(StringUtils.parseName(mScsAgent.getOurBareJid()));
            } catch (XMPPException e) {
                Log.e("ScsCommander", "XMPPException while creating room and exception is ideally this is because room is already there on Server "
		      + e.toString());
                e.printStackTrace();
                ScsResult scsresult = ScsResult.SCS_DECLINED;
                // The error is classified by the text of the exception. For the two recognised
                // cases (missing creation acknowledgement, malformed JID) the session and
                // listeners stay registered. Any other error removes them and returns
                // SCS_DECLINED.
                if (e.toString().contains("Creation failed - Missing acknowledge of room creation.")) {
                    scsresult = ScsResult.SCS_ROOM_CREATION_FAILED_ROOM_EXISTS;
                } else if (e.toString().contains("jid-malformed")) {
                    scsresult = ScsResult.SCS_MUC_ROOM_CREATION_FAILED_JID_MALFORMED;
                } else {
                    removeMessageAndPresenceListener(roomName);
                    removeParticipantStatusListener(roomName);
                    mChatSessionMap.remove(roomName);
                }

                return scsresult;
            }

            try {
                // Sending an empty submit form accepts the server's default configuration, which
                // creates an instant room under XEP-0045. If this fails, SCS_DECLINED is returned,
                // but the session and listeners stay in place.
                muc.sendConfigurationForm(new Form("submit"));
            } catch (XMPPException e) {
                e.printStackTrace();
                return ScsResult.SCS_DECLINED;
            }

            // send invitation to invitees
            if (mChatInvitationList != null) {
                Log.e("ScsCommander", "createChatRoom :: Sending invitation to selected users");
                // Each invitee is invited in list order with an empty reason. An empty list sends
                // nothing and still returns SCS_OK.
                for (int i = 0; i < mChatInvitationList.size(); i++) {
                    muc.invite(mChatInvitationList.get(i), "");
                    Log.e("ScsCommander", "createChatRoom :: invitation sent to " + mChatInvitationList.get(i));
                }
            }

            return ScsResult.SCS_OK;

        } else {
            return ScsResult.SCS_ROOM_CREATION_FAILED_ROOM_EXISTS;
        }

    }

    /**
     * New listener instances are created on each call. put() replaces any listener already
     * recorded for this room name, so the removal helpers act on the listeners from the latest
     * registration.
     */
    private void registerMUCPacketListener(MultiUserChat muc, String roomName)
    {
        MUCPresencePacketListener mucPresenceListener = new MUCPresencePacketListener();
        MUCMessagePacketListener mucMessageListener = new MUCMessagePacketListener();
        MUCParticipantStatusListener mucParticipantStatusListener = new MUCParticipantStatusListener();

        muc.addMessageListener(mucMessageListener);
        muc.addParticipantListener(mucPresenceListener);
        muc.addParticipantStatusListener(mucParticipantStatusListener);

        mRoomToPresencePacketListenerMapping.put(roomName, mucPresenceListener);
        mRoomToMessagePacketListenerMapping.put(roomName, mucMessageListener);
        mRoomToParticipantStatusMapping.put(roomName, mucParticipantStatusListener);
    }

    /**
     * Any XMPPException from the room-info query counts as "room does not exist". A timeout
     * therefore has the same result as a room that is really absent: joinRoom skips the join, and
     * createChatRoom goes ahead with creation.
     */
    private boolean roomAlreadyExistsOnServer(Connection connection, String roomName)
    {
        RoomInfo info = null;
        try {
            info = MultiUserChat.getRoomInfo(connection, roomName);
        } catch (XMPPException e) {
            Log.d("ScsCommander", "roomAlreadyExistsOnServer ::  exception in getting room info this implies room does not exist on server "
		  + roomName + " exception is " + e.toString());
        }

        if (info != null) {
            Log.d("ScsCommander", "roomAlreadyExistsOnServer :: room info is not null, room is already available on server "
		    + info.getRoom());
            return true;
        } else {
            Log.d("ScsCommander", "roomAlreadyExistsOnServer :: room info is null " + roomName);
            return false;
        }
    }

    /**
     * Called for messages on one-to-one Chat objects that received this listener in chatCreated,
     * changeChatState or sendMessage.
     */
    @Override
    public void processMessage(Chat chat, Message message)
    {
        Log.d("ScsCommander", "Process message called and type is " + message.getType().toString());
        switch (message.getType()) { // only one-to-one "chat" messages are handled here
            case chat:
                processIMMessages(message);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards a one-to-one message to its session. Example: from "alice@host/phone", the lookup
     * tries "alice@host/phone" and then "alice@host". If neither key is present, the message is
     * logged and dropped.
     */
    private void processIMMessages(Message message)
    {
        // Messages without a body, such as chat-state notifications, are skipped here; those reach
        // stateChanged instead.
        if (message.getBody() != null) {
            Log.d("ScsCommander", "XmppChatManager Received message (from:" + message.getFrom()
            + ") - message is:'" + message.getBody() + "'");

            String chatSessionKey = StringUtils.parseBareAddress(message.getFrom());
            AbstractChatSession chatSession = mChatSessionMap.get(message.getFrom());
            if (chatSession == null) {
                chatSession = mChatSessionMap.get(chatSessionKey);
                if (chatSession == null) {
                    Log.e("ScsCommander", "chat-less message received from " + message.getFrom());
                    return;
                }
            }
            chatSession.onIncomingMessage(message.getFrom(), message.getBody(), message);
        }

    }

    /**
     * Groupchat messages come here from MUCMessagePacketListener and are forwarded to the room
     * session.
     */
    private void processMUCMessage(Message message)
    {
        // Three kinds of message are dropped. Messages with no body. Messages with no resource,
        // which are sent by the room itself rather than an occupant. Messages whose sender
        // nickname equals the local part of our To address, which are our own messages echoed
        // back. Example: from "room@conf/bob" to "bob@host/res" gives "bob" equal to "bob", so the
        // message is dropped.
        if ((message.getBody() == null) ||
	     (StringUtils.parseResource(message.getFrom()).equals("")) ||
	     (StringUtils.parseResource(message.getFrom()).equals(StringUtils.parseName(message.getTo())))) {
            // processMUCMessage not processing because message body is null or
            // this is not real message
            return;
        }
        // Example: for "room@conf/alice" the lookup tries that occupant address first and then the
        // room key "room@conf", where room sessions are stored.
        String chatSessionKey = StringUtils.parseBareAddress(message.getFrom());
        AbstractChatSession chatSession = mChatSessionMap.get(message.getFrom());
        if (chatSession == null) {
            chatSession = mChatSessionMap.get(chatSessionKey);
            if (chatSession == null) {
                Log.e("ScsCommander", "chat-less message received from " + message.getFrom());
                return;
            }
        }
        chatSession.onIncomingMessage(message.getFrom(), message.getBody(), message);
    }

    /**
     * Chat-state notifications, such as typing or paused, use the same full-then-bare lookup as
     * messages. They are ignored when no session matches.
     */
    @Override
    public void stateChanged(Chat chat, ChatState state)
    {
        Log.d("ScsCommander", "XmppChatManager stateChanged");
        String fullName = chat.getParticipant();
        String bareName = StringUtils.parseBareAddress(fullName);
        AbstractChatSession chatSession = mChatSessionMap.get(fullName);
        if (chatSession == null) {
            chatSession = mChatSessionMap.get(bareName);
            if (chatSession == null) {
                return;
            }
        }
        chatSession.onChatState(fullName, state);
    }

    /**
     * Synchronized so that concurrent calls for the same address do not both create a Chat and a
     * session.
     */
    public synchronized ScsResult changeChatState(String roomJid, ScsChatState chatState)
    {
        Log.d("ScsCommander", "XmppChatManager changeChatState");
        ChatState smackChatState = chatState.asSmackChatState();

        Chat chat = null;
        // When no session exists under this exact key, a Chat and a DefaultChatSession are created
        // and stored under the key as given. Later calls with the same address reuse them.
        AbstractChatSession chatSession = mChatSessionMap.get(roomJid);
        if (chatSession != null) {
            chat = chatSession.getChatObject();
        } else {
            chat = mSmackChatManager.createChat(roomJid, this);
            AbstractChatSession newChatSession = new DefaultChatSession();
            newChatSession.setChatObject(chat);
            mChatSessionMap.put(roomJid, newChatSession);
        }
        if (chat != null) {
            try {
                // Any exception while sending the state is reported as SCS_INTERNAL_ERROR,
                // including the case where the chat-state manager was never obtained in the
                // constructor.
                mSmackChatStateMgr.setCurrentState(smackChatState, chat);
            } catch (Exception e) {
                Log.e("ScsCommander", "changeChatState " + "caught exception: " + e.getMessage(), e);
                return ScsResult.SCS_INTERNAL_ERROR;
            }
            return ScsResult.SCS_OK;
        }

        Log.e("ScsCommander", "changeChatState " + "found null smack chat object");
        return ScsResult.SCS_INTERNAL_ERROR;
    }

    /**
     * Sends through an existing session, or first creates a one-to-one Chat and session under
     * roomJid. The key is not reduced to a bare address, so replies are found by processIMMessages
     * only if their full or bare sender matches it.
     */
    public ScsResult sendMessage(String roomJid, String message)
    {
        Log.d("ScsCommander", "XmppChatManager SendMessage");
        AbstractChatSession chatSession = mChatSessionMap.get(roomJid);
        if (chatSession != null) {
            XMPPConnection mConnection = mScsAgent.getXMPPConnection();
            if (mConnection != null) {
                // The send backlog is read only for the debug log and does not affect whether the
                // message is sent.
                int backlog = mConnection.getSendPacketBacklog();
                Log.d("ScsCommander", "sendMessage" + " " + "backlog " + backlog);
            }
            return chatSession.sendMessage(message);
        } else if (mSmackChatManager == null) {
            Log.e("ScsCommander", "sendMessage " + "failed mSmackChatManager is null");
            return ScsResult.SCS_INTERNAL_ERROR;
        } else {
            // This path needs the Smack chat manager, which is why the null check comes first. Its
            // result is the session's own sendMessage result.
            Chat chat = mSmackChatManager.createChat(roomJid, this);
            AbstractChatSession newChatSession = new DefaultChatSession();
            newChatSession.setChatObject(chat);
            mChatSessionMap.put(roomJid, newChatSession);
            XMPPConnection mConnection = mScsAgent.getXMPPConnection();
            if (mConnection != null) {
                int backlog = mConnection.getSendPacketBacklog();
                Log.d("ScsCommander", "sendMessage" + " " + "backlog " + backlog);
            }
            return newChatSession.sendMessage(message);
        }
    }
    
    /*
     * startChatSession - Dial out to dest to start IM session 
     *   dest: the destination to dial out to 
     *   chatSession: the Chat Session Manager (must not be null)
     */
    public boolean startChatSession(String dest, AbstractChatSession chatSession) {
        Log.d("ScsCommander", "XmppChatManager startChatSession");
        if (mSmackChatManager == null) {
            Log.e("ScsCommander", "startChatSession " + "failed mSmackChatManager is null");
            return false;
        } else {
        	// The caller's session is stored under the bare address before the Chat exists. If
        	// chatCreated runs for this chat, it then finds the bare key and does not add a
        	// default session. Example: dest "alice@host/phone" is stored under "alice@host".
        	mChatSessionMap.put(StringUtils.parseBareAddress(dest), chatSession);
            Chat chat = mSmackChatManager.createChat(dest, this); // listener
            chatSession.setChatObject(chat);
            return true;
        }
    }

    /*
     * stopChatSession - Stop an IM session
     *   param fullDestAddr: the key of the session to remove
     */
    public void stopChatSession(String fullDestAddr) {
        Log.d("ScsCommander", "XmppChatManager stop chat session");
    	// Only the exact key is removed. A session started with startChatSession must be stopped
    	// with its bare address. The Smack Chat and its listeners are not touched.
    	mChatSessionMap.remove(fullDestAddr);
    }
    
    /**
     * Accepts every invitation: it stores a room session, announces the invitation and joins.
     */
    @Override
    public void invitationReceived(Connection conn, String room, String inviter, String reason, String password,
                    Message message)
    {
        Log.d("ScsCommander", "XmppChatManager MUC invitation received");
        String roomName = StringUtils.parseName(room);
        String inviterName = StringUtils.parseName(inviter);
        // The session is keyed by the full room address and records the inviter's JID as its
        // second constructor argument.
        MultiUserChat muc = new MultiUserChat(conn, room);
        AbstractChatSession newMUCChatSession = new MultiUserChatSession(mScsAgent, inviter, muc);
        
        // The session is stored before joinRoom, so the presence packets that arrive during the
        // join find it. If discovery cannot find the room, no join happens, but the session stays
        // in the map.
        mChatSessionMap.put(room, newMUCChatSession);
        mScsAgent.announceMUCPresenceMessage(room, room,
                        ScsCommander.getInstance().getApplicationContext().getResources()
			               .getString(R.string.muc_chat_invitation_message, inviterName),
			        roomName, roomName, message.getType().name(), true, inviter);
        // Passing the existing muc stops joinRoom from creating and storing a second session for
        // the same room.
        joinRoom(room, muc);
    }
    
    /**
     * Removes one occupant from the room session's participant list. Example: "room@conf/Alice"
     * looks up the session under "room@conf" and removes the first participant whose nickname
     * equals "alice", ignoring case.
     */
    private void deleteRoomParticipants(String from)
    {
        String roomName = StringUtils.parseBareAddress(from);
        String participantName = StringUtils.parseResource(from);

        Log.d("ScsCommander",  "XmppChatManager deletingParticipant " + participantName
	      + " from the room " + roomName);

        // -1 means "not found". It stays -1 when there is no session, no list or no matching
        // nickname; in that case only a log line is written and no deletion is announced.
        int position = -1;
        AbstractChatSession chatROOMSession = mChatSessionMap.get(roomName);
        List<ChatParticipant> tmpChatParicipantList = null;
        if (chatROOMSession != null) {
            tmpChatParicipantList = chatROOMSession.getChatParticipantList();
        }

        for (int i = 0; tmpChatParicipantList != null && i < tmpChatParicipantList.size(); i++) {
            if (tmpChatParicipantList.get(i).getNick().equalsIgnoreCase(participantName)) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            // The list returned by the session is changed in place and then set back, and the
            // removed participant is passed to the agent for its own announcement.
            ChatParticipant chatParticipant = tmpChatParicipantList.remove(position);
            chatROOMSession.setChatparticipantList(tmpChatParicipantList);

            mScsAgent.announceMUCParticipantDeleted(chatParticipant);

        } else {
            Log.d("ScsCommander", "deleteRoomparticipant :: we are in this condition because of some error. Logging it, this should not happen");
        }

        Log.d("ScsCommander",  "XmppChatManager chat participant " + participantName + " removed from room list");
    }

    /**
     * Handles a join seen by the status listener or our own join seen by the presence listener. It
     * refreshes the room's occupant list from the MultiUserChat, then announces the join. It does
     * nothing when the room has no session or the session holds no MultiUserChat.
     */
    private void addMultiUserChatRoomParticipants(String from)
    {
        String room = StringUtils.parseBareAddress(from);

        Log.d("ScsCommander", "XmppChatManager  new chat participant will be added now to room : " + room);
        List<ChatParticipant> participants = new ArrayList<ChatParticipant>();
        MultiUserChat muc = null;

        AbstractChatSession chatSession = mChatSessionMap.get(room);

        if (chatSession != null) {
            muc = chatSession.getMultiUserChatObject();
        }

        if (muc != null) {
            setUpdatedMUCChatParticipants(room);
            String participantName = StringUtils.parseResource(from);
            String annoucement = ScsCommander.getInstance().getApplicationContext().getResources()
			                         .getString(R.string.muc_joined_the_chat, participantName);
            // Our own join is recognised by the nickname used when joining, the local part of our
            // bare JID. It gets a different message plus a separate "logged-in user joined" notice
            // to the agent.
            if (participantName.equals(StringUtils.parseName(mScsAgent.getOurBareJid()))) {
                annoucement = ScsCommander.getInstance().getApplicationContext().getResources()
				                     .getString(R.string.muc_you_joined_chat);

                // Announce that the logged-in user joined this MUC room
                mScsAgent.announceMUCLoggedInParticipantJoinedTheRoom(room);
            }

            // The moderator value is read after setUpdatedMUCChatParticipants, which may have just
            // updated it from the occupant roles.
            String moderatorNick = chatSession.getChatModerator();
            mScsAgent.announceMUCPresenceMessage(room,
                            StringUtils.parseBareAddress(from),
                            annoucement,
                            StringUtils.parseName(from),
                            StringUtils.parseName(from),
                            Presence.Type.available.name(),
                            true, moderatorNick);
        }
    }

    /**
     * Rebuilds the session's participant list from scratch using the MultiUserChat's current
     * occupants, and records moderators on the way.
     */
    private void setUpdatedMUCChatParticipants(String room)
    {
        String occupantAffiliation = "";
        String occupantRole = "";
        String occupantNick = "";
        String occupantJid = "";
        MultiUserChat muc = null;
        List<ChatParticipant> participants = new ArrayList<ChatParticipant>();

        AbstractChatSession chatSession = mChatSessionMap.get(room);
        if (chatSession != null) {
            muc = chatSession.getMultiUserChatObject();
        }
        if (muc != null) {
            // If the room reports no occupants, setChatparticipantList is never called and the
            // session keeps its previous list.
            Iterator<String> it = muc.getOccupants();

            while (it.hasNext()) {
                String occupant = it.next();
                Log.d("ScsCommander", "XmppChatManager  occupant : " + occupant);
                Occupant o = muc.getOccupant(occupant);
                if (o != null) {
                    occupantAffiliation = o.getAffiliation();
                    occupantRole = o.getRole();
                    occupantJid = o.getJid();
                    occupantNick = o.getNick();

                    // Every occupant with the moderator role updates the session, so with several
                    // moderators the last one iterated is kept.
                    if (occupantRole.equals("moderator")) {
                        if (chatSession != null) {
                            chatSession.updateChatModeratorJID(occupantJid);
                        }
                    }

                    Log.d("ScsCommander", "XmppChatManager  occupantAffiliation  : " + occupantAffiliation);
                    Log.d("ScsCommander", "XmppChatManager  occupantRole  : " + occupantRole);
                    Log.d("ScsCommander", "XmppChatManager  occupantJid  : " + occupantJid);
                    Log.d("ScsCommander", "XmppChatManager  occupantNick  : " + occupantNick);

                    ChatParticipant chatParticipant = new ChatParticipant(occupantAffiliation,
                                    occupantRole, occupantJid, occupantNick);

                    participants.add(chatParticipant);

                    Log.d("ScsCommander", "XmppChatManager new participant to " + room
                            + " successfully added participantList size =  : "
                            + participants.size());

                    if (chatSession != null) {
                        // The same list object is set on every pass. After the loop, the session
                        // holds every occupant whose Occupant record was found.
                        chatSession.setChatparticipantList(participants);
                        Log.d("ScsCommander", "XmppChatManager new participant to " + room
                                        + " successfully added to the map mChatParticipants size =  : "
                                        + chatSession.getChatParticipantList().size());
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no session under roomName or the session has no MultiUserChat.
     */
    protected MultiUserChat getOnGoingMUCObject(String roomName)
    {
        MultiUserChat occupantMUCObj = null;

        AbstractChatSession chatSession = mChatSessionMap.get(roomName);
        if (chatSession != null) {
            occupantMUCObj = chatSession.getMultiUserChatObject();
        }

        return occupantMUCObj;
    }

    /**
     * Refreshes the list from the live room before returning it. Returns null when no session
     * exists for roomName.
     */
    protected List<ChatParticipant> getChatParticipants(String roomName)
    {

        List<ChatParticipant> tempChatParticipant = null;

        AbstractChatSession chatSession = mChatSessionMap.get(roomName);
        if (chatSession != null) {
            setUpdatedMUCChatParticipants(roomName);
            tempChatParticipant = chatSession.getChatParticipantList();
        }

        return tempChatParticipant;
    }

    /**
     * Handles our own departure, kick or room destruction. from is our occupant address in the
     * room. The announcement text may be null when the presence listener matched none of its
     * cases.
     */
    private void loggedInUserNotInConversation(String from, String annoucement)
    {
        String room = StringUtils.parseBareAddress(from);

        Log.d("ScsCommander", "Logged in user no longer in room ");

        AbstractChatSession chatSession = mChatSessionMap.get(room);
        String moderatorNick = "";

        if (chatSession != null) {
            moderatorNick = chatSession.getChatModerator();
        }

        // The unavailable presence is announced with the room's local part in both name slots, and
        // with the moderator recorded before our departure.
        mScsAgent.announceMUCPresenceMessage(from,
                        StringUtils.parseBareAddress(from),
                        annoucement,
                        StringUtils.parseName(from),
                        StringUtils.parseName(from),
                        Presence.Type.unavailable.name(),
                        false, moderatorNick);
        // Order matters here. The two remove helpers find the MultiUserChat through the session
        // map, so stopChatSession must come last. If it ran first, the room listeners would stay
        // attached.
        mScsAgent.announceMUCLoggedInParticipantLeftTheRoom(room);
        removeMessageAndPresenceListener(room);
        removeParticipantStatusListener(room);
        stopChatSession(room);
    }

    /**
     * Detaches the message and presence listeners recorded for this room. If the session is
     * already gone or has no MultiUserChat, nothing is removed and the map entries remain.
     */
    private void removeMessageAndPresenceListener(String roomName)
    {
        AbstractChatSession chatSession = mChatSessionMap.get(roomName);
        MultiUserChat muc = null;
        if (chatSession != null) {
            muc = chatSession.getMultiUserChatObject();
        }

        // After removal, the MultiUserChat no longer delivers groupchat messages or presence to
        // this object for this room.
        if (muc != null) {
            MUCPresencePacketListener mucPresenceListener = mRoomToPresencePacketListenerMapping.get(roomName);
            MUCMessagePacketListener mucMessageListener = mRoomToMessagePacketListenerMapping.get(roomName);

            muc.removeParticipantListener(mucPresenceListener);
            muc.removeMessageListener(mucMessageListener);

            mRoomToMessagePacketListenerMapping.remove(roomName);
            mRoomToPresencePacketListenerMapping.remove(roomName);
        }
    }

    /**
     * Detaches the participant status listener in the same way. It also depends on the room
     * session still being in the map.
     */
    private void removeParticipantStatusListener(String roomName)
    {
        AbstractChatSession chatSession = mChatSessionMap.get(roomName);
        MultiUserChat muc = null;
        if (chatSession != null) {
            muc = chatSession.getMultiUserChatObject();
        }

        if (muc != null) {
            MUCParticipantStatusListener mucParticipantStatusListener = mRoomToParticipantStatusMapping.get(roomName);
            muc.removeParticipantStatusListener(mucParticipantStatusListener);

            mRoomToParticipantStatusMapping.remove(roomName);
        }
    }

    /**
     * Handles join, leave and kick events for occupants, and leaves our own unavailable presence
     * to MUCPresencePacketListener.
     */
    class MUCParticipantStatusListener extends DefaultParticipantStatusListener
    {
        /**
         * The Smack default handler runs first, then the occupant list is refreshed and the join
         * announced.
         */
        @Override
        public void joined(String from)
        {
            super.joined(from);
            addMultiUserChatRoomParticipants(from);
        }

        /**
         * Another occupant's leave is announced and removed from the list. When the nickname is
         * our own, only a log line is written, because the presence listener's unavailable branch
         * already handles our leave.
         */
        @Override
        public void left(String from)
        {
            super.left(from);
            Log.d("ScsCommander", "XmppChatManager ParticipantStatusLister's Left called " + from);
            String annoucement = new String();
            String participantName = StringUtils.parseResource(from);
            String room = StringUtils.parseBareAddress(from);

            AbstractChatSession chatSession = mChatSessionMap.get(room);
            String moderatorNick = "";

            if (chatSession != null) {
                moderatorNick = chatSession.getChatModerator();
            }

            // Our own nickname is the local part of our bare JID, the same one used in join() and
            // create().
            if (!participantName.equals(StringUtils.parseName(mScsAgent.getOurBareJid()))) {
                annoucement = ScsCommander.getInstance().getApplicationContext()
				                   .getResources().getString(R.string.muc_has_left_the_chat, participantName);
                mScsAgent.announceMUCPresenceMessage(from,
                                StringUtils.parseBareAddress(from),
                                annoucement,
                                StringUtils.parseName(from),
                                StringUtils.parseName(from),
                                Presence.Type.unavailable.name(),
                                true, moderatorNick);

                Log.d("ScsCommander", "XmppChatManager deleting " + from);
                deleteRoomParticipants(from);
            } else {
                Log.d("ScsCommander", "XmppChatManager Logged in user left the chat voluntarily");
            }
        }

        /**
         * Unlike left(), a kick is announced and removed from the list even when the kicked
         * nickname is ours. In that case the presence listener also reports it through code 307.
         */
        @Override
        public void kicked(String from, String actor, String reason)
        {
            super.kicked(from, actor, reason);
            String annoucement = new String();

            Log.d("ScsCommander", "****************** XmppChatManager ParticipantStatusLister's Kicked " + " called "
	          + from + " Actor is" + actor + "reason " + reason);

            annoucement = ScsCommander.getInstance().getApplicationContext()
			                  .getResources().getString(R.string.muc_moderator_removed_txt, StringUtils.parseResource(from));
            String room = StringUtils.parseBareAddress(from);

            AbstractChatSession chatSession = mChatSessionMap.get(room);
            String moderatorNick = "";

            if (chatSession != null) {
                moderatorNick = chatSession.getChatModerator();
            }

            // The kicked occupant's nickname goes into the message text, and the room's local part
            // fills both name slots of the announcement.
            mScsAgent.announceMUCPresenceMessage(from,
                            StringUtils.parseBareAddress(from),
                            annoucement,
                            StringUtils.parseName(from),
                            StringUtils.parseName(from),
                            Presence.Type.unavailable.name(),
                            true, moderatorNick);
            Log.d("ScsCommander", "XmppChatManager deleting " + from + " because " + annoucement);
            deleteRoomParticipants(from);
        }
    }

    /**
     * Watches presence in one room to detect our own arrival and departure. The substring
     * "conference" in the sender address is the only test used to recognise room presence.
     */
    class MUCPresencePacketListener implements PacketListener
    {
        public void processPacket(Packet packet)
        {
            Log.d("ScsCommander", "XmppChatManager processPacket called");
            String fromName = "";
            String toName = "";

            if (packet instanceof Presence) {
                Presence p = (Presence) packet;
                // This is the MUC user extension. Its item carries the real JID of the occupant,
                // and its status carries the room's status code.
                MUCUser mucUser = (MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user");
                MUCUser.Item item;
                Log.d("ScsCommander", "XmppChatManager Presence packet received.");
                Log.d("ScsCommander", "XmppChatManager processPacket ****  presence" + " packet of type " + p.getType().name()
		      + " from " + p.getFrom());
                switch (p.getType()) {
                case available:
                    // only our own presence in a conference room is handled here; others are reported by MUCParticipantStatusListener
                    if (p.getFrom().contains("conference")) {
                        Log.d("ScsCommander", "MUCPresencePacketListener available GENERAL presence Xmppchatmanager MUCPresencePacketListener from "
			      + p.getFrom());
                        String participantName = StringUtils.parseResource(p.getFrom());
                        String roomName = StringUtils.parseName(p.getTo());
                        // The presence counts as our own when the occupant nickname equals the
                        // local part of our To address, for example "room@conf/bob" sent to
                        // "bob@host/res".
                        if (participantName.equals(roomName)) {
                            if (mucUser != null) {
                                item = mucUser.getItem();

                                // Check if this presence packet is for the our new resource
                                if (item != null && item.getJid() != null &&
                                        !item.getJid().equals(mScsAgent.getOurFullJid())) {
                                    Log.d("ScsCommander", "MUCPresencePacketListener available presence from old resource from" +
                                            item.getJid() + "to - our current jid - " + mScsAgent.getOurFullJid());
                                    return;
                                }
                            }
                            Log.d("ScsCommander", "MUCPresencePacketListener available presence Xmppchatmanager MUCPresencePacketListener from "
				   + p.getFrom());
                            // Our own arrival refreshes the occupant list and triggers the "you
                            // joined" announcement with its agent notice.
                            addMultiUserChatRoomParticipants(p.getFrom());
                        } else {
                            Log.d("ScsCommander", "MUCPresencePacketListener processPacket " + "presence packet of type " + p.getType().name()
			          + " from " + p.getFrom());
                        }
                    }
                    break;
                case unavailable:
                    // only our own presence in a conference room is handled here; others are reported by MUCParticipantStatusListener
                    if (p.getFrom().contains("conference")) {
                        fromName = StringUtils.parseResource(p.getFrom());
                        toName = StringUtils.parseName(p.getTo());
                        // Same test for our own nickname as in the available branch. Another
                        // occupant's departure is left to the status listener.
                        if (fromName.equals(toName)) {
                            Log.d("ScsCommander", "MUCPresencePacketListener unavailable presence Xmppchatmanager MUCPresencePacketListener from "
                                                  + p.getFrom());
                            if (mucUser != null) {
                                item = mucUser.getItem();

                                // Check if this presence packet is for the old resource
                                if (item != null && item.getJid() != null &&
                                        !item.getJid().equals(mScsAgent.getOurFullJid())) {
                                    Log.d("ScsCommander", "MUCPresencePacketListener UNAVAILABLE presence from old resource " +
                                            item.getJid() + "to - our current jid - " + mScsAgent.getOurFullJid());
                                    return;
                                }

                                String code = null;
                                String mucUserToXML = null;
                                String annoucement = null;
								MUCUser.Status mStatus = mucUser.getStatus();
								if (mStatus != null)
									code = mStatus.getCode();

                                // Status code 307 is the XEP-0045 code for an occupant removed by
                                // a moderator.
                                if (code != null && (code.equals("307"))) {
                                    Log.d("ScsCommander", "XmppChatManager Presence packet received for unavailable, " + "User was kicked off by moderator");
                                    annoucement = ScsCommander.getInstance().getApplicationContext()
					                  .getResources().getString(R.string.muc_moderator_removed_you_from_chat);

                                } else if (p.getPacketID() != null) {
                                    // Without a kick code, a presence that carries a packet id is
                                    // treated as our own voluntary leave.
                                    Log.d("ScsCommander", "XmppChatManager User left the room " + "presence id is " + p.getPacketID());
                                    annoucement = ScsCommander.getInstance().getApplicationContext().getResources()
                                                          .getString(R.string.muc_you_left_chat);
                                    Log.d("ScsCommander", "XmppChatManager user left the chat voluntarily");

                                } else {
                                    // With neither a kick code nor a packet id, the extension XML
                                    // is searched for "destroy". If it is found, the room was
                                    // deleted. If it is not found, the announcement stays null.
                                    Log.d("ScsCommander", "XmppChatManager Room got destroyed");
                                    mucUserToXML = mucUser.toXML();
                                    if (mucUserToXML != null) {
                                        if (mucUserToXML.contains("destroy")) {
                                            annoucement = ScsCommander.getInstance().getApplicationContext()
                                                    .getResources().getString(R.string.moderator_deleted_chat);
                                            Log.d("ScsCommander", "XmppChatManager Presence packet received for unavailable, " + "ROOM Was deleted by moderator");
                                        }
                                    }
                                }

                                // In all three cases the session and its room listeners are torn
                                // down. When mucUser is null, the else branch below only logs, and
                                // nothing is torn down.
                                loggedInUserNotInConversation(p.getFrom(), annoucement);
                                Log.d("ScsCommander", "MUCPresencePacketListener Presence packet received for unavailable, user left the room.");
                            } else
                                Log.d("ScsCommander", "XmppChatManager MUCPresencePacketListener Presence packet received for unavailable, but MucUser was Null");
                        } else {
                            Log.d("ScsCommander", "XmppChatManager MUCPresencePacketListener Presence packet" + " received for unavailable, "
			          + "other participant left the room.");
                        }
                    }
                    break;
                default:
                    Log.d("ScsCommander", "XmppChatManager " + "Default presece received");
                }
            }
        }
    }

    /**
     * Passes only groupchat messages on to processMUCMessage. Any other message type delivered by
     * the room is ignored.
     */
    class MUCMessagePacketListener implements PacketListener
    {
        @Override
        public void processPacket(Packet packet)
        {
            if (packet instanceof Message) {
                Message msg = (Message) packet;
                Log.d("ScsCommander", "XmppChatManager MUCMessagePacketListener processPacket called for Message for " + msg.getType());

                switch (msg.getType()) {
                case groupchat:
                    processMUCMessage(msg);
                    break;
                default:
                }
            }
        }
    }


    /**
     * The session used for one-to-one chats. It turns incoming messages and chat states into agent
     * announcements.
     */
    class DefaultChatSession extends AbstractChatSession {

        /**
         * The sender and body are read from origMessage, not from the parameters. The roster
         * display name is looked up by bare address, for example "alice@host" for
         * "alice@host/phone".
         */
        @Override
        public void onIncomingMessage(String fullDestinationAddress, String body, Message origMessage)
        {
            Log.d("ScsCommander", "XmppChatManager, " + this.getClass().getSimpleName() + " onIncomingMessage called");
            String bareName = StringUtils.parseBareAddress(origMessage.getFrom());
            // A delayed or offline message carries its original send time in delay information,
            // and this date is what the agent receives.
            Date sentDate = getSentDateReceivedFromDelayInformation(origMessage);
            mScsAgent.announceImMessage(origMessage.getFrom(),
                            bareName,
                            origMessage.getBody(),
                            mScsAgent.getRosterDisplayNameFromJid(bareName),
                            origMessage.getType().name(), sentDate);
        }

        /**
         * The full address of the peer is passed on unchanged, so the agent can tell apart states
         * coming from different resources.
         */
        @Override
        public void onChatState(String fullDestinationAddress, ChatState chatState)
        {
            Log.d("ScsCommander", "XmppChatManager, " + this.getClass().getSimpleName() + " onIncomingMessage called");
            mScsAgent.announceChatState(fullDestinationAddress, chatState);
        }

    } // DefaultChatSession

}
