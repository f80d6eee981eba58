/*
 * Gives TabActivity screens the same lifecycle hook-up as the other base activities: onCreate,
 * onNewIntent and onDestroy are each forwarded to a UniversalApplicationKillableActivity helper
 * after the framework call. It has no analytics reporting and no floating menu button.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.UniversalApplicationKillableActivity;

public class ApplicationKillableTabActivity extends TabActivity {

	private static ScsLog Log = new ScsLog(ApplicationKillableTabActivity.class);

	UniversalApplicationKillableActivity mUniversalApplicationKillableActivity = new UniversalApplicationKillableActivity(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ScsCommander", "onCreate()");
		super.onCreate(savedInstanceState);

		mUniversalApplicationKillableActivity.handleOnCreate();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mUniversalApplicationKillableActivity.handleOnNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mUniversalApplicationKillableActivity.handleOnDestroy();
	}

}
