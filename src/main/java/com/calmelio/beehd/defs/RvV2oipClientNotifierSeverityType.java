/*
 * Orders notification severities from Info at 0 up to Critical at 4.
 */
package com.calmelio.beehd.defs;

public enum RvV2oipClientNotifierSeverityType
{
	// Informative
	RvV2oipClientNotifierSeverityTypeInfo(0),

	// Warning
	RvV2oipClientNotifierSeverityTypeWarning(1),

	// Minor
	RvV2oipClientNotifierSeverityTypeMinor(2),

	// Major
	RvV2oipClientNotifierSeverityTypeMajor(3),

	// Critical
	RvV2oipClientNotifierSeverityTypeCritical(4);

	private int value;

	private RvV2oipClientNotifierSeverityType(int value)	{this.value = value;}
	public int get()	{return this.value;}

	/**
	 * The codes rise with severity, so get() values can be compared, for example Major at 3 is
	 * above Warning at 1; any other code gives null.
	 */
	public static RvV2oipClientNotifierSeverityType set(int value)
	{
		for (RvV2oipClientNotifierSeverityType cur : RvV2oipClientNotifierSeverityType.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}
}
