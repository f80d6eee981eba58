/*
 * Represents one identity on a client's native instance. The constructor borrows the client's
 * handles, and add stores this object in its own app handle and creates the native identity
 * through nadd. Later calls such as register, unregister and getInfo use only hV2oipId.
 * Registration state changes come back through the static identityRegStateChangedEv, which
 * recovers the identity from the app handle and forwards to the RvV2oipIdentityCb given to
 * setCallbacks.
 */
package com.calmelio.beehd.api;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.calmelio.beehd.defs.RvV2oipIdentityRegReason;
import com.calmelio.beehd.defs.RvV2oipIdentityRegState;
import com.calmelio.beehd.defs.RvV2oipIdentityStatus;
import com.calmelio.beehd.utils.RvHV2OIP;
import com.calmelio.beehd.utils.RvHV2OIPAPP;
import com.calmelio.beehd.utils.RvHV2OIPID;
import com.calmelio.beehd.utils.RvHV2OIPIDAPP;

public class RvV2oipIdentity
{
	private static ScsLog Log = new ScsLog(RvV2oipIdentity.class);

	private final String LOG_TAG = "ScsCommander";

	/**
	 * SetObject on this handle is what lets the static handler map a native event back to this
	 * identity; both add and performHandleExchange set it.
	 */
	private RvHV2OIPIDAPP hV2oipIdApp = new RvHV2OIPIDAPP(0);
	private RvHV2OIPID hV2oipId = new RvHV2OIPID(0); // handle for this identity
	private RvHV2OIP hV2oipInst = new RvHV2OIP(0); // handle for the client V2OIP object
	private RvHV2OIPAPP hV2oipAppInst = new RvHV2OIPAPP(0);
	
	RvV2oipIdentityCb callbacks = null;
	
	/**
	 * Reuses the client's own handle objects, so nadd and nremove address the client's native
	 * instance.
	 */
	public RvV2oipIdentity(RvV2oipClient client)
	{
		hV2oipInst = client.getRvHV2OIP();
		hV2oipAppInst = client.getRvHV2OIPAPP();
	}
	
	public void setCallbacks(RvV2oipIdentityCb callbacks) {
		this.callbacks = callbacks;
	}
	
	public int add(String displayName)
	{
		hV2oipIdApp.SetObject(this);

		return nadd(hV2oipInst, displayName, hV2oipIdApp, hV2oipId);
	}
	
	public int remove()
	{
		return nremove(hV2oipInst, hV2oipIdApp, hV2oipId);
	}
	
	public int register()
	{
		return nregister(hV2oipId);
	}
	
	public int unregister()
	{
		return nunregister(hV2oipId);
	}
	
	public RvV2oipIdentityStatus getInfo()
	{
		int result = 0;
		RvV2oipIdentityStatus idStatus = new RvV2oipIdentityStatus();

		// A negative result yields null instead of a partly filled status object.
		result = ngetStatus(hV2oipId, idStatus);
		if(result >= 0)
			return idStatus;
		else
			return null;
	}
	
	static void identityRegStateChangedEv(RvHV2OIPID hV2oipId, RvHV2OIPIDAPP hV2oipIdApp, int registration_state_value, int reason_value)
	{
		RvV2oipIdentityRegState registration_state = RvV2oipIdentityRegState.set(registration_state_value);
		RvV2oipIdentityRegReason reason = RvV2oipIdentityRegReason.set(reason_value);
		
		//identityApp is the object of RvV2oipIdentity 
		RvV2oipIdentity identityApp = (RvV2oipIdentity)hV2oipIdApp.GetObject();
		if(identityApp == null)
		{
			Log.e("ScsCommander", "identityStateChangedEv: invalid id object");
			return;
		}
		Log.d(identityApp.LOG_TAG,
				"+++identityStateChangedEv(handle"+hV2oipId.toString()+"):"+ "entering state(" + registration_state+")"+", reason:"+reason);	

		// callbacks is called directly here, so setCallbacks must come before any registration
		// event.
		identityApp.callbacks.identityRegStateChangedEv(identityApp, registration_state, reason);
	
	}
	
	static RvHV2OIPIDAPP performHandleExchange(RvV2oipIdentity identityApp, RvHV2OIPID hV2oipId)
	{
		// Replaces the handle with the one passed in and re-stores this identity in its app
		// handle. That app handle is returned so the caller can hand it to native.
		identityApp.hV2oipId = hV2oipId;
		//Once hV2oipId is exchanged, the hV2oipIdApp should also be updated accordingly.
		identityApp.hV2oipIdApp.SetObject(identityApp);
		Log.d(identityApp.LOG_TAG, "performHandleExchange(): hV2oipId=" + identityApp.hV2oipId.toString());
		
		return identityApp.hV2oipIdApp;
	}
	
	public RvHV2OIPID getHandle()
	{
		return hV2oipId;
	}
	
	private native int ngetStatus(RvHV2OIPID hV2oipId, RvV2oipIdentityStatus idStatus);

	private native int nadd(RvHV2OIP hV2oipInst, String displayName, RvHV2OIPIDAPP hV2oipIdApp, RvHV2OIPID hV2oipId);

	private native int nremove(RvHV2OIP hV2oipInst, RvHV2OIPIDAPP hV2oipIdApp, RvHV2OIPID hV2oipId);

	private native int nregister(RvHV2OIPID hV2oipId);
	
	private native int nunregister(RvHV2OIPID hV2oipId);
}
