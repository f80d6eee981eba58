package com.jaltatia.ScsCommander.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Renders collections and maps for logs and crash report data, e.g. "[a, b]" and "{k=v}".
 */
public class ToStringHelper {

	public static String toString(Collection<?> collection) {
		return String.valueOf(collection);
	}

	public static String toString(Map<?, ?> map) {
		return String.valueOf(map);
	}
}
