package com.jaltatia.ScsCommander.voip;

/**
 * Settings, toolkit and timer operations for VoIP management. Implementers also receive toolkit
 * callbacks as a VoipToolkit.VoipToolkitUser.
 */
public interface VoipManagerActions extends VoipToolkit.VoipToolkitUser {

	/**
	 * Set user settings
	 */
	public abstract void setUserVoipSettings(UserVoipInfo userVoipInfo) ;

	/**
	 * Get the current VoIP toolkit settings
	 */
	public abstract VoipToolkit.VoipToolkitSettings getVoipConfig() ;
	
	/**
	 * Whether the VoIP toolkit should be suspended
	 * @return
	 */
	public abstract boolean shouldVoipTkBeSuspended() ;

	/**
	 * Request the user VoIP settings
	 */
	public abstract boolean getUserVoipSettings();

	/**
	 * When we need to interrupt an ongoing Get Settings request
	 */
	public abstract boolean interruptGetUserVoipSettings();

	/******************************************************************************
	 * 
	 * Accessor methods
	 * 
	 *****************************************************************************/

	public abstract void armTimer(long millisecondsFromNow);

	/**
	 * Same as armTimer(long) but also takes an interval in milliseconds.
	 */
	public abstract void armTimer(long millisecondsFromNow,
			long intervalInMilliseconds);

	public abstract void disarmTimer();

	public abstract VoipToolkit getVoipTk();

}
