package com.calmelio.beehd.utils;

/**
 * Receives the log lines of the native library, one line per call.
 */
public interface ILogger
{
	public void logLine(String line);
}
