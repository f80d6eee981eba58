package com.jaltatia.clientplatform;

import java.util.List;

/**
 * The {@link java.lang.Object} delivered to the {@link com.jaltatia.clientplatform.DNSServices#getNAPTRRecs}
 * call used to report NAPTR records served by the getNAPTRRecs call.
 */
public class DNSNAPTRRecordReporter extends DNSRecordReporter {

	/**
	 * Default DNSNAPTRRecordReporter constructor ONLY meant to be called directly from
	 * the native layer, otherwise native mToken doesn't make any sense.
	 */
	protected DNSNAPTRRecordReporter(long nativeToken) {
		// The token ties this Java object to its native counterpart and is meaningless if made up
		// in Java.
		super(nativeToken);
	}

    /**
     * Report the NAPTR records back to the Client Platform for use.
     * When complete is false, you are indicating that you may report additional
     * records at a later point.  When complete is true, you are indicating that
     * you are not going to report any further records for this request.
     * @param complete Are you done reporting?
     * @param records Resulting NAPTR records (NAPTRRecord.class)
     */
    public void reportNAPTRRecs(boolean complete, List<DNSServices.NAPTRRecord> records) {
        // Records go to native code as an Object array of NAPTRRecord. A null list throws
        // NullPointerException at toArray.
        nativeReportNAPTRRecs(mToken, mRequestID, complete, records.toArray());
    }

}
