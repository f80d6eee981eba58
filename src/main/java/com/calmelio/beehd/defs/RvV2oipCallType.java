/*
 * Maps call type codes to constants: None is -1, Audio is 0 and Video is 1. toString gives short
 * labels like "Video".
 */
package com.calmelio.beehd.defs;

public enum RvV2oipCallType
{
	RvV2oipCallTypeNone(-1) 
	{
		@Override
		public String toString()
		{
			return "None";
		}
	},
	RvV2oipCallTypeAudio(0) 
	{
		@Override
		public String toString()
		{
			return "Audio";
		}
	},
	RvV2oipCallTypeVideo(1)
	{
		@Override
		public String toString()
		{
			return "Video";
		}
	};

	private int value;

	private RvV2oipCallType(int value)	{ this.value = value; }
	public int get()	{ return this.value; }

	/**
	 * set(-1) gives None, while an unlisted code such as 2 gives null, not None.
	 */
	public static RvV2oipCallType set(int value)
	{
		for (RvV2oipCallType cur : RvV2oipCallType.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}
}
