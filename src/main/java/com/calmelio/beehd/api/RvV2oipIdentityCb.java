package com.calmelio.beehd.api;

import com.calmelio.beehd.defs.RvV2oipIdentityRegReason;
import com.calmelio.beehd.defs.RvV2oipIdentityRegState;

/**
 * Implemented by the application and passed to RvV2oipIdentity.setCallbacks. It is invoked from
 * the static native-event handler in RvV2oipIdentity.
 */
public interface RvV2oipIdentityCb
{
	public void identityRegStateChangedEv(RvV2oipIdentity identity, RvV2oipIdentityRegState state, RvV2oipIdentityRegReason reason);
}
