package com.jaltatia.scpmedia;

import android.content.Context;
import android.view.SurfaceView;

/**
 * This class is java interface to access scpmedia native layer.
 */
public class SCPMediaEngine implements MediaEngine {
    // store the context for further use
    private static Context mContext;

    /**
     * This is the native surrogate object to call native method and hold native information. This field is read by
     * native code only and has to be a long type.
     */
    private long mNativeStorage = 0; // field to store native object information

    /**
     * Created in the constructor and handed to native code; never reset to null afterwards.
     */
    private SCPMediaDriver mDriver = null;

    /**
     * May be null; StatusCallback then drops the events.
     */
    private IStatusListener mStatusListener = null;

    // the logger
    private Logger mLogger = Logger.getInstance();

    // The supported codec list
    private final  SCPAudioCodec mSupportedCodecs[] = {
            SCPAudioCodec.G722,
            SCPAudioCodec.G711A,
            SCPAudioCodec.G711U,
            SCPAudioCodec.G729,
            SCPAudioCodec.G726_32,
            SCPAudioCodec.ISAC };


    /**
     * The driver must exist before nativeInit, which receives it.
     */
    public SCPMediaEngine(Context context) {
        // create native instance
        mDriver = new SCPMediaDriver(new StatusCallback());
        // nativeInit runs before mContext is assigned, so getContext() during it still returns the
        // previous engine's context, or null for the first engine.
        nativeInit(mDriver);

        // Static: every new engine overwrites the context shared by all instances.
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * close the native media engine
     */
    public void shutdown(){
        // After shutdown getNativeMediaEngine returns 0.
        nativeClose();
        mNativeStorage = 0;
    }

    /**
     * get internal native interface.
     * @return return the internal.
     */
    @Override
    public long getNativeMediaEngine() {
        // 0 until native code stores a value, and again after shutdown.
        return mNativeStorage;
    }

    /*
     * Forwards the driver status events to the registered listener.
     */
    private class StatusCallback implements IStatusListener
    {


        @Override
        public void onInitRecording() {
            // mStatusListener is read when each event fires; with no listener set the event is
            // dropped, not queued.
            if (mStatusListener != null) {
                mStatusListener.onInitRecording();
            }
        }

        @Override
        public void onStartRecording(int audioSessionID) {
            if (mStatusListener != null) {
                mStatusListener.onStartRecording(audioSessionID);
            }
        }

        @Override
        public void onStopRecording(int audioSessionID) {
            if (mStatusListener != null) {
                mStatusListener.onStopRecording(audioSessionID);
            }
        }

        @Override
        public void onInitPlayback() {
            if (mStatusListener != null) {
                mStatusListener.onInitPlayback();
            }
        }

        @Override
        public void onStartPlayback() {
            if (mStatusListener != null) {
                mStatusListener.onStartPlayback();
            }
        }

        @Override
        public void onStopPlayback() {
            if (mStatusListener != null) {
                mStatusListener.onStopPlayback();
            }
        }

    }

    @Override
    public void setStatusListener(IStatusListener statusListener) {
        // Replaces any earlier listener; null stops forwarding.
        mStatusListener = statusListener;
    }

    //
    // internal methods
    //
    private native void nativeInit(SCPMediaDriver driver);

    private native void nativeClose();

    static {
        // Runs once when the class is initialized, before any native method here can be called; a
        // missing library throws UnsatisfiedLinkError.
        System.loadLibrary("scpmedia");
    }

    //
    // Media methods
    //

    /**
     * Get the version string of the native library.
     *
     * @return the version string.
     */
    public static String getVersion() {
        return nativeGetVersion();
    }

    // internal API to get the version.
    //
    private static native String nativeGetVersion();

    // Logger methods
    //
    /**
     * Get the log level.
     *
     * @return the log level.
     */
    @Override
    public LogLevel getLogLevel() {
        // Reads the Java-side level only; the native level is not queried.
        return mLogger.mLogLevel;
    }

    /**
     * Set the logging level.
     *
     * @param logLevel
     *            the log level.
     */
    @Override
    public void setLogLevel(LogLevel logLevel) {
        // set java layer logging level
        mLogger.mLogLevel = logLevel;

        // set native layer logging level.
        nativeSetLogLevel(logLevel.intValue());
    }

    /**
     * Set the logging listener.
     *
     * @param logListener
     *            the listener to receive the log message.
     */
    @Override
    public void setLogListener(LogListener logListener) {
        // set java layer logging listener
        mLogger.mLogListener = logListener;


        // set native layer logging listener.
        nativeSetLogListener(logListener);
    }

    /**
     * Receives the level's intValue, set together with the Java-side level in setLogLevel.
     */
    private native void nativeSetLogLevel(int logLevel);

    private native void nativeSetLogListener(LogListener logListener);

    //
    // Media control methods
    //
    /**
     * Mute / unmute audio.
     *
     * @param mute
     *            <code>true</code> to mute the audio, or <code>false</code> to unmute it.
     *
     * @return <code>0</code> if the audio muted successfully, otherwise it would fail.
     * @see #isAudioMuted
     */
    @Override
    public int setAudioMuteStatus(boolean mute) {
        return nativeSetAudioMuteStatus(mute);

    }

    private native int nativeSetAudioMuteStatus(boolean mute);

    /**
     * Is the media engine muted?
     *
     * @return true if the engine is muted, false otherwise.
     * @see #setAudioMuteStatus
     **/
    @Override
    public boolean isAudioMuted() {
        return nativeIsAudioMuted();
    }

    private native boolean nativeIsAudioMuted();

    //
    // Audio processing methods
    //
    @Override
    public NsStatus getNsStatus() {
        int ret = 0;
        // One-element arrays act as output parameters filled by native code.
        int mode[] = new int[1];
        boolean enable[] = new boolean[1];

        ret = nativeGetNsStatus(enable, mode);
        // A non-zero native result yields null rather than a status.
        return ret == 0 ? new NsStatus(enable[0], NoiseSuppressionMode.fromInt(mode[0])) : null;
    }

    private native int nativeGetNsStatus(boolean enable[], int mode[]);

    @Override
    public int setNsStatus(boolean enable, NoiseSuppressionMode mode) {

        // mode must be non-null; native code receives its intValue.
        return nativeSetNsStatus(enable, mode.intValue());
    }

    private native int nativeSetNsStatus(boolean enable, int mode);

    @Override
    public int setAgcStatus(boolean enable, AgcModes mode) {
        return nativeSetAgcStatus(enable, mode.intValue());
    }

    @Override
    public AgcStatus getAgcStatus() {
        int ret = 0;
        int mode[] = new int[1];
        boolean enable[] = new boolean[1];

        ret = nativeGetAgcStatus(enable, mode);
        // null when the native call returns non-zero, as in getNsStatus.
        return ret == 0 ? new AgcStatus(enable[0], AgcModes.fromInt(mode[0])) : null;
    }

    private native int nativeSetAgcStatus(boolean enable, int mode);

    private native int nativeGetAgcStatus(boolean enable[], int mode[]);

    @Override
    public int setAgcConfig(boolean enable, int targetlevelDbfs, int compressionGaindB) {
        return nativeSetAgcConfig(enable, targetlevelDbfs, compressionGaindB);
    }

    @Override
    public AgcConfig getAgcConfig() {
        int ret = 0;
        int targetlevelDbfs[] = new int[1];
        int compressionGaindB[] = new int[1];
        boolean enable[] = new boolean[1];

        ret = nativeGetAgcConfig(enable, targetlevelDbfs, compressionGaindB);
        // null when the native call returns non-zero.
        return ret == 0 ? new AgcConfig(enable[0], targetlevelDbfs[0], compressionGaindB[0]) : null;

    }

    private native int nativeSetAgcConfig(boolean enable, int targetlevelDbfs,
            int compressionGaindB);

    private native int nativeGetAgcConfig(boolean enable[], int targetlevel[],
            int compressional_gain[]);

    @Override
    public int setEcStatus(boolean enable, EcModes mode) {
        return nativeSetEcStatus(enable, mode.intValue());
    }

    @Override
    public EcStatus getEcStatus() {
        int ret = 0;
        int mode[] = new int[1];
        boolean enable[] = new boolean[1];

        ret = nativeGetEcStatus(enable, mode);
        // null when the native call returns non-zero.
        return ret == 0 ? new EcStatus(enable[0], EcModes.fromInt(mode[0])) : null;
    }

    private native int nativeSetEcStatus(boolean enable, int mode);

    private native int nativeGetEcStatus(boolean enable[], int mode[]);

    @Override
    public int setAecmStatus(boolean enable, AecmModes mode) {
        return nativeSetAecmStatus(enable, mode.intValue());
    }

    @Override
    public AecmStatus getAecmStatus() {
        int ret = 0;
        int mode[] = new int[1];
        boolean enable[] = new boolean[1];

        ret = nativeGetAecmStatus(enable, mode);
        // null when the native call returns non-zero.
        return ret == 0 ? new AecmStatus(enable[0], AecmModes.fromInt(mode[0])) : null;
    }

    private native int nativeSetAecmStatus(boolean enable, int mode);

    private native int nativeGetAecmStatus(boolean enable[], int mode[]);

    /**
     * return the supported audio codec list.
     *
     * @return the supported audio codecs.
     */
    public SCPAudioCodec[] getSupportedCodecList() {
        // Returns the field array itself, so changes made by a caller show up in later calls.
        return mSupportedCodecs;
    }

    //
    // Video Methods
    //
    public native boolean setProvisionedCodecList(SCPAudioCodec[] codecList);

    // clear the list of audio codecs.
    public native void removeProvisionedCodecList();

    public native int getTelephonyEventPayloadType();

    public native boolean setTelephonyEventPayloadType(int eventPayloadType);

    @Override
    public native int CreateVideoChannel();

    @Override
    public native boolean SetLocalVideoWindow(SurfaceView videoLocalView);

    @Override
    public native boolean SetCaptureDevice(String captureDevice);

    @Override
    public native boolean StartLocalRendering();

    @Override
    public native boolean StopLocalRendering();

    @Override
    public native boolean SetRemoteVideoWindow(int videoChannel, SurfaceView videoRemoteView);

    //
    // Other Methods
    //

    @Override
    public int setDefaultAudioStream(int streamType) {
        // Save the stream type into scpmedia driver.
        if (mDriver != null) {
            // Only read when the next audio track is created.
            mDriver.setDefaultAudioStreamType(streamType);
        }

        // Always 0, whether or not a driver exists.
        return 0;
    }

    @Override
    public int setDefaultAudioSource(int audioSource){
        if (mDriver != null) {
            // Only read when the next recorder is created.
            mDriver.setDefaultAudioSource(audioSource);
        }
        return 0;
    }
    /**
     * set destination IP address
     *
     * @param ipAddress
     */
    @Override
    public void setVmonDestAddr(String ipAddress) {
        nativeSetVmonDestAddr(ipAddress);
    }

    private native void nativeSetVmonDestAddr(String ipAddress);

    /**
     * set destination port
     *
     * @param port
     */
    @Override
    public void setVmonDestPort(int port) {
        nativeSetVmonDestPort(port);
    }

    private native void nativeSetVmonDestPort(int port);

    /**
     * set vmon state.
     *
     * @param isEnable
     */
    @Override
    public boolean setVmonState(boolean isEnable) {
        return nativeSetVmonState(isEnable);
    }

    private native boolean nativeSetVmonState(boolean isEnable);

    // Function to send DSCP value for Audio
    @Override
    public boolean setDSCPValue(int iDSCPValue) {
        return nativeSetAudioDSCPValue(iDSCPValue);
    }

    private native boolean nativeSetAudioDSCPValue(int iDSCPValue);

    // Function to send DSCP value for Video
    @Override
    public boolean setVideoDSCPValue(int iDSCPValue) {
        return nativeSetVideoDSCPValue(iDSCPValue);
    }

    // Forward the application background status to the background observer
    @Override
    public void setBackgroundStatus(boolean isActive){
    	// Shared singleton: every engine instance updates the same observer.
    	SCPBackgroundObserver.getInstance().setBackgroundStatus(isActive);
    }


    private native boolean nativeSetVideoDSCPValue(int iDSCPValue);

    //
    // CPU Notification
    //
    @Override
    public boolean RegisterCPUThresholdConfig(CPUThresholdConfiguration cpuThresholdConfig) {
        // cpuThresholdConfig and its threshold type must be non-null.
        return nativeRegisterCPUThresholdConfig(cpuThresholdConfig.getThresholdType().intValue(),
                cpuThresholdConfig.getProcessCPUUsagePercent(),
                cpuThresholdConfig.getTotalCPUUsagePercent(),
                cpuThresholdConfig.getNumOfSamples(),
                cpuThresholdConfig.getThresholdTriggerPercent());
        
    }

    // Returns true if successfully registered and false otherwise.
    private native boolean nativeRegisterCPUThresholdConfig(int thresholdType,
            int iProcessCPUUsagePercent, int iTotalCPUUsagePercent, int iNumOfSamples,
            int iThresholdTriggerPercent);

    @Override
    public boolean UnRegisterCPUThresholdConfig(CPUThresholdType cpuThresholdType) {
        return nativeUnRegisterCPUThresholdConfig(cpuThresholdType.intValue());
    }

    // Returns true if successfully unregistered and false otherwise.
    private native boolean nativeUnRegisterCPUThresholdConfig(int thresholdType);

    @Override
    public boolean GetRegisteredThresholdConfigForType(CPUThresholdType cpuThresholdType,
            CPUThresholdConfiguration cpuThresholdConfig) {
        /* Using Array concept here so that C++ can assign values into Array and can be read here at
         * Java side. */
        boolean bRet;
        // Output parameters filled by native code.
        int iProcessCPUUsagePercent[] = new int[1];
        int iTotalCPUUsagePercent[] = new int[1];
        int iNumOfSamples[] = new int[1];
        int iThresholdTriggerPercent[] = new int[1];

        bRet = nativeGetRegisteredThresholdConfigForType(cpuThresholdType.intValue(),
                iProcessCPUUsagePercent, iTotalCPUUsagePercent, iNumOfSamples,
                iThresholdTriggerPercent);
        // On false the passed configuration is left unchanged.
        if (bRet) {
            // The type comes from the argument, not from native code.
            cpuThresholdConfig.setThresholdType(cpuThresholdType);
            cpuThresholdConfig.setProcessCPUUsagePercent(iProcessCPUUsagePercent[0]);
            cpuThresholdConfig.setTotalCPUUsagePercent(iTotalCPUUsagePercent[0]);
            cpuThresholdConfig.setNumOfSamples(iNumOfSamples[0]);
            cpuThresholdConfig.setThresholdTriggerPercent(iThresholdTriggerPercent[0]);
        }

        return bRet;
    }

    // true if threshold is registered otherwise returns false.
    private native boolean nativeGetRegisteredThresholdConfigForType(int thresholdType,
            int[] iProcessCPUUsagePercent, int[] iTotalCPUUsagePercent, int[] iNumOfSamples,
            int[] iThresholdTriggerPercent);

    @Override
    native public boolean EnableCPUAdaptiveVideo(boolean enable);
}
