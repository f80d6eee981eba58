// Stand-in for the QuickAction popup library (net.londatiga.android, not served as a jar): one row of a QuickAction.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem
{
    String mTitle;
    Drawable mIcon;
    Object mTag;

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public void setIcon(Drawable icon)
    {
        mIcon = icon;
    }

    public void setTag(Object tag)
    {
        mTag = tag;
    }
}
