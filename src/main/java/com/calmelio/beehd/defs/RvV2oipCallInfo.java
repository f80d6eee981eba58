/*
 * Holds a snapshot of one call: the protocol, the remote party, the media and network statistics,
 * and the security flags. A single package-private setter fills every field at once. It turns the
 * integer codes for protocol, type and network quality into enum constants and keeps strings,
 * numbers and the media object as given.
 */
package com.calmelio.beehd.defs;

public class RvV2oipCallInfo
{
	public RvV2oipCallProtocol		mcallProtocol;
	public String					mremotePartyURI;
	public String					mremoteDisplayName;
	public String					mremotePartyE164PhoneNumber;
	public RvV2oipCallType			mcallType;
	public boolean					mbIsOutgoing;
	public long						mcallDuration;
	public RvV2oipCallMediaInfo		mmediaInfo;
	public RvV2oipCallNWQuality		mcallNetworkQuality;
	public boolean					mbAuthenticated;
	public boolean					mbEncrypted;

	void setRvV2oipCallInfo(int callProtocol,
			String remotePartyURI,
			String remoteDisplayName,
			String remotePartyE164PhoneNumber,
			int callType,
			boolean bIsOutgoing,
			long callDuration,
			RvV2oipCallMediaInfo remotePartyE164MediaInfo,
			int callNetworkQuality,
			boolean bAuthenticated,
			boolean bEncrypted)
	{
		// RvV2oipCallProtocol.set returns null for a code it does not know, so mcallProtocol can
		// be null; mcallType and mcallNetworkQuality work the same way.
		mcallProtocol = RvV2oipCallProtocol.set(callProtocol);
		mremotePartyURI = remotePartyURI;
		mremoteDisplayName = remoteDisplayName;
		mremotePartyE164PhoneNumber = remotePartyE164PhoneNumber;
		mcallType = RvV2oipCallType.set(callType);
		mbIsOutgoing = bIsOutgoing;
		mcallDuration = callDuration;
		// Only the reference is stored, so later changes to that RvV2oipCallMediaInfo object show
		// through this call info.
		mmediaInfo = remotePartyE164MediaInfo;
		mcallNetworkQuality = RvV2oipCallNWQuality.set(callNetworkQuality);
		mbAuthenticated = bAuthenticated;
		mbEncrypted = bEncrypted;
	}
}
