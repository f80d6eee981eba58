/*
 * Holds six build feature flags: video, H.323, SIP, evaluation, logging and software video.
 */
package com.calmelio.beehd.defs;

public class RvV2oipCompileTimeCondition
{
	public boolean mbEnableVideo;
	public boolean mbEnableH323;
	public boolean mbEnableSip;
	public boolean mbEvaluation;
	public boolean mbLogging;
	public boolean mbSoftwareVideo;
	
	/**
	 * Package-private, so only code in this package can fill the flags; each argument is copied
	 * straight into its field.
	 */
	void setRvV2oipCompileTimeCondition(boolean bEnableVideo,
			boolean bEnableH323,
			boolean bEnableSip,
			boolean bEvaluation,
			boolean bLogging,
			boolean bSoftwareVideo)
	{
		this.mbEnableVideo = bEnableVideo;
		this.mbEnableH323 = bEnableH323;
		this.mbEnableSip = bEnableSip;
		this.mbEvaluation = bEvaluation;
		this.mbLogging = bLogging;
		this.mbSoftwareVideo = bSoftwareVideo;
	}
}
