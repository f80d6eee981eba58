/*
 * Call record for a call that arrives from the far end. It starts in RINGING, and isIncoming
 * always returns true, so isOutgoing on it returns false.
 */
package com.jaltatia.ScsCommander.voip.data;

import com.jaltatia.ScsCommander.logging.ScsLog;

public class IncomingSipCallData extends SipCallData
{
	private static ScsLog Log = new ScsLog(IncomingSipCallData.class);

	public IncomingSipCallData(String ourEndSipUri, String sipCallhandle, String farEndSipUri,  String farEndDisplayName, boolean isConferenceCall)
	{
		super(ourEndSipUri, sipCallhandle, farEndSipUri, farEndDisplayName, isConferenceCall);

		setCallState(CallState.RINGING);
	}

	public boolean isIncoming() { return true; }
}
