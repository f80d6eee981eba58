package com.jaltatia.clientplatform;

/**
 * Enumeration indicating whether, and what type of security to apply
 */
public enum SecurityPolicy {
	/** Security is required */
	REQUIRE_SECURITY,
	/** Security is applied where possible */
	BEST_EFFORT_SECURITY,
	/** No security is used for the specified service */
	NO_SECURITY
}
