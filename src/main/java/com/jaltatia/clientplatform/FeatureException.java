package com.jaltatia.clientplatform;

/**
 * An exception class for feature errors containing specific types of error,
 * with direct application to feature running logic.
 */
public class FeatureException extends Exception {

    /**
     * Fixed so serialized instances stay compatible. Changing it makes older serialized data
     * unreadable.
     */
    private  static final long serialVersionUID = 2289857234800477200L;

    /**
     * All fields are final and set once in the constructor, so an instance never changes after it
     * is thrown.
     */
    private final FeatureInvocation mFeatureInvocation;
    private final FeatureError mError;
    private final int mProtocolErrorCode;
    private final String mProtocolErrorReason;

    /**
     * Constructor of the FeatureException object.
     * @param featureInvocation {@link FeatureInvocation} that failed
     * @param msg message describing the failure
     * @param error particular feature error
     * @param shortCode protocol error code
     * @param shortText protocol error message
     */
    public FeatureException(FeatureInvocation featureInvocation,
                            String msg,
                            FeatureError error,
                            int shortCode,
                            String shortText)
    {
        // msg becomes getMessage. Protocol code and reason are kept separately, not folded into
        // the message.
        super(msg);
        mFeatureInvocation = featureInvocation;
        mError = error;
        // Stored as given, so a null reason or invocation passed in is returned as null.
        mProtocolErrorCode = shortCode;
        mProtocolErrorReason = shortText;
    }

    /**
     * Getter.
     * @return {@link FeatureInvocation} that failed.
     */
    public FeatureInvocation getFeatureInvocation() {
        return mFeatureInvocation;
    }

    /**
     * Getter.
     * @return particular feature error
     */
    public FeatureError getError() {
        return mError;
    }

    /**
     * Getter.
     * @return protocol error code
     */
    public int getProtocolErrorCode() {
        return mProtocolErrorCode;
    }

    /**
     * Getter.
     * @return protocol error message
     */
    public String getProtocolErrorReason() {
        return mProtocolErrorReason;
    }
}
