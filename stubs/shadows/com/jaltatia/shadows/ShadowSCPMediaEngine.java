package com.jaltatia.shadows;

import com.jaltatia.scpmedia.SCPAudioCodec;
import com.jaltatia.scpmedia.SCPMediaEngine;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for libscpmedia's media engine (SCPMediaEngine natives): it keeps what the Java side
 * sets (audio processing settings, provisioned codecs, telephony-event payload type) and reads it
 * back; the first provisioned codec is the one calls use. It makes no sound.
 */
@Implements(value = SCPMediaEngine.class, isInAndroidSdk = false)
public class ShadowSCPMediaEngine {

	static String sCodec = SCPAudioCodec.G711U.name();

	@RealObject
	private SCPMediaEngine mEngine;

	private final Map<String, int[]> mSettings = new HashMap<String, int[]>();
	private int mPayloadType = 101;

	private int set(String name, boolean enable, int... values) {
		int[] setting = new int[values.length + 1];
		setting[0] = enable ? 1 : 0;
		System.arraycopy(values, 0, setting, 1, values.length);
		mSettings.put(name, setting);
		return 0;
	}

	private int get(String name, boolean[] enable, int[]... values) {
		// A setting never set reads back as disabled with every value zero, whatever defaults the
		// native engine has. For example, nativeGetAgcConfig before any nativeSetAgcConfig gives
		// false, 0, 0.
		int[] setting = mSettings.containsKey(name) ? mSettings.get(name) : new int[values.length + 1];
		enable[0] = setting[0] != 0;
		for (int i = 0; i < values.length; i++) {
			values[i][0] = setting[i + 1];
		}
		return 0;
	}

	@Implementation
	protected void nativeInit(@ClassName("com.jaltatia.scpmedia.SCPMediaDriver") Object driver) {
		ReflectionHelpers.setField(mEngine, "mNativeStorage", ShadowSIPSignalingEngine.newHandle());
	}

	@Implementation
	protected int nativeSetNsStatus(boolean enable, int mode) {
		return set("Ns", enable, mode);
	}

	@Implementation
	protected int nativeGetNsStatus(boolean[] enable, int[] mode) {
		return get("Ns", enable, mode);
	}

	@Implementation
	protected int nativeSetAgcStatus(boolean enable, int mode) {
		return set("Agc", enable, mode);
	}

	@Implementation
	protected int nativeGetAgcStatus(boolean[] enable, int[] mode) {
		return get("Agc", enable, mode);
	}

	@Implementation
	protected int nativeSetAgcConfig(boolean enable, int targetlevelDbfs, int compressionGaindB) {
		return set("AgcConfig", enable, targetlevelDbfs, compressionGaindB);
	}

	@Implementation
	protected int nativeGetAgcConfig(boolean[] enable, int[] targetlevel, int[] compressionGain) {
		return get("AgcConfig", enable, targetlevel, compressionGain);
	}

	@Implementation
	protected int nativeSetEcStatus(boolean enable, int mode) {
		return set("Ec", enable, mode);
	}

	@Implementation
	protected int nativeGetEcStatus(boolean[] enable, int[] mode) {
		return get("Ec", enable, mode);
	}

	@Implementation
	protected int nativeSetAecmStatus(boolean enable, int mode) {
		return set("Aecm", enable, mode);
	}

	@Implementation
	protected int nativeGetAecmStatus(boolean[] enable, int[] mode) {
		return get("Aecm", enable, mode);
	}

	@Implementation
	protected boolean setProvisionedCodecList(SCPAudioCodec[] codecList) {
		if (codecList.length > 0 && codecList[0] != null) {
			sCodec = codecList[0].name();
		}
		return true;
	}

	@Implementation
	protected int getTelephonyEventPayloadType() {
		return mPayloadType;
	}

	@Implementation
	protected boolean setTelephonyEventPayloadType(int eventPayloadType) {
		mPayloadType = eventPayloadType;
		return true;
	}

	@Implementation
	protected boolean nativeSetAudioDSCPValue(int iDSCPValue) {
		return true;
	}
}
