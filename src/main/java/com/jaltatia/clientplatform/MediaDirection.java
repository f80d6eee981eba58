/*
 * Possible directions of media flow: none, send only, receive only, or both.
 */
package com.jaltatia.clientplatform;

public enum MediaDirection
{
	INACTIVE,
	SEND_ONLY,
	RECEIVE_ONLY,
	SEND_RECEIVE
}
