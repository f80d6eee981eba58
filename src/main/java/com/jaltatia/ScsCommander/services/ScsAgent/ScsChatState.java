/*
 * Maps between the chat-state labels of XMPP messages, the app's own ScsChatState values and
 * Smack's ChatState: fromXmppChatStateLabel turns a label into a constant, and asSmackChatState
 * gives the Smack value for a constant.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import org.jivesoftware.smackx.ChatState;

public enum ScsChatState
{
    ACTIVE("active", ChatState.active),
    GONE("gone", ChatState.gone),
    COMPOSING("composing", ChatState.composing),
    PAUSED("paused", ChatState.paused),
    
    // shares the "paused" label; it comes after PAUSED, so when converting from XMPP
    // the label is matched to PAUSED.
    INACTIVE("paused", ChatState.inactive);
    
	private String mXmppChatStateLabel;
	private ChatState mEquivalentSmackChatState;

    private ScsChatState(String xmppChatState, ChatState equivaletSmackChatState)
    {
    	mXmppChatStateLabel = xmppChatState;
    	mEquivalentSmackChatState = equivaletSmackChatState;
    }

	private String getXmppChatStateLabel() 
	{
		return mXmppChatStateLabel;
	}
	
	/**
	 * Exact, case-sensitive scan in declaration order: "paused" yields PAUSED, while "inactive" or
	 * a null label matches nothing and throws. INACTIVE keeps ChatState.inactive, so only this
	 * label lookup cannot produce it.
	 */
	public static ScsChatState fromXmppChatStateLabel(String xmppChatStateLabel) throws Exception 
	{
        for (ScsChatState scsChatState : values()) {
            if (scsChatState.getXmppChatStateLabel().equals(xmppChatStateLabel) )
            {
                return scsChatState;
            }
        }
        throw new Exception("No ScsChatState corresponding to XMPP chat state label "  + xmppChatStateLabel);
    }
	
	public ChatState asSmackChatState()
	{
		return mEquivalentSmackChatState;
	}

}
