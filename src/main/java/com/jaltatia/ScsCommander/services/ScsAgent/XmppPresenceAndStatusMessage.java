/*
 * Mutable holder pairing a presence state with its status message and the full JID it belongs to.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

public class XmppPresenceAndStatusMessage {
    private XmppPresence mPresence;
    private String mStatusMessage;
    private String mFullJid;
    
    public XmppPresenceAndStatusMessage(XmppPresence presence, String statusMessage, String fullJid) {
        mPresence = presence;
        mStatusMessage = statusMessage;
        mFullJid = fullJid;
    }
        
    /**
     * Defaults to OFFLINE with an empty message; the full JID is left null.
     */
    public XmppPresenceAndStatusMessage() {
        mPresence = XmppPresence.OFFLINE;
        mStatusMessage = "";
    }
    
    public XmppPresence getPresence() {
        return mPresence;
    }
    
    public void setPresence(XmppPresence presence) {
        mPresence = presence;
    }
    
    public String getStatusMessage() {
        return mStatusMessage;
    }
    
    public void setStatusMessage(String statusMessage) {
        mStatusMessage = statusMessage;
    }

    public String getFullJid() {
        return mFullJid;
    }

    public void setFullJid(String fullJid) {
        mFullJid = fullJid;
    }
}
