/*
 * Exposes native video methods through public Java wrappers that forward their arguments unchanged
 * and return the native int result where there is one. The constructor is package-private, so
 * instances come from within this package.
 */
package com.calmelio.beehd.gui;

import android.view.Surface;

import com.calmelio.beehd.utils.ILogger;

public class VideoDevInterface {

    private final String LOG_TAG = VideoDevInterface.class.getName();

    ILogger logger;

    VideoDevInterface() {
    }

    /**
     * Hands the YUV bytes, frame size and rotation straight to native code; the return value is
     * whatever the native call reports.
     */
    public int PushPreviewBuffer(byte[] YuvData, int width, int height, int rotation_angle)
    {
        return nGetLocalViewBuffer(YuvData , width , height, rotation_angle);
    }

    public void PushCameraResStr (String resStr)
    {
        nsetCamResStr (resStr);
    }

    public int StartVideoTestMode(Surface remoteSurface , Surface localSurface)
    {
        return nstartVideoTestMode(remoteSurface, localSurface);
    }

    public int StopVideoTestMode()
    {
        return nstopVideoTestMode();
    }


    public native int nGetLocalViewBuffer(byte[] YuvData, int width, int height, int rotation_angle);
    public native void nsetCamResStr (String resStr);
    public native int nstartVideoTestMode(Surface remoteSurface , Surface localSurface);
    public native int nstopVideoTestMode();

}
