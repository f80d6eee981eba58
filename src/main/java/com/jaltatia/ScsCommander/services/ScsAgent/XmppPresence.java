/*
 * Maps the app's presence states to Smack presence modes, each with a default localized status
 * string id and a priority, and converts received Smack presences back into these states.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import com.jaltatia.ScsCommander.R;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;

public enum XmppPresence {
    CHAT(R.string.default_available_status_message, Presence.Mode.chat, 1), 
    AVAILABLE(R.string.default_available_status_message, Presence.Mode.available, 1), 
    AWAY(R.string.default_away_status_message, Presence.Mode.away, 0), 
    EXTENDED_AWAY(R.string.default_extended_away_status_message, Presence.Mode.xa, 0), 
    DO_NOT_DISTURB(R.string.default_dnd_status_message, Presence.Mode.dnd, 0),
    /**
     * OFFLINE has no Smack mode, so getSmackMode returns null for it; only CHAT and AVAILABLE
     * carry priority 1, the rest 0.
     */
    OFFLINE(R.string.default_offline_status_message, null, 0);
    private int mStringResourceId;
    private Presence.Mode mSmackMode;
    private int mPriority;
    

    XmppPresence(int stringId, Presence.Mode mode, int priority) {
        mStringResourceId = stringId;
        mSmackMode = mode;
        mPriority = priority;
    }
    
    public int getLocalizedStringId() {
        return mStringResourceId;
    }
    
    /**
     * An unavailable presence gives OFFLINE whatever its mode. For an available one a null mode
     * counts as AVAILABLE, as XMPP treats a missing show element as plain availability, and the
     * other modes map one to one, e.g. dnd gives DO_NOT_DISTURB.
     */
    public static XmppPresence fromSmackPresence(Presence presence) {
        // presence.isAvailable() checks the presence type,
        // not to be confused with 'available' mode.
        XmppPresence newFriendPresence = OFFLINE;
        if (presence.isAvailable()) {
            if ((presence.getMode() == null) || (presence.getMode() == Mode.available)) {
                newFriendPresence = AVAILABLE;
            } else if (presence.getMode() == Mode.away) {
                newFriendPresence = AWAY;
            } else if (presence.getMode() == Mode.chat) {
                newFriendPresence = CHAT;
            } else if (presence.getMode() == Mode.dnd) {
                newFriendPresence = DO_NOT_DISTURB;
            } else if (presence.getMode() == Mode.xa) {
                newFriendPresence = EXTENDED_AWAY;
            }
        }
        return newFriendPresence;
    }
    
    public Presence.Mode getSmackMode() {
        return mSmackMode;
    }
    
    public int getPriority() {
        return mPriority;
    }
}
