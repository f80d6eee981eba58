package com.jaltatia.clientplatform;

/**
 * The {@link java.lang.Object} delivered to the various get records calls of the 
 * {@link com.jaltatia.clientplatform.DNSServices} object used to report records served
 * by a get records call. {@link com.jaltatia.clientplatform.DNSRecordReporter} shall only 
 * be used to report records served by get records calls on {@link com.jaltatia.clientplatform.DNSServices}
 * and not used for any other purpose.
 * @see com.jaltatia.clientplatform.DNSServices
 */
public class DNSRecordReporter {

    /**
     * Java initialises this to 0. Only the value passed from native code identifies a real
     * reporter.
     */
    protected long mToken; // token tie this class to the native implementation
    /**
     * Stays 0 until setRequestID is called, so reports sent before then carry request id 0.
     */
    protected long mRequestID; // used to identify which get records call this is for

    /**
     * Default DNSRecordReporter constructor ONLY meant to be called directly from
     * the native layer, otherwise native mToken doesn't make any sense.
     */
    protected DNSRecordReporter(long nativeToken) {
        mToken = nativeToken;
    }

    /**
     * Sets the mRequestID
     * @param requestID
     */
    protected void setRequestID(long requestID) {
        // One reporter object answers one request. This id tells native code which request the
        // records belong to.
        mRequestID = requestID;
    }

    /**
     * The first parameter takes mToken, not a Java reporter reference. Records are passed as plain
     * Object arrays, so element types are checked only on the native side.
     */
    protected static native void nativeReport3263Addrs(long reporter, long requestID, boolean complete, Object[] records);
    protected static native void nativeReportARecs(long reporter, long requestID, boolean complete, Object[] records);
    protected static native void nativeReportNAPTRRecs(long reporter, long requestID, boolean complete, Object[] records);
    protected static native void nativeReportSRVRecs(long reporter, long requestID, boolean complete, Object[] records);

}
