/*
 * Hosts the top bar in a tab activity and turns broadcasts from content provider activities into
 * calls on abstract handlers. Providers send intents through the application context, with an
 * action taken from the constants below. onCreate registers a receiver for all eight actions on
 * the application context, and onDestroy unregisters it, so the receiver is active from onCreate
 * to onDestroy. Each received intent is matched to its action and routed to the matching handler,
 * with selection counts and button descriptors read from the extras.
 */
package com.jaltatia.ScsCommander.ui.topbar;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.jaltatia.ScsCommander.logging.ScsLog;

/**
 * An activity that receives the top bar content updates broadcast by content
 * provider activities and displays them in the top bar.
 */
public abstract class TopBarHandlerTabActivity extends TabActivity {

    /** Logger */
    private static ScsLog Log = new ScsLog(TopBarHandlerTabActivity.class);

    /**
     * Extra keys and action strings shared with TopBarContentProviderActivity, which builds its
     * broadcasts from them. Every action here must also be added to the filter in onCreate, or its
     * broadcasts never arrive.
     */
    public final static String EXTRA_SELECTION_COUNT = "tb_count";
    public final static String EXTRA_ACTIVITY_ID = "tb_aid";
    public final static String INTENT_SELECTION_MODE_ENTERED = "tb_sme";
    public final static String INTENT_SELECTION_MODE_LEFT = "tb_sml";
    public final static String INTENT_SELECTION_COUNT_CHANGED = "tb_scc";
    public final static String INTENT_SHOW_BACK_BUTTON = "tb_showback";
    public final static String INTENT_HIDE_BACK_BUTTON = "hideback";
    public final static String INTENT_UPDATE_TOP_BAR_ACTION_BUTTON = "update_tpa_button";
    public final static String INTENT_UPDATE_TOP_BAR_SELECTION_BUTTON = "update_tps_button";
    public final static String INTENT_REFRESH_ALL_TOP_BAR_BUTTONS = "refesh_all_tbbuttons";
    public final static String TOP_BAR_BUTTON_DESC_EXTRA = "button";

    /**
     * Actions are compared in the order below; any action that is not listed falls through with no
     * effect.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {      

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);
            if (intent.getAction().equals(INTENT_SELECTION_COUNT_CHANGED)) { //selection count changed
                // A missing count extra defaults to 0.
                onSelectionCountUpdated(intent.getIntExtra(EXTRA_SELECTION_COUNT, 0));
            } else if (intent.getAction().equals(INTENT_SELECTION_MODE_ENTERED)) {  //entering selection mode also updates the selection count
                // The mode switch comes before the count, so the handler is already in selection
                // mode when the count arrives.
                onSelectionModeEntered();
                onSelectionCountUpdated(intent.getIntExtra(EXTRA_SELECTION_COUNT, 0));                
            } else if (intent.getAction().equals(INTENT_SELECTION_MODE_LEFT)) {  //leaving selection mode
                onSelectionModeLeft();
            } else if(intent.getAction().equals(INTENT_SHOW_BACK_BUTTON)) { //show back button
                onShowBackButton();
            } else if(intent.getAction().equals(INTENT_HIDE_BACK_BUTTON)) { //hide back button
                onHideBackButton();
            } else if(intent.getAction().equals(INTENT_UPDATE_TOP_BAR_ACTION_BUTTON)) {
                // If the extra is absent, getParcelableExtra returns null, and that null is passed
                // on to the handler unchanged.
                TopBar.TopBarButtonDescriptor desc = (TopBar.TopBarButtonDescriptor) intent.getParcelableExtra(TOP_BAR_BUTTON_DESC_EXTRA);
                onUpdateActionButton(desc);
            } else if(intent.getAction().equals(INTENT_UPDATE_TOP_BAR_SELECTION_BUTTON)) {
                TopBar.TopBarButtonDescriptor desc = (TopBar.TopBarButtonDescriptor) intent.getParcelableExtra(TOP_BAR_BUTTON_DESC_EXTRA);
                onUpdateSelectionButton(desc);
            } else if (intent.getAction().equals(INTENT_REFRESH_ALL_TOP_BAR_BUTTONS)) {
                onRefreshAllButtons();
            }
        }
    };
       

    public abstract void onSelectionModeEntered();

    public abstract void onSelectionModeLeft();

    public abstract void onSelectionCountUpdated(int count);

    public abstract void onShowBackButton();

    public abstract void onHideBackButton();

    public abstract void onUpdateActionButton(TopBar.TopBarButtonDescriptor buttonDesc);

    public abstract void onUpdateSelectionButton(TopBar.TopBarButtonDescriptor buttonDesc);
    
    public abstract void onRefreshAllButtons();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        Log.d("ScsCommander", "onCreate()!");
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_SELECTION_MODE_ENTERED);
        filter.addAction(INTENT_SELECTION_MODE_LEFT);
        filter.addAction(INTENT_SELECTION_COUNT_CHANGED);
        filter.addAction(INTENT_SHOW_BACK_BUTTON);
        filter.addAction(INTENT_HIDE_BACK_BUTTON);
        filter.addAction(INTENT_UPDATE_TOP_BAR_ACTION_BUTTON);
        filter.addAction(INTENT_UPDATE_TOP_BAR_SELECTION_BUTTON);
        filter.addAction(INTENT_REFRESH_ALL_TOP_BAR_BUTTONS);
        // From API 33 (TIRAMISU), a runtime receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, which is where the
        // providers send from.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older releases have no exported flag, so a permission string restricts delivery to
            // senders that hold it.
            getApplicationContext().registerReceiver(mReceiver, filter, "com.jaltatia.ScsCommander.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
       
    @Override
    protected void onDestroy() {
        Log.d("ScsCommander", "onDestroy()");
        // The receiver was registered on the application context, which outlives this activity;
        // without this call, broadcasts would keep reaching a destroyed activity.
        getApplicationContext().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

}
