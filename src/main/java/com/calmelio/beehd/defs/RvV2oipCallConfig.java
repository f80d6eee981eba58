/*
 * Groups the chosen call type with whether authentication and encryption are requested, all fixed
 * by the constructor as given.
 */
package com.calmelio.beehd.defs;

public class RvV2oipCallConfig
{
	public RvV2oipCallType mcallType;
	public boolean mbAuthentication;
	public boolean mbEncryption;
	
	public RvV2oipCallConfig(RvV2oipCallType callType, boolean bAuthentication, boolean bEncryption)
	{
		this.mcallType = callType;
		this.mbAuthentication = bAuthentication;
		this.mbEncryption = bEncryption;
	}
}
