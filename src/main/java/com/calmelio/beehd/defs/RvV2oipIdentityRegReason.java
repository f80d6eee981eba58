package com.calmelio.beehd.defs;

public enum RvV2oipIdentityRegReason
{
	//	No reason (default value while identity registration state is idle)
	Idle(0),

	//	Refresh registration request
	RvV2oipIdentityRegReasonRefresh(1),

	//	Registration cannot take place because identity registration server
	//		address is not configured.
	ServerAddressNotConfigured(2),

	//	Registration was rejected by the identity registration server
	ServerRejected(3),

	//	No reply from server
	NoReply(4),

	//	Authentication failed
	AuthFailed(5),

	//	Network error
	NetworkError(6),

	//	Internal error
	InternalError(7),

	//	Unknown reason
	Unknown(8);

	private int value;

	private RvV2oipIdentityRegReason(int value)	{this.value = value;}
	public int get()	{return this.value;}

	/**
	 * Codes 0 to 8 map to constants. An unknown code returns null rather than Unknown.
	 */
	public static RvV2oipIdentityRegReason set(int value)
	{
		for (RvV2oipIdentityRegReason cur : RvV2oipIdentityRegReason.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}
}
