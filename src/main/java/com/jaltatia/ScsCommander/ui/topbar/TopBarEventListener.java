package com.jaltatia.ScsCommander.ui.topbar;

import android.view.View;

/**
 * Callbacks for user interaction with the top bar. Clicks and long-clicks arrive separately for
 * action and selection buttons, so every method must be implemented even if some are left empty.
 * Button ids are passed boxed.
 */
public interface TopBarEventListener {

    /**
     * Callback called when top bar back button has been clicked by the user
     */
    void onBackButtonClicked();

    /**
     * Callback called when top bar action button has been clicked.
     * 
     * @param buttonId identifier of the button clicked
     * @param view clicked view
     */
    void onActionButtonClicked(Integer buttonId, View view);

    /**
     * Callback called when top bar action button has been long-clicked.
     * 
     * @param buttonId identifier of the button clicked
     * @param view clicked view
     */
    void onActionButtonLongClicked(Integer buttonId, View view);

    /**
     * Callback called when top bar selection button has been clicked.
     * 
     * @param buttonId identifier of the button clicked
     * @param view clicked view
     */
    void onSelectionButtonClicked(Integer buttonId, View view);

    /**
     * Callback called when top bar selection button has been long-clicked.
     * 
     * @param buttonId identifier of the button clicked
     * @param view clicked view
     */
    void onSelectionButtonLongClicked(Integer buttonId, View view);

    /**
     * Callback called when select done button has been clicked.
     * 
     */
    void onSelectionDoneClicked();

    /**
     * Callback called when the presence button has been clicked.
     * 
     */
    void onPresenceButtonClicked();
}
