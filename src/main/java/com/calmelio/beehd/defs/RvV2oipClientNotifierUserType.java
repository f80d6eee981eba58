package com.calmelio.beehd.defs;

public enum RvV2oipClientNotifierUserType
{
	// the user is the "endpoint" user
	RvV2oipClientNotifierUserTypeUser(0),

	// admin user
	RvV2oipClientNotifierUserTypeAdmin(1),

	// no specific user; all users
	RvV2oipClientNotifierUserTypeAll(2);

	private int value;

	private RvV2oipClientNotifierUserType(int value)	{this.value = value;}
	public int get()	{return this.value;}

	/**
	 * Maps 0, 1 and 2; any other code returns null rather than RvV2oipClientNotifierUserTypeAll.
	 */
	public static RvV2oipClientNotifierUserType set(int value)
	{
		for (RvV2oipClientNotifierUserType cur : RvV2oipClientNotifierUserType.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}
}
