/*
 * Numbers the configuration parameter groups, with Unknown at -1 and the concrete groups at 0
 * through 21.
 */
package com.calmelio.beehd.defs;

public enum RvV2oipCfgGroupType
{
	/**
	 * set never returns this constant for an unmatched code; only the exact code -1 maps here.
	 */
	RvV2oipCfgGroupTypeUnknown(-1),
	RvV2oipCfgGroupTypeSystem(0),
	RvV2oipCfgGroupTypeNetwork(1),
	RvV2oipCfgGroupTypeSecurity(2),
	RvV2oipCfgGroupTypeIdentity(3),
	RvV2oipCfgGroupTypeVideo(4),
	RvV2oipCfgGroupTypeAudio(5),
	RvV2oipCfgGroupTypePreferences(6),
	RvV2oipCfgGroupTypeJitter(7),
	RvV2oipCfgGroupTypeRtcp(8),
	RvV2oipCfgGroupTypeDebugging(9),
	RvV2oipCfgGroupTypeLog(10),
	RvV2oipCfgGroupTypeNotifications(11),
	RvV2oipCfgGroupTypeCallInfo(12),
	RvV2oipCfgGroupTypeClientStatus(13),
	RvV2oipCfgGroupTypeLicense(14),
	RvV2oipCfgGroupTypeApplication(15),
	RvV2oipCfgGroupTypeApplicationIndications(16),
	RvV2oipCfgGroupTypeCalculated(17),
	RvV2oipCfgGroupTypeLdap(18),
	RvV2oipCfgGroupTypeASF(19),
	RvV2oipCfgGroupTypeMgmt(20),
	RvV2oipCfgGroupTypeNatTraversal(21);

	private int value;

	private RvV2oipCfgGroupType(int value)	{this.value = value;}
	public int get()	{return this.value;}

	/**
	 * Uses a linear search over values(), so set(12) gives CallInfo and set(22) gives null, not
	 * Unknown.
	 */
	public static RvV2oipCfgGroupType set(int value)
	{
		for (RvV2oipCfgGroupType cur : RvV2oipCfgGroupType.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}
}
