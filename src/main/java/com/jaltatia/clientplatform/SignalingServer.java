package com.jaltatia.clientplatform;

/**
 * Defines a signaling server and its behavior.  This includes the server's name
 * or IP address, the port to use, and the transport details.
 */
public class SignalingServer {
	
	/**
	 * The scheme string becomes the prefix of the server name built by the transport-based
	 * constructors.
	 */
	public enum Transport {
		/** 
		 * Try to connect with TLS and failover to TCP if TLS fails and the server is not TLS only
		 **/
		AUTO("auto"),
		/**
		 * Try to connect with TCP
		 **/
		TCP("tcp"),
		/**
		 * Try to connect with TLS and do not failover if TLS fails
		 **/
		TLS("tls");

		private final String scheme;

		private Transport(String scheme) {
			this.scheme = scheme;
		}

		public String getScheme() {
			return this.scheme;
		}
	}
	

	String[] mPreloadedRoutes;
	String mServerName;
	boolean mAutoFailback;
	boolean mIsPermanentMemberOfRegistrationGroup;
	
	/**
	 * @param serverName address of server.  Will attempt to resolve SRV records if serverName is a domain name.
	 * @param autoFailback Whether the RG will fail-back (move to this server once it is operational)
	 * @param preloadedRoutes Route set loaded by the client. If null is passed, no routes are used.
	 * @param isPermanentMemberOfRG Whether this server is guaranteed to be operational at all times.
	 */
	public SignalingServer(String serverName,
			boolean autoFailback, String[] preloadedRoutes, boolean isPermanentMemberOfRG) {
		this.mServerName = serverName;
		this.mAutoFailback = autoFailback;
		// The array is stored as passed, not copied, so later changes by the caller show through
		// getPreloadedRoutes.
		this.mPreloadedRoutes = preloadedRoutes;
		this.mIsPermanentMemberOfRegistrationGroup = isPermanentMemberOfRG;
	}


	/**
	 * Constructs a SignalingServer object, using default values for preloadedRoutes and mIsPermanentMemberOfRegistrationGroup.
	 * 
	 * @param serverName
	 *            address of server. Will attempt to resolve SRV records if
	 *            serverName is a domain name.
	 * @param autoFailback
	 *            Whether the RG will fail-back (move to this server once it is
	 *            operational).
	 */
	public SignalingServer(String serverName, boolean autoFailback) {
		// Defaults: no preloaded routes, and not a permanent member of the registration group.
		this (serverName, autoFailback, null, false);
	}
	
	/**
	 * Constructs a SignalingServer whose name is built as scheme://serverName[:port].
	 */
	public SignalingServer(Transport transport, String serverName, int port, boolean autoFailback,
			String[] preloadedRoutes, boolean isPermanentMemberOfRegistrationGroup) {
		StringBuffer sb = new StringBuffer();
		sb.append(transport.getScheme());
		sb.append("://");
		sb.append(serverName);
		if (port > 0) {
			sb.append(':');
			sb.append(port);
		}		
		this.mServerName = sb.toString();
		this.mAutoFailback = autoFailback;
		this.mPreloadedRoutes = preloadedRoutes;
		this.mIsPermanentMemberOfRegistrationGroup = isPermanentMemberOfRegistrationGroup;

	}
	

	/**
	 * @param transport - the desired transport for connections to this server
	 * @param serverName - address of server
	 * @param port - port of server; ignored if not positive
	 * @param autoFailback - whether the RG will fail-back to this server
	 */
	public SignalingServer(Transport transport, String serverName, int port, boolean autoFailback) {
		this (transport, serverName, port, autoFailback, null, false);
	}

	public String getServerName() {
		return mServerName;
	}

	public boolean hasAutoFailback() {
		return mAutoFailback;
	}
	
	public String[] getPreloadedRoutes() {
		return mPreloadedRoutes;
	}

	public boolean isPermanentMemberOfRegistrationGroup() {
		return mIsPermanentMemberOfRegistrationGroup;
	}
	
	/**
	 * Equality checks on SignalingServer only check the server name and
	 * autoFailback parameters. Do not use this unless you care only about those
	 * parameters!
	 */
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// Exact class match, so an instance of a subclass is never equal to a SignalingServer.
		if (other.getClass() != SignalingServer.class) {
			return false;
		}
		SignalingServer otherServer = (SignalingServer) other;
		// The reference comparison also covers both names being null; routes and the
		// permanent-member flag are ignored.
		return (otherServer.mServerName == mServerName
				|| (otherServer.mServerName != null
						&& otherServer.mServerName.equals(mServerName)))
						&& otherServer.mAutoFailback == mAutoFailback;
	}

	@Override
	public int hashCode() {
		// Uses only the two fields that equals compares. With autoFailback true this starts at
		// (31*7+1)*31 = 6758, and with false at 6727.
		int hash = 31 * (31 * 7 + ((mAutoFailback) ? 1 : 0));
		hash += (null == mServerName ? 0 : mServerName.hashCode());
		return hash;
	}
	
	@Override
	public String toString() {
		// Like equals, this omits the preloaded routes and the permanent-member flag.
		return "SignalingServer {serverName=" + mServerName +
				", autoFailback=" + mAutoFailback + "}";
	}
}
