package com.calmelio.beehd.defs;

public enum RvV2oipCallRejectReasonType
{
	// No reject reason
	RvV2oipCallRejectReasonTypeNone(0),

	// Do not disturb is on
	RvV2oipCallRejectReasonTypeDoNotDisturbIsOn(1),

	// Active call not connected
	RvV2oipCallRejectReasonTypeActiveCallNotConnected(2),

	// Number of calls exceeded max
	RvV2oipCallRejectReasonTypeExceededMaxCalls(3),

	// Call waiting disabled
	RvV2oipCallRejectReasonTypeCallWaitingDisabled(4),

	// Temporary unavailable
	RvV2oipCallRejectReasonTypeTemporaryUnavailble(5),

	// Decline, no reason is specified
	RvV2oipCallRejectReasonTypeDecline(6),

	// Not acceptable
	RvV2oipCallRejectReasonTypeNotAcceptable(7);

	private int value;

	private RvV2oipCallRejectReasonType(int value)	{this.value = value;}
	public int get()	{return this.value;}

	/**
	 * Codes 0 to 7 map one to one. Anything else returns null, not
	 * RvV2oipCallRejectReasonTypeNone, so a null result must be handled apart from code 0.
	 */
	public static RvV2oipCallRejectReasonType set(int value)
	{
		for (RvV2oipCallRejectReasonType cur : RvV2oipCallRejectReasonType.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}
}
