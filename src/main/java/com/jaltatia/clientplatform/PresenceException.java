package com.jaltatia.clientplatform;

/**
 * Provides details about an error that occurred during some Presence operation.
 */
public class PresenceException extends ProtocolException
{
    /**
     * A fixed serial ID keeps serialized instances readable while the field layout stays the same.
     */
    private static final long serialVersionUID = 4322007818837510981L;

    /** the error this exception represents */
    private final PresenceError mError;

    /** the presence this exception is related to, if applicable */
    private final Presence mPresence;

    /**
     * Creates a new instance.
     * 
     * @param error is the error this exception represents.
     * @param presence is the presence object this exception is related to.
     */
    public PresenceException(PresenceError error, Presence presence)
    {
        // Defaults are message "", response code 0, reason "", warning code 0 and warning reason
        // "". The empty values are "" rather than null.
        this("", error, presence, 0, "", 0, "");
    }

    /**
     * Creates a new instance.
     * 
     * @param error is the error this exception represents.
     * @param presence is the presence object this exception is related to.
     * @param protocolResponseCode is the received
     *        response code associated with this error, if applicable.
     * @param protocolReason is the reason string associated
     *        with the response code, if applicable.
     */
    public PresenceException(PresenceError error, Presence presence, int protocolResponseCode, String protocolReason)
    {
        // No warning is recorded: code 0 and reason "".
        this("", error, presence, protocolResponseCode, protocolReason, 0, "");
    }

    /**
     * Creates a new instance.
     * 
     * @param error is the error this exception represents.
     * @param presence is the presence object this exception is related to.
     * @param protocolResponseCode is the received
     *        response code associated with this error, if applicable.
     * @param protocolReason is the reason string associated
     *        with the response code, if applicable.
     * @param protocolWarningCode is the warning code associated with this error, if applicable.
     * @param protocolWarningReason is the warning reason string associated
     *        with the warning code, if applicable.
     */
    public PresenceException(PresenceError error, Presence presence, int protocolResponseCode, String protocolReason, int protocolWarningCode, String protocolWarningReason)
    {
        // Only the message defaults, to "".
        this("", error, presence, protocolResponseCode, protocolReason, protocolWarningCode, protocolWarningReason);
    }

    /**
     * Creates a new instance.
     * 
     * @param message is the message associated with this exception.
     * @param error is the error this exception represents.
     * @param presence is the presence object this exception is related to.
     * @param protocolResponseCode is the received
     *        response code associated with this error, if applicable.
     * @param protocolReason is the reason string associated
     *        with the response code, if applicable.
     * @param protocolWarningCode is the warning code associated with this error, if applicable.
     * @param protocolWarningReason is the warning reason string associated
     *        with the warning code, if applicable.
     */
    public PresenceException(String message, PresenceError error, Presence presence, int protocolResponseCode, String protocolReason, int protocolWarningCode, String protocolWarningReason)
    {
        // Protocol codes and reasons are kept in ProtocolException and read through its getters.
        super(message, protocolResponseCode, protocolReason, protocolWarningCode, protocolWarningReason);
        this.mError = error;
        // May be null; list subscription failures pass null because they concern no single
        // presence.
        this.mPresence = presence;
    }

    public PresenceError getError()
    {
        return mError;
    }

    /**
     * Returns null when the exception was built without a presence.
     */
    public Presence getPresence()
    {
        return mPresence;
    }
}
