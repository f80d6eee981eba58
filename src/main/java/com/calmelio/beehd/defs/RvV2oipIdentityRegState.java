package com.calmelio.beehd.defs;

public enum RvV2oipIdentityRegState
{
	//	Initialzed
	Initialized(-1),

	//	Not registered
	Idle(0),

	//	Registration is in progress
	Registering(1),

	//	Registered with the registration server
	Registered(2),

	//	Not registered (maybe failed to register), but identity has phone numbers
	//	(which are always alive regardless of the registration status of the identity)
	NotRegistered(3),

	//	The identity is currently in the process of authentication against the
	//		registration server
	Authenticating(4),

	//	Unregistration process in progress
	Unregistering(5),

	//	Identity was redirected following the REGISTER request.
	//		The redirect address can be queried with the
	//		RvV2oipIdentityGetStatus() API.
	//		The identity will try to register with the new address.
	Redirected(6),

	//	Identity is about to be terminated
	Terminated(7),

	//	The first unused index above the highest legal value of the identity
	//	registration state.
	Max(8);

	private int value;

	private RvV2oipIdentityRegState(int value)	{ this.value = value; }
	public int get()	{ return this.value; }

	/**
	 * Accepts -1 through 8. Code 8 returns Max even though it marks the end of the legal range, so
	 * callers that need a real state must reject Max as well as null.
	 */
	public static RvV2oipIdentityRegState set(int value)
	{
		for (RvV2oipIdentityRegState cur : RvV2oipIdentityRegState.values())
		{
			if (cur.get() == value) return cur;
		}
		return null;
	}
}
