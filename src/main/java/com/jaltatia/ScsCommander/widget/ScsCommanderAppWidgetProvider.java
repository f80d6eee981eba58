package com.jaltatia.ScsCommander.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

/**
 * Implement the required handling for home screen widgets
 *
 * When the widget is enabled, the ScsCommander application is initialized if required
 * and the widget's local service is started; it is stopped when the widget is disabled.
 */
public class ScsCommanderAppWidgetProvider extends AppWidgetProvider {
    private static ScsLog Log = new ScsLog(ScsCommanderAppWidgetProvider.class);

    // Start the widget's local service
    void doStartService(Context context) {
        Intent serviceIntent = new Intent(context, ScsCommanderWidgetLocalService.class);
        // startService returns null when the service cannot be found; this is only logged and not
        // retried.
        ComponentName cn = context.startService(serviceIntent);
        if (cn == null) {
            Log.w("ScsCommander", "doStartService startService returned null");
        } else {
            Log.d("ScsCommander", "doStartService name=" + cn.toString());
        }
    }

    // Stop the local service
    void doStopService(Context context) {
        Intent serviceIntent = new Intent(context, ScsCommanderWidgetLocalService.class);
        // rc is false when no matching service was running; that case is only logged.
        boolean rc = context.stopService(serviceIntent);
        Log.d("ScsCommander", "doStopService rc=" + rc);
    }

    /** {@inheritDoc} */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("ScsCommander", "onDeleted");
        super.onDeleted(context, appWidgetIds);
    }

    /** {@inheritDoc} */
    @Override
    public void onDisabled(Context context) {
        Log.d("ScsCommander", "onDisabled");
        // Stop the widget's local service
        doStopService(context);
        super.onDisabled(context);
    }

    /** {@inheritDoc} */
    @Override
    public void onEnabled(Context context) {
        Log.d("ScsCommander", "onEnabled");
        // After a manual shutdown the app is not reinitialised, but the flag below is still set
        // and the service still started.
        if (ScsCommander.getInstance().isAppManualShutdown()) {
            Log.d("ScsCommander", "onEnabled app has been shut down");
        } else {
            ScsCommander.getInstance().initApplicationIfRequired();
        }
        // Do not display the splash activity screen when the
        // app is being launched from a widget
        ScsCommander.getInstance().setSplashScreenShown(true);

        // Start the widget's local service
        doStartService(context);
        super.onEnabled(context);
    }

    /** {@inheritDoc} */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("ScsCommander", "onUpdate");
        // Started on every update; startService on a running service delivers another start
        // command rather than creating a second instance.
        doStartService(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
