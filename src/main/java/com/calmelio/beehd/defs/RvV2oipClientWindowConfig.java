/*
 * Describes one video window: its kind, visibility, z-order, position, size, alpha, and the opaque
 * surface object it draws into.
 */
package com.calmelio.beehd.defs;

public class RvV2oipClientWindowConfig
{
	public Object hWND;
	public RvV2oipClientWinType mWindowType;
	public boolean mbIsDisplayed;
	public int mZ_Coordination;
	public int mX_Coordination;
	public int mY_Coordination;
	public int mWidth;
	public int mHeight;
	public int mAlpha;

	/**
	 * This is the only public setter in the file; it stores each argument unchanged, including the
	 * untyped surface object in hWND.
	 */
	public void SetRvV2oipClientWindowConfig(RvV2oipClientWinType windowType,
			boolean bIsDisplyed,
			int zCoordination,
			int xCoordination,
			int yCoordination,
			int width,
			int hight,
			int alpha,
			Object wnd)
	{
		this.mWindowType = windowType;
		this.mbIsDisplayed = bIsDisplyed;
		this.mZ_Coordination = zCoordination;
		this.mX_Coordination = xCoordination;
		this.mY_Coordination = yCoordination;
		this.mWidth = width;
		this.mHeight = hight;
		this.mAlpha = alpha;
		this.hWND = wnd;
	}
	
	/**
	 * Throws NullPointerException if mWindowType has not been set.
	 */
	int getIntRvV2oipClientWinType()
	{
		return mWindowType.get();
	}
	
	/**
	 * Returns whatever object was passed as wnd, without a cast or check.
	 */
	Object getSurface()
	{
		return hWND;
	}
}
