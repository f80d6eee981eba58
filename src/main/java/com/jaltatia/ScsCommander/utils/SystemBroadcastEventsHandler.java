package com.jaltatia.ScsCommander.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltatia.ScsCommander.logging.ScsLog;

/**
 * This abstract class acts as a broadcast receiver of many system wide broadcast events. It maintains a virtual FSM state
 * by invoking specific handler methods dedicated for each state change.<BR>
 * It contains ONLY broadcast receiver interface related functionality: it is not concerned with the title bar, labels,
 * Menu, Preferences, etc. It provides these protected handlers:
 * <pre>
 * protected void onNetworkConnectedEvent ()
 * protected void onNetworkDisconnectedEvent ()
 * protected void onMediaMountedEvent ()
 * protected void onMediaUnMountedEvent ()
 * </pre>
 * - The user is expected to override these abstract handlers to tailor specific user provided logic on every state change.
 * <p/>
 * It also provides a boolean query method that returns whether TCP/IP network is connected:
 * <pre>
 * public boolean isNetworkConnected()
 * </pre>
 * - The host activity could add more functionality to act on receiving supplementary broadcast like SD card media related, Airplane mode, etc.
 * <p/>
 */
public abstract class SystemBroadcastEventsHandler extends BroadcastReceiver
{
    private final static ScsLog Log = new ScsLog(SystemBroadcastEventsHandler.class);

    public SystemBroadcastEventsHandler()
    {
    }

    /**
     * start/stop this handler and register with the application context provided, for filtered broadcasts.
     *
     * @param ctx the context to register with
     */
    public synchronized void start(Context ctx)
    {
        Log.d("ScsCommander", "start");
        if (mbStarted)
        {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ctx.registerReceiver(this, filter);
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addDataScheme("file");
        ctx.registerReceiver(this, filter);
        mContext = ctx;
        mbStarted = true;
        // query the current connectivity state now that we are up and running
        queryNetworkConnectivity();
    }

    /**
     * Stop handler and unregister from the application context
     *
     * @param ctx the context to unregister from
     */
    public synchronized void stop(Context ctx)
    {
        Log.d("ScsCommander", "stop");
        if (!mbStarted)
        {
            return;
        }
        mbStarted = false;
        ctx.unregisterReceiver(this);
        // After this point on, we will no longer be active and/or reactive
        queryNetworkConnectivity();
    }


    /**
     * Override that dispatches the received Intent to handleNetworkConnectivityEvent, handleMediaEvent, etc.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("ScsCommander", "onRecieve");
        if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
        {
            handleMediaEvent(intent);
        }
        else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
        {
            handleMediaEvent(intent);
        }
        else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            handleNetworkConnectivityEvent(intent);
        }
    }

    private void handleNetworkConnectivityEvent(Intent intent)
    {
        Log.d("ScsCommander", "handleNetworkConnectivityEvent");
        boolean bIsFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        boolean bNoConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        NetworkInfo otherInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

        Log.d("ScsCommander", "handleNetworkConnectivityEvent failover " + bIsFailover + " noConnectivity " + bNoConnection);
        if(info != null){
        	Log.d("ScsCommander", "handleNetworkConnectivityEvent type " + info.getTypeName() + " state " + info.getDetailedState().name() + " info " + info.getExtraInfo());	
        }
        if(otherInfo != null){
        	Log.d("ScsCommander", "handleNetworkConnectivityEvent other type " + otherInfo.getTypeName() + " state " + otherInfo.getDetailedState().name() + " info " + otherInfo.getExtraInfo());
        }        
        queryNetworkConnectivity();

        if (isNetworkConnected())
        {
            onNetworkConnectedEvent();
        }
        else
        {
            onNetworkDisconnectedEvent();
        }
    }

    /**
     * query network connectivity
     */
    protected void queryNetworkConnectivity()
    {
        Log.d("ScsCommander", "queryNetworkConnectivity");
        NetworkInfo activeInfo = null;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        activeInfo = cm.getActiveNetworkInfo();

        mActiveNetState = NetworkInfo.State.UNKNOWN;

        if (activeInfo != null)
        {
            Log.d("ScsCommander", "queryNetworkConnectivity active type " + activeInfo.getTypeName() + " state " + activeInfo.getDetailedState().name() + " info " + activeInfo.getExtraInfo());
            // we just determine if it is connected state. 
            mActiveNetState = activeInfo.getState();
            mNetworkType = activeInfo.getType();
        }
        else
        {
            mNetworkType = ConnectivityManager.TYPE_MOBILE; // assume this is not an wifi connection
        }
    }


    /**
     * return whether the active network is connected. mActiveNetState is updated by queryNetworkConnectivity.
     *
     * @return boolean value indicating whether active network is connected
     */
    public boolean isNetworkConnected()
    {
        return (mActiveNetState == NetworkInfo.State.CONNECTED);
    }

    /**
     * return whether the active network is WiFi.
     *
     * @return boolean value indicating whether the active network is WiFi
     */
    public boolean isActiveNetworkWiFi()
    {
        return mNetworkType == ConnectivityManager.TYPE_WIFI;
    }

    private void handleMediaEvent(Intent intent)
    {
        Log.d("ScsCommander", "handleMediaEvent");
        if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
        {
            onMediaMountedEvent();
        }
        else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
        {
            onMediaUnMountedEvent();
        }
    }

    /**
     * These are the overridable handlers that the class automatically dispatches based on the system broadcasts received
     */
    protected abstract void onNetworkConnectedEvent();

    protected abstract void onNetworkDisconnectedEvent();

    protected abstract void onMediaMountedEvent();

    protected abstract void onMediaUnMountedEvent();

    private Context mContext;
    private NetworkInfo.State mActiveNetState = NetworkInfo.State.UNKNOWN;
    private int mNetworkType = ConnectivityManager.TYPE_MOBILE;

    private boolean mbStarted = false; // initial stopped state

}
