/*
 * Tab-host counterpart of the killable content provider activity. Lifecycle callbacks are
 * forwarded to the same application-kill helper after the superclass runs, and pausing dismisses
 * the floating menu button. Menu inflation shows that button for the activity embedded in the
 * current tab rather than for the host.
 */
package com.jaltatia.ScsCommander.ui.topbar;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuInflater;
import android.widget.PopupMenu;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.utils.FloatingMenuButton;
import com.jaltatia.ScsCommander.utils.UniversalApplicationKillableActivity;

public abstract class ApplicationKillableTopBarHandlerTabActivity extends TopBarHandlerTabActivity {

    /** Logger */
    private static ScsLog Log = new ScsLog(ApplicationKillableTopBarHandlerTabActivity.class);

    UniversalApplicationKillableActivity mUniversalApplicationKillableActivity = new UniversalApplicationKillableActivity(this);

    /**
     * Exposes the helper's restart from a valid entry point to callers that hold this tab
     * activity.
     */
    public void startApplicationFromValidEntryPoint() {
        mUniversalApplicationKillableActivity.startApplicationFromValidEntryPoint();
    }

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

    @Override
    protected void onPause() {
        super.onPause();

        FloatingMenuButton.getInstance().dismiss();
    }

    /**
     * Forces creating the options menu during onPostResume; skipped below
     * Honeycomb.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            onCreateOptionsMenu(new PopupMenu(this, null).getMenu());
        }
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A null tab tag means no tab is current, so there is no embedded activity to look up and
        // the button is not shown.
        if (this.getTabHost().getCurrentTabTag() != null) {
            // Embedded tab activities are registered in the LocalActivityManager under their tab
            // tag, so the tag finds the visible child.
            Activity parentActivity = this.getLocalActivityManager().getActivity(this.getTabHost().getCurrentTabTag());
            FloatingMenuButton.getInstance().show(parentActivity);
        }

        return super.getMenuInflater();
    }
}
