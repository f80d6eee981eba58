package com.jaltatia.ScsCommander.voip;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;

/**
 * 
 * Class that manages VOIP audio codec preferences/prioritization
 *
 */
public class VoipAudioCodecManager {
    /**
     * Keeps the codec priority order and enabled flags for the wifi and mobile networks
     * separately, and mirrors every change into shared preferences.
     */
    private static ScsLog Log = new ScsLog(VoipAudioCodecManager.class);
    
    /**
     * Stored keys are the prefix plus a slot index, where the slot index is the priority position,
     * not the codec ordinal. The NAME key records which codec sits in that slot and the STATE key
     * records whether it is enabled.
     */
    private static final String AUDIO_CODEC_PREFS_STATE_WIFI_KEY_PREFIX          = "AUDIO_CODEC_STATE_WIFI_";
    private static final String AUDIO_CODEC_PREFS_STATE_MOBILE_KEY_PREFIX            = "AUDIO_CODEC_STATE_MOBILE_";
    private static final String AUDIO_CODEC_PREFS_NAME_WIFI_KEY_PREFIX      = "AUDIO_CODEC_NAME_WIFI_";
    private static final String AUDIO_CODEC_PREFS_NAME_MOBILE_KEY_PREFIX        = "AUDIO_CODEC_NAME_MOBILE_";
    /**
     * VIRT keys are used only to identify preference screens. They are never read or written as
     * stored values in this class.
     */
    private static final String AUDIO_CODEC_PREFS_VIRTUAL_KEY_WIFI_PREFIX    = "AUDIO_CODEC_PREFS_VIRT_WIFI_KEY_";
    private static final String AUDIO_CODEC_PREFS_VIRTUAL_KEY_MOBILE_PREFIX      = "AUDIO_CODEC_PREFS_VIRT_MOBILE_KEY_";
   
    // the number of codecs supported
    private int mNumberOfCodecs;
    

    // the wifi codec prefs
    VoipAudioCodecPref []	mWifiCodecPrefs;

    // the mobile codec prefs
    VoipAudioCodecPref []	mMobileCodecPrefs;

    // the shared preferences used to record the state of the preferences
    ScsSharedPreferences	mPrefs;
    
    /**
     * Code preferences class (for each of the Wifi/Mobile set of coded preferences)
     *
     */
    public class VoipAudioCodecPref {
    	// the name of the codec
    	private VoipAudioCodec mCodec;

    	// the value of the codec
    	private boolean	mEnabled;

    	public VoipAudioCodecPref(VoipAudioCodec name, boolean enabled) {
    		mCodec = name;
    		mEnabled = enabled;
    	}

    	public VoipAudioCodec getCodec() {
	        return mCodec;
        }

	    public void setCodec(VoipAudioCodec value) {
	        this.mCodec = value;
        }

	    public boolean isEnabled() {
	        return mEnabled;
        }

	    public void setEnabled(boolean enabled) {
	        this.mEnabled = enabled;
        }

        public String getCodecNameAsString() {
            return mCodec.name();
        }
    }
    
    /**
     * Type for codec network
     *
     */
    public enum CodecNetworkType {
    	CODEC_NETWORK_TYPE_WIFI,
    	CODEC_NETWORK_TYPE_MOBILE    	
    }
    
    /**
     * Builds both arrays from stored state. A slot with no stored keys falls back to the codec
     * whose ordinal equals the slot index, enabled, so a first run yields enum order with
     * everything enabled.
     */
    public VoipAudioCodecManager() {
        // constructor - init our member vars
        Log.d("ScsCommander", "ctor");

        // Slot count always equals the enum size. Stored slots at or beyond this count are never
        // read.
        mNumberOfCodecs = VoipAudioCodec.values().length;
        mWifiCodecPrefs = new VoipAudioCodecPref[mNumberOfCodecs];
        mMobileCodecPrefs = new VoipAudioCodecPref[mNumberOfCodecs];

        // the shared preferences used to record the state of the preferences        
        mPrefs = ScsSharedPreferences.getInstance();

        int codecIndex = 0;
        boolean codecInconsistencyEncountered = false;
        VoipAudioCodec[] codecs = VoipAudioCodec.values();

        // ascertain the saved state for our WIFI codecs
        while (   (codecIndex < mNumberOfCodecs)
        		&& (!codecInconsistencyEncountered) ) {
        	// The default name for slot i is the i-th enum constant, so a fresh slot always names
        	// a known codec.
        	String codecNameString = mPrefs.getString(AUDIO_CODEC_PREFS_NAME_WIFI_KEY_PREFIX + Integer.toString(codecIndex), codecs[codecIndex].name() );
        	boolean codecSavedEnabled = mPrefs.getBoolean(AUDIO_CODEC_PREFS_STATE_WIFI_KEY_PREFIX + Integer.toString(codecIndex), true);
        	// A stored name that does not resolve gives null. That stops the loop and forces a
        	// full reset.
        	VoipAudioCodec codec = VoipAudioCodec.fromString(codecNameString);
        	if (codec != null) {
        		mWifiCodecPrefs[codecIndex] = new VoipAudioCodecPref(codec, codecSavedEnabled);
        		Log.d("ScsCommander", "ctor WIFI codec " + codecIndex + " name: " + codec.name() + " enabled: " + codecSavedEnabled);

        		// ascertain the saved state for our MOBILE codecs
        		codecNameString = mPrefs.getString(AUDIO_CODEC_PREFS_NAME_MOBILE_KEY_PREFIX + Integer.toString(codecIndex), codecs[codecIndex].name() );
        		codecSavedEnabled = mPrefs.getBoolean(AUDIO_CODEC_PREFS_STATE_MOBILE_KEY_PREFIX + Integer.toString(codecIndex), true);
        		codec = VoipAudioCodec.fromString(codecNameString);
        		if (codec != null) { 
        			mMobileCodecPrefs[codecIndex] = new VoipAudioCodecPref(codec, codecSavedEnabled);
        			Log.d("ScsCommander", "ctor mobile codec " + codecIndex + " name: " + codec.name() + " enabled: " + codecSavedEnabled);
        		} else {
        			// invalid codec name prompts codec inconsistency encountered
        			Log.w("ScsCommander", "ctor mobile codec " + codecIndex + " invalid codec : " + codecNameString + " enabled: " + codecSavedEnabled);
        			codecInconsistencyEncountered = true;
        		}
        		// The slot index advances only after both the wifi and the mobile entries for the
        		// slot are valid. After any failure, later slots stay null until the reset below
        		// refills them.
        		codecIndex++;
        	} else {
        		// invalid codec name prompts codec inconsistency encountered
                Log.w("ScsCommander", "ctor WIFI codec " + codecIndex + " invalid codec : " + codecNameString + " enabled: " + codecSavedEnabled);
        		codecInconsistencyEncountered = true;
        	}
        }

    	// check whether we've found some invalid codec names
    	if (!codecInconsistencyEncountered) {
    		// check that each codec type occurs once (and only once) in the loaded saved preferences - otherwise we have an inconsistency
    		if (!checkConsistencyOfCodecPreferences()) {
    			// Catches names that are each valid but repeated, for example two slots both
    			// naming the same codec.
    			codecInconsistencyEncountered = true;
    		}
    	}
    	
    	// check for any inconsistency in the codecs we need to correct
    	if (codecInconsistencyEncountered) {
    		Log.w("ScsCommander", "ctor codec inconsistency encountered - reset codec prefs to default state");
    		// The report is sent before the reset, so it reflects the inconsistent load rather
    		// than the repaired state.
    		ScsCommander.getInstance().generateSilentReportAsync(new Exception("Codec prefs inconsistency"));
    		// reset our codec prefs to the default values if we ever find any "anomolies"      		
    		resetAudioCodecPreferences();
    	}
    }

    /**
     * Get the number of codecs
     * @return number of codecs
     */
    public int getNumberOfCodecs() {
        return mNumberOfCodecs;
    }
    
    /**
     * Move the codec up a place in terms of default priority
     */
    public boolean moveCodecUp(VoipAudioCodecManager.CodecNetworkType codecType, int index) {
        Log.d("ScsCommander", "moveCodecUp " + index);
        
        boolean ret = false;
        
        // Slot 0 already has top priority. Only this value is rejected, so callers must pass
        // 1..count-1.
        if (index == 0) {
            Log.e("ScsCommander","moveCodecUp invalid index " + index);
            return ret;
        }

        VoipAudioCodecPref[] codecPrefPointer;
        
        if (codecType == CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE) {
        	codecPrefPointer = mMobileCodecPrefs;
        } else {
        	codecPrefPointer = mWifiCodecPrefs;
        }

        // The whole pref object moves, so its enabled flag travels with it. Both touched slots are
        // then rewritten in storage.
        VoipAudioCodecPref temp = codecPrefPointer[index];
        codecPrefPointer[index] = codecPrefPointer[index-1];
        codecPrefPointer[index-1] = temp ;
        
        persistCodecNameAndValue(codecType, index);
        persistCodecNameAndValue(codecType, index-1);
        ret = true;
        
        return ret;
    }

    /**
     * Move the codec down a place in terms of default priority
     */
    public boolean moveCodecDown(VoipAudioCodecManager.CodecNetworkType codecType, int index) {
        Log.d("ScsCommander", "moveCodecDown " + index);
        
        boolean ret = false;
        
        // The last slot cannot move down. Callers must pass 0..count-2.
        if ((index + 1) >= mNumberOfCodecs) {
            Log.e("ScsCommander","moveCodecUp invalid index " + index);
            return ret;
        }

        VoipAudioCodecPref[] codecPrefPointer;
        
        if (codecType == CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE) {
        	codecPrefPointer = mMobileCodecPrefs;
        } else {
        	codecPrefPointer = mWifiCodecPrefs;
        }
    	
        VoipAudioCodecPref temp = codecPrefPointer[index];
        codecPrefPointer[index] = codecPrefPointer[index+1];
        codecPrefPointer[index+1] = temp ;
        
        persistCodecNameAndValue(codecType, index);
        persistCodecNameAndValue(codecType, index+1);
        
        ret = true;
        
        return ret;
    }

    /**
     * Enable the specified codec
     */
    public boolean enableCodec(VoipAudioCodecManager.CodecNetworkType codecType, int index) {
        Log.d("ScsCommander", "enableCodec " + index);
        
        boolean ret = false;
        
        // Changes only the in-memory flag. Nothing is written to storage here, unlike updateCodec.
        if ((index >= 0) && (index < mNumberOfCodecs)) {
            if (codecType == CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE) {
            	mMobileCodecPrefs[index].setEnabled(true);
            } else {
            	mWifiCodecPrefs[index].setEnabled(true);
            }
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Disable the specified codec
     */
    public boolean disableCodec(VoipAudioCodecManager.CodecNetworkType codecType, int index) {
        Log.d("ScsCommander", "disableCodec " + index);
        
        boolean ret = false;
        
        if ((index >= 0) && (index < mNumberOfCodecs)) {
        	// At least one codec per network type must stay enabled. The count is taken before
        	// looking at the target, so disabling an already-disabled codec is also refused when
        	// only one is enabled.
        	if (countEnabled(codecType) == 1) {
        		Log.d("ScsCommander","disableCodec can't disable last enabled codec " + index + " of type " + codecType);
        	} else {
	        	if (codecType == CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE) {
	        		mMobileCodecPrefs[index].setEnabled(false);
	        	} else {
	            	mWifiCodecPrefs[index].setEnabled(false);
	            }
	            ret = true;
        	}
        }
        
        return ret;
    }

    /**
     * Helper function to persist the name and value of the specified codec
     */
    private void persistCodecNameAndValue(VoipAudioCodecManager.CodecNetworkType codecType, int codec) {
        Log.d("ScsCommander","persistCodecNameAndValue " + codec);

        // An out-of-range slot is silently ignored. Name and state go in one edit, and commit
        // returns only once written, so storage matches memory when the caller continues.
        if ((codec >= 0) && (codec < mNumberOfCodecs)) {
        	VoipAudioCodecPref pref = getCodec(codecType, codec);
        	
        	if (codecType == CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE) {
        		// use commit (which is synchronous) rather than apply
        		mPrefs.edit().putString(AUDIO_CODEC_PREFS_NAME_MOBILE_KEY_PREFIX + Integer.toString(codec), pref.getCodec().name())
		        		.putBoolean(AUDIO_CODEC_PREFS_STATE_MOBILE_KEY_PREFIX + Integer.toString(codec), pref.isEnabled())
		        		.commit();
        	} else {
        		// use commit (which is synchronous) rather than apply
        		mPrefs.edit().putString(AUDIO_CODEC_PREFS_NAME_WIFI_KEY_PREFIX + Integer.toString(codec), pref.getCodec().name())
        		.putBoolean(AUDIO_CODEC_PREFS_STATE_WIFI_KEY_PREFIX + Integer.toString(codec), pref.isEnabled())
        		.commit();
        	}
        }
    }

    /**
     * Helper function to counts the enabled codecs
     */
    private int countEnabled(VoipAudioCodecManager.CodecNetworkType codecType) {
    	int count = 0;
    	
    	VoipAudioCodecPref[] pref;
    	if (codecType == CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE) {
    		pref = mMobileCodecPrefs;
    	} else {
    		pref = mWifiCodecPrefs;
    	}
    	
    	for (int codecIndex = 0; codecIndex < mNumberOfCodecs; codecIndex++) {
    		if (pref[codecIndex].isEnabled()) {
    			count++;
    		}
    	}
    	
    	return count;
    }
    
    /**
     * Helper function to update the state of the specified codec and to persist the new state
     */
    
    public boolean updateCodec(VoipAudioCodecManager.CodecNetworkType codecType, int codecIndex, boolean enabled) {
        Log.d("ScsCommander","updateCodec " + codecIndex + " " + enabled);
        boolean ret = false;
        if ((codecIndex >= 0) && (codecIndex < mNumberOfCodecs)) {
        	// Enabling is always allowed. Disabling is refused when it would leave no enabled
        	// codec for this network type.
        	if (( enabled == false) && (countEnabled(codecType) == 1) ) {
        		Log.d("ScsCommander","updateCodec can't disable last enabled codec " + codecIndex + " of type " + codecType);
        	} else {
	        	VoipAudioCodecPref pref = getCodec(codecType, codecIndex);
	        	pref.setEnabled(enabled);
	        	persistCodecNameAndValue(codecType, codecIndex);
	        	ret = true;
        	}
        }
        return ret;
    }

    /**
     * Accessor to the codec preference for the specified codec index
     */
    public VoipAudioCodecPref getCodec(VoipAudioCodecManager.CodecNetworkType codecType, int codecIndex) {
    	VoipAudioCodecPref ret = null;
    	
        // Returns null for an out-of-range index. Callers that dereference the result must
        // range-check first.
        if ((codecIndex >= 0) && (codecIndex < mNumberOfCodecs)) {
        	if (codecType == CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE) {
        		ret = mMobileCodecPrefs[codecIndex];
        	} else {
        		ret = mWifiCodecPrefs[codecIndex];
        	}
        }
        
        return ret;
    }

    /**
     * Helper function to return the key used to identify the screen for the codec pref
     */
    public static String getScreenKey(VoipAudioCodecManager.CodecNetworkType codecType, int codec) {
        String ret;
        
        if (codecType == CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE) {
        	// For example, mobile slot 2 gives "AUDIO_CODEC_PREFS_VIRT_MOBILE_KEY_2".
        	ret = AUDIO_CODEC_PREFS_VIRTUAL_KEY_MOBILE_PREFIX + Integer.toString(codec);
        } else {
        	ret = AUDIO_CODEC_PREFS_VIRTUAL_KEY_WIFI_PREFIX + Integer.toString(codec);
        }
        
        return ret;
    }
    
    /**
     * Helper function to return the key used to identify the codec
     */
    public static String getCodecKeyPrefix(VoipAudioCodecManager.CodecNetworkType codecType) {
        // getScreenKey(type, i) is always this prefix followed by i.
        String ret;
        
        if (codecType == CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE) {
        	ret = AUDIO_CODEC_PREFS_VIRTUAL_KEY_MOBILE_PREFIX;
        } else {
        	ret = AUDIO_CODEC_PREFS_VIRTUAL_KEY_WIFI_PREFIX;
        }
        
        return ret;
    }

    /**
     * Get the codec preferences as an ordered list of codec values (with disabled ones excluded from the list)
     */
    VoipAudioCodec[] getCodecPreferences(VoipAudioCodecManager.CodecNetworkType codecType) {
    	Log.d("ScsCommander","getCodecPreferences " + codecType);
    	
    	VoipAudioCodecPref[] codecPrefPointer;
        
        if (codecType == CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE) {
        	codecPrefPointer = mMobileCodecPrefs;
        } else {
        	codecPrefPointer = mWifiCodecPrefs;
        }

    	// initially count the number of enabled codecs        
    	int count = 0;
    	for (int codecIndex = 0; codecIndex < mNumberOfCodecs; codecIndex++) {
    		if (codecPrefPointer[codecIndex].isEnabled()) {
    			count++;
    		}
    	}
    	
    	// now allocate the codec array to be returned and store the enabled codecs in priority order
    	int destIndex = 0;
    	VoipAudioCodec codecArray[] = null;

    	if (count > 0) {
	    	codecArray = new VoipAudioCodec[count];
	    	for (int codecIndex = 0; codecIndex < mNumberOfCodecs; codecIndex++) {
	    		if (codecPrefPointer[codecIndex].isEnabled()) {
	    			codecArray[destIndex] = codecPrefPointer[codecIndex].getCodec();
	    			destIndex++;
	    		}
	    	}
    	}

    	return codecArray;
    }
    
    /**
     * Check the consistency of our internal codec preferences 
     */
    private boolean checkConsistencyOfCodecPreferences() {
    	boolean consistent = true;
    	
    	Log.d("ScsCommander","checkConsistencyOfCodecPreferences");
    	
    	// Mobile is checked only if wifi passes. The first failure is enough to trigger a reset.
    	if (!checkConsistencyOfCodecPreferenceType(mWifiCodecPrefs)) {
    		Log.w("ScsCommander","checkConsistencyOfCodecPreferences WIFI codecs invalid");
    		consistent = false;
    	} else if (!checkConsistencyOfCodecPreferenceType(mMobileCodecPrefs)) {
    		Log.w("ScsCommander","checkConsistencyOfCodecPreferences mobile codecs invalid");
    		consistent = false;
    	}
    	
    	return consistent;
    }
    
    /**
     * Check the consistency of a particular codec preference type  
     */
    private boolean checkConsistencyOfCodecPreferenceType(VoipAudioCodecPref[] mobileCodecPrefPointer) {
    	// Used for both the wifi and the mobile arrays despite the parameter name. Counts how
    	// often each codec ordinal appears across the slots.
    	boolean consistent = true;
    	
    	Log.d("ScsCommander","checkConsistencyOfCodecPreferenceType");
    	
    	byte[] anomalyCount = new byte[mNumberOfCodecs];
    	
        for (int codecIndex = 0; codecIndex < mNumberOfCodecs; codecIndex++) {
        	int codecValue = mobileCodecPrefPointer[codecIndex].mCodec.ordinal();
        	if (  (codecValue < 0)
        		|| (codecValue >= mNumberOfCodecs) ) {
        		Log.w("ScsCommander","checkConsistencyOfCodecPreferenceType codec " + codecIndex + " invalid ordinal " + codecValue + " codec " + mobileCodecPrefPointer[codecIndex].mCodec.name());
        		consistent = false;
        		break;
        	} else {
        		anomalyCount[codecValue]++;
        	}
        }
        	
        // now check that each codec has occurred once and once only 
        if (consistent) {
	        for (int codecIndex = 0; codecIndex < mNumberOfCodecs; codecIndex++) {
	        	if (anomalyCount[codecIndex] != 1) {
	        		Log.w("ScsCommander","checkConsistencyOfCodecPreferenceType codec " + codecIndex + " invalid number of occurances " + anomalyCount[codecIndex] + " codec " + mobileCodecPrefPointer[codecIndex].mCodec.name());
	        		consistent = false;
	        		break;
	        	}
	        }
        }
                
    	return consistent;
    }
    
    /**
     * Reset the preferences to the default values (all supported codecs enabled in the default order)
     */
    private void resetAudioCodecPreferences() {
    	Log.d("ScsCommander","resetAudioCodecPreferences");
    	
        mNumberOfCodecs = VoipAudioCodec.values().length;
        // New arrays and pref objects replace the old ones, so references obtained earlier from
        // getCodec no longer reflect current state.
        mWifiCodecPrefs = new VoipAudioCodecPref[mNumberOfCodecs];
        mMobileCodecPrefs = new VoipAudioCodecPref[mNumberOfCodecs];

        // the shared preferences used to record the state of the preferences        
        mPrefs = ScsSharedPreferences.getInstance();

        VoipAudioCodec[] codecs = VoipAudioCodec.values();

        for (int codecIndex = 0; codecIndex < mNumberOfCodecs; codecIndex++) {
        	String codecNameString = codecs[codecIndex].name();
        	VoipAudioCodec codec = codecs[codecIndex];
        	if (codec != null) {
        		mWifiCodecPrefs[codecIndex] = new VoipAudioCodecPref(codec, true);
        		Log.d("ScsCommander", "resetAudioCodecPreferences WIFI codec " + codecIndex + " name: " + codec.name() + " enabled: true");
        		persistCodecNameAndValue(CodecNetworkType.CODEC_NETWORK_TYPE_WIFI, codecIndex);

        		mMobileCodecPrefs[codecIndex] = new VoipAudioCodecPref(codec, true);
        		Log.d("ScsCommander", "resetAudioCodecPreferences mobile codec " + codecIndex + " name: " + codec.name() + " enabled: true");
    			persistCodecNameAndValue(CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE, codecIndex);
        	} else {
                Log.w("ScsCommander", "resetAudioCodecPreferences codec " + codecIndex + " invalid codec : " + codecNameString);
        	}
        }
    }
}
