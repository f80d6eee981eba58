package com.calmelio.beehd.defs;

public enum RvV2oipClientPermissionType
{
	// Under license, user can only use the phone, but cannot access the unit's web interface.
	RvV2oipPermissionTypeUser(0),

	// Under license, administrator can access both the endpoint's phone and Web interface. The administrator has the same permissions as the user.
	RvV2oipPermissionTypeAdmin(1),

	// Under license, developer can modify a configuration file and upload data to the unit.
	// In addition the remote desktop option is available to the developer.
	RvV2oipPermissionTypeDeveloper(2),

	// NO permissions; there is no active license.
	RvV2oipPermissionTypeNone(4),

	RvV2oipPermissionTypeLicense(8);


	private int value;

	private RvV2oipClientPermissionType(int value)	{this.value = value;}
	public int get()	{return this.value;}

	/**
	 * The values are 0, 1, 2, 4 and 8, with gaps. Only exact codes match, so 3, 5 to 7 and
	 * anything else return null.
	 */
	public static RvV2oipClientPermissionType set(int value)
	{
		for (RvV2oipClientPermissionType cur : RvV2oipClientPermissionType.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}
}
