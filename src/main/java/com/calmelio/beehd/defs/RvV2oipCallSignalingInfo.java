/*
 * Carries the protocol, type and remote identity of a call. The setter converts the integer codes
 * to enums and stores the strings unchanged.
 */
package com.calmelio.beehd.defs;

public class RvV2oipCallSignalingInfo
{
	public RvV2oipCallProtocol	mcallProtocol;
	public RvV2oipCallType		mcallType;
	public String				mremoteDisplayName;
	public String				mremotePartyURI;
	public String				mremotePartyE164PhoneNumber;

	void setRvV2oipCallSignalingInfo(int callProtocol,
			int callType,
			String remoteDisplayName,
			String remotePartyURI,
			String remotePartyE164PhoneNumber)
	{
		// An unmatched protocol or type code leaves the matching field null rather than failing.
		mcallProtocol = RvV2oipCallProtocol.set(callProtocol);
		mcallType = RvV2oipCallType.set(callType);
		mremoteDisplayName = remoteDisplayName;
		mremotePartyURI = remotePartyURI;
		mremotePartyE164PhoneNumber = remotePartyE164PhoneNumber;
	}
}
