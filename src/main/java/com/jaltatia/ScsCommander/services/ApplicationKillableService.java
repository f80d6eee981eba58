package com.jaltatia.ScsCommander.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltatia.ScsCommander.logging.ScsLog;

/**
 *
 * <b> Implements killable functionality</b>
 * <p/>
 * A service extending this class stops itself when the application broadcasts the kill intent.
 */
public abstract class ApplicationKillableService extends Service {

    /**
     * Stopping is driven by a broadcast: each subclass instance registers its own receiver in
     * onCreate and stops itself when the kill action arrives.
     */
    private static ScsLog Log = new ScsLog(ApplicationKillableService.class);

    /**
     * This flag indicates that this service is registered
     * for broadcast kill signals.
     */
    boolean mRegistered = false;

    /**
     *
     * Deregisters itself from kill signals and stops itself.
     */
    protected void performSuicide(){
        Log.d("ScsCommander", "Committing suicide " + this.toString());
        // Deregistering before stopSelf means the later onDestroy call finds mRegistered false and
        // skips unregisterReceiver. Android throws IllegalArgumentException when a receiver that
        // is not registered is unregistered.
        deregisterToKill(this);
        stopSelf();
    }

    // ==========================================================
    // killable implementation
    // ==========================================================

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override public void onReceive(Context aContext, Intent aBase) {
            // The filter admits only this action, so this check is a second guard against other
            // intents.
            if (aBase.getAction().equals("com.jaltatia.ScsCommander.intent.action.KILL_APPLICATION"))
                performSuicide();
        }
    };

    // ==========================================================
    // lifecycle
    // ==========================================================

    /**
     * Standard service onCreate.
     * Registers itself as a killable service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ScsCommander", "OnCreate");
        // Registered after super.onCreate, so kill broadcasts reach the service only once it is
        // created.
        registerToKill(this);
    }

    /**
     * Standard service onDestroy.
     * Remove itself as a killable service.
     */
    @Override
    public void onDestroy(){
        Log.d("ScsCommander", "OnDestroy");
        deregisterToKill(this);
        super.onDestroy();
    }

    /**
     * Register to get a signal to commit suicide.
     * @param aContext the context within which to register
     */
    protected void registerToKill(final Context aContext)
    {
        IntentFilter aIntentFilter = new IntentFilter("com.jaltatia.ScsCommander.intent.action.KILL_APPLICATION");

        aContext.registerReceiver(mReceiver, aIntentFilter);

        Log.d("ScsCommander", "Register KillableService for com.jaltatia.ScsCommander.intent.action.KILL_APPLICATION");

        // deregisterToKill relies on this flag being set only after registerReceiver returns.
        mRegistered = true;
    }


    /**
     * Deregister from the signal to commit suicide.
     * @param aContext the context in which mReceiver was registered
     */
    public void deregisterToKill(final Context aContext)
    {
        // don't deregister if not currently or never registered
        if (!mRegistered) return;

        // The context must be the one passed to registerToKill. Both lifecycle paths pass this
        // service.
        aContext.unregisterReceiver(mReceiver);

        Log.d("ScsCommander", "Unregister KillableService for com.jaltatia.ScsCommander.intent.action.KILL_APPLICATION");

        mRegistered = false;
    }
}
