package com.jaltatia.clientplatform;

/**
 * Types of the error that the {@code onFeatureError} notification passes for the associated feature.
 */
public enum FeatureError {
    /** Undefined or unknown error. */
    UNDEFINED,
    /** Unsupported feature and/or action. */
    UNSUPPORTED,
    /** Request was rejected. */
    REJECTED,
    /** User of the request is busy. */
    BUSY,
    /** Not found any user to fulfill request. */
    USER_NOT_FOUND,
    /** Passed invalid parameter of request. */
    INVALID_PARAMETER,
    /** Error sending a request. */
    SEND,
    /** Credentials-related error. */
    CREDENTIALS,
    /** State-related error. */
    STATE,
    /** Generic error. */
    GENERAL,
    /** Request was cancelled. */
    CANCELLED
};
