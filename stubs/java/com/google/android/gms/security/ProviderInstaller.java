// Stand-in for Google Play services (com.google.android.gms.security.ProviderInstaller): the security provider counts
// as installed, and the listener hears so on the main thread after the call returned.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller
{
    public interface ProviderInstallListener
    {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onProviderInstalled();
            }
        });
    }
}
