package com.jaltatia.clientplatform;

/**
 * Provides details about an error that occurred during the registration process.
 */
public class RegistrationException extends Exception
{
    /**
     * This extends Exception directly, not ProtocolException, so a catch of ProtocolException does
     * not catch it. Its code getters are named ErrorCode, not ResponseCode.
     */
    private static final long serialVersionUID = 6649710089309644927L;

    /** the error this exception represents */
    private final RegistrationError mError;

    /** the received protocol response code, if applicable */
    private final int mProtocolErrorCode;

    /** the protocol reason string, if applicable */
    private final String mProtocolErrorReason;

    /** the protocol warning code, if applicable */
    private final int mProtocolWarningCode;

    /** the protocol warning reason string, if applicable */
    private final String mProtocolWarningReason;

    /** the number of seconds to wait until the registration should be retried
     * (if the server requests a retry timer) */
    private final int mSecondsUntilRetry;

    /**
     * Creates a new instance.
     * 
     * @param error is the error this exception represents.
     */
    public RegistrationException(RegistrationError error)
    {
        // Defaults are message "", code 0, reason "", warning code 0, warning reason "" and
        // secondsUntilRetry 0.
        this("", error, 0, "", 0, "", 0);
    }

    /**
     * Creates a new instance.
     * 
     * @param error is the error this exception represents.
     * @param protocolErrorCode is the received
     *        response code associated with this error.
     * @param protocolErrorReason is the reason string associated
     *        with the response code.
     */
    public RegistrationException(RegistrationError error, int protocolErrorCode, String protocolErrorReason)
    {
        // No warning (code 0, reason "") and no retry timer (0).
        this("", error, protocolErrorCode, protocolErrorReason, 0, "", 0);
    }

    /**
     * Creates a new instance.
     * 
     * @param error is the error this exception represents.
     * @param protocolErrorCode is the received
     *        response code associated with this error.
     * @param protocolErrorReason is the reason string associated
     *        with the response code.
     * @param protocolWarningCode is the warning code associated with this error.
     * @param protocolWarningReason is the warning reason string associated
     *        with the warning code.
     */
    public RegistrationException(RegistrationError error, int protocolErrorCode, String protocolErrorReason, int protocolWarningCode, String protocolWarningReason)
    {
        // secondsUntilRetry defaults to 0, meaning the server gave no retry timer.
        this("", error, protocolErrorCode, protocolErrorReason, protocolWarningCode, protocolWarningReason, 0);
    }

    /**
     * Creates a new instance.
     * 
     * @param error is the error this exception represents.
     * @param protocolErrorCode is the received
     *        response code associated with this error.
     * @param protocolErrorReason is the reason string associated
     *        with the response code.
     * @param protocolWarningCode is the warning code associated with this error.
     * @param protocolWarningReason is the warning reason string associated
     *        with the warning code.
     * @param secondsUntilRetry is the number of seconds to wait until the registration should be retried (if the server requests a retry timer).
     */
    public RegistrationException(RegistrationError error, int protocolErrorCode, String protocolErrorReason, int protocolWarningCode, String protocolWarningReason, int secondsUntilRetry)
    {
        // Only the message defaults, to "".
        this("", error, protocolErrorCode, protocolErrorReason, protocolWarningCode, protocolWarningReason, secondsUntilRetry);
    }

    /**
     * Creates a new instance.
     * 
     * @param message is the message associated with this exception.
     * @param error is the error this exception represents.
     * @param protocolErrorCode is the received
     *        response code associated with this error.
     * @param protocolErrorReason is the reason string associated
     *        with the response code.
     * @param protocolWarningCode is the warning code associated with this error.
     * @param protocolWarningReason is the warning reason string associated
     *        with the warning code.
     * @param secondsUntilRetry is the number of seconds to wait until the registration should be retried (if the server requests a retry timer).
     */
    public RegistrationException(String message, RegistrationError error, int protocolErrorCode, String protocolErrorReason, int protocolWarningCode, String protocolWarningReason, int secondsUntilRetry)
    {
        // getMessage() returns this; the shorter constructors pass "".
        super(message);
        this.mError = error;
        this.mProtocolErrorCode = protocolErrorCode;
        this.mProtocolErrorReason = protocolErrorReason;
        this.mProtocolWarningCode = protocolWarningCode;
        this.mProtocolWarningReason = protocolWarningReason;
        // Kept in seconds, not milliseconds: 30 means retry after 30 s, or 30000 ms for
        // PlatformServices timers.
        this.mSecondsUntilRetry = secondsUntilRetry;
    }

    /**
     * @return the error this exception represents
     */
    public RegistrationError getError()
    {
        return mError;
    }

    /**
     * @return the received protocol response code
     */
    public int getProtocolErrorCode()
    {
        // 0 means no response code was supplied.
        return mProtocolErrorCode;
    }

    /**
     * @return the protocol reason string
     */
    public String getProtocolErrorReason()
    {
        return mProtocolErrorReason;
    }

    /**
     * @return the protocol warning code
     */
    public int getProtocolWarningCode()
    {
        // 0 means no warning code was supplied.
        return mProtocolWarningCode;
    }

    /**
     * @return the protocol warning reason string
     */
    public String getProtocolWarningReason()
    {
        return mProtocolWarningReason;
    }

    /**
     * @return the number of seconds to wait until the registration should be retried (if the server requests a retry timer)
     */
    public int getSecondsUntilRetry()
    {
        // 0 means the server requested no retry timer.
        return mSecondsUntilRetry;
    }
}
