package com.jaltatia.clientplatform;

/**
 * Instance of the command sent to server for one of those supported features.
 * Manages the running request data.
 */
public class FeatureInvocation {

    private final FeatureType      mFeature;
    private final String           mOwnerExtension;

    /** Basic constructor of the FeatureInvocation object. @param feature type of the invoked feature */

    public FeatureInvocation(FeatureType feature) {
        // Uses an empty owner extension, not null, matching the "empty if none" contract of
        // getOwnerExtension.
        this(feature, "");
    }

    /** Basic constructor of the FeatureInvocation object.
      * @param feature        type of the invoked feature
      * @param ownerExtension if feature is extension-related, this tells which extension it is
      */
    public FeatureInvocation(FeatureType feature, String ownerExtension) {
        // Stored as given, so a null ownerExtension passed here is returned as null rather than
        // empty.
        mFeature        = feature;
        mOwnerExtension = ownerExtension;
    }

    /**
     * Getter.
     * @return type of the invoked feature
     */
    public FeatureType getFeature() {
        return mFeature;
    }

    /**
     * Getter.
     * @return extension this feature is applied to, empty if none (or unknown).
     */
    public String getOwnerExtension() {
        return mOwnerExtension;
    }
};
