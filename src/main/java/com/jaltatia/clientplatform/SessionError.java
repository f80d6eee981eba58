package com.jaltatia.clientplatform;

/**
 * Error kinds carried by SessionException.getError(). Every session failure callback wraps one of
 * these together with the protocol code and reason.
 */
public enum SessionError {

    /**
     * No specific error kind is given.
     */
    UNDEFINED,
    
    /** Session success
     */
    SUCCESS,

    /** Session operation in progress.
     */
    IN_PROGRESS,

    /** Generic failure.
     */
    FAILED,

    /** Request was rejected.
     */
    REJECTED,

    /** Remote user is busy.
     */
    BUSY,

    /** Media capabilities don't match.
     */
    CODEC_MISMATCH,
    
    /** Called user was not found.
     */
    USER_NOT_FOUND,

    /** User is temporarily unavailable.
     */
    USER_TEMPORARILY_UNAVAILABLE,

    /** Session was redirected to another address.
     */
    REDIRECTED,

    /** Session timed out.
     */
    TIMEOUT,

    /** Failed to send an outgoing request.
     */
    SEND_ERROR,

    /** Authentication failed.
     */
    AUTHENTICATION_ERROR,

    /** Server error.
     */
    SERVER_ERROR,

    /** Session is not in correct state for operation.
     */
    SESSION_STATE_MISMATCH,

    /** Could not place the session on automatic hold.
     */
    AUTO_HOLD_FAILED,

    /** Generic error in internal processing
     */
    INTERNAL_ERROR,

    /** Specified parameters were invalid.
     */
    INVALID_PARAMETER,

    /** Transport error.
     */
    TRANSPORT_ERROR,

    /** Line reservation failed.
     */
    LINE_RESERVATION_ERROR,

    /** No call appearance is available.
     */
    NO_AVAILABLE_CALL_APPEARANCE,

    /** Remote session not in alerting state
     */
    REMOTE_SESSION_NOT_ALERTING,

    /** Session object is not found.
     */
    NOT_FOUND,

    /** User not registered.
     */
    NOT_REGISTERED,

    /** Operation not supported.
     */
    NOT_SUPPORTED,

    /** Failed to create the media connection.
     */
    MEDIA_CREATION_FAILURE,

    /** Failed to start the media channel.
     */
    MEDIA_START_FAILURE,

    /** The remote media could not be processed.
     */
    REMOTE_MEDIA_PROCESSING_FAILURE,

    /** Failed to stop the video channel.
     */
    VIDEO_STOP_FAILURE,

    /** Failed to start the video channel.
     */
    VIDEO_START_FAILURE,

    /** Failed to add a video channel.
     */
    VIDEO_ADD_FAILURE,

    /** Failed to remove a video channel.
     */
    VIDEO_REMOVE_FAILURE,

    /** Failed to update capabilities of a video channel.
     */
    VIDEO_UPDATE_FAILURE;
}
