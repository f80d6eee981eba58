// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served as a jar): hands out trackers
// that send nothing anywhere; as the library does, it reports each hit to the app's logger at verbose level, and drops
// hits while the app is opted out.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleAnalytics
{
    private static GoogleAnalytics sInstance;

    final String mClientId = UUID.randomUUID().toString();
    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private Logger mLogger;
    private boolean mAppOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(String trackingId)
    {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null)
        {
            tracker = new Tracker(trackingId, mClientId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public synchronized void closeTracker(String trackingId)
    {
        mTrackers.remove(trackingId);
    }

    public void setLogger(Logger logger)
    {
        mLogger = logger;
    }

    public void setAppOptOut(boolean optOut)
    {
        mAppOptOut = optOut;
    }

    void dispatch(Map<String, String> hit)
    {
        if (!mAppOptOut && mLogger != null && mLogger.getLogLevel() == Logger.LogLevel.VERBOSE)
        {
            mLogger.verbose("Sending hit: " + hit);
        }
    }
}
