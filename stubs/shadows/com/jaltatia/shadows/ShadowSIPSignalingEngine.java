package com.jaltatia.shadows;

import android.os.Handler;
import android.os.Looper;

import com.jaltatia.clientplatform.ConnectionPolicy;
import com.jaltatia.clientplatform.Identity;
import com.jaltatia.clientplatform.SIPConfiguration;
import com.jaltatia.clientplatform.SIPIdentityConfiguration;
import com.jaltatia.clientplatform.SIPSignalingEngine;
import com.jaltatia.clientplatform.SignalingServerGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for libclientplatformcore's SIP signaling engine (SIPSignalingEngine natives); with
 * ShadowIdentityImpl and ShadowSessionImpl it plays the engine's part without a network. As the
 * engine does, it queues every callback, tells the Java side through onCallbacksPending (on the
 * main looper, after the Java call has returned) and delivers the queue in processCallbacks().
 * libgnustl_shared needs no stand-in: System.loadLibrary is a no-op in the instrumented packages.
 */
@Implements(value = SIPSignalingEngine.class, isInAndroidSdk = false)
public class ShadowSIPSignalingEngine {

	private static final AtomicLong sHandles = new AtomicLong(0x2000);

	@RealObject
	private SIPSignalingEngine mEngine;

	private final List<Runnable> mPending = new ArrayList<Runnable>();

	static long newHandle() {
		return sHandles.incrementAndGet();
	}

	/** Queues a callback of this engine after delayMs. */
	void post(long delayMs, final Runnable callback) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				mPending.add(callback);
				ReflectionHelpers.callInstanceMethod(mEngine, "onCallbacksPending");
			}
		}, delayMs);
	}

	@Implementation
	protected void nativeInit(SIPConfiguration config) {
		ReflectionHelpers.setField(mEngine, "mNativeStorage", newHandle());
	}

	@Implementation
	protected boolean nativeHasPendingCallbacks() {
		return !mPending.isEmpty();
	}

	@Implementation
	protected void processCallbacks() {
		while (!mPending.isEmpty()) {
			mPending.remove(0).run();
		}
	}

	@Implementation
	protected boolean nativeSetQoSDSCP(int value) {
		return true;
	}

	@Implementation
	protected void nativeStart() {
		post(0, new Runnable() {
			@Override
			public void run() {
				ReflectionHelpers.callInstanceMethod(mEngine, "onStarted");
			}
		});
	}

	@Implementation
	protected void nativeShutdown(boolean shutdownNow) {
		post(0, new Runnable() {
			@Override
			public void run() {
				ReflectionHelpers.callInstanceMethod(mEngine, "onShutdown");
			}
		});
	}

	@Implementation
	protected void nativeDelete() {
		ReflectionHelpers.setField(mEngine, "mNativeStorage", 0L);
	}

	@Implementation
	protected Object nativeCreateIdentity(SIPIdentityConfiguration config, ConnectionPolicy policy, long nativeMediaEngine) {
		Object identity = ReflectionHelpers.callConstructor(ShadowIdentityImpl.identityClass());
		ReflectionHelpers.setField(identity, "mNativeStorage", newHandle());
		ShadowIdentityImpl shadow = Shadow.extract(identity);
		shadow.mEngine = this;
		SignalingServerGroup group = ReflectionHelpers.getField(policy, "mSignalingServerGroup");
		shadow.mServer = group.getRegistrationGroups()[0].getSignalingServers()[0];
		return identity;
	}

	@Implementation
	protected void nativeRemoveIdentity(final Identity identity, boolean immediate) {
		post(0, new Runnable() {
			@Override
			public void run() {
				ReflectionHelpers.callInstanceMethod(mEngine, "onIdentityRemoved",
						ClassParameter.from(ShadowIdentityImpl.identityClass(), identity));
			}
		});
	}
}
