/*
 * Maps an XMPP presence state to the drawable for its status icon.
 */
package com.jaltatia.ScsCommander.ui.custom;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;

public class PresenceIconSelector {
	
	/*
	 * Converts a presence state to the matching drawable resource ID.
	 */
	public static int getDrawableFromPresenceState(XmppPresence presenceState) {
		
		int presenceIcon;
		
		// A null state gives the unknown icon. CHAT shares the available icon, EXTENDED_AWAY
		// shares the away icon, and OFFLINE and any state not listed get the offline icon.
		if (presenceState==null) {
			presenceIcon = R.drawable.presence_unknown;
		} else if (presenceState==XmppPresence.OFFLINE) {
			presenceIcon = R.drawable.presence_offline;		
		} else if (presenceState==XmppPresence.AVAILABLE || presenceState==XmppPresence.CHAT) {
			presenceIcon = R.drawable.presence_available;
		} else if (presenceState==XmppPresence.AWAY || presenceState==XmppPresence.EXTENDED_AWAY) {
			presenceIcon = R.drawable.presence_away;
		} else if (presenceState==XmppPresence.DO_NOT_DISTURB) {
			presenceIcon = R.drawable.presence_dnd;
		} else {
			presenceIcon = R.drawable.presence_offline;
		}
		
		return presenceIcon;
	}	
}
