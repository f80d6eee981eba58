/*
 * Lists the two call signalling protocols with their integer codes. Each constant overrides
 * toString with a display label, such as "H.323".
 */
package com.calmelio.beehd.defs;

public enum RvV2oipCallProtocol
{
	SIP_CALL(0)
	{
		@Override
		public String toString()
		{
			return "SIP";
		}
	},
	H323_CALL(1)
	{
		@Override
		public String toString()
		{
			return "H.323";
		}
	};

	private int value;

	private RvV2oipCallProtocol(int value)	{this.value = value;}
	
	public int get()	{return this.value;}

	public static RvV2oipCallProtocol set(int value)
	{
		for (RvV2oipCallProtocol cur : RvV2oipCallProtocol.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}
	
	/**
	 * Picks the prefix by comparing the stored code, so SIP_CALL gives "SIP:" and H323_CALL gives
	 * "H323:".
	 */
	public String uriPrefix()
	{
		if (value == SIP_CALL.value) return "SIP:";
		else if (value == H323_CALL.value) return "H323:";
		else return null;
	}
}
