package com.jaltatia.clientplatform;

/**
 * Encapsulates a group of signaling servers and a policy
 * to govern how to reconnect to one of the servers in the 
 * group when the registration goes down
 * 
 */
public class ConnectionPolicy 
{
    
    SignalingServerGroup mSignalingServerGroup;
    int 		mCRLFPingInterval;	// In seconds
    int 		mCRLFPingTimeout; 	// In seconds
    int         mTCPKeepAliveInterval; // In seconds
    int         mTCPKeepAliveCount;
    int 		mInitialReconnectInterval; // Time interval to reconnect initially (in seconds)
  
    // Policy for a signaling server group to be used in reconnecting when the registration goes down.
    public ConnectionPolicy(SignalingServerGroup signalingServerGroup) {
	    mSignalingServerGroup = signalingServerGroup;
	    // Defaults: CRLF ping every 30 s with timeout 0, TCP keep-alive every 30 s with count 3,
	    // and first reconnect after 60 s.
	    mCRLFPingInterval = 30;
	    mCRLFPingTimeout = 0;
	    mTCPKeepAliveInterval = 30;
	    mTCPKeepAliveCount = 3;
	    mInitialReconnectInterval = 60;
    }
    public ConnectionPolicy(SignalingServer signalingServer) {
    	// Wraps the single server in its own group. Defaults below must stay in step with the
    	// group constructor.
    	mSignalingServerGroup = new SignalingServerGroup(signalingServer);
    	mCRLFPingInterval = 30;
        mCRLFPingTimeout = 0;
        mTCPKeepAliveInterval = 30;
        mTCPKeepAliveCount = 3;
    	mInitialReconnectInterval = 60;
	}

	// CRLF ping and TCP keep-alive settings
    public void setOutboundPingPolicy(int CRLFPingInterval, int CRLFPingTimeout, int TCPKeepAliveInterval, int TCPKeepAliveCount) {
	    // Stored as given with no range checks. Units are seconds, as noted on the fields.
	    mCRLFPingInterval = CRLFPingInterval;
	    mCRLFPingTimeout = CRLFPingTimeout;
	    mTCPKeepAliveInterval = TCPKeepAliveInterval;
	    mTCPKeepAliveCount = TCPKeepAliveCount;
    }
    // Interval till first reconnection
    public void setInitialReconnectInterval(int interval) {
	   // Sets only the delay before the first reconnection attempt.
	   mInitialReconnectInterval = interval;
    }
}
