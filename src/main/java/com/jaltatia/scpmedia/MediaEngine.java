package com.jaltatia.scpmedia;

import android.util.SparseArray;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration surface of the media engine. The nested enums carry int codes through intValue
 * and, except LogLevel, fromInt.
 */
public interface MediaEngine {
    /**
     * Defines constants which represent log levels.
     */
    enum LogLevel {
        /**
         * Error log level.
         */
        ERROR(0),
        /**
         * Warning log level.
         */
        WARNING(1),
        /**
         * Info log level.
         */
        INFO(2),
        /**
         * Debug log level.
         */
        DEBUG(3);

        /**
         * Code returned by intValue. LogLevel has no fromInt, so there is no mapping back from a
         * code.
         */
        private final int index;

        LogLevel(int index) {
            this.index = index;
        }

        public int intValue() {
            return index;
        }
    }
    

    /**
     * Defines callback used for delivering log messages to the application.
     */
    interface LogListener {

        /**
         * Indicates SCP Media SDK log event.
         * 
         * @param level
         *            Log level.
         * @param tag
         *            Tag.
         * @param message
         *            Message.
         */
        void onLogMessage(LogLevel level, String tag, String message);
    }
    
    /**
     * Indicates internal SCP Media SDK events.
     */
    interface IStatusListener {
        /**
         * Indicates incoming media stream (e.g. multicast).
         * 
         * @param streamId Stream Id.
         */
        void onStartRecording(int streamId);
        /**
         * Indicates end of incoming media stream.
         * 
         * @param streamId Stream Id.
         */
        void onStopRecording(int streamId);
        /**
         * Indicates start of outgoing media stream (e.g. multicast).
         */
        void onStartPlayback();
        /**
         * Indicates end of outgoing media stream.
         */
        void onStopPlayback();
        /**
         * Indicates media stream initialization.
         */
        void onInitRecording();
        /**
         * Indicates media stream initialization.
         */
        void onInitPlayback();
    }

    /**
     * AECM modes.
     */
    enum AecmModes {
        /**
         * Quiet earpiece or headset use.
         */
        AecmQuietEarpieceOrHeadset(0),
        /**
         * Earpiece use.
         */
        AecmEarpiece(1),
        /**
         * Loud earpiece.
         */
        AecmLoudEarpiece(2),
        /**
         * Spearkerphone use.
         */
        AecmSpeakerphone(3),
        /**
         * Loud spearkerphone.
         */
        AecmLoudSpeakerphone(4);

        /**
         * Filled in the static block, which runs after all constants exist. The constructor could
         * not add entries itself, because this map is still null while the constants are built.
         */
        private static final Map<Integer, AecmModes> intToTypeMap = new HashMap<Integer, AecmModes>();
        static {
            for (AecmModes type : AecmModes.values()) {
                intToTypeMap.put(type.index, type); // Initialize map from
                // constant value to
                // enum constant
            }
        }

        private final int index;

        AecmModes(int index) {
            this.index = index;
        }

        public int intValue() {
            return index;
        }

        /**
         * Never returns null. An unknown code such as 9 or -1 maps to AecmQuietEarpieceOrHeadset,
         * so a bad code cannot be told apart from 0.
         */
        public static AecmModes fromInt(int idx) {
            AecmModes type = intToTypeMap.get(idx);
            return (type != null) ? type : AecmQuietEarpieceOrHeadset;
        }
    }
    
    /**
     * Mutable pair of flag and mode with no validation; the mode may be null. The flag is exposed
     * as isCNGEnabled and setCNGEnabled.
     */
    class AecmStatus{

        private boolean mEnabled;
        private AecmModes mMode;
        
        public AecmStatus(boolean enabled, AecmModes mode) {
            mEnabled = enabled;
            mMode = mode;
        }
        
        public boolean isCNGEnabled() {
            return mEnabled;
        }

        public void setCNGEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        public AecmModes getMode() {
            return mMode;
        }

        public void setMode(AecmModes mode) {
            mMode = mode;
        }
    }
    
    /**
     * Echo cancellation modes.
     */
    enum EcModes {
        /**
         * Echo cancellation modes unchange.
         */
        EcUnchanged(0),
        /**
         * Default echo cancellation modes.
         */
        EcDefault(1),
        /**
         * Conference EC modes.
         */
        EcConference(2),
        /**
         * AEC.
         */
        EcAec(3),
        /**
         * AECM.
         */
        EcAecm(4);

        /**
         * Filled in the static block for the same reason as the other enums' maps.
         */
        private static final Map<Integer, EcModes> intToTypeMap = new HashMap<Integer, EcModes>();
        static {
            for (EcModes type : EcModes.values()) {
                intToTypeMap.put(type.index, type); // Initialize map from
                // constant value to
                // enum constant
            }
        }

        private final int index;

        EcModes(int index) {
            this.index = index;
        }

        public int intValue() {
            return index;
        }

        /**
         * An unknown code maps to EcUnchanged (0) rather than null.
         */
        public static EcModes fromInt(int idx) {
            EcModes type = intToTypeMap.get(idx);
            return (type != null) ? type : EcUnchanged;
        }
    }
    
    /**
     * Mutable pair of enabled flag and EC mode; nothing is checked, and the mode may be null.
     */
    class EcStatus{

        private boolean mEnabled;
        private EcModes mMode;
        
        public EcStatus(boolean enabled, EcModes mode) {
            mEnabled = enabled;
            mMode = mode;
        }
        
        public boolean isEnabled() {
            return mEnabled;
        }

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        public EcModes getMode() {
            return mMode;
        }

        public void setMode(EcModes mode) {
            mMode = mode;
        }
    }
    
    /**
     * Mutable pair of enabled flag and AGC mode; nothing is checked, and the mode may be null.
     */
    class AgcStatus{

        private boolean mEnabled;
        private AgcModes mMode;
        
        public AgcStatus(boolean enabled, AgcModes mode) {
            mEnabled = enabled;
            mMode = mode;
        }
        
        public boolean isEnabled() {
            return mEnabled;
        }

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        public AgcModes getMode() {
            return mMode;
        }

        public void setMode(AgcModes mode) {
            mMode = mode;
        }
    }
    
    /**
     * AGC modes.
     */
    enum AgcModes {
        /**
         * AGC mode unchange.
         */
        AgcUnchanged(0),
        /**
         * Default AGC mode.
         */
        AgcDefault(1),
        /**
         * Adaptive analog AGC.
         */
        AgcAdaptiveAnalog(2),
        /**
         * Adaptive digital AGC.
         */
        AgcAdaptiveDigital(3),
        /**
         * Fixed digital AGC.
         */
        AgcFixedDigital(4);

        private static final Map<Integer, AgcModes> intToTypeMap = new HashMap<Integer, AgcModes>();
        static {
            for (AgcModes type : AgcModes.values()) {
                intToTypeMap.put(type.index, type); // Initialize map from
                // constant value to
                // enum constant
            }
        }

        private final int index;

        AgcModes(int index) {
            this.index = index;
        }

        public int intValue() {
            return index;
        }

        /**
         * An unknown code maps to AgcUnchanged (0) rather than null.
         */
        public static AgcModes fromInt(int idx) {
            AgcModes type = intToTypeMap.get(idx);
            return (type != null) ? type : AgcUnchanged;
        }
    }

    /**
     * AGC configuration parameters.
     */
    class AgcConfig{

        private boolean mLimiterEnable;
        private int mDigitalCompressionGaindB;
        private int mTargetLeveldBOv;
        
        /**
         * Argument order is target level, then gain, unlike the field order. Swapping the two ints
         * still compiles.
         */
        public AgcConfig(boolean limiterEnable, int targetLeveldBOv, int digitalCompressionGaindB) {
            mLimiterEnable = limiterEnable;
            mTargetLeveldBOv = targetLeveldBOv;
            mDigitalCompressionGaindB = digitalCompressionGaindB;
        }
        
        public boolean isLimiterEnabled() {
            return mLimiterEnable;
        }

        public void setLimiterEnabled(boolean enabled) {
            mLimiterEnable = enabled;
        }

        public int getTargetLeveldBOv() {
            return mTargetLeveldBOv;
        }

        public void setTargetLeveldBOv(int leveldBOv) {
            mTargetLeveldBOv = leveldBOv;
        }
        
        public int getDigitalCompressionGaindB() {
            return mDigitalCompressionGaindB;
        }

        public void setDigitalCompressionGaindB(int dB) {
            mDigitalCompressionGaindB = dB;
        }
    }
    
    /**
     * Mutable pair of enabled flag and noise-suppression mode; nothing is checked, and the mode
     * may be null.
     */
    class NsStatus{

        private boolean mEnabled;
        private NoiseSuppressionMode mMode;
        
        public NsStatus(boolean enabled, NoiseSuppressionMode mode) {
            mEnabled = enabled;
            mMode = mode;
        }
        
        public boolean isEnabled() {
            return mEnabled;
        }

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        public NoiseSuppressionMode getMode() {
            return mMode;
        }

        public void setMode(NoiseSuppressionMode mode) {
            mMode = mode;
        }
    }
    
    /**
     * Noise suppression mode
     */
    enum NoiseSuppressionMode {
        /**
         * NoiseSuppressionMode unchange.
         */
        NsUnchanged(0),
        /**
         * Mode Default.
         */
        NsDefault(1),
        /**
         * Conference.
         */
        NsConference(2),
        /**
         * Low suppression (6dB).
         */
        NsLowSuppression(3),
        /**
         * Moderate suppression (12dB).
         */
        NsModerateSuppression(4),
        /**
         * High suppression (18dB).
         */
        NsHighSuppression(5),
        /**
         * Very high suppression (21dB).
         */
        NsVeryHighSuppression(6);

        /**
         * Filled in the static block for the same reason as the other enums' maps.
         */
        private static final Map<Integer, NoiseSuppressionMode> intToTypeMap = new HashMap<Integer, NoiseSuppressionMode>();
        static {
            for (NoiseSuppressionMode type : NoiseSuppressionMode.values()) {
                intToTypeMap.put(type.index, type); // Initialize map from
                // constant value to
                // enum constant
            }
        }

        private final int index;

        NoiseSuppressionMode(int index) {
            this.index = index;
        }

        public int intValue() {
            return index;
        }

        /**
         * An unknown code maps to NsUnchanged (0) rather than null.
         */
        public static NoiseSuppressionMode fromInt(int idx) {
            NoiseSuppressionMode type = intToTypeMap.get(idx);
            return (type != null) ? type : NsUnchanged;
        }
    }
    
    /**
     * CPU threshold types used for registering configs. 
     */
    enum CPUThresholdType{
        /**
         * Defines threshold type where action will be triggered when percent of samples below threshold exceeds user threshold.
         */
        CPUThresholdTypeBelow(0),
        /**
         * Defines threshold type for CPU usage of our process.
         */
        CPUThresholdTypeExceed1(1),
        /**
         * Defines threshold type for total system CPU usage (as opposed to only our process).
         */
        CPUThresholdTypeExceed2(2);

        /**
         * Code returned by intValue and used as the key for fromInt.
         */
        private final int index;
        CPUThresholdType(int index) {
            this.index = index;
        }

        public int intValue() {
            return index;
        }
        
        /**
         * Uses Android's SparseArray, sized for the three constants, so fromInt needs the Android
         * runtime. It is declared after the constants, so it is already built by the time the
         * static block runs.
         */
        private final static SparseArray<CPUThresholdType> intToTypeMap = new SparseArray<CPUThresholdType>(3);
        static {
          CPUThresholdType[] values = CPUThresholdType.values();
          for (CPUThresholdType value: values) {
            intToTypeMap.put(value.index, value);
          }
        }

        public static CPUThresholdType fromInt(int idx) {
          // The boxed Integer is unboxed back to int for SparseArray.get(int).
          CPUThresholdType type = intToTypeMap.get(Integer.valueOf(idx));
          // An unknown code maps to CPUThresholdTypeExceed1, the same type the configuration uses
          // by default.
          return ((type != null) ? type : CPUThresholdTypeExceed1);
        }
    };
    
    /**
     * CPU threshold config class. Used for registering new CPU threhsolds. 
     */
    class CPUThresholdConfiguration{
        /**
         * Defaults: process 70%, total 85%, 20 samples, trigger 80%. Following the trigger
         * description below, 20 * 80 / 100 = 16 samples must cross the threshold before the
         * failure callback fires.
         */
        private CPUThresholdType thresholdType = CPUThresholdType.CPUThresholdTypeExceed1;
        private int processCPUUsagePercent = 70;
        private int totalCPUUsagePercent = 85;
        private int numOfSamples = 20;
        private int thresholdTriggerPercent = 80;
        
        /**
         * Setting threshold type. Any types can be set. 
         * @param type - CPUThresholdType.CPUThresholdTypeExceed1, CPUThresholdType.CPUThresholdTypeExceed2, CPUThresholdType.CPUThresholdTypeBelow 
         */
        public void setThresholdType(CPUThresholdType type){
            thresholdType = type;
        }

        /**
         * @return Current threshold type
         */
        CPUThresholdType getThresholdType(){
            return thresholdType;
        }

        /**
         * Setting CPU process usage threshold.Only applicable for CPUThresholdType.CPUThresholdTypeExceed1 type
         * @param percent - process CPU usage threshold in percents.
         */
        public void setProcessCPUUsagePercent(int percent) {
            // No range check; any int is stored.
            this.processCPUUsagePercent = percent;
        }

        /**
         * @return process CPU usage threshold in percents.
         */
        public int getProcessCPUUsagePercent() {
            return processCPUUsagePercent;
        }

        /**
         * Setting total system CPU usage threshold.Only applicable for CPUThresholdType.CPUThresholdTypeExceed2 type 
         * @param percent - total system CPU usage threshold in percents. 
         */
        public void setTotalCPUUsagePercent(int percent) {
            this.totalCPUUsagePercent = percent;
        }

        /**
         * @return CPU total system usage threshold in percents.
         */
        public int getTotalCPUUsagePercent() {
            return totalCPUUsagePercent;
        }

        /**
         * Setting number of samples to take into account when observing thresholds 
         * @param number - number of samples per callback
         */
        public void setNumOfSamples(int number) {
            // No check for zero or negative counts.
            this.numOfSamples = number;
        }

        /**
         * @return Number of samples per callback used for thresholds observance
         */
        public int getNumOfSamples() {
            return numOfSamples;
        }

        /**
         * Setting threshold success percent. When CPUThresholdConfiguration.numOfSamples * getThresholdTriggerPercent/100 of samples
         * collected below/exceeding threshold failure callback will be triggered. 
         * @param percent - Threshold success percent
         */
        public void setThresholdTriggerPercent(int percent) {
            // No range check; a value above 100 asks for more samples than are taken.
            this.thresholdTriggerPercent = percent;
        }

        /**
         * @return Threshold trigger impact value in percents
         */
        public int getThresholdTriggerPercent() {
            return thresholdTriggerPercent;
        }
    };
    
    /**
     * Sets default audio input source to use while recording.
     * 
     * @param audioSource Input audio source.
     * @return
     * <ul>
     * <li> 0, on success;</li>
     * <li> -1, on invalid argument;</li>
     * <li> -2, on internal error.</li>
     * </ul>
     */
    int setDefaultAudioSource(int audioSource);

    /**
     * Sets default audio stream.
     *
     * @param audioStream Audio stream type.
     * @return 1, on success.
     */
    int setDefaultAudioStream(int audioStream);

    /**
     * Controls whether audio capture is enabled.
     * 
     * @param aMuted Boolean value to mute/unmute microphone.
     * @return 1, on success.
     */
    int setAudioMuteStatus(boolean aMuted);
    
    /**
     * Indicates whether audio capture is enabled or not.
     * 
     * @return Mute status.
     *         <ul>
     *         <li> true, audio capture is not enabled</li>
     *         <li> false, audio capture is enabled</li>
     *         </ul>
     */
    boolean isAudioMuted();
    
    /**
     * Returns Echo Cancellation status.
     * 
     * @return EC status.
     */
    EcStatus getEcStatus();

    /**
     * Sets Echo Cancellation.
     * 
     * @param enable Enables or disables the EC function.
     * @param ecModeStatus EC mode.
     * @return
     * <ul>
     * <li> 0, on success;</li>
     * <li> -1, on invalid argument.</li>
     * </ul>
     */
    int setEcStatus(boolean enable, EcModes ecModeStatus);
    
    /**
     * Returns AECM status.
     * 
     * @return AECM status.
     */
    AecmStatus getAecmStatus();
    
    /**
     * Sets AECM.
     * 
     * @param enable Enables or disables the AECM function.
     * @param aecmMode AECM mode.
     * @return
     * <ul>
     * <li> 0, on success;</li>
     * <li> -1, on invalid argument.</li>
     * </ul>
     */
    int setAecmStatus(boolean enable, AecmModes aecmMode);
    
    /**
     * Returns AGC status.
     * 
     * @return AGC status.
     */
    AgcStatus getAgcStatus();
    
    /**
     * Sets AGC.
     * 
     * @param enable Enables or disables the AGC function.
     * @param agcMode AGC mode.
     * @return
     * <ul>
     * <li> 0, on success;</li>
     * <li> -1, on invalid argument.</li>
     * </ul>
     */
    int setAgcStatus(boolean enable, AgcModes agcMode);
    
    /**
     * Returns AGC configurations.
     *
     * @return AGC configuration type.
     */
    AgcConfig getAgcConfig();
    
    /**
     * Sets AGC configuration.
     * 
     * @param limiterEnable Enables or disables compression limiter.
     * @param targetLevelDbOv A level of -dBOv (0 < level < 31) is the loudest signal amplitude that
     *        does not saturate the signal. As a Voice Quality Item, the default should be
     *        chosen. The actual setting for a particular device requires experimentation
     *        and careful evaluation of the speech quality across a range of inputs and
     *        services. Valid value [1, 31]. 
     * @param digitalCompressionGaindB Sets the maximum gain applied by the AGC, in dB. This should be
     *        used to amplify speech signals which have been attenuated due to distance from 
     *        the microphone. A value of 20 typically allows realistic speaking levels and 
     *        distances to the microphone. Valid range [0, 90].
     * @return
     * <ul>
     * <li> 0, on success;</li>
     * <li> -1, on invalid argument.</li>
     * </ul>
     */
    int setAgcConfig(boolean limiterEnable, int targetLevelDbOv, int digitalCompressionGaindB);
    
    /**
     * Returns NS status.
     * 
     * @return NS status.
     */
    NsStatus getNsStatus();
    
    /**
     * Sets NS.
     * 
     * @param enable Enables or disables the NS function.
     * @param nsMode NS mode.
     * @return
     * <ul>
     * <li> 0, on success;</li>
     * <li> -1, on invalid argument.</li>
     * </ul>
     */
    int setNsStatus(boolean enable, NoiseSuppressionMode nsMode);
    
    /**
     * Notifies about application background status.
     * 
     * @param backgroundStatus Background status.
     *         <ul>
     *         <li> true, when application turns to background</li>
     *         <li> false, when application comes to foreground</li>
     *         </ul>
     */
    void setBackgroundStatus(boolean backgroundStatus);

    /**
     * Sets DSCP value for outgoing audio packets.
     *
     * @param value DSCP value.
     * @return
     *         <ul>
     *         <li> true, on success</li>
     *         <li> false, on failure</li>
     *         </ul>
     */
    boolean setDSCPValue(int value);

    /**
     * Sets DSCP value for outgoing video packets.
     * 
     * @param value
     *            DSCP value.
     * @return
     *         <ul>
     *         <li> true, on success</li>
     *         <li> false, on failure</li>
     *         </ul>
     */
    boolean setVideoDSCPValue(int value);

    /**
     * Sets media logging level. By default the level is ERROR.
     * 
     * @param logLevel
     *            Logging level.
     */
    void setLogLevel(LogLevel logLevel);
    
    /**
     * Gets media logging level. By default the level is ERROR.
     * 
     * @return Logging level.
     */
    LogLevel getLogLevel();
    
    /**
     * Returns the native Media Engine object handle.
     * 
     * @return Native Media Engine object handle.
     */
    long getNativeMediaEngine();
    
    /**
     * Sets destination address for vmon statistics. Needs to be called before setVmonState(true)
     * 
     * @param address Destination address.
     */
    void setVmonDestAddr(String address);
    /**
     * Sets destination port for vmon statistics. Needs to be called before setVmonState(true)
     * 
     * @param port Destination port.
     */
    void setVmonDestPort(int port);
    
    /**
     * Enables/disables sending vmon statistics
     * 
     * @param enable Enables or disables sending vmon statistics.
     * @return true on success, false otherwise.
     */
    boolean setVmonState(boolean enable);

    /**
     * Sets media log listener. Depending on implementation this can be used to
     * record logs from external component.
     * 
     * @param logListener LogListener.
     */
    void setLogListener(LogListener logListener);

    /**
     * Sets Status Listener.
     * 
     * @param l Status listener.
     */
    void setStatusListener(IStatusListener l);
    
    /**
     * Set View to show local video.
     *
     * @param localVideo Surface view to be used as local video render target.
     * @return True if successfully set.
     */
    boolean SetLocalVideoWindow(SurfaceView localVideo);

    /**
     * Set View to show remote video.
     *
     * @param channelId Channel ID.
     * @param remoteVideo Surface view to be used as remote video render target.
     * @return True if successfully set.
     */
    boolean SetRemoteVideoWindow(int channelId, SurfaceView remoteVideo);

    /**
     * Set the camera device used for video capturing.
     *
     * @param captureUniqueId Capture device unique id.
     * @return True if successfully set.
     */
    boolean SetCaptureDevice(String captureUniqueId);

    /**
     * Create new video channel.
     *
     * @return video channel id
     */
    int CreateVideoChannel();

    /**
     * Start capturing local video and render it using provided surface view.
     *
     * @return True if successfully started.
     */
    boolean StartLocalRendering();

    /**
     * Stop capturing local video and remove renderer bound to the provided surface view.
     *
     * @return True if successfully stopped.
     */
    boolean StopLocalRendering();

    /**
     * Enables CPU adaptive video and registers default CPU thresholds.
     *
     * @param enable Enables or disables CPU adaptive video.
     * @return True if successfully enabled/disabled.
     */
    boolean EnableCPUAdaptiveVideo(boolean enable);

    /**
     * Registers CPU usage thresholds callbacks provided the CPUThresholdConfiguration object.
     * Behavior below describes what will happen when onFailure callback equals true or false.
     *
     * CPUThresholdTypeExceed1 type - observes process CPU consumption. If onFailure == true then it means that CPU usage is exceeding
     * threhold specified in CPUThresholdConfiguration.thresholdTriggerPercent * 100% of samples taken.
     *
     * CPUThresholdTypeExceed2 type -observes total system CPU usage. If onFailure == true then it means that CPU usage is exceeding
     * threhold specified in CPUThresholdConfiguration.thresholdTriggerPercent * 100% of samples taken.
     *
     * CPUThresholdTypeBelow type - behavior depends on onFailure flag. If onFailure == true then number of samples with CPU usage
     * lower than CPUThresholdConfiguration.thresholdTriggerPercent exceeds user threshold CPUThresholdConfiguration.thresholdTriggerPercent.
     * If onFailure == false then number of samples with CPU usage lower than CPUThresholdConfiguration.thresholdTriggerPercent is lower
     * than CPUThresholdConfiguration.thresholdTriggerPercent.
     *
     * @param config 		  Configuration object. To configure correctly please see CPUThresholdConfiguration fields
     * @return Returns true if threshold was set properly, false on invalid parameters.
     */
    boolean RegisterCPUThresholdConfig(CPUThresholdConfiguration config);

    /**
     * Removes all callbacks registered for this CPUThresholdType.
     *
     * @param type				CPUThresholdType which is supposed to be unregistered
     * @return Returns true on success.
     */
    boolean UnRegisterCPUThresholdConfig(CPUThresholdType type);

    /**
     * Finds registered CPUThresholdConfiguration of certain type and returns it.
     *
     * @param type				CPUThresholdType to look up.
     * @param outConfig 		Configuration object. To configure correctly please see CPUThresholdConfiguration fields.
     * @return Returns true if parameters are set.
     */
    boolean GetRegisteredThresholdConfigForType(CPUThresholdType type, CPUThresholdConfiguration outConfig);
}
