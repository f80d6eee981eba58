/*
 * Receives the alarm broadcast and hands its operation id to the current CriticalOpScheduler, if
 * one exists.
 */
package com.calmelio.beehd.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra yields -1, which matches no scheduled operation id.
		int opId = intent.getIntExtra("opID", -1);
		CriticalOpScheduler sched = CriticalOpScheduler.getScheduler();
		if(sched != null) {
			sched.onCriticalOpStarted(opId);
		}
	}
}
