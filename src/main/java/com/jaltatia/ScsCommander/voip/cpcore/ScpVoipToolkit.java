/*
 * Connects a SIP signaling engine and a native media engine to the app's abstract VoIP toolkit.
 * Calls from the app (lifecycle, registration, dialing, answering, hold, mute, transfer, DTMF) are
 * forwarded to engine objects, and engine callbacks become the toolkit user's voipTk*
 * notifications. Many entry points run their work directly when already on the UI thread and
 * otherwise post it with runOnUiThread, taking the counting wake lock before posting and releasing
 * it at the end of the posted task. Registration has two stages: a background thread resolves the
 * server by DNS, then the UI thread builds and registers the identity. Termination is also split:
 * shutdown is requested first, and teardown finishes in the onShutdown callback.
 */
package com.jaltatia.ScsCommander.voip.cpcore;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsLogManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.smack.DNSUtil;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;
import com.jaltatia.ScsCommander.utils.EasyX509TrustManager;
import com.jaltatia.ScsCommander.voip.UserVoipInfo;
import com.jaltatia.ScsCommander.voip.UserVoipInfo.MediaTransport;
import com.jaltatia.ScsCommander.voip.VoipAudioCodec;
import com.jaltatia.ScsCommander.voip.VoipAudioDetails;
import com.jaltatia.ScsCommander.voip.VoipCallError;
import com.jaltatia.ScsCommander.voip.VoipCallError.VoipCallErrorEnum;
import com.jaltatia.ScsCommander.voip.VoipRegistrationError;
import com.jaltatia.ScsCommander.voip.VoipRegistrationError.VoipErrorEnum;
import com.jaltatia.ScsCommander.voip.VoipToolkit;
import com.jaltatia.ScsCommander.voip.data.IncomingSipCallData;
import com.jaltatia.ScsCommander.voip.data.OutgoingSipCallData;
import com.jaltatia.clientplatform.AudioDetails;
import com.jaltatia.clientplatform.ClientPlatformCore;
import com.jaltatia.clientplatform.ConnectionPolicy;
import com.jaltatia.clientplatform.DTMFType;
import com.jaltatia.clientplatform.FeatureException;
import com.jaltatia.clientplatform.FeatureInvocation;
import com.jaltatia.clientplatform.FeatureStatusParams;
import com.jaltatia.clientplatform.Identity;
import com.jaltatia.clientplatform.Identity.SessionLifecycleListener;
import com.jaltatia.clientplatform.IdentityConnectionListener;
import com.jaltatia.clientplatform.IdentityListener;
import com.jaltatia.clientplatform.IdentityRegistrationListener;
import com.jaltatia.clientplatform.OutboundSubscriptionConfiguration;
import com.jaltatia.clientplatform.RegistrationError;
import com.jaltatia.clientplatform.RegistrationException;
import com.jaltatia.clientplatform.ReloadRequestType;
import com.jaltatia.clientplatform.SIPConfiguration;
import com.jaltatia.clientplatform.SIPIdentityConfiguration;
import com.jaltatia.clientplatform.SIPSignalingEngine;
import com.jaltatia.clientplatform.SecurityPolicy;
import com.jaltatia.clientplatform.Session;
import com.jaltatia.clientplatform.SessionDenialCode;
import com.jaltatia.clientplatform.SessionError;
import com.jaltatia.clientplatform.SessionException;
import com.jaltatia.clientplatform.SessionListener;
import com.jaltatia.clientplatform.SignalingEngine;
import com.jaltatia.clientplatform.SignalingEngineListener;
import com.jaltatia.clientplatform.SignalingServer;
import com.jaltatia.clientplatform.SignalingServerGroup;
import com.jaltatia.clientplatform.TransferProgressCode;
import com.jaltatia.clientplatform.URI;
import com.jaltatia.clientplatform.VideoChannel;
import com.jaltatia.flare.ScsPlatformServicesImpl;
import com.jaltatia.flare.WebRTCMediaEngine;
import com.jaltatia.scpmedia.MediaEngine;
import com.jaltatia.scpmedia.MediaEngine.AecmModes;
import com.jaltatia.scpmedia.MediaEngine.AecmStatus;
import com.jaltatia.scpmedia.MediaEngine.AgcConfig;
import com.jaltatia.scpmedia.MediaEngine.AgcModes;
import com.jaltatia.scpmedia.MediaEngine.AgcStatus;
import com.jaltatia.scpmedia.MediaEngine.EcModes;
import com.jaltatia.scpmedia.MediaEngine.EcStatus;
import com.jaltatia.scpmedia.MediaEngine.NoiseSuppressionMode;
import com.jaltatia.scpmedia.MediaEngine.NsStatus;
import com.jaltatia.scpmedia.SCPAudioCodec;
import com.jaltatia.scpmedia.SCPMediaEngine;

import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.X509TrustManager;


/**
 * One instance acts as the signaling-engine listener, the identity's listener in four roles, the
 * listener on each session, and the shared-preference listener. Callbacks that change call or
 * registration state are relayed to the UI thread and then to the toolkit user. The rest only log
 * or do nothing.
 */
public class ScpVoipToolkit extends VoipToolkit implements IdentityListener,
		SessionLifecycleListener, SignalingEngineListener, SessionListener,
		OnSharedPreferenceChangeListener, IdentityRegistrationListener, IdentityConnectionListener {
	private static ScsLog Log = new ScsLog(ScpVoipToolkit.class);
	
	/**
	 * Created in doInitializeThread and set to null only in doCompleteTerminateThread, after it
	 * has been disposed. Many steps null-check it because suspend, resume, register and terminate
	 * can arrive before initialization or after teardown.
	 */
	private SIPSignalingEngine mSignalingEngine;
	/**
	 * A new instance is created on each initialization and shut down in doCompleteTerminateThread.
	 * The audio setting helpers take it as a parameter and return early when it is null, for
	 * example when a preference changes before initialization.
	 */
	SCPMediaEngine mMediaEngine;
	/**
	 * Installed with ClientPlatformCore.setPlatformServices. Any previous instance gets doCleanup
	 * before it is replaced or dropped.
	 */
	private ScsPlatformServicesImpl mPlatformServicesImpl;
	/**
	 * Live sessions keyed by the decimal string of the session id, so id 42 is stored under "42".
	 * That string is also the call handle given to the toolkit user. Entries are added in
	 * onSessionAddedThread and removed in onSessionRemovedThread or
	 * simulateSessionEndedEventsThread.
	 */
	private HashMap<String, Session> mSessions = new HashMap<String, Session>();
	/**
	 * The only identity this toolkit registers. doRegisterThread replaces it after removeIdentity
	 * has detached the old one. removeIdentity also clears it after registration or unregistration
	 * errors and during termination.
	 */
	private Identity mIdentity;
	private ScsCommander mApp;
	/**
	 * The DNS resolution thread started by the latest doRegister. A resolver finishes registration
	 * only while this field still refers to it, so setting the field to null or starting a newer
	 * thread makes an older result be dropped.
	 */
	Thread mResolutionThread;
	private boolean mIsSecure;
	private String mRemoteAddress;
	private int mRemotePort;
	/**
	 * Default shared preferences that hold the audio processing keys below. This instance listens
	 * for changes from the constructor until shutdown.
	 */
	SharedPreferences mPrefs;
	/**
	 * Most features use a pair of keys, an enable flag and a mode. The AGC configuration uses
	 * three: a limiter flag, a target level and a compression gain. Modes and numbers are stored
	 * as strings and parsed with Integer.parseInt.
	 */
	private static final String VOIP_ENABLE_NS = "VOIP_ENABLE_NS";
	private static final String VOIP_NS_MODE = "VOIP_NS_MODE";
	private static final String VOIP_ENABLE_ECAN = "VOIP_ENABLE_ECAN";
	private static final String VOIP_ECAN_MODE = "VOIP_ECAN_MODE";
	private static final String VOIP_ENABLE_AGC = "VOIP_ENABLE_AGC";
	private static final String VOIP_AGC_MODE = "VOIP_AGC_MODE";
	private static final String VOIP_ENABLE_AGC_LIMITER = "VOIP_ENABLE_AGC_LIMITER";
	private static final String VOIP_AGC_TARGET_LEVEL = "VOIP_AGC_TARGET_LEVEL";
	private static final String VOIP_AGC_DIGITAL_COMP_GAIN = "VOIP_AGC_DIGITAL_COMP_GAIN";
	private static final String VOIP_ENABLE_AECM = "VOIP_ENABLE_AECM";
	private static final String VOIP_AECM_MODE = "VOIP_AECM_MODE";

	/**
	 * Sets up only plain state and the preference listener; the engines are created later by
	 * doInitialize. The results of the static ClientPlatformCore.getLogLevel and
	 * WebRTCMediaEngine.noOp calls are discarded.
	 */
	public ScpVoipToolkit() {
		Log.d("ScsCommander", "ScpVoipToolkit " + this);
		mIsSecure = false;
		mRemoteAddress = null;
		mRemotePort = 0;
		mApp = ScsCommander.getInstance();
		ClientPlatformCore.getLogLevel();
		WebRTCMediaEngine.noOp();
		// doCtorThread has to run on the UI thread: it is called directly when already there, and
		// posted otherwise.
		if (ScsCommander.isUiThread()) {
			doCtorThread(this);
		} else {
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					doCtorThread(tk);
				}
			});
		}
		// shutdown is the only place this listener is removed again.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Reapplies only the feature group whose key changed. For example, an edit to
	 * VOIP_AGC_TARGET_LEVEL runs setAudioAgcConfigSettings and leaves NS, EC, AGC mode and AECM
	 * alone. Keys other than the eleven constants are ignored, and so is a null key. With no media
	 * engine yet, each helper just logs and returns.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Log.d("ScsCommander", "onSharedPreferenceChanged");
		if (key != null) {
			if (key.equals(VOIP_ENABLE_NS) || key.equals(VOIP_NS_MODE)) {
				setAudioNsSettings(mMediaEngine);
			} else if (key.equals(VOIP_ENABLE_ECAN)
					|| key.equals(VOIP_ECAN_MODE)) {
				setAudioEcanSettings(mMediaEngine);
			} else if (key.equals(VOIP_ENABLE_AGC)
					|| key.equals(VOIP_AGC_MODE)) {
				setAudioAgcSettings(mMediaEngine);
			} else if (key.equals(VOIP_ENABLE_AGC_LIMITER)
					|| key.equals(VOIP_AGC_TARGET_LEVEL)
					|| key.equals(VOIP_AGC_DIGITAL_COMP_GAIN)) {
				setAudioAgcConfigSettings(mMediaEngine);
			} else if (key.equals(VOIP_ENABLE_AECM)
					|| key.equals(VOIP_AECM_MODE)) {
				setAudioAecmSettings(mMediaEngine);
			}
		}
	}

	/**
	 * Applies all five groups in a fixed order. Each helper starts from the engine's current
	 * status, so a group with no stored preferences keeps the engine's own values.
	 * doRegisterThread calls this before registering.
	 */
	private void setAudioFxSettings(SCPMediaEngine mediaEngine) {
		Log.d("ScsCommander", "setAudioFxSettings");
		setAudioNsSettings(mediaEngine);
		setAudioEcanSettings(mediaEngine);
		setAudioAgcSettings(mediaEngine);
		setAudioAgcConfigSettings(mediaEngine);
		setAudioAecmSettings(mediaEngine);
	}

	/**
	 * Read-modify-write of the AECM state. The current status is fetched, only the fields whose
	 * preference keys exist are overwritten, and both fields are written back together. When
	 * neither key is stored, nothing is written. A nonzero return from setAecmStatus counts as
	 * failure and is only logged.
	 */
	private void setAudioAecmSettings(SCPMediaEngine mediaEngine) {
		Log.d("ScsCommander", "setAudioAecmSettings");
		if (mediaEngine == null) {
			Log.w("ScsCommander", "setAudioAecmSettings engine is null");
			return;
		}
		// Presence is checked before the status is read, so the later branches know which fields
		// come from preferences and which keep the values the engine reported.
		boolean enablePrefIsSet = mPrefs.contains(VOIP_ENABLE_AECM);
		boolean modePrefIsSet = mPrefs.contains(VOIP_AECM_MODE);
		AecmStatus aecmSettings = mediaEngine.getAecmStatus();
		if (aecmSettings == null) {
			Log.e("ScsCommander",
					"setAudioAecmSettings failed to get AECM status");
			return;
		}
		Log.d("ScsCommander",
				"setAudioAecmSettings read AECM enable: "
						+ aecmSettings.isCNGEnabled() + " mode: "
						+ aecmSettings.getMode());
		if (enablePrefIsSet || modePrefIsSet) {
			// VOIP_ENABLE_AECM drives the CNG flag of the AECM status; no separate on/off switch
			// is set here.
			if (enablePrefIsSet) {
				aecmSettings.setCNGEnabled(mPrefs.getBoolean(VOIP_ENABLE_AECM,
						true));
			}
			if (modePrefIsSet) {
				// contains has just returned true, so the default argument is only a fallback. Any
				// exception from parsing or from fromInt falls back to AecmSpeakerphone; for
				// example, a stored "abc" throws NumberFormatException.
				String tmp = mPrefs
						.getString(VOIP_AECM_MODE,
								Integer.toString(AecmModes.AecmSpeakerphone
										.intValue()));
				try {
					aecmSettings.setMode(AecmModes.fromInt(Integer
							.parseInt(tmp)));
				} catch (Exception e) {
					e.printStackTrace();
					aecmSettings.setMode(AecmModes.AecmSpeakerphone);
				}
			}
			// Both fields are sent even when only one came from preferences; the other is resent
			// with the value the engine returned.
			if (mediaEngine.setAecmStatus(aecmSettings.isCNGEnabled(),
					aecmSettings.getMode()) != 0) {
				Log.e("ScsCommander",
						"setAudioAecmSettings failed to set AECM status");
				return;
			}
			Log.d("ScsCommander",
					"setAudioAecmSettings set new AECM enable: "
							+ aecmSettings.isCNGEnabled() + " mode: "
							+ aecmSettings.getMode());
		}
	}

	/**
	 * Same read-modify-write pattern as the AECM helper, applied to noise suppression. After a
	 * parse failure the mode becomes NsUnchanged, which differs from the NsModerateSuppression
	 * value used as the getString default.
	 */
	private void setAudioNsSettings(SCPMediaEngine mediaEngine) {
		Log.d("ScsCommander", "setAudioNsSettings");
		if (mediaEngine == null) {
			Log.w("ScsCommander", "setAudioNsSettings engine is null");
			return;
		}
		boolean enablePrefIsSet = mPrefs.contains(VOIP_ENABLE_NS);
		boolean modePrefIsSet = mPrefs.contains(VOIP_NS_MODE);
		NsStatus nsSettings = mediaEngine.getNsStatus();
		if (nsSettings == null) {
			Log.e("ScsCommander",
					"setAudioNsSettings failed to get NS status");
			return;
		}
		Log.d("ScsCommander",
				"setAudioNsSettings read NS enable:" + nsSettings.isEnabled()
						+ " mode: " + nsSettings.getMode());
		// Nothing is written unless at least one of the two NS keys exists, so engine defaults
		// survive until the user stores a preference.
		if (enablePrefIsSet || modePrefIsSet) {
			if (enablePrefIsSet) {
				nsSettings.setEnabled(mPrefs.getBoolean(VOIP_ENABLE_NS, true));
			}
			if (modePrefIsSet) {
				String tmp = mPrefs
						.getString(
								VOIP_NS_MODE,
								Integer.toString(NoiseSuppressionMode.NsModerateSuppression
										.intValue()));
				try {
					nsSettings.setMode(NoiseSuppressionMode.fromInt(Integer
							.parseInt(tmp)));
				} catch (Exception e) {
					e.printStackTrace();
					nsSettings.setMode(NoiseSuppressionMode.NsUnchanged);
				}
			}
			if (mediaEngine.setNsStatus(nsSettings.isEnabled(),
					nsSettings.getMode()) != 0) {
				Log.e("ScsCommander",
						"setAudioNsSettings failed to set NS status");
				return;
			}
			Log.d("ScsCommander",
					"setAudioNsSettings set new NS enable:"
							+ nsSettings.isEnabled() + " mode: "
							+ nsSettings.getMode());
		}
	}

	/**
	 * Same pattern for echo cancellation. After a parse failure the mode becomes EcUnchanged,
	 * while EcAecm is used as the getString default.
	 */
	private void setAudioEcanSettings(SCPMediaEngine mediaEngine) {
		Log.d("ScsCommander", "setAudioEcanSettings");
		if (mediaEngine == null) {
			Log.w("ScsCommander", "setAudioEcanSettings engine is null");
			return;
		}
		boolean enablePrefIsSet = mPrefs.contains(VOIP_ENABLE_ECAN);
		boolean modePrefIsSet = mPrefs.contains(VOIP_ECAN_MODE);
		EcStatus ecanSettings = mediaEngine.getEcStatus();
		if (ecanSettings == null) {
			Log.e("ScsCommander",
					"setAudioEcanSettings failed to get ECAN status");
			return;
		}
		Log.d("ScsCommander",
				"setAudioEcanSettings read ECAN enable:"
						+ ecanSettings.isEnabled() + " mode: "
						+ ecanSettings.getMode());
		if (enablePrefIsSet || modePrefIsSet) {
			if (enablePrefIsSet) {
				ecanSettings.setEnabled(mPrefs
						.getBoolean(VOIP_ENABLE_ECAN, true));
			}
			if (modePrefIsSet) {
				String tmp = mPrefs.getString(VOIP_ECAN_MODE,
						Integer.toString(EcModes.EcAecm.intValue()));
				try {
					ecanSettings.setMode(EcModes.fromInt(Integer
							.parseInt(tmp)));
				} catch (Exception e) {
					e.printStackTrace();
					ecanSettings.setMode(EcModes.EcUnchanged);
				}
			}
			// A nonzero result from setEcStatus is logged as failure, and the new values are not
			// logged.
			if (mediaEngine.setEcStatus(ecanSettings.isEnabled(),
					ecanSettings.getMode()) != 0) {
				Log.e("ScsCommander",
						"setAudioEcanSettings failed to set ECAN status");
				return;
			}
			Log.d("ScsCommander",
					"setAudioEcanSettings set new ECAN enable:"
							+ ecanSettings.isEnabled() + " mode: "
							+ ecanSettings.getMode());
		}
	}

	/**
	 * Same pattern for automatic gain control on/off and mode. After a parse failure the mode
	 * becomes AgcUnchanged, while AgcAdaptiveDigital is used as the getString default.
	 */
	private void setAudioAgcSettings(SCPMediaEngine mediaEngine) {
		Log.d("ScsCommander", "setAudioAgcSettings");
		if (mediaEngine == null) {
			Log.w("ScsCommander", "setAudioAgcSettings engine is null");
			return;
		}
		boolean enablePrefIsSet = mPrefs.contains(VOIP_ENABLE_AGC);
		boolean modePrefIsSet = mPrefs.contains(VOIP_AGC_MODE);
		AgcStatus agcSettings = mediaEngine.getAgcStatus();
		if (agcSettings == null) {
			Log.e("ScsCommander",
					"setAudioAgcSettings failed to get AGC status");
			return;
		}
		Log.d("ScsCommander",
				"setAudioAgcSettings read AGC enable:"
						+ agcSettings.isEnabled() + " mode: "
						+ agcSettings.getMode());
		if (enablePrefIsSet || modePrefIsSet) {
			if (enablePrefIsSet) {
				agcSettings.setEnabled(mPrefs.getBoolean(VOIP_ENABLE_AGC, true));
			}
			if (modePrefIsSet) {
				String tmp = mPrefs.getString(VOIP_AGC_MODE, Integer
						.toString(AgcModes.AgcAdaptiveDigital.intValue()));
				try {
					agcSettings.setMode(AgcModes.fromInt(Integer
							.parseInt(tmp)));
				} catch (Exception e) {
					e.printStackTrace();
					agcSettings.setMode(AgcModes.AgcUnchanged);
				}
			}
			if (mediaEngine.setAgcStatus(agcSettings.isEnabled(),
					agcSettings.getMode()) != 0) {
				Log.e("ScsCommander",
						"setAudioAgcSettings failed to set AGC status");
				return;
			}
			Log.d("ScsCommander",
					"setAudioAgcSettings set new AGC enable:"
							+ agcSettings.isEnabled() + " mode: "
							+ agcSettings.getMode());
		}
	}

	/**
	 * Applies the three AGC configuration values. If any of the three keys exists, all three are
	 * written back, and missing ones keep the engine's values. For example, a stored target "12",
	 * a stored gain "x" and no limiter key give target 12, gain 9 (the parse fallback) and the
	 * engine's existing limiter flag.
	 */
	private void setAudioAgcConfigSettings(SCPMediaEngine mediaEngine) {
		Log.d("ScsCommander", "setAudioAgcConfigSettings");
		if (mediaEngine == null) {
			Log.w("ScsCommander", "setAudioAgcConfigSettings engine is null");
			return;
		}
		boolean limiterPrefIsSet = mPrefs.contains(VOIP_ENABLE_AGC_LIMITER);
		boolean targetPrefIsSet = mPrefs.contains(VOIP_AGC_TARGET_LEVEL);
		boolean compPrefIsSet = mPrefs.contains(VOIP_AGC_DIGITAL_COMP_GAIN);
		AgcConfig agcConfig = mediaEngine.getAgcConfig();
		if (agcConfig == null) {
			Log.e("ScsCommander",
					"setAudioAgcConfigSettings failed to get AGC config");
			return;
		}
		Log.d("ScsCommander",
				"setAudioAgcConfigSettings read AGC limiter: "
						+ agcConfig.isLimiterEnabled() + " comp: "
						+ agcConfig.getDigitalCompressionGaindB() + " target: "
						+ agcConfig.getTargetLeveldBOv());
		if (limiterPrefIsSet || targetPrefIsSet || compPrefIsSet) {
			if (limiterPrefIsSet) {
				agcConfig.setLimiterEnabled(mPrefs.getBoolean(
						VOIP_ENABLE_AGC_LIMITER, true));
			}
			if (targetPrefIsSet) {
				// A target that does not parse falls back to 10, the same value as the default
				// string.
				String tmp = mPrefs.getString(VOIP_AGC_TARGET_LEVEL, "10");
				try {
					agcConfig.setTargetLeveldBOv(Integer.parseInt(tmp));
				} catch (Exception e) {
					e.printStackTrace();
					agcConfig.setTargetLeveldBOv(10);
				}
			}
			if (compPrefIsSet) {
				// A gain that does not parse falls back to 9, matching the default string.
				String tmp = mPrefs.getString(VOIP_AGC_DIGITAL_COMP_GAIN, "9");
				try {
					agcConfig.setDigitalCompressionGaindB(Integer
							.parseInt(tmp));
				} catch (Exception e) {
					e.printStackTrace();
					agcConfig.setDigitalCompressionGaindB(9);
				}
			}
			if (mediaEngine.setAgcConfig(agcConfig.isLimiterEnabled(),
					agcConfig.getTargetLeveldBOv(),
					agcConfig.getDigitalCompressionGaindB()) != 0) {
				Log.e("ScsCommander",
						"setAudioAgcConfigSettings failed to set AGC config");
				return;
			}
			Log.d("ScsCommander",
					"setAudioAgcConfigSettings set new AGC limiter: "
							+ agcConfig.isLimiterEnabled() + " comp: "
							+ agcConfig.getDigitalCompressionGaindB()
							+ " target: " + agcConfig.getTargetLeveldBOv());
		}
	}

	/**
	 * Only logs.
	 */
	private void doCtorThread(ScpVoipToolkit voipTk) {
		Log.d("ScsCommander", "doCtorThread");
	}

	/**
	 * Moves initialization to the UI thread. Unlike doStart, doStop and the other lifecycle calls,
	 * it does not take the wake lock before posting.
	 */
	@Override
	protected void doInitialize() {
		Log.d("ScsCommander", "doInitialize");
		if (ScsCommander.isUiThread()) {
			doInitializeThread(this);
		} else {
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					doInitializeThread(tk);
				}
			});
		}
	}

	/**
	 * Builds a fresh engine stack: maps the user's log level onto the core, creates the SIP engine
	 * with this toolkit as its listener, replaces the platform services, and creates a new media
	 * engine. Sessions left from a previous run are forgotten here. This must run before doStart,
	 * because doStartThread calls mSignalingEngine.start without a null check.
	 */
	private void doInitializeThread(ScpVoipToolkit voipTk) {
		Log.d("ScsCommander", "doInitializeThread engine version: "
				+ ClientPlatformCore.getVersion());
		ScsLogManager.LogLevel appLevel = getUser().getLogLevel();
		// Core log level mapping: VERBOSE and DEBUG give DEBUG, INFO gives INFO, WARN gives
		// WARNING, and any other app level keeps the ERROR default.
		ClientPlatformCore.LogLevel coreLevel = ClientPlatformCore.LogLevel.ERROR;
		if (appLevel == ScsLogManager.LogLevel.VERBOSE) {
			coreLevel = ClientPlatformCore.LogLevel.DEBUG;
		} else if (appLevel == ScsLogManager.LogLevel.DEBUG) {
			coreLevel = ClientPlatformCore.LogLevel.DEBUG;
		} else if (appLevel == ScsLogManager.LogLevel.INFO) {
			coreLevel = ClientPlatformCore.LogLevel.INFO;
		} else if (appLevel == ScsLogManager.LogLevel.WARN) {
			coreLevel = ClientPlatformCore.LogLevel.WARNING;
		}
		ClientPlatformCore.setLogLevel(coreLevel);
		SIPConfiguration config = new SIPConfiguration();
		config.setUserAgentName(voipTk.getUserAgentString());
		config.setUserAgentInstanceId(mApp.getUniqueDeviceId());
		// These values are passed to the engine as given: registration timeout 300, codec choice
		// not driven by caller preferences, and SIPS/SRTP coupling turned off.
		config.setRegistrationTimeout(300);
		config.selectCodecBasedOnCallerPreferences(false);
		config.setSIPSAndSRTPCouplingEnabled(false);
		// Clearing before the new engine exists means no handle from an earlier engine can be
		// found by later call controls.
		mSessions.clear();
		voipTk.mSignalingEngine = new SIPSignalingEngine(config);
		voipTk.mSignalingEngine.registerListener(voipTk);
		// The old platform services are cleaned up before the new instance is installed as the
		// core's platform services.
		if (mPlatformServicesImpl != null) {
			mPlatformServicesImpl.doCleanup();
			mPlatformServicesImpl = null;
		}
		mPlatformServicesImpl = new ScsPlatformServicesImpl(mApp);
		ClientPlatformCore.setPlatformServices(mPlatformServicesImpl);
		mMediaEngine = new SCPMediaEngine(mApp);
		Log.d("ScsCommander", "doInitializeThread created media engine  "
				+ mMediaEngine);
		// The media engine mapping is one level lower for DEBUG: VERBOSE gives DEBUG, DEBUG and
		// INFO give INFO, WARN gives WARNING, and anything else gives ERROR.
		MediaEngine.LogLevel mediaLevel = MediaEngine.LogLevel.ERROR;
		if (appLevel == ScsLogManager.LogLevel.VERBOSE) {
			mediaLevel = MediaEngine.LogLevel.DEBUG;
		} else if (appLevel == ScsLogManager.LogLevel.DEBUG) {
			mediaLevel = MediaEngine.LogLevel.INFO;
		} else if (appLevel == ScsLogManager.LogLevel.INFO) {
			mediaLevel = MediaEngine.LogLevel.INFO;
		} else if (appLevel == ScsLogManager.LogLevel.WARN) {
			mediaLevel = MediaEngine.LogLevel.WARNING;
		}
		mMediaEngine.setLogLevel(mediaLevel);
	}

	/**
	 * Posts even when called on the UI thread. The engine reports the outcome later through
	 * onStarted or onStartupFailed.
	 */
	@Override
	protected void doStart() {
		Log.d("ScsCommander", "doStart");
		CountingWakeLock.acquire();
		mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
			@Override
			public void run() {
				doStartThread(tk);
				CountingWakeLock.release();
			}
		});
	}

	/**
	 * Assumes doInitializeThread has already created the signaling engine.
	 */
	private void doStartThread(ScpVoipToolkit voipTk) {
		Log.d("ScsCommander", "doStartThread");
		voipTk.mSignalingEngine.start();
	}

	/**
	 * The posted task does not touch the signaling engine; it only tells the toolkit user that the
	 * toolkit has stopped.
	 */
	@Override
	protected void doStop() {
		Log.d("ScsCommander", "doStop");
		CountingWakeLock.acquire();
		mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
			@Override
			public void run() {
				doStopThread(tk);
				CountingWakeLock.release();
			}
		});
	}

	private void doStopThread(ScpVoipToolkit voipTk) {
		Log.d("ScsCommander", "doStopThread");
		voipTk.getUser().voipTkStopped();
	}

	/**
	 * Like doStop, this only notifies the user, here through voipTkRestarted; no engine call is
	 * made.
	 */
	@Override
	protected void doRestart() {
		Log.d("ScsCommander", "doRestart");
		CountingWakeLock.acquire();
		mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
			@Override
			public void run() {
				doRestartThread(tk);
				CountingWakeLock.release();
			}
		});
	}

	private void doRestartThread(ScpVoipToolkit voipTk) {
		Log.d("ScsCommander", "doRestartThread");
		voipTk.getUser().voipTkRestarted();
	}

	/**
	 * Only detaches the preference listener. Engine teardown goes through doTerminate.
	 */
	@Override
	public void shutdown() {
		Log.d("ScsCommander", "shutdown");
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Suspends the engine directly on the UI thread or through a posted task otherwise. It returns
	 * true in both cases, so the result does not say whether suspension happened. The engine
	 * confirms through onSuspended.
	 */
	@Override
	public boolean suspend() {
		Log.d("ScsCommander", "suspend " + this);
		if (ScsCommander.isUiThread()) {
			doSuspendThread(this);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					doSuspendThread(tk);
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	/**
	 * The null check makes a suspend before initialization or after teardown do nothing.
	 */
	private void doSuspendThread(ScpVoipToolkit voipTk) {
		Log.d("ScsCommander", "doSuspendThread");
		if (voipTk.mSignalingEngine != null) {
			voipTk.mSignalingEngine.suspend();
		}
	}

	/**
	 * Always posts and always returns true. The engine's onResumed callback only logs.
	 */
	@Override
	public boolean resume() {
		Log.d("ScsCommander", "resume " + this);
		CountingWakeLock.acquire();
		mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
			@Override
			public void run() {
				doResumeThread(tk);
				CountingWakeLock.release();
			}
		});
		return true;
	}

	private void doResumeThread(ScpVoipToolkit voipTk) {
		Log.d("ScsCommander", "doResumeThread");
		if (voipTk.mSignalingEngine != null) {
			voipTk.mSignalingEngine.resume();
		}
	}

	/**
	 * Posts the first half of termination under the wake lock. Completion is signaled later by
	 * voipTkTerminated.
	 */
	@Override
	protected void doTerminate() {
		Log.d("ScsCommander", "doTerminate");
		CountingWakeLock.acquire();
		mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
			@Override
			public void run() {
				doTerminateThread(tk);
				CountingWakeLock.release();
			}
		});
	}

	/**
	 * First cancels any pending DNS resolution so it cannot go on to register, then detaches the
	 * identity and asks the engine to shut down. The rest of the teardown waits for onShutdown.
	 * With no engine there is nothing to wait for, so termination is reported at once.
	 */
	private void doTerminateThread(ScpVoipToolkit voipTk) {
		Log.d("ScsCommander", "doTerminateThread");
		if (mResolutionThread != null) {
			mResolutionThread.interrupt();
			mResolutionThread = null;
		}
		if (voipTk.mSignalingEngine != null) {
			removeIdentity();
			voipTk.mSignalingEngine.shutdown(false);
		} else {
			Log.w("ScsCommander", "doTerminateThread mSignalingEngine is null");
			voipTk.getUser().voipTkTerminated();
		}
	}

	/**
	 * Final teardown, reached from onShutdownThread. The listener is removed before the engine is
	 * disposed, then the platform services and the media engine are released and their fields
	 * cleared. voipTkTerminated is reported whether or not an engine was present.
	 */
	private void doCompleteTerminateThread(ScpVoipToolkit voipTk) {
		Log.d("ScsCommander", "doCompleteTerminateThread");
		if (voipTk.mSignalingEngine != null) {
			voipTk.mSignalingEngine.unregisterListener(voipTk);
			voipTk.mSignalingEngine.dispose();
			voipTk.mSignalingEngine = null;
			if (voipTk.mPlatformServicesImpl != null) {
				voipTk.mPlatformServicesImpl.doCleanup();
				voipTk.mPlatformServicesImpl = null;
			}
			if (mMediaEngine != null) {
				Log.d("ScsCommander",
						"doCompleteTerminateThread shutting down media engine "
								+ mMediaEngine);
				mMediaEngine.shutdown();
				mMediaEngine = null;
			}
		} else {
			Log.w("ScsCommander", "doCompleteTerminateThread mSignalingEngine is null");
		}
		voipTk.getUser().voipTkTerminated();
	}

	/**
	 * Starts a new RegisterThread on each call. mResolutionThread is assigned before start, and
	 * each resolver compares its own id with the field before and after the blocking DNS work, so
	 * only the newest thread can register. A superseded or cancelled thread ends without
	 * registering, and exceptions from resolution are logged and swallowed.
	 */
	@Override
	public void doRegister() {
		Log.d("ScsCommander", "doRegister");

		mResolutionThread = new Thread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
			@Override
			public void run() {
				long id = Thread.currentThread().getId();
				Log.d("ScsCommander", "doRegister:::run " + id);
				// only the most recently started resolution thread may complete the registration
				if (mResolutionThread != null && id == mResolutionThread.getId()) {
					try {
						Pair<String, Integer> result = resolveServerAddressTransportAndPort();
						// Checked again after the lookup, because the lookup can block. Meanwhile
						// doTerminateThread or doUnregisterThread may have set the field to null,
						// or a newer doRegister may have replaced it.
						if (result != null && mResolutionThread != null && mResolutionThread.getId() == id) {
							completeRegister(result.first, result.second);
						}
					} catch (Exception e) {
						Log.d("doRegister:::run exception", e);
					}
				}
				Log.d("ScsCommander", "doRegister:::run ended " + id);
			}
		}, "RegisterThread");
		Log.d("ScsCommander", "doRegister starting thread " + mResolutionThread.getId());
		mResolutionThread.start();
	}

	private Pair<String, Integer> resolveServerAddressTransportAndPort() {
		Log.d("ScsCommander", "resolveServerAddressTransportAndPort");
		UserVoipInfo.Transport transport = mSettings.getTransport();
		int tcpPort = mSettings.getTcpPrivatePort();
		int tlsPort = mSettings.getTlsPrivatePort();
		// Lookup target priority: outbound proxy, then FQDN, then SIP domain. An empty string
		// counts as missing, so with no proxy and an empty FQDN the SIP domain is resolved.
		String resolve = mSettings.getOutboundProxy();
		
		if(resolve==null || resolve.length()==0){
			resolve = mSettings.getFqdn();
			if (resolve==null || resolve.length() == 0) {
				resolve = mSettings.getSipDomain();
				Log.d("resolveServerAddressTransportAndPort ::: fqdn not  available sipDomain = "+resolve);
			} else {
				Log.d("resolveServerAddressTransportAndPort ::: fqdn is available fqdn = "+resolve);
			}
		}

		Log.d("ScsCommander", "resolveServerAddressTransportAndPort resolve "
				+ resolve + "; transport: " + transport.toString());
		DNSUtil.HostAddress hostAddress;
		// Cleared before resolving, so a failed attempt leaves no stale address for a later
		// success report.
		mRemoteAddress = null;
		mRemotePort = 0;

		// In auto mode the configured private ports show what the server offers. Both 0 gives
		// none, only TCP non-zero gives tcp, and only TLS non-zero gives tls. Both non-zero leaves
		// auto, so DNS decides below.
		if (transport == UserVoipInfo.Transport.auto) {
			Log.d("ScsCommander",
					"resolveServerAddressTransportAndPort transport not specified");
			if (tlsPort == 0) {
				if (tcpPort == 0) {
					Log.d("ScsCommander",
							"resolveServerAddressTransportAndPort TLS and TCP transports not supported - no more transports");
					transport = UserVoipInfo.Transport.none;
				} else {
					Log.d("ScsCommander",
							"resolveServerAddressTransportAndPort TLS transport not supported - fallback to tcp");
					transport = UserVoipInfo.Transport.tcp;
				}
			} else {
				if (tcpPort == 0) {
					Log.d("ScsCommander",
							"resolveServerAddressTransportAndPort only TLS is supported");
					transport = UserVoipInfo.Transport.tls;
				} else {
					Log.d("ScsCommander",
							"resolveServerAddressTransportAndPort both TLS and TCP transports are supported");
				}
			}
		}
		// An explicit tls or tcp choice is resolved only if that transport's private port is
		// non-zero. Otherwise the transport becomes none and the mismatch error below is reported.
		if (transport == UserVoipInfo.Transport.tls) {
			if (tlsPort != 0) {
				hostAddress = DNSUtil.resolveSipTlsDomain(resolve);
			} else {
				Log.w("ScsCommander",
						"resolveServerAddressTransportAndPort TLS requested but not supported by server");
				transport = UserVoipInfo.Transport.none;
				hostAddress = null;
			}
		} else if (transport == UserVoipInfo.Transport.tcp) {
			if (tcpPort != 0) {
				hostAddress = DNSUtil.resolveSipTcpDomain(resolve);
			} else {
				Log.w("ScsCommander",
						"resolveServerAddressTransportAndPort TCP requested but not supported by server");
				transport = UserVoipInfo.Transport.none;
				hostAddress = null;
			}
		} else if (transport == UserVoipInfo.Transport.auto) {
			Log.d("ScsCommander",
					"resolveServerAddressTransportAndPort auto transport - try TLS");
			hostAddress = DNSUtil.resolveSipTlsDomain(resolve);
			if (hostAddress == null || hostAddress.getHost() == null
					|| hostAddress.getHost().length() == 0) {
				// failure
			} else {
				transport = UserVoipInfo.Transport.tls;
				if (hostAddress.getPort() != 0) {
					Log.d("ScsCommander",
							"resolveServerAddressTransportAndPort found SRV record for TLS - use it");
				} else {
					Log.d("ScsCommander",
							"resolveServerAddressTransportAndPort - try TCP");
					DNSUtil.HostAddress tcpHostAddress = DNSUtil
							.resolveSipTcpDomain(resolve);
					if (tcpHostAddress == null || tcpHostAddress.getHost() == null || tcpHostAddress.getHost().length() == 0 || tcpHostAddress.getPort() == 0) {
						// use TLS - already selected
					} else {
						Log.d("ScsCommander",
								"resolveServerAddressTransportAndPort found SRV record for TCP - use it");
						transport = UserVoipInfo.Transport.tcp;
						hostAddress = tcpHostAddress;
					}
				}

			}
		} else {
			// none, or any other transport value reaching this point, is treated as unsupported.
			Log.w("ScsCommander",
					"resolveServerAddressTransportAndPort DNSUtil transport not supported "
							+ transport.getString());
			transport = UserVoipInfo.Transport.none;
			hostAddress = null;
		}
		// Every failure path reports through reportRegistrationError and returns null, so the
		// resolution thread never calls completeRegister for it.
		if (transport == UserVoipInfo.Transport.none) {
			Log.w("ScsCommander",
					"resolveServerAddressTransportAndPort transport not supported "
							+ resolve);
			reportRegistrationError(
					VoipRegistrationError.VoipErrorEnum.DOMAIN_ERROR, 502,
					"Transport mismatch connecting to " + resolve);
			return null;
		} else if (hostAddress == null || hostAddress.getHost() == null
				|| hostAddress.getHost().length() == 0) {
			Log.w("ScsCommander",
					"resolveServerAddressTransportAndPort DNSUtil can't resolve "
							+ resolve);
			reportRegistrationError(
					VoipRegistrationError.VoipErrorEnum.DOMAIN_ERROR, 502,
					"Failure to resolve " + resolve + " transport "
							+ transport.getString());
			return null;
		} else {
			String address = hostAddress.getHost();
			Log.d("ScsCommander",
					"resolveServerAddressTransportAndPort address " + address
							+ " transport " + transport.getString());
			// A port returned by DNS wins. Otherwise settings decide: equal private and public
			// ports are used directly; if they differ, the private port is used when the resolved
			// host equals the configured private address, else the public port. A resulting 0
			// falls back to the standard SIP port, 5060 for TCP or 5061 for TLS. Example: TCP
			// private 5060, public 15060 and a host equal to the private address give 5060; any
			// other host gives 15060.
			int port = 0;
			if (hostAddress.getPort() != 0) {
				port = hostAddress.getPort();
				Log.d("ScsCommander",
						"resolveServerAddressTransportAndPort port determined via SRV lookup port "
								+ port);
			} else {
				boolean isPrivate = address.equals(mSettings
						.getPrivateAddress());

				if (transport == UserVoipInfo.Transport.tcp) {

					if (mSettings.getTcpPrivatePort() == mSettings
							.getTcpPublicPort()) {
						port = mSettings.getTcpPrivatePort();
						Log.d("ScsCommander",
								"resolveServerAddressTransportAndPort TCP ports equal port "
										+ port);
					} else if (isPrivate) {
						port = mSettings.getTcpPrivatePort();
						Log.d("ScsCommander",
								"resolveServerAddressTransportAndPort TCP private port "
										+ port);
					} else {
						port = mSettings.getTcpPublicPort();
						Log.d("ScsCommander",
								"resolveServerAddressTransportAndPort TCP public port "
										+ port);
					}
					if (port == 0) {
						port = 5060;
						Log.d("ScsCommander",
								"resolveServerAddressTransportAndPort TCP default port "
										+ port);
					}
				} else if (transport == UserVoipInfo.Transport.tls) {

					if (mSettings.getTlsPrivatePort() == mSettings
							.getTlsPublicPort()) {
						port = mSettings.getTlsPrivatePort();
						Log.d("ScsCommander",
								"resolveServerAddressTransportAndPort TLS ports equal port "
										+ port);
					} else if (isPrivate) {
						port = mSettings.getTlsPrivatePort();
						Log.d("ScsCommander",
								"resolveServerAddressTransportAndPort TLS private port "
										+ port);
					} else {
						port = mSettings.getTlsPublicPort();
						Log.d("ScsCommander",
								"resolveServerAddressTransportAndPort TLS public port "
										+ port);
					}
					if (port == 0) {
						port = 5061;
						Log.d("ScsCommander",
								"resolveServerAddressTransportAndPort TLS default port "
										+ port);
					}
				}
			}
			// The scheme prefix becomes part of the server string given to the engine and of the
			// address reported on success. Choosing TLS sets mIsSecure, which doRegisterThread
			// reads to decide media security in auto mode.
			String uri = "";
			if (transport == UserVoipInfo.Transport.tls) {
				uri = "tls://";
				mIsSecure = true;
			} else if (transport == UserVoipInfo.Transport.tcp) {
				uri = "tcp://";
				mIsSecure = false;
			} else {
				mIsSecure = false;
				Log.w("ScsCommander",
						"resolveServerAddressTransportAndPort can't determine transport "
								+ transport.getString());
				reportRegistrationError(
						VoipRegistrationError.VoipErrorEnum.DOMAIN_ERROR, 502,
						"Failure to determine transport for " + resolve
								+ " transport " + transport.getString());
				return null;
			}
			uri += address;
			mRemoteAddress = uri;
			mRemotePort = port;
			Pair<String, Integer> result = new Pair<String, Integer>(uri, port);

			return result;
		}
	}

	/**
	 * Moves from the resolution thread to the UI thread to build the identity. Exceptions from
	 * doRegisterThread are logged here and are not reported to the user.
	 */
	private void completeRegister(final String server, final int port) {
		Log.d("ScsCommander", "completeRegister server " + server + " port: " + port);
		mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
			@Override
			public void run() {
				if (server != null) {
					try {
						doRegisterThread(tk, server, port);
					} catch (Exception e) {
						Log.w("ScsCommander",
								"doRegisterNonUiThread doRegisterThread failed",
								e);
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Lets the resolution thread report failures. The error is delivered on the UI thread through
	 * onRegistrationErrorThread, which also ends calls and removes any identity.
	 */
	private void reportRegistrationError(
			final VoipRegistrationError.VoipErrorEnum error,
			final int errorCode, final String reason) {
		mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
			@Override
			public void run() {
				Log.d("ScsCommander",
						"reportRegistrationError injecting registration failure callback");
				tk.onRegistrationErrorThread(new VoipRegistrationError(error,
						errorCode, reason));
			}
		});
	}

	/**
	 * Detaches this toolkit from the identity, removes the identity from the engine and resets the
	 * transport fields. With no identity it does nothing, so a second call has no effect.
	 */
	private void removeIdentity() {
		Log.d("ScsCommander", "removeIdentity");
		if (mIdentity != null) {
			mIdentity.unregisterListener(this);
			mIdentity.unregisterSessionLifecycleListener(this);
			if (mSignalingEngine != null) {
				mSignalingEngine.removeIdentity(mIdentity, false);
			} else {
				Log.w("ScsCommander", "removeIdentity mSignalingEngine is null");
			}
			mIdentity = null;
			mIsSecure = false;
			mRemoteAddress = null;
			mRemotePort = 0;
		}
	}

	/**
	 * Builds and registers a new identity on the UI thread from settings: credentials and domain,
	 * media security, audio effects, the DTMF payload type, codecs, audio source and stream,
	 * disabled outbound subscriptions, the server and connection policy, TLS trust and DSCP
	 * values. Each failure before createIdentity is reported as INTERNAL_ERROR with code 500
	 * through a posted onRegistrationErrorThread. The result of register() arrives later in
	 * onRegistrationSuccessful or onRegistrationFailed.
	 */
	private void doRegisterThread(ScpVoipToolkit voipTk, String server, int port) {
		Log.d("ScsCommander", "doRegisterThread" + voipTk.mSettings.getSipDomain());
		SIPIdentityConfiguration identityConfig = new SIPIdentityConfiguration();
		identityConfig.setDisplayName(voipTk.mSettings.getDisplayname());
		identityConfig.setPassword(voipTk.mSettings.getSipPassword());
		identityConfig.setDomain(voipTk.mSettings.getSipDomain());
		identityConfig.setUserId(voipTk.mSettings.getSipUsername());
		identityConfig.setEndToEndSignalingSecurity(SecurityPolicy.NO_SECURITY);

		// Media security starts as NO_SECURITY. auto raises it to BEST_EFFORT_SECURITY only when
		// resolution chose TLS, srtp always raises it, and a null or other media transport keeps
		// NO_SECURITY.
		MediaTransport mediaType = voipTk.getSettings().getMediaTransport();
		identityConfig.setMediaSecurity(SecurityPolicy.NO_SECURITY);

		if (mediaType != null) {
			if (mediaType.equals(UserVoipInfo.MediaTransport.auto)) {
				if (mIsSecure) {
					Log.d("ScsCommander",
							"doRegisterThread BEST EFFORT media security");
					identityConfig
							.setMediaSecurity(SecurityPolicy.BEST_EFFORT_SECURITY);
				}
			} else if (mediaType.equals(UserVoipInfo.MediaTransport.srtp)) {
				Log.d("ScsCommander",
						"doRegisterThread best effort media security");
				identityConfig
						.setMediaSecurity(SecurityPolicy.BEST_EFFORT_SECURITY);
			}
		}
		// The media engine must exist before its native handle goes into the identity
		// configuration and before the audio settings are applied.
		if (voipTk.mMediaEngine == null) {
			Log.e("ScsCommander", "doRegisterThread mMediaEngine is null");
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(voipTk) {
				@Override
				public void run() {
					Log.d("ScsCommander",
							"doRegisterThread injecting registration failure callback");
					tk.onRegistrationErrorThread(new VoipRegistrationError(
							VoipErrorEnum.INTERNAL_ERROR, 500,
							"MediaEngine is null"));
				}
			});
			return;
		}
		identityConfig.setNativeMediaEngine(mMediaEngine.getNativeMediaEngine());
		setAudioFxSettings(mMediaEngine);
		// The telephone-event payload type falls back to 101 when the setting does not parse. For
		// example, "96" gives 96, while "" or null makes parseInt throw NumberFormatException and
		// leaves 101.
		int rfc2833pt = 101;
		try {
			Log.d("ScsCommander", "doRegisterThread RFC2833 PT: "
					+ voipTk.mSettings.getPayloadType());
			rfc2833pt = Integer.parseInt(voipTk.mSettings.getPayloadType());
		} catch (NumberFormatException e) {
			Log.d("ScsCommander", "doRegisterThread using default RFC2833 PT "
					+ 101);
		}
		// A refused payload type is only logged, with the engine's current value, and registration
		// continues.
		if (!mMediaEngine.setTelephonyEventPayloadType(rfc2833pt)) {
			Log.w("ScsCommander",
					"doRegisterThread failed to set media engine RFC2833 PT: "
							+ mMediaEngine.getTelephonyEventPayloadType());
		}
		getCodecPreferences();
		// The toolkit user supplies the codec order, and setCodecPreferences translates it into
		// the engine's codec list.
		VoipAudioCodec[] list = getUser().voipTkGetAudioCodecs();
		setCodecPreferences(list);
		mMediaEngine.setDefaultAudioSource(voipTk.mSettings.getAudioSource());
		mMediaEngine.setDefaultAudioStream(voipTk.mSettings.getAudioStream());

		OutboundSubscriptionConfiguration subCfg = new OutboundSubscriptionConfiguration();
		subCfg.disableAllSubscriptions(true);
		identityConfig.setOutboundSubscriptionConfig(subCfg);
		if (port > 0) {
			server = server + ":" + Integer.toString(port);
		}

		SignalingServer signalingServer = new SignalingServer(server, false);
		ConnectionPolicy policyDefinition1 = new ConnectionPolicy(signalingServer);
		policyDefinition1.setOutboundPingPolicy(30, 0, 0, 0);

		// Checked here, late, after the media engine has already been configured; a missing engine
		// reports an internal error instead of creating an identity.
		if (voipTk.mSignalingEngine == null) {
			Log.e("ScsCommander", "doRegisterThread mSignalingEngine is null");
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(voipTk) {
				@Override
				public void run() {
					Log.d("ScsCommander",
							"doRegisterThread injecting registration failure callback");
					tk.onRegistrationErrorThread(new VoipRegistrationError(
							VoipErrorEnum.INTERNAL_ERROR, 500,
							"SignalingEngine is null"));
				}
			});
			return;
		}
		// The validate-certs setting chooses how the TLS context is initialized. Validation passes
		// null for all four arguments, and bypass passes a one-element EasyX509TrustManager array
		// as the trust managers. An exception in either branch stops registration with
		// INTERNAL_ERROR 500.
		if (mSettings.getValidateCerts()) {
			Log.d("ScsCommander",
					"doRegisterThread will validate TLS certificates");
			try {
				mSignalingEngine.initTLSContext(null, null, null, null);
			} catch (Exception e) {
				Log.w("ScsCommander",
						"doRegisterThread initTLSContext failed ", e);
				mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(
						voipTk) {
					@Override
					public void run() {
						Log.d("ScsCommander",
								"doRegisterThread injecting registration failure callback");
						tk.onRegistrationErrorThread(new VoipRegistrationError(
								VoipErrorEnum.INTERNAL_ERROR, 500,
								"SignalingEngine initTLSContext failed"));
					}
				});
				return;
			}
		} else {
			Log.d("ScsCommander",
					"doRegisterThread will bypass TLS certificates");
			try {
				mSignalingEngine.initTLSContext(null,
						new X509TrustManager[] { new EasyX509TrustManager(null) },
						null, null);
			} catch (Exception e) {
				Log.w("ScsCommander",
						"doRegisterThread initTLSContext failed ", e);
				mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(
						voipTk) {
					@Override
					public void run() {
						Log.d("ScsCommander",
								"doRegisterThread injecting registration failure callback");
						tk.onRegistrationErrorThread(new VoipRegistrationError(
								VoipErrorEnum.INTERNAL_ERROR, 500,
								"SignalingEngine initTLSContext failed"));
					}
				});
				return;
			}
		}
		// DSCP values are applied to both engines before the identity is created.
		mSignalingEngine.setQoSDSCP(mSettings.getSignalingDSCP());
		mMediaEngine.setDSCPValue(mSettings.getVoiceDSCP());
		// The old identity is removed first, so its listeners are detached and the engine drops it
		// before the replacement is created.
		removeIdentity();
		voipTk.mIdentity = voipTk.mSignalingEngine.createIdentity(
				identityConfig, policyDefinition1);
		// Listeners for all four roles are attached before register() is called. A null identity
		// is reported as a registration failure.
		if (voipTk.mIdentity != null) {
			voipTk.mIdentity.registerListener(voipTk);
			voipTk.mIdentity.registerConnectionListener(voipTk);
			voipTk.mIdentity.registerRegistrationListener(voipTk);
			voipTk.mIdentity.registerSessionLifecycleListener(voipTk);
			voipTk.mIdentity.register();
		} else {
			Log.e("ScsCommander", "doRegisterThread identity is null");
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(voipTk) {
				@Override
				public void run() {
					Log.d("ScsCommander",
							"doRegisterThread injecting registration failure callback");
					tk.onRegistrationErrorThread(new VoipRegistrationError(
							VoipErrorEnum.INTERNAL_ERROR, 500,
							"Failed to create identity"));
				}
			});
		}
	}

	/**
	 * Posts to the UI thread without the wake lock, including when already on the UI thread.
	 */
	@Override
	public void doUnregister() {
		Log.d("ScsCommander", "doUnregister");
		mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
			@Override
			public void run() {
				doUnregisterThread(tk);
			}
		});
	}

	/**
	 * With an identity, tracked calls are ended with a reason derived from the user's last disable
	 * reason, then unregister() is called. Its result arrives through onUnregistrationSuccessful
	 * or onUnregistrationFailed. Without an identity, any pending resolution is cancelled and
	 * unregistration is reported at once.
	 */
	private void doUnregisterThread(ScpVoipToolkit voipTk) {
		Log.d("ScsCommander", "doUnregisterThread");
		if (voipTk.mIdentity != null) {
			voipTk.endCallsThread(convertDisableReasonToCallError(voipTk
					.getUser().getLastDisableReason()));
			voipTk.mIdentity.unregister();
		} else {
			Log.w("ScsCommander", "doUnregisterThread mIdentity is null");
			if (mResolutionThread != null) {
				mResolutionThread.interrupt();
				mResolutionThread = null;
			}
			voipTk.onUnregisteredThread();
		}
	}

	/**
	 * Asks the toolkit user to end every tracked call with the given reason, one voipTkEndCall per
	 * entry. The map is not changed here.
	 */
	private void endCallsThread(final VoipCallError reason) {
		Log.d("ScsCommander", "endCallsThread " + reason);
		for (Session session : mSessions.values()) {
			final String sessionHandle = Integer.toString(session
					.getSessionId());
			Log.d("ScsCommander", "endCallsThread call " + sessionHandle);
			getUser().voipTkEndCall(sessionHandle, reason);
		}
	}

	/**
	 * Used when the identity goes away: each remaining session is reported as ended with its
	 * current audio details and then dropped. Removing through the iterator avoids a
	 * ConcurrentModificationException while walking the map's values.
	 */
	private void simulateSessionEndedEventsThread(Identity identity) {
		Log.d("ScsCommander", "simulateSessionEndedEventsThread");
		Iterator<Session> iterator = mSessions.values().iterator();
		while (iterator.hasNext()) {
			Session session = iterator.next();
			final String sessionHandle = Integer.toString(session
					.getSessionId());
			Log.d("ScsCommander", "simulateSessionEndedEventsThread call "
					+ sessionHandle);
			onSessionEndedThread(identity, sessionHandle, session,
					getSessionAudioDetails(session));
			iterator.remove();
		}
	}

	/**
	 * On the UI thread a failure is reported to the user and false is returned. Off the UI thread
	 * true is returned at once, and a failure is reported from the posted task. The wake lock
	 * release follows the try, so a failed call still releases it.
	 */
	@Override
	public boolean makeCall(final String dialedNumber) {
		Log.d("ScsCommander", "makeCall  to: " + dialedNumber);
		if (ScsCommander.isUiThread()) {
			try {
				doMakeCallThread(this,dialedNumber);
			} catch (Exception e) {
				Log.w("ScsCommander", "makeCall  to: " + dialedNumber
						+ " falied", e);
				e.printStackTrace();
				getUser().voipTkOnNewOutgoingCallFailed(dialedNumber,
						VoipCallError.INTERNAL_ERROR);
				return false;
			}
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					try {
						doMakeCallThread(tk, dialedNumber);
					} catch (Exception e) {
						Log.w("ScsCommander", "makeCall  to: " + dialedNumber
								+ " falied", e);
						e.printStackTrace();
						tk.getUser().voipTkOnNewOutgoingCallFailed(dialedNumber,
								VoipCallError.INTERNAL_ERROR);
					}
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	/**
	 * Creates the outgoing session on the current identity and reports it to the user under its
	 * session-id handle, with the dialed number as both remote address and display name. The
	 * session is not stored in mSessions here. Throws when there is no identity or when
	 * createCallSession returns null.
	 */
	private void doMakeCallThread(ScpVoipToolkit voipTk, String dialedNumber) throws Exception {
		Log.d("ScsCommander", "doMakeCallThread " + dialedNumber);
		if (voipTk.mIdentity != null) {
			Session session = voipTk.mIdentity
					.createCallSession(dialedNumber);
			if (session != null) {
				String sessionHandle = Integer.toString(session
						.getSessionId());
				OutgoingSipCallData callData = new OutgoingSipCallData(
						voipTk.getOurSipUri(), sessionHandle, dialedNumber,
						dialedNumber, session.isConference());
				voipTk.getUser().voipTkOnNewOutgoingCall(sessionHandle,
						callData);
			} else {
				Log.w("ScsCommander",
						"makeCall createCallSession identity is null making call to: "
								+ dialedNumber);
				throw new Exception("Session.createCallSession returned null");
			}
		} else {
			Log.w("ScsCommander",
					"makeCall identity null when making call to: "
							+ dialedNumber);
			throw new Exception("Session.createCallSession failed");
		}
	}

	/**
	 * Uses the same dispatch as the other call controls: direct on the UI thread, otherwise posted
	 * under the wake lock. Returns true whether or not the handle is known.
	 */
	@Override
	public boolean acceptCall(final String handle) {
		Log.d("ScsCommander", "acceptCall  session " + handle);
		if (ScsCommander.isUiThread()) {
			doAcceptCallThread(this, handle);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					doAcceptCallThread(tk, handle);
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	/**
	 * An unknown handle is logged and ignored. The engine reports the answered call through
	 * onSessionEstablished.
	 */
	private void doAcceptCallThread(ScpVoipToolkit voipTk, String handle) {
		Log.d("ScsCommander", "doAcceptCallThread " + handle);
		Session session = mSessions.get(handle);
		if (session == null) {
			Log.w("ScsCommander", "doAcceptCallThread session not found");
			return;
		}
		session.accept();
	}

	/**
	 * Returns true at once, even when the handle or the tone turns out to be unknown.
	 */
	@Override
	public boolean sendDtmf(final String callHandle, final String newChar) {
		Log.d("ScsCommander", "sendDtmf  session " + callHandle);
		if (ScsCommander.isUiThread()) {
			sendDtmfThread(this, callHandle, newChar);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					sendDtmfThread(tk, callHandle, newChar);
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	/**
	 * Looks up the session, maps the first character of newChar to a tone and sends it. An unknown
	 * session or tone is logged and nothing is sent.
	 */
	private void sendDtmfThread(ScpVoipToolkit voipTk, String callHandle,
			String newChar) {
		Log.d("ScsCommander", "sendDtmfThread " + callHandle);
		Session session = mSessions.get(callHandle);
		if (session == null) {
			Log.w("ScsCommander", "sendDtmfThread session not found "
					+ callHandle);
			return;
		}
		DTMFType dtmfType = mapDtmfToToneType(newChar);
		if (dtmfType != null) {
			session.sendDTMF(dtmfType);
		} else {
			Log.w("ScsCommander", "sendDtmfThread unsupported tone " + newChar);
		}
	}

	/**
	 * Only the first character counts: digits 0 to 9, star and pound map to tones, and anything
	 * else gives null. For example, "5#" gives FIVE and "A" gives null. An empty string makes
	 * charAt(0) throw StringIndexOutOfBoundsException.
	 */
	private DTMFType mapDtmfToToneType(String dtmf) {
		char tone = dtmf.charAt(0);
		switch (tone) {
		case '1':
			return DTMFType.ONE;
		case '2':
			return DTMFType.TWO;
		case '3':
			return DTMFType.THREE;
		case '4':
			return DTMFType.FOUR;
		case '5':
			return DTMFType.FIVE;
		case '6':
			return DTMFType.SIX;
		case '7':
			return DTMFType.SEVEN;
		case '8':
			return DTMFType.EIGHT;
		case '9':
			return DTMFType.NINE;
		case '0':
			return DTMFType.ZERO;
		case '*':
			return DTMFType.STAR;
		case '#':
			return DTMFType.POUND;
		default:
			return null;
		}
	}

	/**
	 * Requests hold. The outcome comes back through onSessionHeld or onSessionHoldFailed.
	 */
	@Override
	public boolean holdCall(final String handle) {
		Log.d("ScsCommander", "holdCall  session " + handle);
		if (ScsCommander.isUiThread()) {
			doHoldCallThread(this, handle);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					doHoldCallThread(tk, handle);
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	private void doHoldCallThread(ScpVoipToolkit voipTk, String handle) {
		Log.d("ScsCommander", "doHoldCallThread " + handle);
		Session session = mSessions.get(handle);
		if (session == null) {
			Log.w("ScsCommander", "doHoldCallThread session not found");
			return;
		}
		session.hold();
	}

	/**
	 * Resuming maps to Session.unhold. The outcome comes back through onSessionUnheld or
	 * onSessionUnholdFailed.
	 */
	@Override
	public boolean resumeCall(final String handle) {
		Log.d("ScsCommander", "resumeCall  session " + handle);
		if (ScsCommander.isUiThread()) {
			doUnholdCallThread(this, handle);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					doUnholdCallThread(tk, handle);
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	private void doUnholdCallThread(ScpVoipToolkit voipTk, String handle) {
		Log.d("ScsCommander", "doUnholdCallThread " + handle);
		Session session = mSessions.get(handle);
		if (session == null) {
			Log.w("ScsCommander", "doUnholdCallThread session not found");
			return;
		}
		session.unhold();
	}

	/**
	 * muteCall and unmuteCall share doMuteUnmuteCallThread and differ only in the flag passed.
	 */
	@Override
	public boolean muteCall(final String handle) {
		Log.d("ScsCommander", "muteCall  session " + handle);
		if (ScsCommander.isUiThread()) {
			doMuteUnmuteCallThread(this, handle, true);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					doMuteUnmuteCallThread(tk, handle, true);
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	@Override
	public boolean unmuteCall(final String handle) {
		Log.d("ScsCommander", "unmuteCall  session " + handle);
		if (ScsCommander.isUiThread()) {
			doMuteUnmuteCallThread(this, handle, false);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					doMuteUnmuteCallThread(tk, handle, false);
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	/**
	 * The flag goes straight to muteAudio. The new state reaches the user through
	 * onSessionAudioMuteStatusChanged or onSessionAudioMuteFailed.
	 */
	private void doMuteUnmuteCallThread(ScpVoipToolkit voipTk, String handle,
			boolean mute) {
		Log.d("ScsCommander", "doMuteUnmuteCallThread " + handle + " " + mute);
		Session session = mSessions.get(handle);
		if (session == null) {
			Log.w("ScsCommander", "doRejectCallThread session not found");
			return;
		}
		session.muteAudio(mute);
	}

	/**
	 * Translates the app's ordered codec list into engine codecs, keeping the order, and returns
	 * the result of setProvisionedCodecList. Returns false when there is no media engine or the
	 * list is null. An entry that does not translate is logged, and its slot is taken by the next
	 * codec, so [G711U, unknown, G729] fills slots 0 and 1.
	 */
	@Override
	public boolean setCodecPreferences(VoipAudioCodec[] codecOrderedList) {
		Log.d("ScsCommander", "setCodecPreferences");
		if (mMediaEngine == null) {
			Log.w("ScsCommander", "setCodecPreferences mMediaEngine is null");
			return false;
		} else if (codecOrderedList == null) {
			Log.w("ScsCommander", "setCodecPreferences codecOrderedList is null");
			return false;
		} else {
			SCPAudioCodec[] codecs = new SCPAudioCodec[codecOrderedList.length];
			int i = 0;
			String codecString = "";
			for (VoipAudioCodec codec : codecOrderedList) {
				codecs[i] = translateVoipAudioCodec(codec);
				if (codecs[i] != null) {
					codecString += ": " + codecs[i].name();
					i++;
				} else {
					Log.e("ScsCommander", "setCodecPreferences codec mismatch "
							+ codec.name());
				}
			}
			Log.d("ScsCommander", "setCodecPreferences " + codecString);
			return mMediaEngine.setProvisionedCodecList(codecs);
		}
	}

	/**
	 * Runs on the caller's thread without a UI hop. Returns null for an unknown handle or when the
	 * session has no audio details.
	 */
	@Override
	public VoipAudioDetails getAudioDetails(String callHandle) {
		Log.d("ScsCommander", "getAudioDetails " + callHandle);
		Session session = mSessions.get(callHandle);
		if (session == null) {
			Log.w("ScsCommander", "getAudioDetails session not found");
			return null;
		}
		return getSessionAudioDetails(session);
	}

	/**
	 * Wraps the engine's details in the app type, or returns null when the session has none.
	 */
	private VoipAudioDetails getSessionAudioDetails(Session session) {
		AudioDetails details = session.getAudioDetails();
		if (details != null) {
			return new VoipAudioDetails(details);
		}
		Log.w("ScsCommander", "getAudioDetails returns null "
				+ session.getSessionId());
		return null;
	}

	/**
	 * Reports the engine's supported codecs in the app's terms, or null when there is no engine or
	 * no list. Engine codecs without an app counterpart are logged, and their slots are reused in
	 * the same way as in setCodecPreferences.
	 */
	@Override
	public VoipAudioCodec[] getCodecPreferences() {
		Log.d("ScsCommander", "getCodecPreferences");
		if (mMediaEngine == null) {
			Log.w("ScsCommander", "getCodecPreferences mMediaEngine is null");
			return null;
		} else {
			SCPAudioCodec[] codecOrderedList = mMediaEngine.getSupportedCodecList();
			if (codecOrderedList == null) {
				Log.w("ScsCommander", "getCodecPreferences returned list is null");
				return null;
			}
			VoipAudioCodec[] list = new VoipAudioCodec[codecOrderedList.length];
			int i = 0;
			String codecString = "";
			for (SCPAudioCodec codec : codecOrderedList) {
				list[i] = translateSCPAudioCodec(codec);
				if (list[i] != null) {
					codecString += ": " + list[i].name();
					i++;
				} else {
					Log.e("ScsCommander", "getCodecPreferences codec mismatch "
							+ codec.name());
				}
			}
			Log.d("ScsCommander", "getCodecPreferences " + codecString);
			return list;
		}
	}

	/**
	 * Maps one to one except for G726, which maps to G726_32. Any other value is logged and gives
	 * null.
	 */
	private SCPAudioCodec translateVoipAudioCodec(VoipAudioCodec codec) {
		switch (codec) {
		case G711A:
			return SCPAudioCodec.G711A;
		case G711U:
			return SCPAudioCodec.G711U;
		case G722:
			return SCPAudioCodec.G722;
		case G726:
			return SCPAudioCodec.G726_32;
		case G729:
			return SCPAudioCodec.G729;
		case ISAC:
			return SCPAudioCodec.ISAC;
		default:
			Log.e("ScsCommander", "translateVoipAudioCodec unrecognized codec "
					+ codec.name());
			return null;
		}
	}

	/**
	 * The reverse mapping: G726_32 returns to G726, and any other engine codec is logged and gives
	 * null.
	 */
	private VoipAudioCodec translateSCPAudioCodec(SCPAudioCodec codec) {
		switch (codec) {
		case G711A:
			return VoipAudioCodec.G711A;
		case G711U:
			return VoipAudioCodec.G711U;
		case G722:
			return VoipAudioCodec.G722;
		case G726_32:
			return VoipAudioCodec.G726;
		case G729:
			return VoipAudioCodec.G729;
		case ISAC:
			return VoipAudioCodec.ISAC;
		default:
			Log.e("ScsCommander", "translateVoipAudioCodec unrecognized codec "
					+ codec.name());
			return null;
		}
	}

	/**
	 * Builds one "Label: value" line per field, each ending in a newline. A group whose status the
	 * engine returns as null is skipped, and with no engine the result is an empty string.
	 */
	@Override
	public String getPrintableAudioSettingsString() {
		String retVal = "";
		if (mMediaEngine == null) {
			return retVal;
		}
		AgcStatus agcStatus = mMediaEngine.getAgcStatus();
		if (agcStatus != null) {

			retVal += "AgcStatus: " + agcStatus.isEnabled() + "\n";
			retVal += "AgcMode: " + agcStatus.getMode().name() + "\n";
		}
		AgcConfig agcConfig = mMediaEngine.getAgcConfig();
		if (agcConfig != null) {
			retVal += "Agc LimiterEnabled: " + agcConfig.isLimiterEnabled()
					+ "\n";
			retVal += "Agc DigitalCompressionGaindB: "
					+ agcConfig.getDigitalCompressionGaindB() + "\n";
			retVal += "Agc TargetLeveldBOv: "
					+ agcConfig.getTargetLeveldBOv() + "\n";
		}
		EcStatus ecStatus = mMediaEngine.getEcStatus();
		if (ecStatus != null) {
			retVal += "EcStatus: " + ecStatus.isEnabled() + "\n";
			retVal += "EcMode: " + ecStatus.getMode().name() + "\n";
		}
		AecmStatus aecmStatus = mMediaEngine.getAecmStatus();
		if (aecmStatus != null) {
			retVal += "Aecm CNG: " + aecmStatus.isCNGEnabled() + "\n";
			retVal += "Aecm mode: " + aecmStatus.getMode() + "\n";
		}
		NsStatus nsStatus = mMediaEngine.getNsStatus();
		if (nsStatus != null) {
			retVal += "NsStatus: " + nsStatus.isEnabled() + "\n";
			retVal += "NsMode: " + nsStatus.getMode().name() + "\n";
		}
		return retVal;
	}

	/**
	 * Runs on the caller's thread. An unknown handle gives false, so it looks the same as an
	 * unmuted call.
	 */
	@Override
	public boolean isCallMuted(String callHandle) {
		Log.d("ScsCommander", "isCallMuted " + callHandle);
		Session session = mSessions.get(callHandle);
		if (session == null) {
			Log.w("ScsCommander", "doRejectCallThread session not found");
			return false;
		}
		return session.isAudioMuted();
	}

	@Override
	public boolean rejectCall(final String handle, final VoipCallError reason) {
		Log.d("ScsCommander", "rejectCall  session " + handle + " " + reason);
		if (ScsCommander.isUiThread()) {
			doRejectCallThread(this, handle, reason);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					doRejectCallThread(tk, handle, reason);
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	/**
	 * The app's error kind is translated into a denial code before the session is denied.
	 */
	private void doRejectCallThread(ScpVoipToolkit voipTk, String handle,
			VoipCallError reason) {
		Log.d("ScsCommander", "doRejectCallThread  session " + handle + " " + reason);
		Session session = mSessions.get(handle);
		if (session == null) {
			Log.w("ScsCommander", "doRejectCallThread session not found");
			return;
		}
		session.deny(translateCallError(reason.getError()));
	}

	/**
	 * Mapping: AUTHENTICATION_ERROR and LOCALLY_REJECTED give FORBIDDEN; BUSY and
	 * LOCALLY_REJECTED_TO_YIELD_TO_CELL_CALL give BUSY; REJECTED and USER_TEMPORARILY_UNAVAILABLE
	 * give TEMPORARILY_UNAVAILABLE; UNDEFINED gives UNDEFINED. Any other kind also gives
	 * TEMPORARILY_UNAVAILABLE.
	 */
	private SessionDenialCode translateCallError(VoipCallErrorEnum error) {
		switch (error) {
		case AUTHENTICATION_ERROR:
			return SessionDenialCode.FORBIDDEN;
		case BUSY:
			return SessionDenialCode.BUSY;
		case LOCALLY_REJECTED:
			return SessionDenialCode.FORBIDDEN;
		case LOCALLY_REJECTED_TO_YIELD_TO_CELL_CALL:
			return SessionDenialCode.BUSY;
		case REJECTED:
			return SessionDenialCode.TEMPORARILY_UNAVAILABLE;
		case UNDEFINED:
			return SessionDenialCode.UNDEFINED;
		case USER_TEMPORARILY_UNAVAILABLE:
			return SessionDenialCode.TEMPORARILY_UNAVAILABLE;
		default:
			return SessionDenialCode.TEMPORARILY_UNAVAILABLE;
		}
	}

	/**
	 * Sends Session.ignore for a known handle. The engine's onSessionIgnored only logs.
	 */
	@Override
	public boolean ignoreCall(final String handle) {
		Log.d("ScsCommander", "ignoreCall  session " + handle);
		if (ScsCommander.isUiThread()) {
			doIgnoreCallThread(this, handle);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					doIgnoreCallThread(tk, handle);
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	private void doIgnoreCallThread(ScpVoipToolkit voipTk, String handle) {
		Log.d("ScsCommander", "doIgnoreCallThread  session " + handle);
		Session session = mSessions.get(handle);
		if (session == null) {
			Log.w("ScsCommander", "doIgnoreCallThread session not found");
			return;
		}
		session.ignore();
	}

	@Override
	public boolean transferCall(final String handle, final String destination,
			final boolean autoComplete) {
		Log.d("ScsCommander", "transferCall: " + handle + " target: "
				+ destination + " consult: " + autoComplete);
		if (ScsCommander.isUiThread()) {
			doTransferCallThread(this, handle, destination, autoComplete);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					doTransferCallThread(tk, handle, destination, autoComplete);
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	/**
	 * Transfers the session to the destination string. The outcome comes back through
	 * onSessionTransferSuccessful or onSessionTransferFailed.
	 */
	private void doTransferCallThread(ScpVoipToolkit voipTk, String handle,
			String destination, boolean autoComplete) {
		Log.d("ScsCommander", "doTransferCallThread  session " + handle);
		Session session = mSessions.get(handle);
		if (session == null) {
			Log.w("ScsCommander", "doTransferCallThread session not found");
			return;
		}
		session.transfer(destination);
	}

	@Override
	public boolean completeCallTransfer(final String dialedNumber,
			final String handle, final String consultHandle) {
		Log.d("ScsCommander", "completeCallTransfer: " + handle + " consult "
				+ consultHandle);
		if (ScsCommander.isUiThread()) {
			completeCallTransferThread(this, dialedNumber, handle,
					consultHandle);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					completeCallTransferThread(tk, dialedNumber, handle,
							consultHandle);
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	/**
	 * Transfers the original session onto the consult session. Both handles must be in mSessions,
	 * or the request is logged and dropped.
	 */
	private void completeCallTransferThread(ScpVoipToolkit voipTk,
			String dialedNumber, String handle, String consultHandle) {
		Log.d("ScsCommander", "completeCallTransferThread: " + handle
				+ " consult " + consultHandle);
		Session session = mSessions.get(handle);
		if (session == null) {
			Log.w("ScsCommander", "completeCallTransferThread transfer session not found");
			return;
		}
		Session consultSession = mSessions.get(consultHandle);
		if (consultSession == null) {
			Log.w("ScsCommander",
					"completeCallTransferThread consult session not found");
			return;
		}
		session.transfer(consultSession);
	}

	@Override
	public boolean endCall(final String handle) {
		Log.d("ScsCommander", "endCall  session " + handle);
		if (ScsCommander.isUiThread()) {
			doEndCallThread(this, handle);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					doEndCallThread(tk, handle);
					CountingWakeLock.release();
				}
			});
		}
		return true;
	}

	/**
	 * Ending is requested here. The ended state reaches the user through onSessionEnded.
	 */
	private void doEndCallThread(ScpVoipToolkit voipTk, String handle) {
		Log.d("ScsCommander", "doEndCallThread  session " + handle);
		Session session = mSessions.get(handle);
		if (session == null) {
			Log.w("ScsCommander", "doEndCallThread session not found");
			return;
		}
		session.end();
	}

	/**
	 * A missing or different identity is only logged, and success is still reported using the
	 * transport fields from the last resolution.
	 */
	@Override
	public void onRegistrationSuccessful(Identity identity,
			SignalingServer server) {
		Log.d("ScsCommander", "onRegistered " + identity);
		if (mIdentity == null || !identity.equals(mIdentity)) {
			Log.w("ScsCommander", "onRegistered identiy missmatch " + mIdentity);
		}
		if (ScsCommander.isUiThread()) {
			onRegisteredThread();
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					tk.onRegisteredThread();
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * Logs only; success is reported per server in onRegistrationSuccessful.
	 */
	@Override
	public void onAllRegistrationsSuccessful(Identity identity) {
		Log.d("ScsCommander", "onAllRegistrationSuccessful");
	}

	/**
	 * Passes the secure flag, the scheme-prefixed address and the port stored by
	 * resolveServerAddressTransportAndPort.
	 */
	private void onRegisteredThread() {
		Log.d("ScsCommander", "onRegisteredThread");
		if (mIdentity == null) {
			Log.w("ScsCommander", "onRegisteredThread mIdentiy is null");
		}
		getUser().voipTkRegistrationSuccessful(mIsSecure, mRemoteAddress,
				mRemotePort);
	}

	/**
	 * Identity mismatches are logged, and unregistration is reported anyway.
	 */
	@Override
	public void onUnregistrationSuccessful(Identity identity,
			SignalingServer server) {
		Log.d("ScsCommander", "onUnregistered " + identity);
		if (mIdentity == null || !identity.equals(mIdentity)) {
			Log.w("ScsCommander", "onUnregistered identiy missmatch " + mIdentity);
		}
		if (ScsCommander.isUiThread()) {
			onUnregisteredThread();
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					tk.onUnregisteredThread();
					CountingWakeLock.release();
				}
			});
		}
	}

	@Override
	public void onUnregistrationInProgress(Identity identity, SignalingServer server) {
	}

	/**
	 * Reports unregistration and leaves mIdentity in place, so a later doRegisterThread removes it
	 * before creating a new one.
	 */
	private void onUnregisteredThread() {
		Log.d("ScsCommander", "onUnregisteredThread");
		if (mIdentity == null) {
			Log.w("ScsCommander", "onUnregisteredThread mIdentiy is null");
		}
		getUser().voipTkUnregistered();
	}

	/**
	 * The engine's error enum, protocol code and reason are translated into an app registration
	 * error on the UI thread.
	 */
	@Override
	public void onRegistrationFailed(Identity identity,
			SignalingServer signalingServer,
			final RegistrationException exception) {
		Log.d("ScsCommander", "onRegistrationError " + identity + " error "
				+ exception.getError().name());
		Log.d("ScsCommander:OnRegistrationFailed+Scpvoiptoolkit");
		if (mIdentity == null || !identity.equals(mIdentity)) {
			Log.w("ScsCommander", "onRegistrationError identiy missmatch " + mIdentity);
		}
		if (ScsCommander.isUiThread()) {
			onRegistrationErrorThread(translateRegistrationError(
					exception.getError(), exception.getProtocolErrorCode(),
					exception.getProtocolErrorReason()));
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					tk.onRegistrationErrorThread(translateRegistrationError(
							exception.getError(),
							exception.getProtocolErrorCode(),
							exception.getProtocolErrorReason()));
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * Shared failure path for engine, DNS and setup errors. Calls end with
	 * LOCAL_CLEARING_REGISTRATION_PROBLEMS before the user hears of the failure, and the identity
	 * is removed last so the next doRegister starts from nothing.
	 */
	private void onRegistrationErrorThread(VoipRegistrationError e) {
		Log.d("ScsCommander", "onRegistrationErrorThread " + e);
		if (mIdentity == null) {
			Log.w("ScsCommander", "onRegistrationErrorThread mIdentiy is null");
		}
		endCallsThread(VoipCallError.LOCAL_CLEARING_REGISTRATION_PROBLEMS);
		getUser().voipTkRegistrationFailed(e);
		removeIdentity();
	}

	/**
	 * Mirrors onRegistrationFailed, but routes to the unregistration error path.
	 */
	@Override
	public void onUnregistrationFailed(Identity identity,
			SignalingServer signalingServer,
			final RegistrationException exception) {
		Log.d("ScsCommander", "onUnregistrationError " + identity + " error "
				+ exception.getError().name());
		if (mIdentity == null || !identity.equals(mIdentity)) {
			Log.w("ScsCommander", "onUnregistrationError identiy missmatch " + mIdentity);
		}
		if (ScsCommander.isUiThread()) {
			onUnregistrationErrorThread(translateRegistrationError(
					exception.getError(), exception.getProtocolErrorCode(),
					exception.getProtocolErrorReason()));
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					tk.onUnregistrationErrorThread(translateRegistrationError(
							exception.getError(),
							exception.getProtocolErrorCode(),
							exception.getProtocolErrorReason()));
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * Maps each session error to the app error of the same name, except NOT_FOUND, which becomes
	 * NOT_FOUND_ERROR. Any other value becomes UNDEFINED. The code and reason are copied
	 * unchanged.
	 */
	private VoipCallError translateSessionError(SessionError error, int code,
			String reason) {
		switch (error) {
		case AUTHENTICATION_ERROR:
			return new VoipCallError(VoipCallErrorEnum.AUTHENTICATION_ERROR,
					code, reason);
		case AUTO_HOLD_FAILED:
			return new VoipCallError(VoipCallErrorEnum.AUTO_HOLD_FAILED, code,
					reason);
		case BUSY:
			return new VoipCallError(VoipCallErrorEnum.BUSY, code, reason);
		case CODEC_MISMATCH:
			return new VoipCallError(VoipCallErrorEnum.CODEC_MISMATCH, code,
					reason);
		case FAILED:
			return new VoipCallError(VoipCallErrorEnum.FAILED, code, reason);
		case IN_PROGRESS:
			return new VoipCallError(VoipCallErrorEnum.IN_PROGRESS, code,
					reason);
		case INVALID_PARAMETER:
			return new VoipCallError(VoipCallErrorEnum.INVALID_PARAMETER, code,
					reason);
		case INTERNAL_ERROR:
			return new VoipCallError(VoipCallErrorEnum.INTERNAL_ERROR, code,
					reason);
		case MEDIA_CREATION_FAILURE:
			return new VoipCallError(VoipCallErrorEnum.MEDIA_CREATION_FAILURE,
					code, reason);
		case MEDIA_START_FAILURE:
			return new VoipCallError(VoipCallErrorEnum.MEDIA_START_FAILURE,
					code, reason);
		case NO_AVAILABLE_CALL_APPEARANCE:
			return new VoipCallError(
					VoipCallErrorEnum.NO_AVAILABLE_CALL_APPEARANCE, code,
					reason);
		case NOT_FOUND:
			return new VoipCallError(VoipCallErrorEnum.NOT_FOUND_ERROR, code,
					reason);
		case NOT_REGISTERED:
			return new VoipCallError(VoipCallErrorEnum.NOT_REGISTERED, code,
					reason);
		case NOT_SUPPORTED:
			return new VoipCallError(VoipCallErrorEnum.NOT_SUPPORTED, code,
					reason);
		case REDIRECTED:
			return new VoipCallError(VoipCallErrorEnum.REDIRECTED, code, reason);
		case REJECTED:
			return new VoipCallError(VoipCallErrorEnum.REJECTED, code, reason);
		case SEND_ERROR:
			return new VoipCallError(VoipCallErrorEnum.SEND_ERROR, code, reason);
		case SERVER_ERROR:
			return new VoipCallError(VoipCallErrorEnum.SERVER_ERROR, code,
					reason);
		case SESSION_STATE_MISMATCH:
			return new VoipCallError(VoipCallErrorEnum.SESSION_STATE_MISMATCH,
					code, reason);
		case TIMEOUT:
			return new VoipCallError(VoipCallErrorEnum.TIMEOUT, code, reason);
		case UNDEFINED:
			return new VoipCallError(VoipCallErrorEnum.UNDEFINED, code, reason);
		case USER_NOT_FOUND:
			return new VoipCallError(VoipCallErrorEnum.USER_NOT_FOUND, code,
					reason);
		case USER_TEMPORARILY_UNAVAILABLE:
			return new VoipCallError(
					VoipCallErrorEnum.USER_TEMPORARILY_UNAVAILABLE, code, reason);
		case TRANSPORT_ERROR:
			return new VoipCallError(VoipCallErrorEnum.TRANSPORT_ERROR, code,
					reason);
		default:
			return new VoipCallError(VoipCallErrorEnum.UNDEFINED, code, reason);
		}
	}

	/**
	 * Maps each registration error to the app enum constant of the same name. Values not listed
	 * become UNDEFINED, and the code and reason are copied unchanged.
	 */
	private VoipRegistrationError translateRegistrationError(
			RegistrationError error, int code, String reason) {
		switch (error) {
		case AUTHENTICATION_ERROR:
			return new VoipRegistrationError(
					VoipErrorEnum.AUTHENTICATION_ERROR, code, reason);
		case CONNECTION_ERROR:
			return new VoipRegistrationError(VoipErrorEnum.CONNECTION_ERROR,
					code, reason);
		case DOMAIN_ERROR:
			return new VoipRegistrationError(VoipErrorEnum.DOMAIN_ERROR, code,
					reason);
		case GENERAL_ERROR:
			return new VoipRegistrationError(VoipErrorEnum.GENERAL_ERROR, code,
					reason);
		case INVALID_STATE_ERROR:
			return new VoipRegistrationError(VoipErrorEnum.INVALID_STATE_ERROR,
					code, reason);
		case MAX_REGISTRATIONS_EXCEEDED_ERROR:
			return new VoipRegistrationError(
					VoipErrorEnum.MAX_REGISTRATIONS_EXCEEDED_ERROR, code,
					reason);
		case REDIRECTED_ERROR:
			return new VoipRegistrationError(VoipErrorEnum.REDIRECTED_ERROR,
					code, reason);
		case SERVER_ENDED_ERROR:
			return new VoipRegistrationError(VoipErrorEnum.SERVER_ENDED_ERROR,
					code, reason);
		case SERVER_ERROR:
			return new VoipRegistrationError(VoipErrorEnum.SERVER_ERROR, code,
					reason);
		case SERVER_UNTRUSTED_ERROR:
			return new VoipRegistrationError(
					VoipErrorEnum.SERVER_UNTRUSTED_ERROR, code, reason);
		case SUBSCRIPTION_ERROR:
			return new VoipRegistrationError(VoipErrorEnum.SUBSCRIPTION_ERROR,
					code, reason);
		case UNDEFINED:
			return new VoipRegistrationError(VoipErrorEnum.UNDEFINED, code,
					reason);
		default:
			return new VoipRegistrationError(VoipErrorEnum.UNDEFINED, code,
					reason);
		}
	}

	/**
	 * Same steps as onRegistrationErrorThread: end calls, notify the user, and remove the
	 * identity.
	 */
	private void onUnregistrationErrorThread(VoipRegistrationError e) {
		Log.d("ScsCommander", "onUnregistrationErrorThread " + e);
		if (mIdentity == null) {
			Log.w("ScsCommander",
					"onUnregistrationErrorThread mIdentiy is null");
		}
		endCallsThread(VoipCallError.LOCAL_CLEARING_REGISTRATION_PROBLEMS);
		getUser().voipTkUnregisteredWithError(e);
		removeIdentity();
	}

	/**
	 * The engine signals that it has callbacks queued, and processCallbacks is run on the UI
	 * thread. A null engine is ignored. An engine other than the current one is processed anyway
	 * after a warning.
	 */
	@Override
	public void onCallbacksPending(final SignalingEngine signalingEngine) {
		Log.d("ScsCommander", "onCallbacksPending");
		if (signalingEngine == null) {
			Log.e("ScsCommander",
					"onCallbacksPending invalid param signaling engine is null");
			return;
		}
		if (mSignalingEngine == null || !mSignalingEngine.equals(signalingEngine)) {
			Log.w("ScsCommander", "onCallbacksPending signaling engine is null or mismatched "
							+ mSignalingEngine + " " + signalingEngine);
		}
		if (ScsCommander.isUiThread()) {
			signalingEngine.processCallbacks();
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					Log.d("ScsCommander",
							"onCallbacksPending thread processing");
					signalingEngine.processCallbacks();
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * The connection state callbacks only log, at warn level.
	 */
	@Override
	public void onConnectionAvailable(Identity identity, SignalingServer server) {
		Log.w("ScsCommander", "onConnectionAvailable server " + server.getServerName());
	}

	@Override
	public void onConnectionInProgress(Identity identity, SignalingServer server) {
		Log.w("ScsCommander", "onServiceRecoveryInProgress server " + server.getServerName());
	}

	@Override
	public void onConnectionUnavailable(Identity identity, SignalingServer server) {
		Log.w("ScsCommander", "onConnectionUnavailable server " + server.getServerName());
	}

	@Override
	public void onAllConnectionsUnavailable(Identity identity) {
		Log.w("ScsCommander", "onAllConnectionsUnavailable");
	}

	/**
	 * Example: a request to mute (desiredState true) that fails is reported as muted false.
	 */
	@Override
	public void onSessionAudioMuteFailed(Identity identity, Session session,
			boolean desiredState, SessionException reason) {
		// the change failed, so report the previous mute state
		final boolean muteStatus = !desiredState;
		SessionError localError = reason.getError();
		Log.w("ScsCommander", "onSessionJoinFailed " + identity + " "
				+ session.getSessionId() + " error " + localError.name());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionAudioMuteStatusChangedThread(sessionHandle, muteStatus);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionAudioMuteStatusChangedThread(sessionHandle,
							muteStatus);
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * Relays the engine's new mute state to the user under the session's handle.
	 */
	@Override
	public void onSessionAudioMuteStatusChanged(Identity identity, Session session,
			final boolean newState) {
		Log.w("ScsCommander", "onSessionAudioMuteStatusChanged " + identity + " "
				+ session.getSessionId() + " muted" + newState);
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionAudioMuteStatusChangedThread(sessionHandle, newState);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionAudioMuteStatusChangedThread(sessionHandle,
							newState);
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * Joining is not handled; the failure is only logged.
	 */
	@Override
	public void onSessionJoinFailed(Identity identity, Session session, SessionException reason) {
		SessionError localError = reason.getError();
		Log.w("ScsCommander", "onSessionJoinFailed " + identity + " "
				+ session.getSessionId() + " error " + localError.name());
		// not supported
	}

	private void onSessionAudioMuteStatusChangedThread(final String sessionHandle,
			final boolean newState) {
		Log.d("ScsCommander", "onSessionAudioMuteStatusChangedThread");
		getUser().voipTkOnMuteStatusChanged(sessionHandle, newState);
	}

	/**
	 * Only the handle crosses the thread hop. The session is looked up in mSessions on the UI
	 * thread, so the call is reported only if onSessionAddedThread stored it first.
	 */
	@Override
	public void onIncomingSession(Identity identity, Session session) {
		Log.d("ScsCommander", "onIncomingSession " + identity + " session "
				+ session.getSessionId());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onIncomingSessionThread(sessionHandle);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onIncomingSessionThread(sessionHandle);
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * The remote URI becomes handle@domain when the domain is non-empty, otherwise just the
	 * handle. For example, handle "1234" with domain "pbx" gives "1234@pbx", and with an empty
	 * domain gives "1234".
	 */
	private void onIncomingSessionThread(final String sessionHandle) {
		Log.d("ScsCommander", "onIncomingSessionThread");
		Session session = mSessions.get(sessionHandle);
		if (session == null) {
			Log.w("ScsCommander", "onIncomingSessionThread session not found");
			return;
		}
		URI remoteUri = session.getRemoteAddress();
		String uri;
		if (remoteUri.getDomain() != null && remoteUri.getDomain().length() > 0) {
			uri = remoteUri.getHandle() + "@" + remoteUri.getDomain();
		} else {
			uri = remoteUri.getHandle();
		}
		Log.d("ScsCommander", "onIncomingSessionThread uri: " + uri);
		IncomingSipCallData callData = new IncomingSipCallData(getOurSipUri(),
				sessionHandle, uri, session.getRemoteDisplayName(),
				session.isConference());
		getUser().voipTkOnNewIncomingCall(sessionHandle, callData);
	}

	/**
	 * Calls voipTkSuspended on the callback's thread, without a UI hop.
	 */
	@Override
	public void onSuspended(SignalingEngine signalingEngine) {
		Log.d("ScsCommander", "onSuspended " + signalingEngine);
		getUser().voipTkSuspended();
	}

	/**
	 * Logs only; the user is not notified of resumption.
	 */
	@Override
	public void onResumed(SignalingEngine signalingEngine) {
		Log.d("ScsCommander", "onResumed " + signalingEngine);
	}

	/**
	 * Relays session registration in the map to the UI thread under the wake lock.
	 */
	@Override
	public void onSessionAdded(Identity identity, final Session session) {
		Log.d("ScsCommander", "onSessionAdded " + identity + " session "
				+ session.getSessionId());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionAddedThread(identity, sessionHandle, session);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionAddedThread(identity, sessionHandle, session);
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * This toolkit is registered as the session's listener before the duplicate check. For a
	 * duplicate id, the session stored first is kept.
	 */
	private void onSessionAddedThread(Identity identity,
			final String sessionHandle, final Session session) {
		Log.d("ScsCommander", "onSessionAddedThread");
		session.registerListener(this);
		if (mSessions.containsKey(sessionHandle)) {
			Log.w("ScsCommander", "onSessionAdded session exists "
					+ identity + " session " + session.getSessionId());
			return;
		}
		mSessions.put(sessionHandle, session);
	}

	@Override
	public void onSessionConferenceDescriptionChanged(Identity identity,
			Session session) {
		Log.d("ScsCommander", "onSessionConferenceDescriptionChanged " + identity
				+ " " + session.getSessionId());
		// not supported
	}

	@Override
	public void onSessionConferenceStatusChanged(Identity identity,
			Session session, boolean isConference) {
		Log.d("ScsCommander", "onSessionConferenceStatusChanged " + identity + " "
				+ session.getSessionId() + " " + isConference);
		// not supported
	}

	/**
	 * Sessions are not tracked at creation; they enter the map only in onSessionAddedThread.
	 */
	@Override
	public void onSessionCreated(Identity identity, Session session) {
		Log.d("ScsCommander", "onSessionCreated " + identity + " "
				+ session.getSessionId());
		// not supported
	}

	/**
	 * Relays the denial to the user as a rejected call.
	 */
	@Override
	public void onSessionDenied(Identity identity, Session session) {
		Log.d("ScsCommander", "onSessionDenied " + identity + " session "
				+ session.getSessionId());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionDeniedThread(identity, sessionHandle, session);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionDeniedThread(identity, sessionHandle, session);
					CountingWakeLock.release();
				}
			});
		}
	}

	private void onSessionDeniedThread(Identity identity, String sessionHandle,
			Session session) {
		Log.d("ScsCommander", "onSessionDeniedThread");
		getUser().voipTkOnCallRejected(sessionHandle);
	}

	/**
	 * Tells the user that rejecting failed. The error is only logged.
	 */
	@Override
	public void onSessionDenialFailed(Identity identity, Session session,
			SessionException reason) {
		SessionError localError = reason.getError();
		Log.d("ScsCommander", "onSessionDenialFailed " + identity + " session "
				+ session.getSessionId() + " " + localError.name());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionDenialFailedThread(identity, sessionHandle, session,
					localError);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionDenialFailedThread(identity, sessionHandle,
							session, localError);
					CountingWakeLock.release();
				}
			});
		}
	}

	private void onSessionDenialFailedThread(Identity identity, String sessionHandle,
			Session session, SessionError error) {
		Log.d("ScsCommander", "onSessionDenialFailed " + error);
		getUser().voipTkOnCallRejectFailed(sessionHandle);
	}

	/**
	 * Audio details are read before the thread hop, so the posted task reports them as they were
	 * when the event arrived.
	 */
	@Override
	public void onSessionEnded(Identity identity, final Session session) {
		Log.d("ScsCommander", "onSessionEnded " + identity + " session "
				+ session.getSessionId());
		final String sessionHandle = Integer.toString(session.getSessionId());
		final VoipAudioDetails audioDetails = getSessionAudioDetails(session);
		if (ScsCommander.isUiThread()) {
			onSessionEndedThread(identity, sessionHandle, session, audioDetails);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionEndedThread(identity, sessionHandle, session,
							audioDetails);
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * The map is not changed here. The entry is removed by onSessionRemovedThread.
	 */
	private void onSessionEndedThread(Identity identity,
			final String sessionHandle, final Session session,
			VoipAudioDetails audioDetails) {
		Log.d("ScsCommander", "onSessionEndedThread " + sessionHandle);
		getUser().voipTkOnCallEnded(sessionHandle, audioDetails);
	}

	/**
	 * Only the error enum is taken from the exception; onSessionFailedThread translates it with
	 * code 0 and an empty reason.
	 */
	@Override
	public void onSessionFailed(Identity identity, Session session,
			SessionException reason) {
		SessionError localError = reason.getError();
		Log.d("ScsCommander", "onSessionFailed " + identity + " session "
				+ session.getSessionId());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionFailedThread(identity, sessionHandle, session, localError);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionFailedThread(identity, sessionHandle, session,
							localError);
					CountingWakeLock.release();
				}
			});
		}
	}

	private void onSessionFailedThread(Identity identity,
			final String sessionHandle, Session session, SessionError error) {
		Log.d("ScsCommander", "onSessionFailedThread " + error);
		getUser().voipTkOnCallFailed(sessionHandle,
				translateSessionError(error, 0, ""));
	}

	/**
	 * Relays the confirmed hold to the user.
	 */
	@Override
	public void onSessionHeld(Identity identity, final Session session) {
		Log.d("ScsCommander", "onSessionHeld " + identity + " session "
				+ session.getSessionId());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionHeldThread(identity, sessionHandle, session);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionHeldThread(identity, sessionHandle, session);
					CountingWakeLock.release();
				}
			});
		}
	}

	private void onSessionHeldThread(Identity identity,
			final String sessionHandle, final Session session) {
		Log.d("ScsCommander", "onSessionHeldThread");
		getUser().voipTkOnCallHeld(sessionHandle);
	}

	/**
	 * The error is logged but not passed on; the user only learns that hold failed.
	 */
	@Override
	public void onSessionHoldFailed(Identity identity, final Session session,
			SessionException reason) {
		SessionError localError = reason.getError();
		Log.w("ScsCommander", "onSessionHoldFailed " + identity + " "
				+ session.getSessionId() + " error " + localError.name());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionHoldFailedThread(identity, sessionHandle, session,
					localError);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionHoldFailedThread(identity, sessionHandle,
							session, localError);
					CountingWakeLock.release();
				}
			});
		}
	}

	private void onSessionHoldFailedThread(Identity identity,
			final String sessionHandle, Session session, SessionError error) {
		Log.d("ScsCommander", "onSessionHoldFailedThread " + error);
		getUser().voipTkOnCallHoldFailed(sessionHandle);
	}

	/**
	 * Ignored and redirected sessions are only logged.
	 */
	@Override
	public void onSessionIgnored(Identity identity, Session session) {
		Log.d("ScsCommander", "onSessionIgnored " + identity + " "
				+ session.getSessionId());
		// not implemented
	}

	@Override
	public void onSessionRedirected(Identity identity, Session session) {
		Log.w("ScsCommander", "onSessionRedirected sesison " + session.getSessionId());
	}

	/**
	 * The new address and name parameters are only logged. The handler reads both again from the
	 * session itself.
	 */
	@Override
	public void onSessionRemoteAddressChanged(final Identity identity,
			final Session session, final String newAddress,
			final String newDisplayName) {
		Log.d("ScsCommander", "onSessionRemoteAddressChanged " + identity + " "
				+ session.getSessionId() + " address: " + newAddress
				+ " name: " + newDisplayName);
		if (ScsCommander.isUiThread()) {
			onSessionRemoteAddressChangedThread(identity, session, newAddress,
					newDisplayName);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionRemoteAddressChangedThread(identity, session,
							newAddress, newDisplayName);
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * Acts only for sessions already in the map. The stored entry is replaced with the session
	 * under the same key, and the user receives OutgoingSipCallData with the refreshed URI and
	 * display name.
	 */
	private void onSessionRemoteAddressChangedThread(Identity identity,
			Session session, final String address, final String displayName) {
		Log.d("ScsCommander", "onSessionRemoteAddressChangedThread " + identity + " "
				+ session.getSessionId() + " address: " + address + " name: "
				+ displayName);
		final String sessionHandle = Integer.toString(session.getSessionId());
		Session ourSession = mSessions.get(sessionHandle);
		if (ourSession == null) {
			Log.w("ScsCommander",
					"onSessionRemoteAddressChangedThread session not found "
							+ sessionHandle);
			return;
		}
		URI remoteUri = session.getRemoteAddress();
		String newDisplayName = session.getRemoteDisplayName();
		String uri;
		if (remoteUri.getDomain() != null && remoteUri.getDomain().length() > 0) {
			uri = remoteUri.getHandle() + "@" + remoteUri.getDomain();
		} else {
			uri = remoteUri.getHandle();
		}
		Log.d("ScsCommander", "onSessionRemoteAddressChangedThread uri: " + uri
				+ " name: " + newDisplayName);
		mSessions.put(sessionHandle, session);
		OutgoingSipCallData callData = new OutgoingSipCallData(getOurSipUri(),
				sessionHandle, uri, newDisplayName, session.isConference());
		getUser().voipTkOnCallInfoUpdated(sessionHandle, callData);
	}

	/**
	 * Passes on whether early media is available with the alerting notice.
	 */
	@Override
	public void onSessionRemoteAlerting(final Identity identity,
			final Session session, final boolean hasEarlyMediaInfo) {
		Log.d("ScsCommander", "onSessionAlerting " + identity + " session "
				+ session.getSessionId() + " early " + hasEarlyMediaInfo);
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionAlertingThread(identity, sessionHandle, session,
					hasEarlyMediaInfo);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionAlertingThread(identity, sessionHandle, session,
							hasEarlyMediaInfo);
					CountingWakeLock.release();
				}
			});
		}
	}

	private void onSessionAlertingThread(Identity identity,
			final String sessionHandle, final Session session,
			final boolean hasEarlyMedia) {
		Log.d("ScsCommander", "onSessionAlertingThread");
		getUser().voipTkOnCallAlerting(sessionHandle, hasEarlyMedia);
	}

	/**
	 * Relays the established call to the user under its handle.
	 */
	@Override
	public void onSessionEstablished(Identity identity, final Session session) {
		Log.d("ScsCommander", "onSessionEstablished " + identity + " session "
				+ session.getSessionId());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionEstablishedThread(identity, sessionHandle, session);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionEstablishedThread(identity, sessionHandle, session);
					CountingWakeLock.release();
				}
			});
		}
	}

	private void onSessionEstablishedThread(Identity identity,
			final String sessionHandle, final Session session) {
		Log.d("ScsCommander", "onSessionEstablishedThread");
		getUser().voipTkOnCallEstablished(sessionHandle);
	}

	/**
	 * Queued sessions are only logged.
	 */
	@Override
	public void onSessionQueued(Identity identity, Session session) {
		Log.w("ScsCommander", "onSessionQueued sesison " + session.getSessionId());
	}

	/**
	 * Relays removal from the map to the UI thread under the wake lock.
	 */
	@Override
	public void onSessionRemoved(Identity identity, final Session session) {
		Log.d("ScsCommander", "onSessionRemoved " + identity + " session "
				+ session.getSessionId());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionRemovedThread(identity, sessionHandle, session);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionRemovedThread(identity, sessionHandle, session);
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * The session listener is detached before the map check, so an unknown session is still
	 * detached.
	 */
	private void onSessionRemovedThread(Identity identity,
			final String sessionHandle, final Session session) {
		Log.d("ScsCommander", "onSessionRemovedThread");
		session.unregisterListener(this);
		if (!mSessions.containsKey(sessionHandle)) {
			Log.w("ScsCommander",
					"onSessionRemovedThread does not session exist "
							+ identity + " session " + session.getSessionId());
			return;
		}
		mSessions.remove(sessionHandle);
	}

	/**
	 * A null engine is ignored. Otherwise teardown completes on the UI thread.
	 */
	@Override
	public void onShutdown(SignalingEngine signalingEngine) {
		Log.d("ScsCommander", "onShutdown " + signalingEngine);
		if (signalingEngine == null) {
			Log.e("ScsCommander", "onShutdown invalid param signaling engine is null");
			return;
		}
		if (ScsCommander.isUiThread()) {
			onShutdownThread(signalingEngine);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onShutdownThread(signalingEngine);
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * Teardown completes even when the engine differs from the stored one; the mismatch is only
	 * logged.
	 */
	private void onShutdownThread(SignalingEngine signalingEngine) {
		Log.d("ScsCommander", "onShutdownThread");
		if (mSignalingEngine == null || !mSignalingEngine.equals(signalingEngine)) {
			Log.w("ScsCommander", "onShutdown thread processing engine "
							+ mSignalingEngine + " " + signalingEngine);
		}
		doCompleteTerminateThread(this);
	}

	/**
	 * The message-waiting state is only logged.
	 */
	@Override
	public void onMessageWaitingStatusUpdated(Identity identity, boolean messageWaiting) {
		Log.w("ScsCommander", "onMessageWaitingStatusUpdated " + identity + " msg: " + messageWaiting);
	}

	/**
	 * Relays the engine's start confirmation to the user on the UI thread.
	 */
	@Override
	public void onStarted(SignalingEngine signalingEngine) {
		Log.d("ScsCommander", "onStarted");
		if (ScsCommander.isUiThread()) {
			onStartedThread(signalingEngine);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onStartedThread(signalingEngine);
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * Reports started even for a mismatched engine after a warning.
	 */
	private void onStartedThread(SignalingEngine signalingEngine) {
		Log.d("ScsCommander", "onStartedThread");
		if (mSignalingEngine == null || !mSignalingEngine.equals(signalingEngine)) {
			Log.w("ScsCommander", "onStartedThread thread processing engine "
							+ mSignalingEngine + " " + signalingEngine);
		}
		getUser().voipTkStarted();
	}

	/**
	 * Relays the failed start to the user on the UI thread.
	 */
	@Override
	public void onStartupFailed(SignalingEngine signalingEngine) {
		Log.d("ScsCommander", "onStartupFailed");
		if (ScsCommander.isUiThread()) {
			onStartupFailedThread(signalingEngine);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onStartupFailedThread(signalingEngine);
					CountingWakeLock.release();
				}
			});
		}
	}

	private void onStartupFailedThread(SignalingEngine signalingEngine) {
		Log.d("ScsCommander", "onStartupFailedThread");
		if (mSignalingEngine == null || !mSignalingEngine.equals(signalingEngine)) {
			Log.w("ScsCommander", "onStartupFailedThread thread processing engine "
							+ mSignalingEngine + " " + signalingEngine);
		}
		getUser().voipTkStartFailed();
	}

	@Override
	public void onIdentityRemoved(Identity identity) {
		Log.d("ScsCommander", "onIdentityRemoved " + identity);
		if (ScsCommander.isUiThread()) {
			onIdentityRemovedThread(identity);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onIdentityRemovedThread(identity);
					CountingWakeLock.release();
				}
			});
		}
	}

	/**
	 * Every session still tracked is reported as ended and dropped from the map.
	 */
	private void onIdentityRemovedThread(Identity identity) {
		Log.d("ScsCommander", "onIdentityRemovedThread " + identity);
		simulateSessionEndedEventsThread(identity);
	}

	/**
	 * Progress updates are only logged.
	 */
	@Override
	public void onSessionTransferProgressUpdate(Identity identity, Session session,
			TransferProgressCode transferProgress) {
		Log.d("ScsCommander", "onSessionTransferProgressUpdate " + identity + " "
				+ session.getSessionId() + " " + transferProgress);
		// not implemented
	}

	/**
	 * Relays a completed transfer to the user under the original session's handle.
	 */
	@Override
	public void onSessionTransferSuccessful(Identity identity,
			final Session session) {
		Log.d("ScsCommander", "onSessionTransferSuccessful " + identity + " session "
				+ session.getSessionId());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionTransferSuccessfulThread(identity, sessionHandle, session);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionTransferSuccessfulThread(identity, sessionHandle,
							session);
					CountingWakeLock.release();
				}
			});
		}
	}

	private void onSessionTransferSuccessfulThread(Identity identity,
			final String sessionHandle, final Session session) {
		Log.d("ScsCommander", "onSessionTransferSuccessfulThread " + sessionHandle);
		getUser().voipTkOnCallTransferSuccessful(sessionHandle);
	}

	/**
	 * The error is logged, and the user is told only that the transfer failed.
	 */
	@Override
	public void onSessionTransferFailed(Identity identity,
			final Session session, SessionException reason) {
		SessionError localError = reason.getError();
		Log.d("ScsCommander", "onSessionTransferFailed " + identity + " "
				+ session.getSessionId() + " " + localError);
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionTransferFailedThread(identity, sessionHandle, session,
					localError);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionTransferFailedThread(identity, sessionHandle,
							session, localError);
					CountingWakeLock.release();
				}
			});
		}
	}

	private void onSessionTransferFailedThread(Identity identity,
			final String sessionHandle, final Session session,
			SessionError localError) {
		Log.d("ScsCommander", "onSessionTransferFailedThread " + localError);
		getUser().voipTkOnCallTransferFailed(sessionHandle);
	}

	/**
	 * Unhold failures reach the user as failed resumes.
	 */
	@Override
	public void onSessionUnholdFailed(Identity identity, Session session,
			SessionException reason) {
		SessionError localError = reason.getError();
		Log.w("ScsCommander", "onSessionResumeFailed " + identity + " "
				+ session.getSessionId() + " error " + localError.name());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionResumeFailedThread(identity, sessionHandle, session,
					localError);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionResumeFailedThread(identity, sessionHandle,
							session, localError);
					CountingWakeLock.release();
				}
			});
		}
	}

	private void onSessionResumeFailedThread(Identity identity,
			final String sessionHandle, final Session session,
			SessionError error) {
		Log.d("ScsCommander", "onSessionResumeFailedThread " + error);
		getUser().voipTkOnCallResumeFailed(sessionHandle);
	}

	@Override
	public void onSessionUnheldRemotely(Identity identity, Session session) {
		// not implemented
	}

	/**
	 * A confirmed unhold reaches the user as a resumed call.
	 */
	@Override
	public void onSessionUnheld(Identity identity, final Session session) {
		Log.d("ScsCommander", "onSessionResumed " + identity + " session "
				+ session.getSessionId());
		final String sessionHandle = Integer.toString(session.getSessionId());
		if (ScsCommander.isUiThread()) {
			onSessionResumedThread(identity, sessionHandle, session);
		} else {
			CountingWakeLock.acquire();
			mApp.runOnUiThread(new BackgroundVoipTkTask<ScpVoipToolkit>(this) {
				@Override
				public void run() {
					onSessionResumedThread(identity, sessionHandle, session);
					CountingWakeLock.release();
				}
			});
		}
	}

	private void onSessionResumedThread(Identity identity,
			final String sessionHandle, final Session session) {
		Log.d("ScsCommander", "onSessionResumedThread");
		getUser().voipTkOnCallResumed(sessionHandle);
	}

	/**
	 * Service availability changes per session are only logged.
	 */
	@Override
	public void onSessionServiceAvailable(Identity identity, Session session) {
		Log.d("ScsCommander", "onSessionServiceAvailable");
	}

	@Override
	public void onSessionServiceUnavailable(Identity identity, Session session) {
		Log.d("ScsCommander", "onSessionServiceUnavailable");
	}

	@Override
	public void onSessionHeldRemotely(Identity identity, Session session) {
		// not implemented
	}

	@Override
	public void onSessionParticipantAddFailed(Identity identity,
			Session session, String dialedNumber, SessionException reason) {
		// not implemented
	}

	@Override
	public void onSessionParticipantAdded(Identity identity, Session session,
			String dialedNumber) {
		// not implemented
	}

	@Override
	public void onSessionJoined(Identity identity, Session session) {
		// not implemented
	}

	@Override
	public void onSessionParticipantRemoved(Identity identity, Session session,
			String dialedNumber) {
		// not implemented
	}

	@Override
	public void onSessionParticipantRemoveFailed(Identity identity,
			Session session, String dialedNumber, SessionException reason) {
		// not implemented
	}

	@Override
	public void onSessionVideoAddFailed(Identity identity, Session session,
			VideoChannel videoChannel, SessionException reason) {
		// not implemented
	}

	@Override
	public void onSessionVideoAddRequestedRemotely(Identity identity,
			Session session) {
		// not implemented
	}

	@Override
	public void onSessionVideoAdded(Identity identity, Session session,
			VideoChannel videoChannel) {
		// not implemented
	}

	@Override
	public void onSessionVideoRemoveFailed(Identity identity, Session session,
			VideoChannel videoChannel, SessionException reason) {
		// not implemented
	}

	@Override
	public void onSessionVideoRemoved(Identity identity, Session session,
			VideoChannel videoChannel) {
		// not implemented
	}

	@Override
	public void onSessionVideoRemovedRemotely(Identity identity,
			Session session, VideoChannel videoChannel) {
		// not implemented
	}

	@Override
	public void onSessionVideoUpdateFailed(Identity identity, Session session,
			VideoChannel videoChannel, SessionException reason) {
		// not implemented
	}

	@Override
	public void onSessionVideoUpdated(Identity identity, Session session,
			VideoChannel videoChannel) {
		// not implemented
	}

	@Override
	public void onRegistrationCredentialsNeeded(Identity identity,
			SignalingServer signalingServer) {
		// not implemented
	}

	@Override
	public void onFeatureInvocationFailed(Identity identity, FeatureException exception) {
		// not supported
	}

	@Override
	public void onFeatureInvocationSuccess(Identity identity, FeatureInvocation invocation) {
		// not supported
	}

	@Override
	public void onAllRegistrationsFailed(Identity identity) {
		// not implemented

	}

	@Override
	public void onMessageWaitingStatusAvailable(Identity identity) {
		// not implemented

	}

	@Override
	public void onMessageWaitingStatusUnavailable(Identity identity) {
		// not implemented

	}

	@Override
	public void onRegistrationInProgress(Identity identity, SignalingServer server) {
		// not implemented

	}

	@Override
	public void onRegistrationStatusAvailable(Identity identity) {
		// not implemented

	}

	@Override
	public void onRegistrationStatusUnavailable(Identity identity) {
		// not implemented

	}

	@Override
	public void onSignalingServerGroupReceived(Identity identity,
			SignalingServerGroup serverGroup) {
		// not implemented

	}

	@Override
	public void onUndeliveredSession(Identity identity, Session session) {
		// not implemented

	}

	@Override
	public void onUnregistrationComplete(Identity identity) {
		// not implemented

	}

	/**
	 * Reload requests are logged at warn level and otherwise ignored.
	 */
	@Override
	public void onConfigurationReloadRequested(Identity identity,
			ReloadRequestType requestType) {
		Log.w("ScsCommander", "onConfigurationReloadRequested not implemented");
	}

	@Override
	public void onConfigurationStatusAvailable(Identity identity) {
		// not implemented

	}

	@Override
	public void onConfigurationStatusUnavailable(Identity identity) {
		// not implemented

	}

	@Override
	public void onFeatureStatusAvailable(Identity identity) {
		// not implemented

	}

	@Override
	public void onFeatureStatusChanged(Identity identity, FeatureStatusParams params) {
		// not implemented

	}

	@Override
	public void onFeatureStatusUnavailable(Identity identity) {
		// not implemented

	}

	@Override
	public void onSessionStatusAvailable(Identity identity) {
		// not implemented

	}

	@Override
	public void onSessionStatusUnavailable(Identity identity) {
		// not implemented

	}

    /**
     * Looks the session up through the identity rather than mSessions. A non-numeric handle makes
     * parseInt throw NumberFormatException, which is logged and gives false. A null identity or an
     * unknown id also gives false.
     */
    @Override
    public boolean isConference(String sessionHandle) {
        if (mIdentity != null) {
            try {
                int sessionId = Integer.parseInt(sessionHandle);
                Session session = mIdentity.getSessionFromSessionId(sessionId);
                if (session != null) {
                    return session.isConference();
                }
                else {
                    Log.i("ScsCommander", "isConference: session is null: " + sessionId);
                }
            }
            catch (Exception e) {
                Log.e("ScsCommander", "isConference: " + e.getMessage(), e);
            }
        }
        return false;
    }
}
