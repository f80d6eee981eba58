/*
 * Holds the metadata for a multi-user chat room on top of the jid, bare jid and display name kept
 * by ImConversation. The room name serves as the title. The launch intent packs the bare jid,
 * display name, room name, moderator and active flag as extras for the multi-user chat screen. The
 * moderator and active flag can change after construction, so each new intent carries their latest
 * values.
 */
package com.jaltatia.ScsCommander.im;

import android.content.Intent;

/**
 * Class that represents metadata for a multi user IM conversation.
 *
 */
public class MultiUserImConversation extends ImConversation
{
	private String mRoomName;
	private String mChatModeratorJID;
	// flag specifying if the chat is still active
	private boolean mIsActiveConversation;

	/**
	 * CTOR
	 */
	public MultiUserImConversation(String jid, String bareJid, String displayName,  String roomName, boolean isActiveConversation, String chatModeratorJID){
		super(jid, bareJid, displayName);
		mRoomName = roomName;
		mIsActiveConversation = isActiveConversation;
		mChatModeratorJID = chatModeratorJID;
	}

	@Override
	public String getTitle()
	{
		// Returns the room name, not the far-end display name; the intent's room_name extra comes
		// from here.
		return mRoomName;
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.ScsCommander.im.ImConversation#getLaunchIntent()
	 */
	@Override
	public Intent getLaunchIntent()
	{
		Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_MULTI_USER_CHAT_SCREEN");
		intent.putExtra("bare_jid", getFarEndBareJid());
		intent.putExtra("display_name", getFarEndDisplayName());
		intent.putExtra("room_name", getTitle());
		intent.putExtra("chat_moderator", getChatModeratorJID());
		intent.putExtra("descriptor_required", isConversationActive());
		return intent;
	}

	@Override
	public String getChatModeratorJID(){
		return mChatModeratorJID;
	}

	@Override
	public boolean isConversationActive(){
		return mIsActiveConversation;
	}
	public void updateIsConversationActive(boolean isActiveConversation){
		mIsActiveConversation = isActiveConversation;
	}
	public void updateChatModerator(String chatModeratorJID){
		mChatModeratorJID = chatModeratorJID;
		
	}

}
