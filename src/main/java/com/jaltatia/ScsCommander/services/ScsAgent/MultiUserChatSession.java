/*
 * Binds a chat session to one Smack MultiUserChat room. Incoming room messages and chat-state
 * changes are forwarded to the owning ScsAgentService's announce methods, and outgoing text goes
 * through the room object. The moderator JID is stored here, can be replaced through
 * updateChatModeratorJID, and accompanies every announced message. The participant list starts
 * empty and can be swapped wholesale.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import com.jaltatia.ScsCommander.im.ChatParticipant;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MultiUserChatSession extends AbstractChatSession {
	
	private ScsAgentService mScsAgent;
	private MultiUserChat mMultiUserChat;
	private String mChatModerator;
	private List<ChatParticipant> mChatParticipantList;
	
	public MultiUserChatSession(ScsAgentService parentService, String chatModerator, MultiUserChat multiUserChat) {
		this.mScsAgent = parentService;
		this.mChatModerator = chatModerator;
		this.mMultiUserChat = multiUserChat;
		mChatParticipantList = new ArrayList<ChatParticipant>();

	}

	@Override
	public void onIncomingMessage(String from, String body, Message message) {
        String nodeName = StringUtils.parseBareAddress(from);
        String domainName = StringUtils.parseServer(from);
        String roomName = StringUtils.parseName(from);      
        String fullJid = StringUtils.parseResource(from)+domainName.replace("conference.", "@");
        
        // we need to pass the delay info - in case this is a history message that arrived in the room
        Date timeStamp = getSentDateReceivedFromDelayInformation(message);
        
       	mScsAgent.announceMucMessage(from, nodeName, body, mScsAgent.getRosterDisplayNameFromJid(fullJid), roomName, message.getType().name(), true, mChatModerator, timeStamp);

	}

	@Override
	public void onChatState(String from, ChatState chatState) {
		
		mScsAgent.announceChatState(from, chatState);
	}

	@Override
	public ScsResult sendMessage(String message) {
		// A failed send is reported through the returned result rather than rethrown, so callers
		// must check for SCS_SEND_MESSAGE_FAILED.
		ScsResult sendChatMsgResult = ScsResult.SCS_OK;
		try
		{
			mMultiUserChat.sendMessage(message);				
		} 
		catch(Exception e)
		{
			e.printStackTrace();
			sendChatMsgResult = ScsResult.SCS_SEND_MESSAGE_FAILED;			
		}
		
		return sendChatMsgResult;
	}
	
	@Override
	public List<ChatParticipant> getChatParticipantList() {
		return mChatParticipantList;
	}

	@Override
	public void setChatparticipantList(List<ChatParticipant> mChatParticipantList) {
		// The caller's list object is stored as given, so later changes to it show through
		// getChatParticipantList.
		this.mChatParticipantList = mChatParticipantList;
	} 
	
	@Override
	public MultiUserChat getMultiUserChatObject() {
		return mMultiUserChat;
	}
	
	@Override
	public void updateChatModeratorJID(String newModeratorJID) {
		this.mChatModerator = newModeratorJID;
	}
	
	@Override
	public String getChatModerator() {
		return mChatModerator;
	}	
}
