package com.jaltatia.shadows;

import com.calmelio.beehd.utils.RvHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libbeehd's object store behind RvHandle (GetObject/SetObject): the handle keeps the
 * Java object bound to it, so the engine's callbacks find their client, identity or call again.
 */
@Implements(value = RvHandle.class, isInAndroidSdk = false)
public class ShadowRvHandle {

	private Object mObject;

	@Implementation
	protected Object GetObject() {
		return mObject;
	}

	@Implementation
	protected void SetObject(Object obj) {
		mObject = obj;
	}
}
