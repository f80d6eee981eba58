// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served as a jar): the logger interface.
package com.google.analytics.tracking.android;

public interface Logger
{
    enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    void verbose(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(Exception exception);

    void setLogLevel(LogLevel level);

    LogLevel getLogLevel();
}
