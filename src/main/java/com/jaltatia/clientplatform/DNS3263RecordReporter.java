package com.jaltatia.clientplatform;

import java.util.List;

/**
 * The object delivered to the {@link com.jaltatia.clientplatform.DNSServices#perform3263Resolution}
 * call used to report RFC3263 records served by the {@code perform3263Resolution} call. 
 */
public class DNS3263RecordReporter extends DNSRecordReporter {

	/**
	 * Default DNS3263RecordReporter constructor.
	 */
	protected DNS3263RecordReporter(long nativeToken) {
		// Token comes from native code. mRequestID stays 0 until setRequestID is called.
		super(nativeToken);
	}

    /**
     * Report the RFC3263 records back to the Client Platform for use.
     * When complete is false, you are indicating that you may report additional
     * records at a later point.  When complete is true, you are indicating that
     * you are not going to report any further records for this request.
     * @param complete Are you done reporting?
     * @param records Resulting 3263 records (TransportAddress.class)
     */
    public void report3263Addrs(boolean complete, List<DNSServices.TransportAddress> records) {
        // Sends token and request id so native code can match this report to its request. records
        // must be non-null. An empty list with complete true means no records and none to follow.
        nativeReport3263Addrs(mToken, mRequestID, complete, records.toArray());
    }
    
}
