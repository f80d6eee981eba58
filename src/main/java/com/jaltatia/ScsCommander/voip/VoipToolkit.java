package com.jaltatia.ScsCommander.voip;

import android.app.Application;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsLogManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.beehd.RvVoipToolkit;
import com.jaltatia.ScsCommander.voip.cpcore.ScpVoipToolkit;
import com.jaltatia.ScsCommander.voip.data.SipCallData;

/**
 * Abstract base class for VOIP toolkit integration.
 * Note: use {@link #getInstance()} to get instance of actual toolkit implementation.
 */
public abstract class VoipToolkit {

	/** Log tag. */
	static private ScsLog Log = new ScsLog(VoipToolkit.class);

	public VoipToolkitSettings getSettings() {
		return mSettings;
	}

	public interface VoipToolkitUser {
		public void voipTkStarted();
		public void voipTkStartFailed();
		public void voipTkRestarted();
		public void voipTkRestartFailed();
		public void voipTkStopped();
		public void voipTkTerminated();
		public void voipTkSuspended();
		public void voipTkRegistrationSuccessful(boolean renewal, String address, int registrationTime);
		public void voipTkRegistrationFailed(VoipRegistrationError error);
		public void voipTkUnregistered();
		public void voipTkUnregisteredWithError(VoipRegistrationError error);
		public void voipTkOnNewIncomingCall(String callId, SipCallData callData);
		public void voipTkOnNewOutgoingCall(String callId, SipCallData callData);
		public void voipTkOnNewOutgoingCallFailed(String callId, VoipCallError error);
		public void voipTkOnCallInfoUpdated(String callId, SipCallData callData);
		public void voipTkOnCallAlerting(String callId, boolean isRemote);
		public void voipTkOnCallEstablished(String callId);
		public void voipTkOnCallFailed(String callId, VoipCallError error);
		public void voipTkEndCall(String callId, VoipCallError error);
		public void voipTkOnCallEnded(String callId, VoipAudioDetails audioDetails);
		public void voipTkOnCallHeld(String callId);
		public void voipTkOnCallHoldFailed(String callId);
		public void voipTkOnCallResumed(String callId);
		public void voipTkOnCallResumeFailed(String callId);
		public void voipTkOnCallTransferSuccessful(String callId);
		public void voipTkOnCallTransferFailed(String callId);
		public void voipTkOnCallRejected(String callId);
		public void voipTkOnCallRejectFailed(String callId);
		public void voipReportError(VoipRegistrationError error);
		public void voipTkOnMuteStatusChanged(String callId, boolean isMuted);
		public VoipAudioCodec[] voipTkGetAudioCodecs();
		public ScsLogManager.LogLevel getLogLevel();
		public VoipManager.VoipDisableReason getLastDisableReason();
	}

	public static class VoipToolkitSettings {
		private String mSipDomain;
		private String mSipUsername;
		private String mDisplayname;
		private String mPublicAddress;
		private String mPrivateAddress;
		private String mFqdn;

		private String mSipPassword;
		private String mOutboundProxy;
		private int mUdpPrivatePort;
		private int mUdpPublicPort;
		private int mTcpPrivatePort;
		private int mTcpPublicPort;
		private int mTlsPrivatePort;
		private int mTlsPublicPort;
		private boolean mValidateTlsCert;
		private String mSignalingQos;
		private String mVoiceQos;
		private String mPayloadType;
		private String mVideoQos;

		private UserVoipInfo.Transport mTransport;
		private UserVoipInfo.MediaTransport mMediaTransport;

		/**
		 * Defaults apply until setAudioStream or setAudioSource is called.
		 */
		private int mAudioStream = AudioManager.STREAM_VOICE_CALL;
		private int mAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;

		public String getSipDomain() {
			return mSipDomain;
		}
		public void setSipDomain(String sipDomain) {
			mSipDomain = sipDomain;
		}
		public String getSipUsername() {
			return mSipUsername;
		}
		public void setSipUsername(String sipUsername) {
			mSipUsername = sipUsername;
		}
		public String getDisplayname() {
			return mDisplayname;
		}
		public void setDisplayname(String displayName) {
			mDisplayname = displayName;
		}

		public String getSipPassword() {
			return mSipPassword;
		}
		public void setSipPassword(String sipPassword) {
			mSipPassword = sipPassword;
		}
		public String getOutboundProxy() {
			return mOutboundProxy;
		}
		public void setOutboundProxy(String outboundProxy) {
			mOutboundProxy = outboundProxy;
		}
		public int getUdpPrivatePort() {
			return mUdpPrivatePort;
		}
		public void setUdpPrivatePort(int udpPrivatePort) {
			mUdpPrivatePort = udpPrivatePort;
		}
		public int getUdpPublicPort() {
			return mUdpPublicPort;
		}
		public void setUdpPublicPort(int udpPublicPort) {
			this.mUdpPublicPort = udpPublicPort;
		}
		public int getTcpPrivatePort() {
			return mTcpPrivatePort;
		}
		public void setTcpPrivatePort(int tcpPrivatePort) {
			mTcpPrivatePort = tcpPrivatePort;
		}
		public int getTcpPublicPort() {
			return mTcpPublicPort;
		}
		public void setTcpPublicPort(int tcpPublicPort) {
			this.mTcpPublicPort = tcpPublicPort;
		}
		public int getTlsPrivatePort() {
			return mTlsPrivatePort;
		}
		public void setTlsPrivatePort(int tlsPrivatePort) {
			this.mTlsPrivatePort = tlsPrivatePort;
		}
		public int getTlsPublicPort() {
			return mTlsPublicPort;
		}
		public void setTlsPublicPort(int tlsPublicPort) {
			this.mTlsPublicPort = tlsPublicPort;
		}

		public void setPrivateAddress(String ipAddress) {
			mPrivateAddress = ipAddress;
		}
		public void setPublicAddress(String ipAddress) {
			mPublicAddress = ipAddress;
		}

		public String getPrivateAddress() {
			return mPrivateAddress;
		}
		public String getPublicAddress() {
			return mPublicAddress;
		}

		public void setSignalingQos(String qos) {
			mSignalingQos = qos;
		}

		public void setPayloadType(String payload) {
			mPayloadType = payload;
		}

		public void setVideoQos(String qos) {
			mVideoQos = qos;
		}

		public void setVoiceQos(String qos) {
			mVoiceQos = qos;
		}

		public String getSignalingQos() {
			return mSignalingQos;
		}

		public String getPayloadType() {
			return mPayloadType;
		}

		/**
		 * Parses the setting as a type-of-service byte and keeps its top six bits as the DSCP. For
		 * example, "184" (0xB8) gives 0xB8 & 0xFC = 0xB8, shifted right by 2 = 46. Bits above the
		 * low byte are dropped, so "256" gives 0. A null or non-numeric value fails to parse and
		 * yields the fallback 0x22 (34).
		 */
		public int getSignalingDSCP() {
			int dscp;
			try {
				dscp = (Integer.parseInt(mSignalingQos) & 0xfc) >> 2;
			} catch (Exception ex) {
				Log.w("ScsCommander", "getSignalingDSCP " + mSignalingQos);
				dscp = 0x22;
			}
			Log.d("ScsCommander", "getSignalingDSCP " + dscp);
			return dscp;
		}

		public String getVideoQos() {
			return mVideoQos;
		}

		public String getVoiceQos(String codec) {
			return mVoiceQos;
		}

		/**
		 * Same conversion as getSignalingDSCP, applied to the voice setting. For example, "136"
		 * (0x88) gives 34. A null or non-numeric value yields the fallback 0x2e (46).
		 */
		public int getVoiceDSCP() {
			int dscp;
			try {
				dscp = (Integer.parseInt(mVoiceQos) & 0xfc) >> 2;
			} catch (Exception ex) {
				Log.w("ScsCommander", "getVoiceDSCP " + mVoiceQos);
				dscp = 0x2e;
			}
			Log.d("ScsCommander", "getVoiceDSCP " + dscp);
			return dscp;
		}

		public UserVoipInfo.Transport getTransport() {
			return mTransport;
		}

		public void setTransport(UserVoipInfo.Transport transport) {
			this.mTransport = transport;
		}

		public UserVoipInfo.MediaTransport getMediaTransport() {
			return mMediaTransport;
		}

		public void setMediaTransport(UserVoipInfo.MediaTransport mediaTransport) {
			this.mMediaTransport = mediaTransport;
		}

		public int getAudioSource() {
			return mAudioSource;
		}

		public void setAudioSource(int audioSource) {
			this.mAudioSource = audioSource;
		}

		public int getAudioStream() {
			return mAudioStream;
		}

		public void setAudioStream(int audioStream) {
			this.mAudioStream = audioStream;
		}

		public boolean getValidateCerts() {
			return mValidateTlsCert;
		}

		public void setValidateCerts(boolean validateCerts) {
			this.mValidateTlsCert = validateCerts;
		}

		public String getFqdn() {
			return mFqdn;
		}

		public void setFqdn(String mFqdn) {
			this.mFqdn = mFqdn;
		}
	}

	protected VoipToolkitSettings mSettings;

	protected boolean mInitialized;
	protected boolean mStarted;

	protected VoipToolkitUser mUser;

	protected static VoipToolkit sInstance = null;

	protected abstract void doInitialize();

	protected abstract void doTerminate();

	protected VoipCallError convertDisableReasonToCallError(VoipManager.VoipDisableReason vdr) {
		// Switching on a null reason throws NullPointerException. NoReason, and any reason not
		// listed here, map to NO_ERROR.
		switch (vdr) {
		case FeatureNotSupported:
			return VoipCallError.LOCAL_CLEARING_FEATURE_NOT_SUPPORTED;
		case ConfigurationChange:
			return VoipCallError.LOCAL_CLEARING_CONFIGURATION_CHANGE;
		case NetworkDisconnected:
			return VoipCallError.LOCAL_CLEARING_NETWORK_DISCONNECTED;
		case XmppDisconnected:
			return VoipCallError.LOCAL_CLEARING_XMPP_DISCONNECTED;
		case ConnectionProblems:
			return VoipCallError.LOCAL_CLEARING_CONNECTION_PROBLEMS;
		case AppShutdown:
			return VoipCallError.LOCAL_CLEARING_APPLICATION_SHUTDOWN;
		case AppStateChange:
			return VoipCallError.LOCAL_CLEARING_APPLICATION_STATE_CHANGE;
		case NoReason:
		default:
			return VoipCallError.NO_ERROR;
		}
	}

	/**
	 * Initializes the voip toolkit. Once the voip toolkit is initialized
	 * it can be started and registered. Perform one-time actions in this method
	 * that must execute before any registration attempts are made. This method should
	 * be called when it is expected that the VoipToolkit will be started later.
	 */
	public void initialize(VoipToolkitUser user) {
		// Only the first call after construction or terminate() stores the user and runs
		// doInitialize(). Later calls return early and keep the earlier user. The flag is set
		// before doInitialize() runs, outside the lock.
		Log.d("ScsCommander", "initialize " + this);
		synchronized (this) {
			if (mInitialized) return;

			mInitialized = true;
			mUser = user;
		}
		doInitialize();
	}

	/**
	 * Return voip toolkit user.
	 */
	public VoipToolkitUser getUser() {
		return mUser;
	}

	/**
	 * Call when voip config elements have changed, before {@link #start()} or {@link #restart()}.
	 * @param settings
	 */
	public void updateConfig(VoipToolkitSettings settings) {
		// Stores the caller's object itself, so later changes to it are seen by the toolkit. A
		// null value makes getSettings() return null and getOurSipUri() return null.
		Log.d("ScsCommander", "updateConfig");
		mSettings = settings;
	}

	/**
	 * Start the voip toolkit so it is can register, make and receive calls, etc.<br>
	 * Note: must be called after {@link #initialize(VoipToolkitUser)}.
	 */
	public void start() {
		// Does nothing unless the toolkit is initialized and not yet started. mStarted is set
		// under the lock before doStart() runs, so a second concurrent start() returns without
		// calling doStart().
		Log.d("ScsCommander", "start");
		synchronized (this) {
			if (mStarted || !mInitialized) {
				return;
			}
			mStarted = true;
		}
		doStart();
	}

	protected abstract void doStart();

	/**
	 * Stop the voip toolkit. Call {@link #start()} again to restart from stopped state.<br>
	 * Note: must be called after {@link #start()}.
	 */
	public void stop() {
		// mStarted is cleared under the lock before doStop() runs, so only one caller reaches
		// doStop() per start.
		Log.d("ScsCommander", "stop");
		synchronized (this) {
			if (!mStarted || !mInitialized) {
				return;
			}
			mStarted = false;
		}
		doStop();
	}

	protected abstract void doStop();

	/**
	 * Restart the voip toolkit, to apply config changes.
	 * Starts it instead if it is not started yet.
	 */
	public void restart() {
		// If the toolkit is not started, this delegates to start(), which repeats its own checks.
		// When not initialized, start() is a no-op, so nothing happens at all. doRestart() runs
		// only for a started, initialized toolkit.
		Log.d("ScsCommander", "restart");
		boolean doStart;
		synchronized (this) {
			doStart = !mStarted || !mInitialized;
		}
		if (doStart) {
			start();
			return;
		}
		doRestart();
	}

	protected abstract void doRestart();

	/**
	 * Shuts down the voip toolkit. Before terminating, calls should be ended and
	 * registrations should be unregistered. Once terminated, the VoipToolkit must
	 * be {@link #initialize(VoipToolkitUser)}d again in order to start it again.
	 */
	public void terminate() {
		// Clears both flags, so start(), stop(), register() and unregister() are no-ops until
		// initialize() is called again. mUser and mSettings keep their values.
		Log.d("ScsCommander", "terminate " + this);
		synchronized (this) {
			if (!mInitialized) {
				return;
			}
			mInitialized = false;
			mStarted = false;
		}

		// shutdown
		doTerminate();
	}

	/**
	 * Suspend the voip toolkit - immediately
	 *
	 * @return true if success
	 */
	public boolean suspend() {
		Log.d("ScsCommander", "suspend " + this);
		// The base implementation performs no suspension and always reports failure.
		return false;
	}

	/**
	 * Resume the voip toolkit - immediately
	 *
	 * @return true if success
	 */
	public boolean resume() {
		// The base implementation performs no resume and always reports failure.
		Log.d("ScsCommander", "resume " + this);
		return false;
	}

	/**
	 * Shuts down the toolkit; the base implementation only logs.
	 */
	public void shutdown() {
		Log.d("ScsCommander", "shutdown " + this);
	}

	public abstract boolean makeCall(String deviceId);

	public abstract boolean ignoreCall(String lastCallId);

	public abstract boolean endCall(String callId);

	public abstract boolean acceptCall(String callId);

	public abstract boolean rejectCall(String callId, VoipCallError voipCallError);

	public abstract boolean holdCall(String lastCallId);

	public abstract boolean resumeCall(String heldCallId);

	public abstract boolean transferCall(String callId, String transferredCallId, boolean calledPartyTransferedToTransferedPartyPresently);

	public abstract boolean completeCallTransfer(String fromEstablishedCallId, String fromHeldCallId, String toCallId);

	public abstract boolean muteCall(String callId);

	public abstract boolean unmuteCall(String callId);

	public abstract boolean sendDtmf(String sendDigitsCallId, String dtmfDigits);

	public abstract boolean isCallMuted(String callId);

	public abstract boolean isConference(String callId);

	public abstract VoipAudioCodec[] getCodecPreferences();

	public abstract boolean setCodecPreferences(VoipAudioCodec[] codecs);

	public abstract VoipAudioDetails getAudioDetails(String callId);

	public abstract String getPrintableAudioSettingsString();

	public abstract void doUnregister();

	public abstract void doRegister();

	/**
	 * Gives Runnable subclasses a reference to the toolkit they act on.
	 */
	public abstract static class BackgroundVoipTkTask<T> implements Runnable {
		protected T tk;

		protected BackgroundVoipTkTask(T tk) {
			this.tk = tk;
		}
	}

	/**
	 * Registers if the toolkit is initialized and started.
	 * The outcome is reported through
	 * {@link VoipToolkitUser#voipTkRegistrationSuccessful(boolean, String, int)} or
	 * {@link VoipToolkitUser#voipTkRegistrationFailed(VoipRegistrationError)}.
	 */
	public void register() {
		// The state check happens under the lock, but doRegister() runs outside it, so the state
		// can change before the hook executes.
		Log.d("ScsCommander", "register");
		synchronized (this) {
			if (!mStarted || !mInitialized) {
				return;
			}
		}
		doRegister();
	}

	/**
	 * Unregisters if the toolkit is initialized and started.
	 */
	public void unregister() {
		Log.d("ScsCommander", "unregister");
		synchronized (this) {
			if (!mStarted || !mInitialized) {
				return;
			}
		}
		doUnregister();
	}

	/**
	 * Gets an instance of the VoipToolkit implementation.
	 * @return an instance of the VoipToolkit implementation
	 */
	public static VoipToolkit getInstance() {
		// Locking on the class means concurrent first calls create at most one instance. A
		// LinkageError from one implementation (for example, a missing native library) moves on to
		// the next. If both fail, this returns null, and because sInstance stays null the next
		// call tries again.
		synchronized (VoipToolkit.class) {
			if (sInstance == null) {
				// Attempt to create the VoipToolkit subclasses in order. When a subclass is able
				// to be created, use it and never try to create another once its return value is non-null.
				try {
					sInstance = new RvVoipToolkit();
				} catch (LinkageError e) {
					Log.d("ScsCommander", "getInstance can't instantiate RvVoipToolkit - try cpcore");
					try {
						sInstance = new ScpVoipToolkit();
					} catch (LinkageError e2) {
						Log.d("ScsCommander", "getInstance can't instantiate cpcore");
					}
				}
			}
		}
		return sInstance;
	}

	/**
	 * Returns the user agent string to use in communication messages.
	 *
	 * @return a non-null string with user agent string in it
	 */
	public String getUserAgentString() {
		String ua;
		Application app = ScsCommander.getInstance();
		String unknownValue = app.getResources().getString(R.string.version_unavailable);
		
		ua = app.getResources().getString(R.string.voip_user_agent_string);
	
		// If package info is not found, the string keeps only the base resource text, without
		// version, manufacturer or model.
		try {
			ua += " " + app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA).versionName
					+ " " + Build.MANUFACTURER + " " + Build.MODEL;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("ScsCommander", e.getMessage());
		}
		return ua;
	}

	public String getOurSipUri() {
		// Returns null unless settings, username and domain are all set; otherwise the result has
		// the form username@domain.
		String ourSipUri = null;
		if (mSettings != null
				&& mSettings.getSipDomain() != null
				&& mSettings.getSipUsername() != null) {
			ourSipUri = mSettings.getSipUsername() + '@' + mSettings.getSipDomain();
		}
		return ourSipUri;
	}
}
