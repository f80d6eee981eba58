package com.jaltatia.ScsCommander.ui.notifications.statetrackers;

import com.jaltatia.ScsCommander.ui.ScsVoipState;

/**
 * State trackers will notify their parent when the VoIP status changes.
 * 
 */
public interface VoipStateTrackerListener {
	/**
	 * Notified whenever the status of VoIP changes.
	 * 
	 * @param oldState The VoIP status prior to the change.
	 * @param newState The VoIP status after the change.
	 */
	void OnVoipStateChange(ScsVoipState oldState, ScsVoipState newState);
}
