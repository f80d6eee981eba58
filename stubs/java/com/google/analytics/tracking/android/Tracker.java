// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served as a jar): keeps its fields and
// sends nothing anywhere; GoogleAnalytics reports the hits.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker
{
    private final Map<String, String> mFields = new HashMap<String, String>();

    Tracker(String trackingId, String clientId)
    {
        mFields.put("&tid", trackingId);
        mFields.put("&cid", clientId);
    }

    public String get(String field)
    {
        return mFields.get(field);
    }

    public void set(String field, String value)
    {
        mFields.put(field, value);
    }

    public void send(Map<String, String> hit)
    {
        GoogleAnalytics.getInstance(null).dispatch(hit);
    }
}
