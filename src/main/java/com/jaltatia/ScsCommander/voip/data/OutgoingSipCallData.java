/*
 * Call record for a call placed from our end. It starts in TRYING instead of the base default
 * RINGING, and isIncoming always returns false, so isOutgoing returns true.
 */
package com.jaltatia.ScsCommander.voip.data;

import com.jaltatia.ScsCommander.logging.ScsLog;

public class OutgoingSipCallData extends SipCallData
{
	private static ScsLog Log = new ScsLog(OutgoingSipCallData.class);

	public OutgoingSipCallData(String ourEndSipUri, String sipCallhandle, String farEndSipUri,  String farEndDisplayName, boolean isConferenceCall)
	{
		super(ourEndSipUri, sipCallhandle, farEndSipUri, farEndDisplayName, isConferenceCall);

		setCallState(CallState.TRYING);
	}

	public boolean isIncoming() { return false; }
}
