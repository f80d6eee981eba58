package com.jaltatia.clientplatform;

/**
 * Holds the state of a video channel of a session: its channel ID, whether
 * it is enabled, its resolution and its media direction.
 */
public class VideoChannel {

	/**
	 * Defaults are channel 0, enabled, resolution 0 x 0 and send-receive, so both isStopped
	 * methods start out false.
	 */
	private int mChannelId = 0;
	private boolean mEnabled = true;
	private int mResolutionWidth = 0;
	private int mResolutionHeight = 0;
	private MediaDirection mDirection = MediaDirection.SEND_RECEIVE;

	/**
	 * Returns whether the media stream is enabled or disabled.
	 */
	public boolean isEnabled() {
		return mEnabled;
	}
	
	/**
	 * Returns whether this end is not sending video (direction is
	 * receive-only or inactive).
	 */
	public boolean isStoppedLocally() {
		// INACTIVE makes this and isStoppedRemotely both true; SEND_RECEIVE makes both false.
		return ((mDirection == MediaDirection.RECEIVE_ONLY) || 
				(mDirection == MediaDirection.INACTIVE)) ? true : false;
	}
	
	/**
	 * Returns whether the remote end is not sending video (direction is
	 * send-only or inactive).
	 */
	public boolean isStoppedRemotely() {
		// Mirror of isStoppedLocally; a null direction makes both return false.
		return ((mDirection == MediaDirection.SEND_ONLY) || 
				(mDirection == MediaDirection.INACTIVE)) ? true : false;
	}
	
	/**
	 * Returns the media direction for the video for this channel from the
	 * perspective of this end.
	 */
	public MediaDirection getVideoDirection() {
		return mDirection;
	}
	
	/**
	 * Returns the current channel ID for this video channel.
	 */
	public int getChannelId() {
		return mChannelId;
	}
	
	/**
	 * Returns the negotiated resolution width for this video channel.
	 */
	public int getResolutionWidth() {
		return mResolutionWidth;
	}
	
	/**
	 * Returns the negotiated resolution height (vertical size in pixels) 
	 * for this video channel.
	 */
	public int getResolutionHeight() {
		return mResolutionHeight;
	}
	
	/**
	 * Enables/disables the media stream.
	 * @param enabled
	 * 			true to enable the stream, false to disable
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
	
	/**
	 * Set the direction for the video
	 * 
	 * @param direction
	 * 			Direction for the video for this channel
	 */
	public void setVideoDirection(MediaDirection direction) {
		// Not checked; a null direction is stored as given.
		mDirection = direction;
	}
	
	/**
	 * Sets the requested width and height for this video stream.
	 * @param width
	 * 			Requested width (in pixels)
	 * @param height
	 * 			Requested height (in pixels)
	 */
	public void setVideoResolution(int width, int height) {
		// Values are stored as given, with no check for zero or negative sizes.
		mResolutionWidth = width;
		mResolutionHeight = height;
	}
	
	/**
	 * Sets the channel ID for this video channel
	 * @param channelId
	 * 			An id for this video channel
	 */
	public void setChannelId(int channelId) {
		mChannelId = channelId;
	}
}
