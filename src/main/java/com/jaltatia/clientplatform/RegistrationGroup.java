package com.jaltatia.clientplatform;

/**
 * A set of signaling servers in priority order, with a cap on how many may register at once.
 */
public class RegistrationGroup
{
	/** A list of signaling servers in priority order */
	SignalingServer[] mSignalingServers = null;

	/**
	 * The limit on how many signaling servers in this registration
	 * group can register simultaneously.
	 */
	int mSimultaneousRegistrationLimit;

	/**
	 * A "group" of signaling servers may have only one member.
	 * This constructor handles that.
	 * @param signalingServer The server to be included in the group.
	 */
	public RegistrationGroup(SignalingServer signalingServer)
	{
		// The limit is 1, the size of this one-member group.
		mSignalingServers = new SignalingServer[1];
		mSimultaneousRegistrationLimit = 1;
		mSignalingServers[0] = signalingServer;
	}
	/**
	 * When the inbound array of servers are already known to be in the
	 * desired priority.
	 * @param signalingServers The array of servers to be used for
	 * failover selection.
	 */
	public RegistrationGroup(SignalingServer signalingServers[])
	{
		// The array is stored, not copied, so later changes by the caller show through. Index 0
		// has the highest priority.
		mSignalingServers = signalingServers;
		// Defaults the limit to the server count; for example, 3 servers give a limit of 3. A null
		// array throws NullPointerException here.
		mSimultaneousRegistrationLimit = signalingServers.length;
	}

	/**
	 * Constructor that also sets an explicit limit on simultaneous
	 * registrations within the group.
	 * @param signalingServers The array of servers to be used for
	 * failover selection.
	 * @param simultaneousRegistrationLimit An explicit limit on the
	 * number of registrations that can be done at the same time.
	 */
	public RegistrationGroup(SignalingServer signalingServers[], int simultaneousRegistrationLimit)
	{
		mSignalingServers = signalingServers;
		// Taken as given, with no check against the array length.
		mSimultaneousRegistrationLimit = simultaneousRegistrationLimit;
	}

	/**
	 * @return The current value of the simultaneous registration limit
	 * for this group.
	 */
	public int getSimultaneousRegistrationLimit()
	{
		return mSimultaneousRegistrationLimit;
	}

	/**
	 * @return The array of signaling servers that this group includes.
	 */
	public SignalingServer[] getSignalingServers()
	{
		// Returns the stored array itself, so changes to it alter this group.
		return mSignalingServers;
	}
}
