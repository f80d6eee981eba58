/*
 * Captures the status of one registration identity: its ID, protocol, registration state, user
 * details, local port, and registration server address and port. The setter converts the protocol
 * and state codes through the enum lookups and stores everything else directly.
 */
package com.calmelio.beehd.defs;

public class RvV2oipIdentityStatus
{
	public String						m_identityID;
	public RvV2oipCallProtocol			m_protocolType;
	public RvV2oipIdentityRegState		m_regState;
	public String						m_identityUsername;
	public String						m_localDisplayName;
	public String						m_phoneNumber;
	public int							m_localSignalingPort;
	public String						m_serverName;
	public String						m_serverIpAddress;
	public int							m_serverPort;
	public boolean						m_bIsRegistered;
	public boolean						m_bDoNotDisturb;
	
	void setRvV2oipIdentityStatus(String id,
			int protocolType,
			int regState,
			String identityUsername,
			String localDisplayName,
			String phoneNumber,
			int localSignalingPort,
			String serverName,
			String serverIpAddress,
			int serverPort,
			boolean bIsRegistered,
			boolean bIsDoNotDisturb)
	{
		m_identityID = id;
		// Uses the call protocol enum, so code 0 gives SIP_CALL, 1 gives H323_CALL, and any other
		// code gives null.
		m_protocolType = RvV2oipCallProtocol.set(protocolType);
		// State codes -1 through 8 map to Initialized through Max; other codes leave m_regState
		// null.
		m_regState = RvV2oipIdentityRegState.set(regState);
		m_identityUsername = identityUsername;
		m_localDisplayName = localDisplayName;
		m_phoneNumber = phoneNumber;
		m_localSignalingPort = localSignalingPort;
		m_serverName = serverName;
		m_serverIpAddress = serverIpAddress;
		m_serverPort = serverPort;
		// m_bIsRegistered is taken from its own argument, not derived from m_regState, so the two
		// fields can disagree.
		m_bIsRegistered = bIsRegistered;
		m_bDoNotDisturb = bIsDoNotDisturb;

	}
}
