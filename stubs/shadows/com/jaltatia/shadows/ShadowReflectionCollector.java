package com.jaltatia.shadows;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for ACRA 4.5.0's collection of a class's constants (org.acra.collector.ReflectionCollector), which reads
 * every public field as a static one: the instance field Robolectric adds to each class it instruments
 * (__robo_data__, in android.os.Build too) is left out, as a phone's classes have none. Otherwise its
 * NullPointerException ends the collection of the crash data at the build fields, and the custom data, the logs and
 * the rest never reach the report.
 */
@Implements(className = "org.acra.collector.ReflectionCollector", isInAndroidSdk = false)
public class ShadowReflectionCollector {

	@Implementation
	protected static String collectConstants(Class<?> someClass, String prefix) {
		StringBuilder result = new StringBuilder();
		for (Field field : someClass.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			if (prefix != null && prefix.length() > 0) {
				result.append(prefix).append('.');
			}
			result.append(field.getName()).append('=');
			try {
				result.append(field.get(null).toString());
			} catch (IllegalArgumentException | IllegalAccessException e) {
				result.append("N/A");
			}
			result.append('\n');
		}
		return result.toString();
	}
}
