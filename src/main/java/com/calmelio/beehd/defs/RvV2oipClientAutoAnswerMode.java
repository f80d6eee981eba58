/*
 * Maps auto-answer codes 0, 1 and 2 to Off, On and OnWithMicMute.
 */
package com.calmelio.beehd.defs;

public enum RvV2oipClientAutoAnswerMode
{
	RvV2oipClientAutoAnswerModeOff(0),
	RvV2oipClientAutoAnswerModeOn(1),
	RvV2oipClientAutoAnswerModeOnWithMicMute(2);

	private int value;
	
	private RvV2oipClientAutoAnswerMode(int value)	{this.value = value;}
	public int get()	{return this.value;}

	/**
	 * Returns the constant whose code matches, or null for any other code.
	 */
	public static RvV2oipClientAutoAnswerMode set(int value)
	{
		for (RvV2oipClientAutoAnswerMode cur : RvV2oipClientAutoAnswerMode.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}   
}
