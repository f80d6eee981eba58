package com.jaltatia.clientplatform;

/**
 * Status of the running feature.
 */
public enum FeatureStatus {
    /** Undefined or can't detect status. */
    UNDEFINED,
    /** Feature is running/alarmed. */
    ON,
    /** Feature in inactive state. */
    OFF,
    /** Feature in alerting state. */
    ALERTING
};
