package com.jaltatia.ScsCommander.utils;

/*
 * Generic interface to track media playback on a per media type basis.
 */
public interface MediaPlaybackTracker {
	
	/*
	 * Media completed playing
	 */
	abstract public void onCompletion();
	
	/*
	 * Report buffering percentage.
	 */
	abstract public void onBufferingUpdate(int percent);
	
	/*
	 * Media is prepared
	 */
	abstract public void onPrepared();
	
	/*
	 * HTTP fetch of file failed
	 */
	abstract public void onFileFetchFailure();

}
