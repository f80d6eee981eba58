// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served as a jar): hands out trackers
// that send nothing anywhere.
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
    }

    public void setAppOptOut(boolean optOut)
    {
    }
}
