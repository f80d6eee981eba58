package com.jaltatia.clientplatform;

/**
 * The FeatureType enum type defines the set of features that the client
 * platform supports.
 */
public enum FeatureType
{
    /**
     * An undefined type that is used to initialize variables.
     */
    UNDEFINED(0),
    /**
     * Send all calls directed to the telephone to a preprogrammed number.
     */
    SEND_ALL_CALLS(1),
    /**
     * Forward calls from your telephone to a specified number.
     */
    FORWARD_ALL_CALLS(2),
    /**
     * Forward calls to a preprogrammed number when the telephone is busy or
     * does not answer.
     */
    FORWARD_BUSY_NO_ANSWER_CALLS(3),
    /**
     * Get privacy for your telephone while you are on a call.
     */
    EXCLUSION(4),
    /**
     * The ExtendToFacility (EC500) feature enables receipt of calls on a
     * telephone other than this one.
     */
    EC500(5),
    /**
     * The delayed variant of the EC500 feature.
     */
    DELAYED_EC500(6),
    /**
     * Extend an existing call to another destination.
     */
    EXTEND_CALL(7),
    /**
     * Park a call so that it can be retrieved from another telephone.
     */
    CALL_PARK(8),
    /**
     * Retrieve a call that was parked earlier.
     */
    CALL_UNPARK(9),
    /**
     * When a call to an internal destination encounters a busy condition or no
     * answer, Automatic Callback enables you to set up a request to retry the
     * desired destination when it is no longer busy.
     */
    AUTO_CALLBACK(10),
    /**
     * Talk to the called party, to the exclusion of the party from whom you
     * placed the original call.
     */
    WHISPER_PAGE(11),
    /**
     * Reserve a line for a call to a preprogrammed destination.
     */
    LINE_RESERVATION(12),
    /**
     * Answer a call ringing in your own group.
     */
    GROUP_CALL_PICKUP(13),
    /**
     * Answer a call ringing in your own group or one of the associated
     * extended groups.
     */
    EXTENDED_GROUP_CALL_PICKUP(14),
    /**
     * Hide the calling party identity from the called party.
     */
    CALLING_PARTY_NUMBER_BLOCK(15),
    /**
     * The calling party can ensure that calling party disclosure is passed on
     * to the other party.
     */
    CALLING_PARTY_NUMBER_UNBLOCK(16),
    /**
     * Stop and start recording of a call on demand.
     */
    ONE_TOUCH_RECORDING(17),
    /**
     * Third-party call control (3PCC) make-call feature.
     */
    THIRD_PARTY_CALL_CONTROL_MAKE_CALL(18),
    /**
     * Third-party call control (3PCC) answer feature.
     */
    THIRD_PARTY_CALL_CONTROL_ANSWER(19),
    /**
     * Third-party call control (3PCC) hold feature.
     */
    THIRD_PARTY_CALL_CONTROL_HOLD(20),
    /**
     * Third-party call control (3PCC) unhold feature.
     */
    THIRD_PARTY_CALL_CONTROL_UNHOLD(21),
    /**
     * Permits users to pick up calls ringing at another telephone.
     */
    DIRECTED_CALL_PICKUP(22),
    /**
     * Indicates that a call has a higher priority than other incoming calls.
     */
    PRIORITY_CALL(23);

    /**
     * Creates an instance of the FeatureType class enum.
     *
     * @param featureCommonCode the code of the feature that represents that in
     *                          native code
     */
    private FeatureType(int featureCommonCode)
    {
        // The code is given explicitly rather than taken from ordinal(), so reordering or
        // inserting constants does not change the value native code receives. Each code must stay
        // unique and keep its meaning on the native side.
        mCommonCode = featureCommonCode;
    }

    /**
     * Returns the code of the feature that represents that in native code.
     *
     * @return the code of the feature that represents that in native code
     */
    public int getCommonCode()
    {
        // invokeFeature passes this number to native code, not the enum constant.
        // FeatureInvocationParams actions are mapped the same way through their own
        // getCommonCode().
        return mCommonCode;
    }

    /**
     * This is set once per constant and never changes, so it can be read from any thread.
     */
    private final int mCommonCode;
}
