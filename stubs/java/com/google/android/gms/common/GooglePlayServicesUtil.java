// Stand-in for Google Play services (com.google.android.gms.common): there is no Play services app here, so nothing
// is shown.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 4452000;

    public static void showErrorNotification(int errorCode, Context context)
    {
    }
}
