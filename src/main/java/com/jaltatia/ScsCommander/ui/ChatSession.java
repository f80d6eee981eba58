package com.jaltatia.ScsCommander.ui;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.AbstractChatSession;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;

/**
 * Chat session that replies to every incoming message with an echo of it.
 */
public class ChatSession extends AbstractChatSession
{
    private static ScsLog Log = new ScsLog(ChatSession.class);

    /**
     * Each incoming text is sent straight back, prefixed with "Echo is ".
     */
    public void onIncomingMessage (String fromJid, String message, Message msg)
    {
        Log.d("ScsCommander", "onIncomingMessage (from:" + fromJid + ") - message is:'" + message + "'");
        
        /*
         * Simple echo server
         */
  
        sendMessage("Echo is " + message);
    }

    /**
     * Chat state change received from other side.
     * 
     * @param fromJid Who's chat state changed
     * @param state New chat state
     */
    public void onChatState (String fromJid, ChatState state)
    {
        // NOP
    }
}
