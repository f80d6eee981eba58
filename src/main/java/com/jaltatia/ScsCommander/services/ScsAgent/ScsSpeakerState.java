package com.jaltatia.ScsCommander.services.ScsAgent;

/**
 * ScsSpeakerState defines the current states of a speaker.
 * 
 * <p><li><code>NOT_SPEAKING:</code> Speaker is not speaking.</li>
 * <p><li><code>WAS_SPEAKING:</code> Speaker was speaking.</li>
 * <p><li><code>IS_SPEAKING:</code> Speaker is speaking.</li>
 *  
 * */

public enum ScsSpeakerState {
	
	/**
	 * Speaker is not speaking.
	 */
	NOT_SPEAKING,
	
	/**
	 * Speaker was speaking.
	 */
	WAS_SPEAKING,
	
	/**
	 * Speaker is speaking.
	 */
	IS_SPEAKING;
	
}
