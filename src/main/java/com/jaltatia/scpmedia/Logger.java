/*
 * Process-wide singleton that routes SCP media log messages either to a registered LogListener or,
 * when none is set, to Logcat under a fixed tag. The DoLog helpers only choose the level and call
 * LogMessage.
 */
package com.jaltatia.scpmedia;

import android.util.Log;

/**
 * This class holds the logging functionality used by the SCP Media Drivers.
 */
public class Logger implements SCPMediaDriver.ILogger {
    
    public MediaEngine.LogLevel mLogLevel = MediaEngine.LogLevel.ERROR;
    private static String mLogTag = "SCPMediaEngine";
    
    public MediaEngine.LogListener mLogListener = null;
    
    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation makes that creation happen once.
     */
    private static class LoggerHolder
    {
            private static final Logger instance = new Logger();
    }   
    
    public static Logger getInstance()
    {
        return LoggerHolder.instance;
    }
    
    private Logger(){}
    
    @Override
    public void LogMessage(MediaEngine.LogLevel logLevel, String message){
        
        // Reads the field once, so the null check and the callback use the same listener even if
        // another thread replaces it in between.
        MediaEngine.LogListener listener = mLogListener;
        // If logging callback provided, then deliver the log messages using the callback
        if (listener != null)
        {
            listener.onLogMessage(logLevel, mLogTag, message);
        }
        // no callback provided, deliver the log messages to the Logcat 
        else
        {
            // Each of the four LogLevel constants has a case, so every level reaches Logcat.
            switch (logLevel)
            {
                case ERROR:
                    Log.e(mLogTag, message);
                    break;
                case WARNING:
                    Log.w(mLogTag, message);
                    break;
                case INFO:
                    Log.i(mLogTag, message);
                    break;
                case DEBUG:
                    Log.d(mLogTag, message);
                    break;
            }
        }
    }
    
    public void DoLogE(String message){
        LogMessage(MediaEngine.LogLevel.ERROR, message);
    }
    
    public void DoLogD(String message){
        LogMessage(MediaEngine.LogLevel.DEBUG, message);
    }
    
    public void DoLogW(String message){
        LogMessage(MediaEngine.LogLevel.WARNING, message);
    }
    
    public void DoLogI(String message){
        LogMessage(MediaEngine.LogLevel.INFO, message);
    }
}
