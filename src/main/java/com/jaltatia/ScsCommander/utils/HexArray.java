package com.jaltatia.ScsCommander.utils;

/**
 * Converts between byte arrays and their hex strings (two lower-case digits per byte), as used
 * for avatar hashes.
 */
public class HexArray {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * @return the hex string, or null for a null array
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return new String(chars);
	}

	/**
	 * Reads two hex digits (either case) per byte.
	 *
	 * @return the bytes, or null for a null string
	 */
	public static byte[] hexStringToByteArray(String hex) {
		if (hex == null) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
