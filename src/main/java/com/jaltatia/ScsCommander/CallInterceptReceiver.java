/*
 * Reacts to the platform's outgoing-call broadcast by calling getCallInterceptor on the
 * application singleton and setting its do-not-initialize flag; any other action is ignored.
 */
package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltatia.ScsCommander.logging.ScsLog;

public class CallInterceptReceiver extends BroadcastReceiver {
  private static ScsLog Log = new ScsLog(CallInterceptReceiver.class);
  public void onReceive(Context context, Intent intent) {
    Log.d("ScsCommander", "onReceive intent: " + intent.toString());
    if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
      ScsCommander cmdr = ScsCommander.getInstance();
      cmdr.getCallInterceptor();
      cmdr.setDoNotInitializeFlag(true);
    }
  }
}
