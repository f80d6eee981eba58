package com.jaltatia.clientplatform;

/** Parameters of the feature status notifications. */

public class FeatureStatusParams {

    private final FeatureType     mFeature;
    private final FeatureStatus   mStatus;
    private final String          mDestination;
    private final String          mOwnerExtension;

    /** 
     * Constructor of the object.
     * @param feature Concrete feature.
     * @param status  Status.
     */
    public FeatureStatusParams(FeatureType     feature, 
                               FeatureStatus      status) {
        // Fills destination and owner extension with empty strings, never null.
        this(feature, 
             status,
             "", 
             "");
    }

    /** 
     * Constructor of the object.
     * @param feature          Concrete feature.
     * @param status           Status.
     * @param destination      Feature address if attached to the feature. Empty if none
     * @param ownerExtension   If can detect, feature extension otherwise
     */
    public FeatureStatusParams(FeatureType     feature, 
                               FeatureStatus status, 
                               String destination, 
                               String ownerExtension) {
        // Final fields make the object immutable after construction. Null strings passed here are
        // kept as null, not turned into empty strings.
        mFeature        = feature;
        mStatus         = status;
        mDestination    = destination;
        mOwnerExtension = ownerExtension;
    }

    /**
     * Getter.
     * @return concrete feature.
     */
    public FeatureType getFeature() {
        return mFeature;
    }

    /**
     * Getter.
     * @return feature status.
     */
    public FeatureStatus getStatus(){
        return mStatus;
    }

    /**
     * Getter.
     * @return feature address if attached to the feature. Empty if none.
     */
    public String getDestination() {
        // Empty rather than null when built with the two-argument constructor.
        return mDestination;
    }

    /**
     * Getter.
     * @return feature extension if applied, empty otherwise.
     */
    public String getOwnerExtension() {
        return mOwnerExtension;
    }};
