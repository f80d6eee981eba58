package com.jaltatia.clientplatform;

import java.util.List;

/**
 * The {@link java.lang.Object} delivered to the {@link com.jaltatia.clientplatform.DNSServices#getARecs}
 * call used to report the A records served by the getARecs call.
 */
public class DNSARecordReporter extends DNSRecordReporter {

	/**
	 * Default DNSARecordReporter constructor ONLY meant to be called directly from
	 * the native layer, otherwise native mToken doesn't make any sense.
	 */
    protected DNSARecordReporter(long nativeToken) {
        // Only native code can supply a meaningful token, so build instances only from there.
        super(nativeToken);
    }

    /**
     * Report the A records back to the Client Platform for use.
     * When complete is false, you are indicating that you may report additional
     * records at a later point.  When complete is true, you are indicating that
     * you are not going to report any furhter records for this request.
     * @param complete Are you done reporting?
     * @param records Resulting A records (String.class)
     */
    public void reportARecs(boolean complete, List<String> records) {
        // Several calls may serve one request, and only the last should pass complete true. A null
        // list throws NullPointerException at toArray.
        nativeReportARecs(mToken, mRequestID, complete, records.toArray());
    }
}
