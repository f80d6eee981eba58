/*
 * Ties a top bar content provider activity to the application-kill helper and to analytics.
 * Create, new-intent and destroy callbacks are forwarded to the helper after the superclass has
 * handled them. Resume and pause bracket an analytics start and stop. Menu inflation pops up the
 * shared floating menu button, and pausing dismisses it again. When a draw-over-other-apps request
 * returns, its guide dialog is opened.
 */
package com.jaltatia.ScsCommander.ui.topbar;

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

/**
 * A top bar content provider activity whose lifecycle is forwarded to
 * {@link UniversalApplicationKillableActivity}, so that the application can
 * be killed or restarted from it.
 */
public abstract class ApplicationKillableTopBarContentProviderActivity extends TopBarContentProviderActivity {

    /** Logger */
    private static ScsLog Log = new ScsLog(ApplicationKillableTopBarContentProviderActivity.class);

    /**
     * Built during field initialization with this activity, before onCreate runs, so every
     * lifecycle forward below can reach it.
     */
    UniversalApplicationKillableActivity mUniversalApplicationKillableActivity = new UniversalApplicationKillableActivity(this);

    /**
     * Fetched from the application singleton in onCreate; onResume and onPause depend on onCreate
     * having set it first.
     */
    AnalyticsManager mAnalyticsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ScsCommander", "onCreate()");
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

        // Paired with onActivityStop in onPause, so each foreground stretch is reported as a start
        // and a matching stop.
        mAnalyticsManager.onActivityStart(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

        mAnalyticsManager.onActivityStop(this);

        // Undoes the show done in getMenuInflater once the activity leaves the foreground.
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
        // Any menu inflation shows the floating menu button as a side effect, including the forced
        // one in onPostResume if the subclass inflates through this method.
        FloatingMenuButton.getInstance().show(this);

        return super.getMenuInflater();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("ScsCommander", "onActivityResult requestCode: " + requestCode);

        if (requestCode == FloatingMenuButton.REQUEST_CODE_DRAW_OVER_OTHER_APPS) {
            // Show the floating menu guide once this request returns.
            FloatingMenuButton.getInstance().showFloatingMenuGuideInfoAlertDialog(this);
        }
    }
}
