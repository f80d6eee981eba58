package com.jaltatia.ScsCommander.ui.AbstractContactScreen;

import android.view.View;

/**
 * The screen holding the list view of a contact list adapter.
 */
public interface ContactListViewOwner {

    /**
     * Scrolls the list so that the given row, just expanded, is fully shown.
     */
    public void doSmoothScrollIfRowInVisible(View row);
}
