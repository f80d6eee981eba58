package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.BroadcastReceiver.PendingResult;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host's part: Android hands each delivery of a broadcast its own pending result just before onReceive.
 * Robolectric sets an ordered broadcast's result when it queues the delivery, so a plain broadcast delivered to
 * the same receiver in between finishes that result in its place ("Broadcast already finished"). This keeps
 * each queued ordered result for its own delivery.
 */
@Implements(BroadcastReceiver.class)
public class HostBroadcastReceiver extends ShadowBroadcastReceiver {

	@RealObject
	private BroadcastReceiver mReceiver;

	private final ArrayDeque<PendingResult> mQueued = new ArrayDeque<PendingResult>();
	private boolean mPlainDelivery;

	@Implementation
	protected void setPendingResult(PendingResult result) {
		if (result != null && ReflectionHelpers.<Boolean>getField(result, "mOrderedHint")) {
			mQueued.add(result);
		} else {
			mPlainDelivery = result != null;
			ReflectionHelpers.setField(BroadcastReceiver.class, mReceiver, "mPendingResult", result);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		if (!mPlainDelivery && !mQueued.isEmpty()) {
			ReflectionHelpers.setField(BroadcastReceiver.class, mReceiver, "mPendingResult", mQueued.poll());
		}
		mPlainDelivery = false;
		super.onReceive(context, intent, abort);
	}
}
