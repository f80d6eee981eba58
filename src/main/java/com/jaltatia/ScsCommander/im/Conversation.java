package com.jaltatia.ScsCommander.im;

import android.content.Intent;

/**
 * The interface allows different child classes to have
 * their own implementation for Chat list management.
 */
public interface Conversation
{
  /**
   * Returns chat state - is it active or did it end
   * @return true if chat is active, false if it is completed
   */
  public boolean isConversationActive();
  
  /**
   * Returns title String for the associated UI List element
   * @return String
   */
  public String getTitle();
  
  /**
   * Returns Intent to start upon click on associated UI List element
   * @return Intent
   */
  public Intent getLaunchIntent();
  
  /**
   * If this conversation is chatgroup like, return its chat room moderator JID here.
   * @return String Chat moderator JID, if avaialble
   */
  public String getChatModeratorJID();
}
