/*
 * Filters log messages against one process-wide static threshold, which starts at ERROR, and sends
 * each message that passes to the registered listener, or to Android logcat when no listener is
 * set.
 */
package com.jaltatia.clientplatform;

class Log
{
    private static ClientPlatformCore.LogListener  mLogListener = null;
    private static ClientPlatformCore.LogLevel     mLogLevel = ClientPlatformCore.LogLevel.ERROR;

    public static ClientPlatformCore.LogListener getLogListener()
    {
        return mLogListener;
    }

    public static void setLogListener(ClientPlatformCore.LogListener logListener)
    {
        mLogListener = logListener;
    }

    public static ClientPlatformCore.LogLevel getLogLevel()
    {
        return mLogLevel;
    }

    public static void setLogLevel(ClientPlatformCore.LogLevel logLevel)
    {
        mLogLevel = logLevel;
    }

    public static void e(String msg)
    {
        writeMessage(ClientPlatformCore.LogLevel.ERROR, msg);
    }

    public static void w(String msg)
    {
        writeMessage(ClientPlatformCore.LogLevel.WARNING, msg);
    }

    public static void i(String msg)
    {
        writeMessage(ClientPlatformCore.LogLevel.INFO, msg);
    }

    public static void d(String msg)
    {
        writeMessage(ClientPlatformCore.LogLevel.DEBUG, msg);
    }

    public static void writeMessage(ClientPlatformCore.LogLevel logLevel, String logMessage)
    {
        // A message is dropped when its level's intValue exceeds the threshold's, so the threshold
        // admits its own level and any level with a smaller value.
        if (logLevel.intValue() > mLogLevel.intValue())
        {
            return;
        }
        
        // Reading the field once into a local keeps the null check and the call on the same
        // listener if another thread swaps it meanwhile.
        ClientPlatformCore.LogListener logListener = mLogListener;
        if (logListener != null)
        {
            // Passes null for the middle argument; logcat is not written while a listener is set.
            logListener.onLogMessage(logLevel, null, logMessage);
        }
        else
        {
            int priority;
            
            switch (logLevel)
            {
                case ERROR:
                {
                    priority = android.util.Log.ERROR;
                }
                break;
                
                case WARNING:
                {
                    priority = android.util.Log.WARN;
                }
                break;
                
                case DEBUG:
                {
                    priority = android.util.Log.DEBUG;
                }
                break;
                
                // INFO and any other unlisted level go out at logcat INFO priority.
                default:
                {
                    priority = android.util.Log.INFO;
                }
                break;
            }
            
            android.util.Log.println(priority, "ClientPlatform", logMessage);
        }
    }
}
