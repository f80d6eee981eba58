/*
 * Holds the last known XMPP connection state and redraws every widget of the provider with it each
 * time a state broadcast arrives and on each start command. The state is read from the agent on
 * creation, then taken from the agent's broadcasts. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the service. The service offers no
 * binding.
 */
package com.jaltatia.ScsCommander.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsXmppConnectionState;

/**
 * Keeps the home-screen widgets up to date while any is placed: they show the connection state
 * and open the application when tapped.
 *
 * ScsCommanderAppWidgetProvider starts it when a widget is placed or updated and stops it when the
 * last one is removed; the application starts it again at its initialisation if widgets remain.
 */
public class ScsCommanderWidgetLocalService extends Service {
    private static ScsLog Log = new ScsLog(ScsCommanderWidgetLocalService.class);

    /**
     * Starts as not connected, so widgets show that state while the agent is not yet bound.
     */
    private ScsXmppConnectionState mXmppState = ScsXmppConnectionState.XMPP_NOT_CONNECTED;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL")) {
                mXmppState = ScsXmppConnectionState.XMPP_OPERATIONAL;
            } else if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED")) {
                mXmppState = ScsXmppConnectionState.XMPP_CONNECTED;
            } else {
                // Any other action counts as not connected; with the filter set in onCreate, that
                // can only be XMPP_DISCONNECTED.
                mXmppState = ScsXmppConnectionState.XMPP_NOT_CONNECTED;
            }
            // Each broadcast redraws the widgets, even when the state has not changed.
            updateWidgets();
        }
    };

    /**
     * Starts the service when widgets are placed, so they follow the application from its start.
     */
    public static void initilize(ScsCommander app) {
        int[] widgetIds = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, ScsCommanderAppWidgetProvider.class));
        Log.d("ScsCommander", "initilize widgets: " + widgetIds.length);
        // With no placed widgets, nothing is started.
        if (widgetIds.length > 0) {
            app.startService(new Intent(app, ScsCommanderWidgetLocalService.class));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The agent binder may be null before the application has bound it. In that case the state
        // keeps its initial value until a broadcast arrives.
        ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        if (scsAgent != null) {
            mXmppState = scsAgent.getXmppState();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED");
        // onCreate runs before any onStartCommand, so state changes are tracked from creation
        // onward.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateWidgets();
        // START_STICKY asks the system to recreate the service after killing it, so widgets keep
        // updating. onCreate then reads the state from the agent again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void updateWidgets() {
        Log.d("ScsCommander", "updateWidgets " + mXmppState);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.scscommander_widget);
        views.setTextViewText(R.id.widget_text, getString(R.string.app_name) + " " + mXmppState.getLocalizedString());
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // FLAG_UPDATE_CURRENT reuses the pending intent for request code 0 and replaces its
        // extras. FLAG_IMMUTABLE stops whoever holds the intent from filling it in.
        views.setOnClickPendingIntent(R.id.widget_layout, PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        AppWidgetManager widgets = AppWidgetManager.getInstance(this);
        // One RemoteViews is pushed to all of the provider's widgets at once, so they always show
        // the same text.
        widgets.updateAppWidget(widgets.getAppWidgetIds(new ComponentName(this, ScsCommanderAppWidgetProvider.class)), views);
    }
}
