package com.jaltatia.ScsCommander.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.jaltatia.ScsCommander.ScsCommander;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Preferences whose values are stored encrypted (AES, keyed to this app and device) in their own
 * file, and handed back in clear. They are kept apart from the default preferences, where the
 * password used to be stored in clear under the same key.
 */
public class ObfuscatingSharedPreferences {

	private static final String PREFERENCES_FILE = "obfuscated_prefs";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static final ObfuscatingSharedPreferences sInstance = new ObfuscatingSharedPreferences();

	public static ObfuscatingSharedPreferences getInstance() {
		return sInstance;
	}

	private static Context getContext() {
		return ScsCommander.getInstance();
	}

	private static SharedPreferences getPreferences() {
		return getContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * @return the value in clear, or defValue when none is stored or it cannot be read back
	 */
	public String getString(String key, String defValue) {
		String stored = getPreferences().getString(key, null);
		if (stored == null) {
			return defValue;
		}
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			return defValue;
		}
	}

	public Editor edit() {
		return new Editor(getPreferences().edit());
	}

	public static class Editor {

		private final SharedPreferences.Editor mEditor;

		private Editor(SharedPreferences.Editor editor) {
			mEditor = editor;
		}

		/**
		 * A null value removes the key, as in SharedPreferences.
		 */
		public Editor putString(String key, String value) {
			if (value == null) {
				mEditor.putString(key, null);
				return this;
			}
			try {
				byte[] iv = new byte[IV_LENGTH];
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance(CIPHER);
				cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
				byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
				byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
				System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
				mEditor.putString(key, Base64.encodeToString(data, Base64.NO_WRAP));
			} catch (Exception e) {
				throw new IllegalStateException("cannot encrypt preference " + key, e);
			}
			return this;
		}

		public boolean commit() {
			return mEditor.commit();
		}
	}

	private static SecretKeySpec getKey() throws Exception {
		String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((getContext().getPackageName() + androidId).getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
