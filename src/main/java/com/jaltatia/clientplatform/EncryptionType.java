package com.jaltatia.clientplatform;

/** 
 * Indicates whether or not the audio stream is encrypted and if so, what type.
 */
public enum EncryptionType 
{
	/**
	 * This is the default in AudioDetails. In the SRTP names, the trailing 32 or 80 is the
	 * authentication tag length in bits.
	 */
	NO_ENCRYPTION,
	AES_CM_128_HMAC_SHA1_32,
	AES_CM_128_HMAC_SHA1_80,
}
