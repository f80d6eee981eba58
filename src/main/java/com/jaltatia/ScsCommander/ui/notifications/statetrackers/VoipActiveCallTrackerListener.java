package com.jaltatia.ScsCommander.ui.notifications.statetrackers;

import com.jaltatia.ScsCommander.voip.data.SipCallData;

/**
 * State trackers will notify their parent when the active VoIP call changes.
 * 
 */
public interface VoipActiveCallTrackerListener {
	/**
	 * Notified whenever the active VoIP call changes.
	 * 
	 * @param oldVoipCall The active SipCallData prior to the change.
	 * @param newVoipCall The active SipCallData after the change.
	 */
	void OnVoipActiveCallChange(SipCallData oldVoipCall, SipCallData newVoipCall);
}
