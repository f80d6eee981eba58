package com.jaltatia.clientplatform;

/**
 * Enumeration of methods in SIP
 */
public enum SIPMethod {
	/**
	 * Inserting or reordering constants changes the ordinal() of every later one.
	 */
	INVITE,
	ACK,
	OPTIONS,
	BYE,
	REGISTER,
	CANCEL,
	SUBSCRIBE,
	NOTIFY,
	MESSAGE,
	REFER,
	INFO,
	PRACK,
	PUBLISH,
	UPDATE,
}
