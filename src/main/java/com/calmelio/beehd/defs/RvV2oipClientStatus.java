/*
 * Records the client's runtime status: busy flag, auto-answer mode, local IP, MAC address and time
 * since the last reboot.
 */
package com.calmelio.beehd.defs;

public class RvV2oipClientStatus
{
	public boolean mbIsBusy;
	public RvV2oipClientAutoAnswerMode mautoAnswerMode;
	public String mlocalIpAddress;
	public String mmacAddress;
	public long mtimeFromLastReboot;

	void setRvV2oipClientStatus(boolean bIsBusy,
			int aautoAnswerMode,
			String localIpAddress,
			String macAddress,
			long timeFromLastReboot)
	{ 
		mbIsBusy = bIsBusy;
		// The mode arrives as an integer; an unmatched code leaves mautoAnswerMode null.
		mautoAnswerMode = RvV2oipClientAutoAnswerMode.set(aautoAnswerMode);
		mlocalIpAddress = localIpAddress;
		mmacAddress = macAddress;
		mtimeFromLastReboot = timeFromLastReboot;
	}
}
