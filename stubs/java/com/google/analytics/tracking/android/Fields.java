// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served as a jar): hit field names.
package com.google.analytics.tracking.android;

public class Fields
{
    public static String customDimension(int index)
    {
        return "&cd" + index;
    }

    public static String customMetric(int index)
    {
        return "&cm" + index;
    }
}
