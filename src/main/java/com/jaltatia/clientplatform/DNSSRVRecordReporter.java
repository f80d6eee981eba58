package com.jaltatia.clientplatform;

import java.util.List;

/**
 * The {@link java.lang.Object} delivered to the {@link com.jaltatia.clientplatform.DNSServices#getSRVRecs}
 * call used to report SRV records served by the getSRVRecs call.
 */
public class DNSSRVRecordReporter extends DNSRecordReporter {

	/**
	 * Default DNSSRVRecordReporter constructor ONLY meant to be called directly from
	 * the native layer, otherwise native mToken doesn't make any sense.
	 */
	protected DNSSRVRecordReporter(long nativeToken) {
		super(nativeToken);
	}

    /**
     * Report the SRV records back to the Client Platform for use.
     * When complete is false, you are indicating that you may report additional
     * records at a later point.  When complete is true, you are indicating that
     * you are not going to report any further records for this request.
     * @param complete Are you done reporting?
     * @param records Resulting SRV records (SRVRecord.class)
     */
    public void reportSRVRecs(boolean complete, List<DNSServices.SRVRecord> records) {
        nativeReportSRVRecs(mToken, mRequestID, complete, records.toArray());
    }

}
