package com.jaltatia.ScsCommander.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

/**
 * A listener for one result: it stops listening after the first result it receives, or when the
 * timeout expires with no result.
 */
public class OneShotScsResultListener extends ScsResultListener {
    private static ScsLog Log = new ScsLog(OneShotScsResultListener.class);

    private static int sCounter = 0;

    private final int mTimeoutMsec;

    /**
     * @param timeoutMsec how long to wait for the result
     * @param startNow true to start listening at once, in the application's context
     */
    public OneShotScsResultListener(int timeoutMsec, boolean startNow) {
        super(OneShotScsResultListener.class.getName() + "." + nextId());
        mTimeoutMsec = timeoutMsec;
        if (startNow) {
            start(ScsCommander.getInstance());
        }
    }

    private static synchronized int nextId() {
        return ++sCounter;
    }

    @Override
    synchronized public void start(final Context ctx) {
        super.start(ctx);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (isStarted()) {
                    Log.d("ScsCommander", "no result within " + mTimeoutMsec + " ms");
                    stop(ctx);
                }
            }
        }, mTimeoutMsec);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (isStarted()) {
            stop(context);
        }
    }
}
