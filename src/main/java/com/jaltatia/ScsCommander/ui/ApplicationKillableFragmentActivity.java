/*
 * FragmentActivity counterpart of ApplicationKillableActivity, without the runtime permission
 * step. It forwards onCreate, onNewIntent and onDestroy to a UniversalApplicationKillableActivity
 * helper and reports resume and pause to the AnalyticsManager. It shows a floating menu button
 * whenever a menu inflater is requested and dismisses it on pause. mAnalyticsManager is set in
 * onCreate, so onResume and onPause depend on onCreate having completed.
 */
package com.jaltatia.ScsCommander.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuInflater;
import android.widget.PopupMenu;

import com.jaltatia.ScsCommander.AnalyticsManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.utils.FloatingMenuButton;
import com.jaltatia.ScsCommander.utils.UniversalApplicationKillableActivity;

public class ApplicationKillableFragmentActivity extends FragmentActivity {

	private static ScsLog Log = new ScsLog(ApplicationKillableFragmentActivity.class);

	UniversalApplicationKillableActivity mUniversalApplicationKillableActivity = new UniversalApplicationKillableActivity(this);
	AnalyticsManager mAnalyticsManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ScsCommander", "onCreate");
		super.onCreate(savedInstanceState);

		mUniversalApplicationKillableActivity.handleOnCreate();
		mAnalyticsManager = ScsCommander.getInstance().getAnalyticsManager();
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

	@Override
	protected void onResume() {
		super.onResume();

		mAnalyticsManager.onActivityStart(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		mAnalyticsManager.onActivityStop(this);
		FloatingMenuButton.getInstance().dismiss();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// PopupMenu first appeared at API level 11. Below it the menu-creation pass is skipped,
		// and so is the floating button.
		if(Build.VERSION.SDK_INT >= 11){
			// we call onCreateOptionsMenu so we intercept menu creation for all Activities in the app. It is mainly for owners of menu in activities using popups
			// (see FloatingMenuButton.getInstance().show(this); in getMenuInflater below)
			onCreateOptionsMenu(new PopupMenu(this, null).getMenu());
		}
	}

	@Override
	public MenuInflater getMenuInflater() {
		// Because the button is shown here, any onCreateOptionsMenu that inflates a menu makes the
		// button visible, including the pass started in onPostResume.
		FloatingMenuButton.getInstance().show(this);
		return super.getMenuInflater();
	}

}
