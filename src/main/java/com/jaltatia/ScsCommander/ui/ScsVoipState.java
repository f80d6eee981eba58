package com.jaltatia.ScsCommander.ui;

/**
 * commander voip state
 * DISABLED - Setting disabled voip
 * NOT_SUPPORTED - voip not supported
 * NOT_REGISTERED - voip was enabled and not registered
 * REGISTERED - voip registered
 *
 */
public enum ScsVoipState {
	DISABLED,
	NOT_SUPPORTED,
	NOT_REGISTERED,
	REGISTERED
}
