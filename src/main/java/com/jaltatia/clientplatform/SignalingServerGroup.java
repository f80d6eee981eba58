package com.jaltatia.clientplatform;

/**
 * Signaling server group contains a list of registration groups.
 */
public class SignalingServerGroup {

	RegistrationGroup[] mRegistrationGroups = null;

	/**
	 * Constructs a SignalingServerGroup using list of registration groups.
	 * 
	 * @param registrationGroups
	 *            the list of registration groups
	 */
	public SignalingServerGroup(RegistrationGroup[] registrationGroups) {
		// The array is stored as passed and may be null; it is not copied.
		this.mRegistrationGroups = registrationGroups;
	}

	/**
	 * Constructs a SignalingServerGroup using registration group.
	 * 
	 * @param regGroup
	 *            the registration group
	 */
	public SignalingServerGroup(RegistrationGroup regGroup) {
		this.mRegistrationGroups = new RegistrationGroup[1];
		mRegistrationGroups[0] = regGroup;
	}

	/**
	 * Constructs a SignalingServerGroup using a single server.
	 * 
	 * @param server
	 *            SignalingServer object.
	 */
	public SignalingServerGroup(SignalingServer server) {
		// A single server is wrapped in its own registration group, so getRegistrationGroups
		// always has one element here.
		RegistrationGroup tmpGroup = new RegistrationGroup(server);
		this.mRegistrationGroups = new RegistrationGroup[1];
		mRegistrationGroups[0] = tmpGroup;
	}

	/**
	 * Returns the internal array, so changes to it alter this group.
	 */
	public RegistrationGroup[] getRegistrationGroups() {
		return mRegistrationGroups;
	}
	
}
