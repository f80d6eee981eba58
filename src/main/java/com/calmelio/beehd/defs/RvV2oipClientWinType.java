/*
 * Maps video window kinds, remote and local with PNC variants, to codes 0 to 3.
 */
package com.calmelio.beehd.defs;

public enum RvV2oipClientWinType
{
	Remote(0),
	Local(1),
	RemotePNC(2),
	LocalPNC(3);

	private int value;

	private RvV2oipClientWinType(int value)	{this.value = value;}
	public int get()	{return this.value;}

	public static RvV2oipClientWinType set(int value)
	{
		for (RvV2oipClientWinType cur : RvV2oipClientWinType.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}
}
