package com.jaltatia.clientplatform;

/**
 * An interface delivered to the {@link com.jaltatia.clientplatform.ClientPlatformCore} with
 * an implementation of the DNS services to be supplied by the host.
 * All of the get records calls take an Object derived from {@link com.jaltatia.clientplatform.DNSRecordReporter}
 * to report results back to the Client Platform. The {@link com.jaltatia.clientplatform.DNSRecordReporter} 
 * shall only be used to report records served by get records calls on {@link com.jaltatia.clientplatform.DNSServices} 
 * and not used for any other purpose.
 * @see com.jaltatia.clientplatform.ClientPlatformCore
 * @see com.jaltatia.clientplatform.DNSRecordReporter
 */
public interface DNSServices {

    /**
     * Available transports to return results for.
     */
    public static enum DNSTransportType {
        /**
         * These numbers reach native code through intValue. -1 marks "no specific transport", and
         * AUTO (3) leaves the choice to the Client Platform.
         */
        DNS_TRANSPORT_UNDEFINED(-1), /* Unset value for no specific type.*/
        DNS_TRANSPORT_UDP(0),		/* UDP*/
        DNS_TRANSPORT_TCP(1),		/* TCP*/
        DNS_TRANSPORT_TLS(2),		/* TLS*/
        DNS_TRANSPORT_AUTO(3);		/* Decided by the Client Platform.*/

        /**
         * The number is kept separately from the ordinal, so UDP is 0 although its ordinal is 1.
         */
        DNSTransportType(int index) { mIndex = index; }
        private final int mIndex;

        /**
         * Use this, not ordinal(), when a numeric transport value is needed.
         */
        public int intValue() { 
            return mIndex; 
        }
    }

    /** Specific transports for reported addresses. */
    public static enum TransportType {
        /**
         * Numbering differs from DNSTransportType: TLS is 3 here but 2 there, so the two enums
         * can't be converted by number.
         */
        TRANSPORT_UDP(0),	 /*  UDP    */
        TRANSPORT_TCP(1),	 /*  TCP    */
        /**
         * Value 2 is unused in this enum.
         */
        TRANSPORT_TLS(3);    /*  TLS 	*/

        /**
         * Fixed code per constant, so reordering constants doesn't change intValue.
         */
        private final int mIndex;
        TransportType(int index) {
            mIndex = index;
        }

        /**
         * Returns the fixed code, e.g. TRANSPORT_TLS gives 3 while its ordinal is 2.
         */
        public int intValue() {
            return mIndex;
        }
    }

    /**
     * This struct is for the reporting of SRV records to the
     * Client Platform. This simply packages the RFC 2782 SRV resource record content.
     * mHostName + mPort is the target address of the SRV resource record.
     * mPriority and mWeight handle the preferential selection among multiple SRV resource records.
     */
    public class SRVRecord {
        /** Server  Host Name. */
        public String mHostName;
        /** Port member. */
        public int    mPort;
        /** Priority member. */
        public int    mPriority;
        /** Weight member. */
        public int    mWeight;
    }

    /**
     * This struct is for the reporting of NAPTR resource records to the Client Platform.
     */
    public class NAPTRRecord {
        /** Target member. */
        public String           mTargetName;
        /** DNSTransportType member. */
        public DNSTransportType  mTransport;
        /** Order member. */
        public int              mOrder;
        /** Preference member. */
        public int              mPreference;
    }

    /**
     * This struct is for the reporting of 3263 related address records to the Client Platform.
     * This is not a DNS resource record by itself, but the result of a
     * perform3263Resolution request.
     * The mAddress should be a valid IP address in string form.
     * The mPort should also be a valid port number.
     * This struct includes the TransportType that corresponds to the returned result.
     */
    public class TransportAddress {
        /** Address member. */
        public String           mAddress;
        /** Port member. */
        public int              mPort;
        /** TransportType member. */
        public TransportType     mTransport;
    }

    /**
     * Retrieves SRV records for the specified domain.
     * @param srvTarget The target domain to get the SRV records of.
     * @param transport Transport of the request.
     * @param reporter used to report records
     * @see com.jaltatia.clientplatform.DNSSRVRecordReporter
     */
    public void getSRVRecs(String srvTarget, int transport, DNSSRVRecordReporter reporter);

    /**
     * Retrieves NAPTR records for the specified domain.
     * @param naptrTarget The target domain to get the NAPTR records of.
     * @param transport Transport of the request.
     * @param reporter used to report records
     * @see com.jaltatia.clientplatform.DNSNAPTRRecordReporter
     */
    public void getNAPTRRecs(String naptrTarget, int transport, DNSNAPTRRecordReporter reporter);

    /**
     * Retrieves A records for the specified domain.
     * @param aTarget The target domain to get the A records of.
     * @param transport Transport of the request.
     * @param reporter used to report records
     * @see com.jaltatia.clientplatform.DNSARecordReporter
     */
    public void getARecs(String aTarget, int transport, DNSARecordReporter reporter);

    /**
     * Performs DNS resolution of the target following RFC 3263 "Locating SIP Servers"
     * and reports the resulting transport addresses.
     * @param target The target address.
     * @param defaultTransportOrder Requested transport.
     * @param port The port number to be applied to the returned address/port pairs.
     * @param reporter used to report records
     * @see com.jaltatia.clientplatform.DNS3263RecordReporter
     */
    public void perform3263Resolution(String target, DNSTransportType defaultTransportOrder, int port, DNS3263RecordReporter reporter);

    /**
     * Cancel any outstanding record lookup request associated with the given reporter.
     * The requestid is contained within the reporter.  If you no longer care about the
     * resulting records, inform the Client Platform of the cancellation.
     * @param reporter The reporter to cancel.
     * @see com.jaltatia.clientplatform.DNSRecordReporter
     */
    public void cancelRequest(DNSRecordReporter reporter);

}
