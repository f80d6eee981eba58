/*
 * Enumerates the sixteen DTMF keys: digits, star, pound and A–D.
 */
package com.jaltatia.clientplatform;

/**
 * DTMF tone types.
 */
public enum DTMFType 
{
    ZERO,
    ONE,
    TWO,
    THREE,
    FOUR,
    FIVE,
    SIX,
    SEVEN,
    EIGHT,
    NINE,
	STAR,
	POUND,
	A,
	B,
	C,
	D,
}
