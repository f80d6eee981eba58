package com.jaltatia.clientplatform;

/**
 * Provides details about an exception that received a protocol defined response code as part of the exception.
 */
public class ProtocolException extends Exception
{
    /**
     * A fixed serial ID keeps serialized instances readable while the field layout stays the same.
     */
    private static final long serialVersionUID = -8386415477910301381L;

    /** the received protocol response code, if any. */
    private final int mProtocolResponseCode;

    /** the protocol reason string, if any. */
    private final String mProtocolReason;

    /** the protocol warning code, if any. */
    private final int mProtocolWarningCode;

    /** the protocol warning reason string, if any. */
    private final String mProtocolWarningReason;

    /**
     * Creates a new instance.
     * 
     * @param protocolResponseCode is the received
     *        response code associated with this error.
     * @param protocolReason is the reason string associated
     *        with the response code.
     */
    public ProtocolException(int protocolResponseCode, String protocolReason)
    {
        // Message "" and no warning: warning code 0 and warning reason "".
        this("", protocolResponseCode, protocolReason, 0, "");
    }

    /**
     * Creates a new instance.
     * 
     * @param protocolResponseCode is the received
     *        response code associated with this error.
     * @param protocolReason is the reason string associated
     *        with the response code.
     * @param protocolWarningCode is the warning code associated with this error.
     * @param protocolWarningReason is the warning reason string associated
     *        with the warning code.
     */
    public ProtocolException(int protocolResponseCode, String protocolReason, int protocolWarningCode, String protocolWarningReason)
    {
        // Only the message defaults, to "".
        this("", protocolResponseCode, protocolReason, protocolWarningCode, protocolWarningReason);
    }

    /**
     * Creates a new instance.
     * 
     * @param message is the message associated with this exception.
     * @param protocolResponseCode is the received
     *        response code associated with this error.
     * @param protocolReason is the reason string associated
     *        with the response code.
     * @param protocolWarningCode is the warning code associated with this error.
     * @param protocolWarningReason is the warning reason string associated
     *        with the warning code.
     */
    public ProtocolException(String message, int protocolResponseCode, String protocolReason, int protocolWarningCode, String protocolWarningReason)
    {
        // getMessage() returns this; the shorter constructors pass "" rather than null.
        super(message);
        // All fields are final, so the details cannot change after construction.
        this.mProtocolResponseCode = protocolResponseCode;
        this.mProtocolReason = protocolReason;
        this.mProtocolWarningCode = protocolWarningCode;
        this.mProtocolWarningReason = protocolWarningReason;
    }

    /**
     * @return the received protocol response code
     */
    public int getProtocolResponseCode()
    {
        // 0 means no response code was supplied.
        return mProtocolResponseCode;
    }

    /**
     * @return the protocol reason string
     */
    public String getProtocolReason()
    {
        return mProtocolReason;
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
}
