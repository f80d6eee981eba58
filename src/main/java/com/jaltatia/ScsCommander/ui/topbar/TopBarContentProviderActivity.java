package com.jaltatia.ScsCommander.ui.topbar;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * <p> This class describes base class that must be
 * used by an Activity that want to display content in the embedded 
 * TopBar. Clients must extend this class and implement following abstract 
 * methods: </p>
 * 
 * <ul>
 * <li> {@link #getDesiredCommonActionBarButtons()}</li>
 * <li> {@link #getActionButtons()}</li>
 * <li> {@link #getNumberOfActionButtonsToShowAsIcons()}</li>
 * <li> {@link #getSelectionButtons()}</li>
 * <li> {@link #getNumberOfSelectionButtonsToShowAsIcons()}</li>
 * <li> {@link #onSelectionButtonClicked(int, android.view.View)}</li>
 * <li> {@link #onActionButtonClicked(int, android.view.View)}</li> 
 * </ul>
 * 
 */
public abstract class TopBarContentProviderActivity extends Activity {
      
    /**
     * Bitmask constants for specifying desired common action bar button
     * that should be used.
     */
    public static final int COMMON_ACTION_BAR_BUTTON_CALL_FACILITY = 1;
    /**
     * Each value is a distinct power of two so they can be OR-ed together. For example,
     * CALL_FACILITY | SETTINGS = 9 is a value getDesiredCommonActionBarButtons may return.
     */
    public static final int COMMON_ACTION_BAR_BUTTON_GEOLOCATION = 2;
    public static final int COMMON_ACTION_BAR_BUTTON_DND_STATUS = 4;
    public static final int COMMON_ACTION_BAR_BUTTON_SETTINGS = 8;

    /**
     * Counter shared by all instances. Read and advance it only through the synchronized
     * getNextId.
     */
    private static int sNextId = 0;
    /**
     * Each instance gets its own id at construction (0, 1, 2, ...), sent with selection broadcasts
     * so a receiver can tell senders apart. Ids are not saved, so a recreated activity gets a new
     * one.
     */
    private int mId = getNextId();

    /* 
     * @return bitmask defining array of desired short cut buttons
     */
    public abstract int getDesiredCommonActionBarButtons();
    
    /**
     * Returns the array of action buttons and their associated actions. An
     * empty array is returned if this activity does not have any action button
     * 
     * @return action buttons
     * 
     */
    public abstract  TopBar.TopBarButtonDescriptor[] getActionButtons();

    /**
     * Returns the number of action buttons to display as icon. these buttons
     * will be displayed directly in the action bar. The others action buttons
     * that are specified by {@link #getActionButtons} will be displayed into
     * the overflow drop down list.
     * 
     * @return action buttons displayed as icon
     */
    public abstract int getNumberOfActionButtonsToShowAsIcons();

    /**
     * Returns the array of selection buttons and their associated actions. An
     * empty array is returned if this activity does not have any selection
     * button
     * 
     * @return selection buttons
     * 
     */
    public abstract TopBar.TopBarButtonDescriptor[] getSelectionButtons();

    /**
     * Returns the number of selection buttons to display as icon. these buttons
     * will be displayed directly in the action bar. The others selection
     * buttons that are specified by {@link #getSelectionButtons} will be
     * displayed into the overflow drop down list.
     * 
     * @return selection button number displayed as icon
     */
    public abstract int getNumberOfSelectionButtonsToShowAsIcons();

    /**
     * Callback called when one of the selection button is clicked
     * 
     * @param buttonId identifier of the button sent by this activity.
     *        {@link #getSelectionButtons()}
     * @param view clicked button view
     */
    public abstract void onSelectionButtonClicked(int buttonId, View view);

    /**
     * Callback called when one of the action button is clicked
     * 
     * @param buttonId identifier of the button sent by this activity.
     *        {@link #getActionButtons()}
     * @param view clicked button view
     */
    public abstract void onActionButtonClicked(int buttonId, View view);

    /**
     * Callback called when user press on the top bar navigation button.
     * 
     */
    public abstract void onBackNavigationButtonClicked();
    
    /**
     * returns true if an Activity is in selection mode.
     * @return true or false
     */
    public abstract boolean isInSelectionMode();
    
    /**
     * called when the selection done is clicked. Only available in selection mode.
     */
    public abstract void onSelectionDoneClicked();
    
    /**
     * returns the preferences for the action mode (whether an action mode items 
     * need to appear as icon or as overflow menu)
     */
    public abstract int getActionModePreferences();
    
    /**
     * returns the preferences for the selection mode (whether an selection mode 
     * items need to appear as icon or as overflow menu)
     */
    public abstract int getSelectionModePreferences();
    
    /**
     * returns the number of selections.
     */
    public abstract int getSelectionCount();
    
    /**
     * used by client to report to the top bar that it just entered selection mode
     * 
     * @param selectionCount count of selected items
     */
    public void announceSelectionModeEntered(int selectionCount){        
        // Sent through the application context, so it reaches the receiver that
        // TopBarHandlerTabActivity registers there. The count and this activity's id travel as
        // extras.
        Intent in = new Intent();
        in.setAction(TopBarHandlerTabActivity.INTENT_SELECTION_MODE_ENTERED);     
        in.putExtra(TopBarHandlerTabActivity.EXTRA_SELECTION_COUNT, selectionCount);
        in.putExtra(TopBarHandlerTabActivity.EXTRA_ACTIVITY_ID, mId);
        getApplicationContext().sendBroadcast(in);
    }
    
    /**
     * Announcement to the topbar that topbar has exited selection mode, need to 
     * revert topbar back to normal action mode. 
     */
    public void announceSelectionModeLeft(){
        // Carries no count; the receiver only calls onSelectionModeLeft.
        Intent in = new Intent();
        in.setAction(TopBarHandlerTabActivity.INTENT_SELECTION_MODE_LEFT);
        in.putExtra(TopBarHandlerTabActivity.EXTRA_ACTIVITY_ID, mId);
        getApplicationContext().sendBroadcast(in);
    }
    
    /**
     * Reports a new selection count. The receiver passes it to onSelectionCountUpdated, which gets
     * 0 if the extra is missing.
     */
    public void announceSelectionCountChanged(int selectionCount){
        Intent in = new Intent();
        in.setAction(TopBarHandlerTabActivity.INTENT_SELECTION_COUNT_CHANGED);     
        in.putExtra(TopBarHandlerTabActivity.EXTRA_SELECTION_COUNT, selectionCount);
        in.putExtra(TopBarHandlerTabActivity.EXTRA_ACTIVITY_ID, mId);
        getApplicationContext().sendBroadcast(in);
    }

    
    /**
     * Back-button broadcasts carry no activity id, so the handler cannot tell which provider sent
     * them.
     */
    public void showBackButton() {
        Intent in = new Intent();
        in.setAction(TopBarHandlerTabActivity.INTENT_SHOW_BACK_BUTTON);     
        getApplicationContext().sendBroadcast(in);
    }
    
    public void hideBackButton() {
        Intent in = new Intent();
        in.setAction(TopBarHandlerTabActivity.INTENT_HIDE_BACK_BUTTON);     
        getApplicationContext().sendBroadcast(in);
    }
    
    /**
     * The receiver reads the descriptor back with getParcelableExtra, so it must travel as a
     * Parcelable under TOP_BAR_BUTTON_DESC_EXTRA.
     */
    public void updateTopBarActionButton(TopBar.TopBarButtonDescriptor button) {        
        Intent in = new Intent();
        in.setAction(TopBarHandlerTabActivity.INTENT_UPDATE_TOP_BAR_ACTION_BUTTON);
        in.putExtra(TopBarHandlerTabActivity.TOP_BAR_BUTTON_DESC_EXTRA, button);
        getApplicationContext().sendBroadcast(in);
    }

    public void updateTopBarSelectionButton(TopBar.TopBarButtonDescriptor button) {        
        Intent in = new Intent();
        in.setAction(TopBarHandlerTabActivity.INTENT_UPDATE_TOP_BAR_SELECTION_BUTTON);
        in.putExtra(TopBarHandlerTabActivity.TOP_BAR_BUTTON_DESC_EXTRA, button);
        getApplicationContext().sendBroadcast(in);
    }
    
    /**
     * Carries no extras; what gets refreshed is left to the handler's onRefreshAllButtons.
     */
    public void refreshAllTopBarButtons() {          
        Intent in = new Intent();
        in.setAction(TopBarHandlerTabActivity.INTENT_REFRESH_ALL_TOP_BAR_BUTTONS);
        getApplicationContext().sendBroadcast(in);
    }
    
    /**
     * Static synchronized locks on the class, so concurrent constructions never get the same id.
     * Post-increment returns the old value, so the first id is 0.
     */
    private synchronized static int getNextId() {
        return sNextId++;
    }
    
}
