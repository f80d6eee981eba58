/*
 * Callback through which a coordinates processing task reports its resolved location.
 */
package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator;

public interface CoordinatesProcessingResultListener
{
	/**
	 * Invoked at most once per task, with a non-null location; skipped when processing fails.
	 */
	public void onCoordinatesProcessingDone(ScsLocation loc);
}
