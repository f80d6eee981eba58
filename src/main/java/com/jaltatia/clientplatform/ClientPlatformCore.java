package com.jaltatia.clientplatform;

/**
 * Class defining basic interface to Client Platform and it's capability.
 */
public class ClientPlatformCore {

    /**
     * Level of severity for a log message.
     */
    public static enum LogLevel {
        /**
         * Indices 0-3 reach native code through intValue, so keep each constant's number
         * unchanged.
         */
        ERROR(0),     /** Error message */
        WARNING(1),   /** Warning message */
        INFO(2),      /** Informational message */
        DEBUG(3);     /** Internal message */

        /**
         * The index, not the ordinal, is what setLogLevel hands to the native layer.
         */
        LogLevel(int index)
        {
            this.index = index;
        }
        private final int index;

        /**
         * Get log-level as it's equivalent Integer-value
         * @return
         */
        public int intValue() {
            return index;
        }
    }

    /**
     * Interface defining log listener.
     */
    public interface LogListener
    {
        /**
         * Callback method that would be called each time Client Platform will process new
         * log message
         * @param level Level of the log message (ERROR/WARNING/INFO/DEBUG)
         * @param tag "Category" that specifies which part of the Client Platform is the log message comming from
         * @param text Log message.
         */
        public void onLogMessage(LogLevel level, final String tag, final String text);
    }

    static {
        // Loads the native libraries on first use of this class, before any native method here can
        // run.
        RuntimeInitializer.loadNativeLibraries();
    }

    /**
     * Do not allow instantiation
     */
    private ClientPlatformCore() { }

    /**
     * Get version identification of the current instance of the Client Platform
     * @return Version as a string
     */
    static public native String getVersion();

    /**
     * Get currently configured log-level (ERROR/WARNING/INFO/DEBUG)
     * @return Current level of logging
     */
    static public LogLevel getLogLevel() {
        // Reads the Java-side Log only. It matches the native level as long as the level is
        // changed through setLogLevel.
        return Log.getLogLevel();
    }


    /**
     * Set log level for the current instance of the Client Platform
     * @param level Level upto which all the log-messages would be generated (ERROR/WARNING/INFO/DEBUG)
     */
    static public void setLogLevel(LogLevel level) {
        // Updates both the Java Log and the native layer so Java and native messages filter at the
        // same level. level must be non-null because intValue is called on it.
        Log.setLogLevel(level);
        nativeSetLogLevel(level.intValue());
    }

    /**
     * Configure listener for the log events
     * @param listener Listener to be called for each of the log-events.
     */
    static public void setLogListener(LogListener listener) {
        // The same listener goes to both Java Log and native code so messages from either side
        // reach it.
        Log.setLogListener(listener);
        nativeSetLogListener(listener);
    }

    /**
     * Configure platform services in the Client Platform
     * @param platformServices Platform services object
     */
    static public void setPlatformServices(PlatformServices platformServices) {
        // Passed straight to native code, which calls back into these services.
        nativeSetPlatformServices(platformServices);
    }

    /**
     * Configure DNS services in the Client Platform
     * @param dnsServices DNS services object
     */
    static public void setDNSServices(DNSServices dnsServices) {
        nativeSetDNSServices(dnsServices);
    }

    /**
     * Callback method that should be called into Client Platform (by Platform Services) to indicate that
     * the time-set for the alarm has expired. (And thus the Client Platform can do any action that is waiting
     * for this action to expire)
     * @param alarmId Identification of the alarm that has expired.
     * @param timeStamp Time when the alarm was scheduled to expire.
     */
    static public void alarmExpiryCallback(long alarmId, long timeStamp) {
        // Forwarded unchanged. alarmId identifies the alarm the platform services were asked to
        // set.
        nativeAlarmExpiryCallback(alarmId, timeStamp);
    }

    static private native void nativeSetLogListener(LogListener listener);
    static private native void nativeSetLogLevel(int level);
    static private native void nativeSetPlatformServices(PlatformServices platformServices);
    static private native void nativeSetDNSServices(DNSServices dnsServices);
    static private native void nativeAlarmExpiryCallback(long alarmId, long timeStamp);

}
