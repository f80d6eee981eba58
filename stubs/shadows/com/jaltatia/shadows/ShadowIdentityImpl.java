package com.jaltatia.shadows;

import com.jaltatia.clientplatform.SessionState;
import com.jaltatia.clientplatform.SignalingServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for libclientplatformcore's SIP identity (IdentityImpl natives): register and
 * unregister always succeed at the server the identity was created for, sessions are created on
 * demand, and offerIncomingCall() lets a remote party call the identity that registered last.
 */
@Implements(className = "com.jaltatia.clientplatform.IdentityImpl", isInAndroidSdk = false)
public class ShadowIdentityImpl {

	private static ShadowIdentityImpl sRegistered;

	@RealObject
	private Object mIdentity;

	ShadowSIPSignalingEngine mEngine;
	SignalingServer mServer;

	static Class<?> identityClass() {
		return ReflectionHelpers.loadClass(ShadowIdentityImpl.class.getClassLoader(), "com.jaltatia.clientplatform.IdentityImpl");
	}

	/** A remote party calls the registered identity: the engine offers a new incoming session. */
	public static void offerIncomingCall(String remoteAddress, String remoteName) {
		final ShadowIdentityImpl identity = sRegistered;
		final Object session = identity.newSession(true);
		ShadowSessionImpl shadow = Shadow.extract(session);
		shadow.mRemoteAddress = remoteAddress;
		shadow.mRemoteName = remoteName;
		shadow.mState = SessionState.ALERTING;
		identity.mEngine.post(0, new Runnable() {
			@Override
			public void run() {
				ReflectionHelpers.callInstanceMethod(identity.mIdentity, "onIncomingSession",
						ClassParameter.from(session.getClass(), session));
			}
		});
	}

	Object newSession(boolean incoming) {
		Object session = ReflectionHelpers.callConstructor(
				ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.jaltatia.clientplatform.SessionImpl"),
				ClassParameter.from(identityClass(), mIdentity), ClassParameter.from(boolean.class, incoming));
		ReflectionHelpers.setField(session, "mNativeStorage", ShadowSIPSignalingEngine.newHandle());
		return session;
	}

	@Implementation
	protected Object nativeCreateSession() {
		return newSession(false);
	}

	@Implementation
	protected void register() {
		// One static slot serves every identity on every engine, so a later register() replaces an
		// earlier one. unregister() clears the slot only when this identity holds it, and
		// offerIncomingCall() then finds null.
		sRegistered = this;
		mEngine.post(0, new Runnable() {
			@Override
			public void run() {
				ReflectionHelpers.callInstanceMethod(mIdentity, "onRegistrationSuccessful",
						ClassParameter.from(SignalingServer.class, mServer));
			}
		});
	}

	@Implementation
	protected void unregister() {
		if (sRegistered == this) {
			sRegistered = null;
		}
		mEngine.post(0, new Runnable() {
			@Override
			public void run() {
				ReflectionHelpers.callInstanceMethod(mIdentity, "onUnregistrationSuccessful",
						ClassParameter.from(SignalingServer.class, mServer));
				ReflectionHelpers.callInstanceMethod(mIdentity, "onUnregistrationComplete");
			}
		});
	}

	@Implementation
	protected void nativeDelete() {
		ReflectionHelpers.setField(mIdentity, "mNativeStorage", 0L);
	}
}
