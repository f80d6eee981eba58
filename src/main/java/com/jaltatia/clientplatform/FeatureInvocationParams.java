package com.jaltatia.clientplatform;

/** Optional request parameters to perform specific feature request. */

public class FeatureInvocationParams {
    /**
     * Defaults mark each parameter as unset: UNDEFINED action, empty strings, and pickup number
     * -1.
     */
    private FeatureAction mAction          = FeatureAction.UNDEFINED;
    private String        mDestination     = "";
    private String        mExtension       = "";
    /**
     * -1 is the unset marker, since an int can't be null.
     */
    private int           mPickupNumber    = -1;
    private String        mOwnerExtension  = "";

    /**
     * Default constructor.
     */
    public FeatureInvocationParams() {
    }

    /**
     * Setter. This is for a feature action to indicate state
     * @param action feature action to indicate state
     */
    public void setAction(FeatureAction action) {
        mAction = action;
    }

    /**
     * Getter.
     * @return Current feature action.
     */
    public FeatureAction getAction() {
        return mAction;
    }

    /**
     * Setter. This is for a call forward destination to redirect the call.
     * @param destination feature call forward destination.
     */
    public void setDestination(String destination) {
        // Setters store values as given. Passing null replaces the empty-string default with null.
        mDestination = destination;
    }

    /**
     * Getter.
     * @return Current feature call forward destination.
     */
    public String getDestination() {
        return mDestination;
    }

    /**
     * Setter. This is for a feature extension to identify which extension the feature would apply to.
     * @param userExtension Feature extension.
     */
    public void setExtension(String userExtension) {
        // Kept separate from mOwnerExtension. Setting one leaves the other unchanged.
        mExtension = userExtension;
    }

    /**
     * Getter.
     * @return Current feature extension.
     */
    public String getExtension() {
        return mExtension;
    }

    /**
     * Setter. This is for call pickup feature to specify call pickup number.
     * @param pickupNumber Call pickup number.
     */
    public void setPickupNumber(int pickupNumber) {
        // No range check, so setting -1 is indistinguishable from never setting a pickup number.
        mPickupNumber = pickupNumber;
    }

    /**
     * Getter.
     * @return call pickup number.
     */
    public int getPickupNumber() {
        return mPickupNumber;
    }

    /**
     * Setter. This is for a feature extension to identify which single line extension the feature would apply to.
     * @param userExtension Feature extension.
     */
    public void setOwnerExtension(String userExtension) {
        // Targets a single line extension and is independent of mExtension.
        mOwnerExtension = userExtension;
    }

    /**
     * Getter.
     * @return Current feature extension for single line extension.
     */
    public String getOwnerExtension() {
        return mOwnerExtension;
    }
}
