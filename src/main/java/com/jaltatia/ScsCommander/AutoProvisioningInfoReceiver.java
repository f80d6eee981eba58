package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.utils.ReferrerIntentParser;

/*
    This class receives a referrer intent and persists the auto-provisioning settings it carries.
 */
public class AutoProvisioningInfoReceiver extends BroadcastReceiver {
    private static ScsLog Log = new ScsLog(AutoProvisioningInfoReceiver.class);

    /**
     * Runs once per referrer broadcast. The do-not-initialize flag is set before parsing, so it
     * stays set whether or not the parse succeeds.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ScsCommander", "onReceive intent: " + intent.toString());

        // Skip app initialization while handling the referrer intent.
        ScsCommander.getInstance().setDoNotInitializeFlag(true);

        ReferrerIntentParser refParser = new ReferrerIntentParser(context);

        // Settings are stored only when the parse returns SCS_OK. Any other result is logged and
        // nothing is stored.
        if (refParser.parse(intent) == ScsResult.SCS_OK) {
            // Only attempt to persist found settings if they were parsed correctly.
            refParser.persistSettings();
        } else {
            Log.e("ScsCommander", "Failed to parse referrer intent: " + intent.toUri(0));
        }
    }
}
