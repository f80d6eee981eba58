/*
 * Declares the events that RvV2oipClient forwards from its static native handlers to the
 * application. The six void methods are notifications that receive the originating client; the
 * last two act as factories for RvV2oipCall objects and take no client.
 */
package com.calmelio.beehd.api;

import com.calmelio.beehd.defs.RvV2oipCallInfo;
import com.calmelio.beehd.defs.RvV2oipCallRejectReason;
import com.calmelio.beehd.defs.RvV2oipCfgParamObj;
import com.calmelio.beehd.defs.RvV2oipClientNotifierData;
import com.calmelio.beehd.defs.RvV2oipClientPermissionType;
import com.calmelio.beehd.defs.RvV2oipClientWindowConfig;
import com.calmelio.beehd.defs.RvV2oipIncomingCallParams;

public interface RvV2oipClientCb
{
	public void			troubleNotifierEv(RvV2oipClient client, RvV2oipClientNotifierData data);
	public void			setVideoWindowEv(RvV2oipClient client, RvV2oipClientWindowConfig videoWnd);
	public void			setExternalVideoWindowsControlEv(RvV2oipClient client, boolean isExtrenal);
	public void			setAppCfgParamEv(RvV2oipClient client, RvV2oipClientPermissionType permissionType, RvV2oipCfgParamObj pObj);
	public void			getAppCfgParamsEv(RvV2oipClient client, RvV2oipClientPermissionType permissionType, RvV2oipCfgParamObj pObj[]);
	public void			callRejectedEv(RvV2oipClient client, RvV2oipCallInfo callInfo, RvV2oipCallRejectReason reason);
	/**
	 * Returning null makes callNewEv hand null back to native. A non-null call gets the native
	 * call handle through performHandleExchange.
	 */
	public RvV2oipCall	callNewEv(RvV2oipIncomingCallParams appCallParams);
	public RvV2oipCall	openApiCallDialEv(String number, String display, boolean isSingleCall, String extraInfo);
}
