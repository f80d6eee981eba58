// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served as a jar): builds a hit's fields.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder
{
    private final Map<String, String> mFields = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value)
    {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
            .set("&ev", value == null ? null : value.toString());
    }

    public MapBuilder set(String field, String value)
    {
        mFields.put(field, value);
        return this;
    }

    public Map<String, String> build()
    {
        return new HashMap<String, String>(mFields);
    }
}
