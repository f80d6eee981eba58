/*
 * Maps integer call state codes 0 to 7, from Idle through Redirected, to enum constants.
 */
package com.calmelio.beehd.defs;

public enum RvV2oipCallState
{
	RvV2oipCallStateIdle(0),
	RvV2oipCallStateOffering(1),
	RvV2oipCallStateInviting(2),
	RvV2oipCallStateProceeding(3),
	RvV2oipCallStateAuthenticating(4),
	RvV2oipCallStateConnected(5),
	RvV2oipCallStateDisconnected(6),
	RvV2oipCallStateRedirected(7);

	private int value;

	private RvV2oipCallState(int value)	{this.value = value;}
	public int get()	{return this.value;}

	/**
	 * A code outside 0 to 7 returns null, so callers must handle a missing state.
	 */
	public static RvV2oipCallState set(int value)
	{
		for (RvV2oipCallState cur : RvV2oipCallState.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}
}
