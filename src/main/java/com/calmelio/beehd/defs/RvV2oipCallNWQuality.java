/*
 * Maps integer codes for call network quality to constants, where Undefined is 0 and Poor to Good
 * are 1 to 3.
 */
package com.calmelio.beehd.defs;

public enum RvV2oipCallNWQuality
{
	RvV2oipCallNWQualityUndefined(0),
	RvV2oipCallNWQualityPoor(1),
	RvV2oipCallNWQualityFair(2),
	RvV2oipCallNWQualityGood(3);

	private int value;

	private RvV2oipCallNWQuality(int value)	{ this.value = value; }
	public int get()	{ return this.value; }

	/**
	 * Scans the constants in order and returns the first whose code matches; for example, 3 gives
	 * Good, while 4 or -1 give null.
	 */
	public static RvV2oipCallNWQuality set(int value)
	{
		for (RvV2oipCallNWQuality cur : RvV2oipCallNWQuality.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}   
}
