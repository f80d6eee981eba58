/*
 * Wraps one Smack Chat for a single conversation. A subclass stores the Chat through setChatObject
 * before sendMessage is used, and it handles incoming messages and chat states in the two abstract
 * callbacks. The multi-user hooks return empty or null defaults at this level.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import com.jaltatia.ScsCommander.im.ChatParticipant;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;

public abstract class AbstractChatSession {
    private static ScsLog Log = new ScsLog(AbstractChatSession.class);
    private Chat mChat;    
    
    public ScsResult sendMessage(String aMessage) {
        
        ScsResult aResult = ScsResult.SCS_OK;
        
        // Any exception counts as a send failure. A null mChat, meaning setChatObject was never
        // called, also ends here and yields SCS_SEND_MESSAGE_FAILED.
        try {
            // Send the message to the server
            mChat.sendMessage(aMessage);
        } catch (Exception e) {
            e.printStackTrace();
            aResult = ScsResult.SCS_SEND_MESSAGE_FAILED;
        }

        return aResult;
    }

    public abstract void onIncomingMessage(String from, String contactName, Message message);
    public abstract void onChatState(String from, ChatState chatState);

    /**
     * Save this session's Chat object
     *
     * @param chat
     *            The Chat object to save.
     */
    protected void setChatObject(Chat chat) {
        mChat = chat;

    }

    public Chat getChatObject() {
        return mChat;
    }
    
    public MultiUserChat getMultiUserChatObject() {
        return null;
    }

    public List<ChatParticipant> getChatParticipantList() {
        // A new empty list is built on each call, so anything a caller adds to it is not kept.
        return new ArrayList<ChatParticipant>();
    }

    public void setChatparticipantList(List<ChatParticipant> list) {
        // do nothing at this level.
    }

    public void updateChatModeratorJID(String JID) {
        // do nothing at this level
    }

    public String getChatModerator() {
        return "";
    }

    protected Date getSentDateReceivedFromDelayInformation(Message msg){
        Date delayTime = null;
        // The "urn:xmpp:delay" extension carries the original send time of a delayed message. When
        // the message has no such extension, the method returns null.
        DelayInformation delay = (DelayInformation)msg.getExtension("urn:xmpp:delay");
        if (delay != null){
            delayTime = delay.getStamp();
            Log.d(" getSentDateReceivedFromDelayInformation( ) delay time " + delayTime);
        }else
            delayTime = null;

        return delayTime;
    }

    
}
