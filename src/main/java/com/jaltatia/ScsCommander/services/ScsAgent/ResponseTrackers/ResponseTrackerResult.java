/*
 * Outcomes that ResponseTracker's processPaucResponse and processNoResponseEvent return to their
 * caller.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

public enum ResponseTrackerResult {
	EXPIRED,
	NO_ACTION,
	SUCCESS,
	BAD_MESSAGE_TYPE,
	INVALID_MESSAGE
}
