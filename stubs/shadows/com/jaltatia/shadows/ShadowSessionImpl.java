package com.jaltatia.shadows;

import com.jaltatia.clientplatform.AudioDetails;
import com.jaltatia.clientplatform.Session;
import com.jaltatia.clientplatform.SessionState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libclientplatformcore's call session (SessionImpl natives). An outgoing call rings
 * at once and is answered by the remote party ANSWER_DELAY_MS later; accept, deny, end, hold,
 * unhold, mute and transfer are reported back through the engine's callback queue; DTMF digits are
 * kept as sent; audio details are those of a call on this machine with the first provisioned codec.
 */
@Implements(className = "com.jaltatia.clientplatform.SessionImpl", isInAndroidSdk = false)
public class ShadowSessionImpl {

	public static final long ANSWER_DELAY_MS = 2000;

	private static int sNextSessionId = 1;

	@RealObject
	private Object mSession;

	private final int mSessionId = sNextSessionId++;
	SessionState mState = SessionState.IDLE;
	String mRemoteAddress;
	String mRemoteName;
	private boolean mMuted;
	private final List<Integer> mDigits = new ArrayList<Integer>();

	/** The DTMF digits sent on this session, as DTMFType ordinals. */
	public List<Integer> getSentDigits() {
		return mDigits;
	}

	private void post(long delayMs, Runnable callback) {
		Object identity = ((WeakReference<?>) ReflectionHelpers.getField(mSession, "mIdentity")).get();
		ShadowIdentityImpl shadow = Shadow.extract(identity);
		shadow.mEngine.post(delayMs, callback);
	}

	private void dispatch(String callback, ClassParameter<?>... params) {
		ReflectionHelpers.callInstanceMethod(mSession, callback, params);
	}

	private void ended() {
		if (mState != SessionState.ENDED) {
			mState = SessionState.ENDED;
			dispatch("onSessionEnded");
		}
	}

	@Implementation
	protected void start() {
		mRemoteAddress = ReflectionHelpers.getField(mSession, "mRemoteAddress").toString();
		mState = SessionState.INITIATING;
		post(0, new Runnable() {
			@Override
			public void run() {
				mState = SessionState.REMOTE_ALERTING;
				dispatch("onSessionRemoteAlerting", ClassParameter.from(boolean.class, false));
			}
		});
		post(ANSWER_DELAY_MS, new Runnable() {
			@Override
			public void run() {
				if (mState == SessionState.REMOTE_ALERTING) {
					mState = SessionState.ESTABLISHED;
					dispatch("onSessionEstablished");
				}
			}
		});
	}

	@Implementation
	protected void accept() {
		post(0, new Runnable() {
			@Override
			public void run() {
				mState = SessionState.ESTABLISHED;
				dispatch("onSessionEstablished");
			}
		});
	}

	@Implementation
	protected void nativeDeny(int reason) {
		// The reason is ignored: every denial posts onSessionDenied and then one onSessionEnded.
		post(0, new Runnable() {
			@Override
			public void run() {
				dispatch("onSessionDenied");
				ended();
			}
		});
	}

	@Implementation
	protected void end() {
		post(0, new Runnable() {
			@Override
			public void run() {
				ended();
			}
		});
	}

	@Implementation
	protected void hold() {
		post(0, new Runnable() {
			@Override
			public void run() {
				mState = SessionState.HELD;
				dispatch("onSessionHeld");
			}
		});
	}

	@Implementation
	protected void unhold() {
		post(0, new Runnable() {
			@Override
			public void run() {
				mState = SessionState.ESTABLISHED;
				dispatch("onSessionUnheld");
			}
		});
	}

	@Implementation
	protected void muteAudio(final boolean mute) {
		post(0, new Runnable() {
			@Override
			public void run() {
				mMuted = mute;
				dispatch("onSessionAudioMuteStatusChanged", ClassParameter.from(boolean.class, mute));
			}
		});
	}

	@Implementation
	protected boolean nativeIsAudioMuted() {
		return mMuted;
	}

	@Implementation
	protected void sendDigit(int digit) {
		// A digit is only recorded for getSentDigits(); no callback is posted and no tone is
		// produced.
		mDigits.add(digit);
	}

	/** The transfer target accepts; the transferred call, and a consulted one, then end. */
	@Implementation
	protected void nativeTransfer(String addressToTransfer, final Session transferTarget) {
		// addressToTransfer is not used, so success is reported for any address, empty or null
		// included.
		post(0, new Runnable() {
			@Override
			public void run() {
				dispatch("onSessionTransferSuccessful");
				ended();
				if (transferTarget != null) {
					((ShadowSessionImpl) Shadow.extract(transferTarget)).ended();
				}
			}
		});
	}

	@Implementation
	protected SessionState getState() {
		return mState;
	}

	@Implementation
	protected int nativeGetSessionId() {
		return mSessionId;
	}

	@Implementation
	protected String nativeGetRemoteAddress() {
		return mRemoteAddress;
	}

	@Implementation
	protected String nativeGetRemoteName() {
		return mRemoteName != null ? mRemoteName : "";
	}

	@Implementation
	protected void nativeGetAudioDetails(AudioDetails audioDetails) {
		ReflectionHelpers.setField(audioDetails, "mCodec", ShadowSCPMediaEngine.sCodec);
		ReflectionHelpers.setField(audioDetails, "mPacketizationMs", 20);
		ReflectionHelpers.setField(audioDetails, "mLocalIPAddress", "127.0.0.1");
		ReflectionHelpers.setField(audioDetails, "mLocalPort", 40000);
		ReflectionHelpers.setField(audioDetails, "mRemoteIPAddress", "127.0.0.1");
		ReflectionHelpers.setField(audioDetails, "mRemotePort", 40002);
	}

	@Implementation
	protected void nativeDelete() {
		ReflectionHelpers.setField(mSession, "mNativeStorage", 0L);
	}
}
