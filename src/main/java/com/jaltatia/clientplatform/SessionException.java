package com.jaltatia.clientplatform;

/**
 * Describes a failed {@link Session} operation; handed to {@link SessionListener} callbacks.
 */
public class SessionException extends Exception {
    /**
     * Fixed value, so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 25402873555195037L;
    private final SessionError mError;
    private final int mProtocolErrorCode;
    private final String mProtocolErrorReason;

    public SessionException (SessionError error) {
        // Message and reason are empty strings and the protocol code is 0. Callers can read 0 as
        // "no protocol detail", so none of the getters returns null here.
        this("", error, 0, "");
    }

    public SessionException (SessionError error, int protocolErrorCode,
                             String protocolErrorReason) {
        // Keeps an empty message; the error text comes from the SessionError and the protocol
        // values alone.
        this("", error, protocolErrorCode, protocolErrorReason);
    }



    /**
     * Creates a new {@link com.jaltatia.clientplatform.SessionException} object with a specified message for the exception.
     *
     * @param errMessage A message string explaining the specific exception that occurred.
     * @param error Error code for the exception.
     * @param protocolErrorCode protocol error code for the exception.
     * @param protocolErrorReason protocol error reason for the exception.
     */
    public SessionException (String errMessage, SessionError error, int protocolErrorCode, 
                         String protocolErrorReason) {
        // The error and the protocol values are final and fixed at construction.
        super(errMessage);
        mError = error;
        mProtocolErrorCode = protocolErrorCode;
        mProtocolErrorReason = protocolErrorReason;
    }



    /**
     * Access the error code associated with this exception
     *
     * @return Returns the {@link SessionError} for this instance of the {@link SessionException} object.
     */
    public SessionError getError() {
        return mError;
    }

    /**
     * Access the protocol error code associated with this exception
     *
     * @return Returns the protocol error code for this instance of the {@link SessionException} object.
     */
    public int getProtocolErrorCode() {
        return mProtocolErrorCode;
    }


    /**
     * Access the protocol error reason associated with this exception
     *
     * @return Returns the protocol error reason
     */
    public String getProtocolErrorReason() {
        return mProtocolErrorReason;
    }
}
