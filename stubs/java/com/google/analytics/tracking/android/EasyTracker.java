// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served as a jar): the app-wide tracker;
// activity starts and stops are not reported anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker
{
    private static EasyTracker sInstance;

    private EasyTracker(String clientId)
    {
        super(null, clientId);
    }

    public static synchronized EasyTracker getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new EasyTracker(GoogleAnalytics.getInstance(context).mClientId);
        }
        return sInstance;
    }

    public void activityStart(Activity activity)
    {
    }

    public void activityStop(Activity activity)
    {
    }
}
