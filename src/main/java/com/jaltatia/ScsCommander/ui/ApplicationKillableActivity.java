/*
 * Base activity that adds shared lifecycle behaviour to each subclass. It forwards onCreate,
 * onNewIntent and onDestroy to a UniversalApplicationKillableActivity helper, reports resume and
 * pause to the AnalyticsManager, and on Android M and later asks for runtime permissions. It also
 * drives a floating menu button: onPostResume triggers menu creation, any getMenuInflater call
 * during that pass shows the button, and onPause dismisses it. onResume and onPause use the
 * analytics manager that onCreate sets, so onCreate must run first.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuInflater;
import android.widget.PopupMenu;

import com.jaltatia.ScsCommander.AnalyticsManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.utils.FloatingMenuButton;
import com.jaltatia.ScsCommander.utils.UniversalApplicationKillableActivity;

public class ApplicationKillableActivity extends Activity {

	private static ScsLog Log = new ScsLog(ApplicationKillableActivity.class);

	UniversalApplicationKillableActivity mUniversalApplicationKillableActivity = new UniversalApplicationKillableActivity(this);

    protected RuntimePermissionHelper runtimePermissionHelper;

	AnalyticsManager mAnalyticsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ScsCommander", "onCreate()");
		super.onCreate(savedInstanceState);

        // Permissions are requested only when some are missing, and setActivity points the shared
        // helper at this activity before the request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("ScsCommander", "Runtime Helper starts : " + this.toString());
            runtimePermissionHelper = RuntimePermissionHelper.getInstance(this);
            if (!runtimePermissionHelper.isAllPermissionAvailable()) {
                runtimePermissionHelper.setActivity(this);
                runtimePermissionHelper.requestPermissionsIfDenied();
			}
        }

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
		// The menu passed in comes from a throwaway PopupMenu that the shown code keeps no
		// reference to. Only the side effects of the subclass's onCreateOptionsMenu matter here.
		super.onPostResume();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// we call onCreateOptionsMenu so we intercept menu creation for all Activities in the app. It is mainly for owners of menu in activities using popups
			// (see FloatingMenuButton.getInstance().show(this); in getMenuInflater below)
			onCreateOptionsMenu(new PopupMenu(this, null).getMenu());
		}
	}

	@Override
	public MenuInflater getMenuInflater() {
		FloatingMenuButton.getInstance().show(this);
		return super.getMenuInflater();
	}
}
