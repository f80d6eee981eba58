package com.jaltatia.clientplatform;

/**
 * Which data set a reload request targets; ALL covers every other kind.
 */
public enum ReloadRequestType
{
	/** Reload all */
	ALL,
	
	/** Reload endpoint configuration */
	ENDPOINT_CONFIGURATION,
	
	/** Reload contacts */
	CONTACTS,
	
	/** Reload maintenance data */
	MAINTENANCE_DATA,
	
	/** Reload Recent call history */
	CALL_HISTORY
}
