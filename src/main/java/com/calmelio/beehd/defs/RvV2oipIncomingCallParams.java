/*
 * Holds the protocol, type and remote identity of an incoming call, filled by one package-private
 * setter.
 */
package com.calmelio.beehd.defs;

public class RvV2oipIncomingCallParams
{
	public RvV2oipCallProtocol		mcallProtocol;
	public RvV2oipCallType			mcallType;
	public String					mremoteDisplayName;
	public String					mremotePartyURI;
	public String					mremotePartyE164PhoneNumber;
	
	void SetRvV2oipIncomingCallParams(int callProtocol,
			int callType,
			String remoteDisplayName,
			String remotePartyURI,
			String remotePartyE164PhoneNumber)
	{
		
		// Protocol and type arrive as integer codes and become null when the code is not defined
		// in their enums.
		this.mcallProtocol = RvV2oipCallProtocol.set(callProtocol);
		this.mcallType = RvV2oipCallType.set(callType);
		this.mremoteDisplayName = remoteDisplayName;
		this.mremotePartyURI = remotePartyURI;
		this.mremotePartyE164PhoneNumber = remotePartyE164PhoneNumber;
		
	}
}
