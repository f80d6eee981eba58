package com.calmelio.beehd.defs;

public enum RvV2oipCallStateReason
{
	//	No reason (default value while call state is idle)
	RvV2oipCallStateReasonIdle(0),

	//	Call was disconnected by local party
	RvV2oipCallStateReasonLocalDisconnect(1),

	//	Call was disconnected by remote party
	RvV2oipCallStateReasonRemoteDisconnect(2),

	//	Call was rejected by local party due to internal error or policy
	RvV2oipCallStateReasonLocalRejected(3),

	//	Call was rejected by remote party
	RvV2oipCallStateReasonRemoteRejected(4),

	//	Remote party is busy
	RvV2oipCallStateReasonRemoteBusy(5),

	//	No reply or no address was supplied
	RvV2oipCallStateReasonNoReply(6),

	//	Authentication failed
	RvV2oipCallStateReasonAuthFailed(7),

	//	Network error (e.g. socket error)
	RvV2oipCallStateReasonNetworkError(8),

	//	Internal error
	RvV2oipCallStateReasonInternalError(9),

	//	Unknown reason
	RvV2oipCallStateReasonUnknown(10);

	private int value;

	private RvV2oipCallStateReason(int value)	{this.value = value;}
	public int get()	{return this.value;}

	/**
	 * Codes 0 to 10 map to constants. An out-of-range code returns null, not
	 * RvV2oipCallStateReasonUnknown(10), so both null and Unknown must be handled.
	 */
	public static RvV2oipCallStateReason set(int value)
	{
		for (RvV2oipCallStateReason cur : RvV2oipCallStateReason.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}
}
