/*
 * Holds a call reject reason as an enum plus free text. getReasonType throws if reason is null,
 * for example after an unknown code.
 */
package com.calmelio.beehd.defs;

public class RvV2oipCallRejectReason
{
	public RvV2oipCallRejectReasonType reason;
	public String reasonStr;

	int getReasonType()
	{
		return reason.get();
	}

	void setRvV2oipCallRejectReason(int reson, String strReason)
	{
		reason = RvV2oipCallRejectReasonType.set(reson);
		reasonStr = strReason;
	}
}
