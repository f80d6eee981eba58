/*
 * Receives onExpired from a tracker once its final timer interval ends unanswered.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

public interface ResponseTrackerOwner 
{
	void onExpired(ResponseTracker tracker);
}
