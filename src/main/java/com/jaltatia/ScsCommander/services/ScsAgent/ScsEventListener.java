package com.jaltatia.ScsCommander.services.ScsAgent;

/**
 * Supplies chat sessions to the agent when asked.
 */
public interface ScsEventListener 
{
	// callback that creates a chat session for the given XMPP id
	public AbstractChatSession onNewChatSession(String xmppId);
}
